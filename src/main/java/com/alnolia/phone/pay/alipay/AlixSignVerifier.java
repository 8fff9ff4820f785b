/*
 * Checks an Alipay result string. It pulls out the result block, takes everything before
 * &sign_type= as the signed content, and reads sign_type and sign from the ampersand-separated
 * pairs. The check succeeds only when the type is RSA and RsaVerifier accepts the signature with
 * the stored public key. Any missing part or thrown exception gives RESULT_CHECK_SIGN_FAILED.
 */
package com.alnolia.phone.pay.alipay;

/**
 * 校验支付宝返回结果的签名。结果形如
 * resultStatus={..};memo={..};result={partner="..."&...&sign_type="RSA"&sign="..."}，
 * 被签名的内容是 result 中 &sign_type= 之前的部分。
 */
public class AlixSignVerifier {

    public static final int RESULT_CHECK_SIGN_FAILED = 1;
    public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

    /** 支付宝公钥 */
    private static final String ALIPAY_PUBLIC_KEY = "YOUR_ALIPAY_PUBLIC_KEY";

    private String content;

    public AlixSignVerifier(String content) {
        this.content = content;
    }

    /**
     * 只有用公钥验证通过的 RSA 签名才算成功，其余一律视为校验失败
     */
    public int verify() {
        try {
            String result = getValue(content, "result=");
            if (result == null) {
                return RESULT_CHECK_SIGN_FAILED;
            }
            int signContentEnd = result.indexOf("&sign_type=");
            if (signContentEnd < 0) {
                return RESULT_CHECK_SIGN_FAILED;
            }
            // For example, for result partner="p"&sign_type="RSA"&sign="s", the signed content is
            // partner="p", quotes included.
            String signContent = result.substring(0, signContentEnd);
            String signType = null;
            String sign = null;
            for (String pair : result.split("&")) {
                // Only the first = separates key from value, so padding characters in a Base64
                // signature stay in the value. Quotes are then stripped, so sign="s" yields s.
                int index = pair.indexOf('=');
                if (index <= 0) {
                    continue;
                }
                String key = pair.substring(0, index);
                String value = pair.substring(index + 1).replace("\"", "");
                if ("sign_type".equals(key)) {
                    signType = value;
                } else if ("sign".equals(key)) {
                    sign = value;
                }
            }
            if ("RSA".equalsIgnoreCase(signType) && sign != null
                    && RsaVerifier.verify(signContent, sign, ALIPAY_PUBLIC_KEY)) {
                return RESULT_CHECK_SIGN_SUCCEED;
            }
        } catch (Exception e) {
        }
        // Reached when parsing or verification fails or throws.
        return RESULT_CHECK_SIGN_FAILED;
    }

    /**
     * 取出 key={value} 中花括号里的内容
     */
    private static String getValue(String content, String key) {
        if (content == null) {
            return null;
        }
        // Returns the inside of the first part shaped exactly as key{...}. For example,
        // result={abc} gives abc.
        for (String part : content.split(";")) {
            if (part.startsWith(key + "{") && part.endsWith("}")) {
                return part.substring(key.length() + 1, part.length() - 1);
            }
        }
        return null;
    }
}
