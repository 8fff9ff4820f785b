package com.cyvolio.kankan.player.caption;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 读取字幕文件辅助类：
 * 
 * 读取文件头/判断是否为UTF-8
 * 
 */
public class CaptionFileReader {

	/**
	 * 读取取字幕文件头定数字节
	 * 
	 * @param fileName
	 *            字幕文件
	 * @return 字幕文件头对应字节
	 */
	public byte[] readFileHeader(String fileName) {
		// Only the first 104 bytes are read. A shorter file leaves the rest of the buffer as zero
		// bytes, and those zeros pass as ASCII.
		byte bytes[] = new byte[104];
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(fileName);
			DataInputStream dataInputStream = new DataInputStream(fileInputStream);
			dataInputStream.read(bytes);
			dataInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bytes;
	}

	/**
	 * 判断字幕文件是否为utf-8编码
	 * 
	 * @param bytes
	 *            字幕文件头
	 * @return 是否为utf-8编码
	 */
	public boolean isUtf8(byte bytes[]) {
		boolean isUtf8 = true;
		// The last four bytes are never used as a lead byte, so a multibyte sequence is never read
		// past the end of the array.
		for (int i = 0, length = bytes.length - 4; i < length; i++) {
			if (0 != ((bytes[i] >> 7) & 0xFF)) {
				// Each check inspects the high bits of a lead byte and the continuation bytes it
				// expects, and advances i past them only when the whole sequence matches.
				if (0xFF == ((bytes[i] >> 4) & 0xFF)
						&& 0xFE == ((bytes[i + 1] >> 6) & 0xFF)
						&& 0xFE == ((bytes[i + 2] >> 6) & 0xFF)
						&& 0xFE == ((bytes[i + 3] >> 6) & 0xFF)) {
					i += 3;
					continue;
				} else if (0xFF == ((bytes[i] >> 5) & 0xFF)
						&& 0xFE == ((bytes[i + 1] >> 6) & 0xFF)
						&& 0xFE == ((bytes[i + 2] >> 6) & 0xFF)) {
					i += 2;
					continue;
				} else if (0xFF == ((bytes[i] >> 6) & 0xFF)
						&& 0xFE == ((bytes[i + 1] >> 6) & 0xFF)) {
					i += 1;
					continue;
				} else {
					isUtf8 = false;
					break;
				}
			}
		}

		return isUtf8;
	}
}
