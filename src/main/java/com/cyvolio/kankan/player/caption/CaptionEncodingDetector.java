/*
 * Guesses a caption file's text encoding from its first three bytes: a UTF-16LE, UTF-16BE or UTF-8
 * byte order mark picks that encoding, and anything else leaves GBK.
 */
package com.cyvolio.kankan.player.caption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 判别字幕编码的辅助类
 * 
 */
public class CaptionEncodingDetector {

	/**
	 * 字幕编码，默认为GBK
	 * 
	 * @param file
	 *            字幕文件
	 * 
	 * @return 字幕编码
	 */
	public static String detectEncoding(File file) {
		// GBK is also what comes back when the file is empty or cannot be opened, because
		// exceptions are only printed.
		String encoding = "GBK";
		byte[] first3Bytes = new byte[3];

		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			bis.mark(0);

			// The UTF-16 checks look only at the first two slots, so a two-byte file holding just
			// a UTF-16 mark still matches.
			if (bis.read(first3Bytes, 0, 3) != -1) {
				if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
					encoding = "UTF-16LE";
				} else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
					encoding = "UTF-16BE";
				} else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB
						&& first3Bytes[2] == (byte) 0xBF) {
					encoding = "UTF-8";
				}

				bis.reset();
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encoding;
	}
}
