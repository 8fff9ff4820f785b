/*
 * Builds a request URL by appending encoded name/value pairs to a StringBuilder in one of two
 * formats, fixed at construction. Each append adds its own separators according to what the URL
 * currently ends with, and toString returns the result.
 */
package com.alnolia.phone.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 拼接请求地址。模式 0 为查询串形式（?name=value&...），模式 1 为列表接口的路径形式（name,value/）。
 */
public class URLRequest {
    public static final int MODE_QUERY = 0;
    public static final int MODE_PATH = 1;

    private final StringBuilder mUrl;
    private final int mMode;

    public URLRequest(String url) {
        this(url, MODE_QUERY);
    }

    public URLRequest(String url, int mode) {
        mUrl = new StringBuilder(url);
        mMode = mode;
    }

    public URLRequest appendQueryParameter(String name, String value) {
        String encoded = encode(value);
        if (mMode == MODE_PATH) {
            // This adds a slash only when one is missing; for example, "…/list" plus ("cat","tv")
            // gives "…/list/cat,tv/".
            if (mUrl.length() > 0 && mUrl.charAt(mUrl.length() - 1) != '/') {
                mUrl.append('/');
            }
            mUrl.append(name).append(',').append(encoded).append('/');
        } else {
            // A URL without '?' gets one; a URL ending in '?' or '&' needs no separator; any other
            // gets '&'. For example, "a?x=1" plus y=2 gives "a?x=1&y=2".
            int query = mUrl.indexOf("?");
            if (query < 0) {
                mUrl.append('?');
            } else if (query != mUrl.length() - 1 && mUrl.charAt(mUrl.length() - 1) != '&') {
                mUrl.append('&');
            }
            mUrl.append(name).append('=').append(encoded);
        }
        return this;
    }

    public URLRequest appendQueryParameter(String name, int value) {
        return appendQueryParameter(name, String.valueOf(value));
    }

    private static String encode(String value) {
        // A null value becomes empty, which gives "name=" or "name,/".
        if (value == null) {
            return "";
        }
        try {
            // Encodes form-style, so spaces become '+'. Every Java platform must support UTF-8, so
            // the catch branch is not reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public String toString() {
        return mUrl.toString();
    }
}
