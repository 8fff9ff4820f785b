/*
 * Checks a Base64-encoded SHA1withRSA signature against the UTF-8 bytes of content. The Base64
 * public key is decoded as an X.509 key, and true is returned only when verification succeeds.
 */
package com.alnolia.phone.pay.alipay;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class RsaVerifier {
	
	public static boolean verify(String content, String signalContent, String public_key) {
		// Any exception, such as bad Base64, a bad key or a bad encoding, leaves this false.
		// Callers cannot tell a failed check from a failed setup.
		boolean result = false;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			byte[] encodedKey = Base64Encoder.decode(public_key);// 从字符串转成字节存到公钥
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey)); // 转成公钥

			java.security.Signature signatureChecker = java.security.Signature.getInstance("SHA1WithRSA");
			signatureChecker.initVerify(pubKey);

			signatureChecker.update(content.getBytes("utf-8")); // 传入待验证的数据
			result = (signatureChecker.verify(Base64Encoder.decode(signalContent))); // 用公钥验证传过来的签名

		} catch (Exception e) {
		}

		return result;
	}
}
