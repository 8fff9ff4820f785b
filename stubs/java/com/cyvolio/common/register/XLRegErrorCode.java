// Stand-in for the maker's registration SDK: descriptions of the registration stand-in's result codes.
package com.cyvolio.common.register;

public class XLRegErrorCode {
    public static final int OK = 200;
    public static final int BAD_INPUT = 400;
    public static final int UNAVAILABLE = 500;
    public static final int ACCOUNT_EXISTS = 701;
    public static final int PHONE_EXISTS = 703;
    public static final int WRONG_CODE = 704;

    public static String getErrorDesc(int code) {
        switch (code) {
            case OK:
                return "成功";
            case BAD_INPUT:
                return "账号或密码不正确";
            case ACCOUNT_EXISTS:
                return "该账号已被注册";
            case PHONE_EXISTS:
                return "手机号码已经注册过";
            case WRONG_CODE:
                return "验证码错误";
            case UNAVAILABLE:
                return "服务暂不可用";
            default:
                return "注册失败(" + code + ")";
        }
    }
}
