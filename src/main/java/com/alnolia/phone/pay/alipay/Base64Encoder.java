/*
 * Thin Base64 wrapper: decode reads the platform default format, and encode writes a single line
 * with no line breaks.
 */
package com.alnolia.phone.pay.alipay;

import android.util.Base64;

/**
 * Base64 编解码
 */
public class Base64Encoder {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
