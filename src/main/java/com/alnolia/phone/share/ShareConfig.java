/*
 * Holds helpers for preparing share content.
 */
package com.alnolia.phone.share;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 分享用的工具方法
 */
public class ShareConfig {

    /**
     * 位图压缩为 PNG 字节（微信缩略图）
     */
    public static byte[] bmpToByteArray(Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream does nothing; the catch exists only because close
            // declares IOException.
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
