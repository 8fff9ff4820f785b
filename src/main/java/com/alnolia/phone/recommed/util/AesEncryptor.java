/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as Base64
 * text; encrypt passes a fixed key through toKeyBytes, which forces it to exactly 16 bytes before
 * the cipher is built.
 */
package com.alnolia.phone.recommed.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alnolia.phone.pay.alipay.Base64Encoder;

public class AesEncryptor {

	public static String encrypt(String str) {
		return encryptWithKey(str, "");
	}

	private static String encryptWithKey(String str, String key) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(toKeyBytes(key), "AES");
			IvParameterSpec iv = new IvParameterSpec("".getBytes("utf-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] encrypted = cipher.doFinal(str.getBytes("utf-8"));
			return Base64Encoder.encode(encrypted);
		} catch (Exception e) {
			// Any failure, whether in encoding, key setup or the cipher, is printed and becomes a
			// null return, so callers must handle null.
			e.printStackTrace();
			return null;
		}
	}

	// 把密钥补齐或截断到16字节
	private static byte[] toKeyBytes(String key) throws UnsupportedEncodingException {
		byte[] keybytes = key.getBytes("utf-8");
		if (keybytes.length != 16) {
			// Each pass adds or drops one character: "abc" gains thirteen '0' characters, and a
			// 20-character ASCII key loses its last four.
			if (keybytes.length < 16) {
				keybytes = toKeyBytes(key + "0");
			} else if (keybytes.length > 16) {
				keybytes = toKeyBytes(key.substring(0, key.length() - 1));
			}
		}
		return keybytes;
	}
}
