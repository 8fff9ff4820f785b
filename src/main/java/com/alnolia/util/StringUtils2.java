/*
 * Small string helpers: a blank check, HTML stripping through Android's Html.fromHtml, and joining
 * an array with a separator.
 */
package com.alnolia.util;

import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;

public class StringUtils2 {
	

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

	public static String emptyString = "";
	
	/**
	 * Whitespace-only strings count as blank, so "  " gives true.
	 */
	public static boolean isBlank(String str) {
		return (str == null || "".equals(str.trim()));
	}
	
    /**
     * Returns the input unchanged when it is blank (null included) or when parsing throws.
     * Otherwise it returns the plain text of the parsed spans.
     */
    public static String stripHtml(String htmlStr) {
        String result = htmlStr;

        if (!isBlank(htmlStr)) {
            try {
                Spanned spanned = Html.fromHtml(htmlStr);
                if (spanned != null) {
                    result = spanned.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
	
	/**
	 * Joins with a single space, so {"a","b"} gives "a b".
	 */
	public static String join(final String[] array) {
		return joinWithSeparator(array, " ");
	}
	
	/**
	 * Appends the separator after each element, then removes one trailing character. For example,
	 * {"a","b"} with "," gives "a,b". A null array returns null, an empty array gives an empty
	 * string, and null elements appear as the text null.
	 */
	public static String joinWithSeparator(final String[] array, final String separator) {
		String result = null;

        if (array != null) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                text.append(array[i]).append(separator);
            }
            // 删除末尾一个字符
            if (text.length() > 0) {
                text.deleteCharAt(text.length() - 1);
            }
            result = text.toString();

        } else if (null != null) {
            result = ((StringBuilder) null).toString();
        }

        return result;
	}
	

}
