// Stand-in for the maker's registration SDK: callbacks of the registration service (each returns whether it consumed the event).
package com.cyvolio.common.register;

public class XLRegisterListener {

    public boolean onPhoneRegister(int code, String userName, int userId, int keyData, String phone) {
        return false;
    }

    public boolean onPhoneRegAndLogin(int code, String msg, int userId, int keyData, String phone) {
        return false;
    }

    public boolean onOldUserNameRegister(int ret, String name, int alias, int subcode, String msg, String imgCodeData,
            String data) {
        return false;
    }

    public boolean onModifyPassWord(int returnCode, String userName, int message) {
        return false;
    }

    public boolean onMobileVerifyCodeAccept(String message, int errorCode) {
        return false;
    }

    public boolean onGetVerifyCode(int returnCode, String message, int errorCode, byte[] imageData, String imageType,
            String verifyKey, String captchaId, String captchaToken) {
        return false;
    }

    public boolean onEmailRegister(int returnCode, String message, int errorCode, int accountId, String loginKey,
            String accountName, String userInput) {
        return false;
    }

    public boolean onCheckPassWordStrength(int returnCode, String message, int errorCode, int strength) {
        return false;
    }

    public boolean onCheckNeedVerifyCode(int returnCode, String message, int errorCode, int needVerifyCode) {
        return false;
    }

    public boolean onCheckBind(int returnCode, String bindId, int code, int errorCode) {
        return false;
    }

    public boolean onSendMessage(int returnCode, String message, int code, int errorCode) {
        return false;
    }
}
