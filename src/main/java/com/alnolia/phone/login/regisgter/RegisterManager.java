/*
 * Wraps the XLRegisterUtil registration SDK as a single shared manager. It starts SDK requests and
 * relays their results to UI listeners. Callers add RegisterCallback or RegisterCallback2 objects,
 * then call a request method such as sendSmsCode or registerByPhone. The SDK answers through the
 * one XLRegisterListener attached in the constructor. Each relaying callback posts a Runnable to
 * the Handler built in the constructor, so listener methods run on the thread that created the
 * manager, and it checks the listener set for null first. destroy() clears and nulls both sets and
 * uninitialises the SDK, after which getInstance() builds a fresh instance.
 */
package com.alnolia.phone.login.regisgter;

import android.content.Context;
import android.os.Handler;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.settings.AppUtils;
import com.cyvolio.common.register.XLRegErrorCode;
import com.cyvolio.common.register.XLRegisterListener;
import com.cyvolio.common.register.XLRegisterUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Register operation management;
 *
 */
public class RegisterManager {

    /**
     * Created lazily by getInstance() or directly by init(), and set back to null by destroy().
     */
    private static RegisterManager instance = null;
    private Context context;
    /**
     * Listeners for captcha images, email registration and verify-code checks; the set keeps one
     * entry per equal listener and is nulled by release().
     */
    private Set<RegisterCallback> verifyCodeListeners;
    /**
     * new Handler() takes the Looper of the thread running the constructor, so every relayed
     * result is delivered on that thread.
     */
    private final Handler handler;
    private final XLRegisterUtil registerUtil;
    /**
     * Listeners for phone registration and SMS sending results; nulled by release().
     */
    private Set<RegisterCallback2> registerCallbacks;

    /**
     * Builds the instance from the application context on first use, so callers need not call
     * init() beforehand.
     */
    public static RegisterManager getInstance() {
        if (instance == null) {
            RegisterManager.init(PhoneKankanApplication.appContext);
        }
        return instance;
    }

    private RegisterManager(Context context) {
        this.context = context;
        handler = new Handler();
        verifyCodeListeners = new HashSet<RegisterCallback>();
        registerCallbacks = new HashSet<RegisterCallback2>();
        registerUtil = XLRegisterUtil.getInstance();
        // Initialises the SDK with a fixed product identifier, the app version name and a MAC
        // address from AppUtils, then attaches xunleiListener, the only route by which SDK results
        // reach this class.
        registerUtil.init(this.context, 84, "xunlei_kankan_android",
                AppUtils.getVersionName(),
                AppUtils.getMacAddress3());
        registerUtil.attachListener(xunleiListener);
    }

    public static void init(Context context) {
        instance = new RegisterManager(context);
    }

    /**
     * Releases the current instance if there is one and clears the field, so the next
     * getInstance() call creates and initialises a new manager.
     */
    public static void destroy() {
        if (instance != null) {
            instance.release();
        }
        instance = null;
    }

    /**
     * Disconnect from the data source, the data can no longer be used
     */
    private void release() {
        // The posted Runnables test these fields for null, so SDK results that arrive after
        // release are dropped rather than delivered to old listeners.
        verifyCodeListeners.clear();
        verifyCodeListeners = null;

        registerCallbacks.clear();
        registerCallbacks = null;

        registerUtil.uninit();
    }

    /**
     * Add a register verification code reception callback
     */
    public void addVerifyCodeListener(RegisterCallback listener) {
        // Membership follows the listener's equals and hashCode, so adding the same object twice
        // keeps one entry and it is notified once per result.
        if (!verifyCodeListeners.contains(listener)) {
            verifyCodeListeners.add(listener);
        }
    }

    /**
     * Removed verification code receiving callback
     */
    public void removeVerifyCodeListener(RegisterCallback listener) {
        verifyCodeListeners.remove(listener);
    }

    /**
     * Add a register callback.
     */
    public void addRegisterCallback(RegisterCallback2 callback) {
        if (!registerCallbacks.contains(callback)) {
            registerCallbacks.add(callback);
        }
    }

    /**
     * Removes a registered callback.
     */
    public void removeRegisterCallback(RegisterCallback2 callback) {
        registerCallbacks.remove(callback);
    }

    /**
     * 向迅雷SDK询问是否需要输入验证码，其回调为XLRegisterListener.onCheckNeedVerifyCode(int,
     * String, int, int)
     */
    public void checkNeedVerifyCode() {
        // The relay forwards the SDK's answer only when its return code is 200.
        registerUtil.checkIsNeedVerifyCode();
    }

    /**
     * 通过迅雷SDK获取验证码，回调为RegisterCallback.onVerifyCodeReceived(String, String,
     * byte[])，注册来源固定为“M”
     */
    public void requestVerifyCode() {
        // A successful reply reaches listeners through onGetVerifyCode; a reply with any other
        // code produces no callback.
        registerUtil.getVerifyCode("M");
    }

    /**
     * 通过邮箱注册 迅雷SDK回调为XLRegisterListener.onEmailRegister(int, String, int, int, String,
     * String, String)
     */
    public void emailRegister(String email, String password, String userInput,
                              String verifyCodeId, String verifyCodeExpr) {
        // Arguments are reordered for the SDK: the expression goes before the captcha id, the
        // user's typed code follows them, and the MAC address is appended.
        registerUtil.emailRegister(email, password, verifyCodeExpr, verifyCodeId, userInput,
                AppUtils.getMacAddress3());
    }

    /**
     * 通过手机注册
     *
     * @param phoneNum 手机号码
     * @param phoneUserInput 验证码
     * @param passwd 密码
     */
    public void registerByPhone(String phoneNum, String phoneUserInput, String passwd) {
        // The SDK result comes back through onPhoneRegAndLogin and is relayed to RegisterCallback2
        // listeners.
        registerUtil.phoneRegisterAndLogin(phoneNum, phoneUserInput, passwd);
    }

    /**
     * Send SMS verification code
     */
    public void sendSmsCode(String phone, int busiid) {

        // The result comes back through onSendMessage, which reports success or the failing code
        // to RegisterCallback2 listeners; the third argument is passed as null.
        registerUtil.sendPhoneMessageEx(phone, busiid, null);

    }

    /**
     * get Error code string
     * 
     * @param errCode error code value
     * @return error description string
     */
    public String getErrorDesc(int errCode) {
        return XLRegErrorCode.getErrorDesc(errCode);
    }

    /**
     * callbacks of user registration module
     */
    public static interface RegisterCallback {

        /**
         * 验证码请求成功的回调
         * 
         * @param captchaToken 验证码标记
         * 
         * @param captchaId 验证码的ID
         * 
         * @param imageBytes 验证码二进制图片数据
         */
        void onVerifyCodeReceived(String captchaToken, String captchaId, byte[] imageBytes);

        /**
         * 邮箱注册成功的回调
         */
        void onEmailRegisterSuccess(int returnCode, String accountId, String accountName);

        /**
         * 邮箱注册异常时的回调
         * 
         * @param errCode 错误代码
         */
        void onEmailRegisterFailed(int errCode);

        /**
         * 请求注册的时候是否要输入验证码
         * 
         * @param returnCode 返回的状态代码
         */
        void onCheckNeedVerifyCode(int returnCode);
    }

    /**
     * 手机注册回调
     */
    public static interface RegisterCallback2 {

        /**
         * 手机注册完成（注册成功或号码已注册）
         */
        void onRegisterResult(int code);

        /**
         * 手机注册失败
         */
        void onRegisterFailed(int error);

        /**
         * 发送短信成功
         */
        void onSendMessageSuccess();

        /**
         * 发送短信失败
         */
        void onSendMessageFailed(int error);

    }

    /**
     * The one listener given to the SDK. Every override returns false. Only the
     * phone-register-and-login, captcha, email, check-need-verify-code and send-message callbacks
     * forward anything. Each of these copies what it needs into final parameters and posts to
     * handler, so listener methods always run on the handler's thread.
     */
    private final XLRegisterListener xunleiListener = new XLRegisterListener() {
        @Override
        public boolean onPhoneRegister(int code, String username, int userId, int keyData,
                                       String phoneNum) {
            return false;
        }

        @Override
        public boolean onPhoneRegAndLogin(final int code, String msg, int i, int ii2, String sf2) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Checked inside the Runnable because release() may run between the SDK
                    // callback and the posted task.
                    if (registerCallbacks == null) {
                        return;
                    }
                    // Codes 200 and 703 both go to onRegisterResult with the code, leaving the
                    // listener to tell them apart; any other code goes to onRegisterFailed.
                    if (code == 200
                            || code == 703) {
                        for (RegisterCallback2 callback : registerCallbacks) {
                            callback.onRegisterResult(code);
                        }
                    } else {

                        for (RegisterCallback2 callback : registerCallbacks) {
                            callback.onRegisterFailed(code);
                        }
                    }
                }
            });

            return false;
        }

        @Override
        public boolean onOldUserNameRegister(int ret, String name, int alias, int subcode,
                                             String msg, String imgCodeData, String data) {
            return false;
        }

        @Override
        public boolean onModifyPassWord(int returnCode, String username, int message) {

            return false;
        }

        @Override
        public boolean onMobileVerifyCodeAccept(String message, int errorCode) {

            return false;
        }

        @Override
        public boolean onGetVerifyCode(final int returnCode, String message, int int2, final byte[] imageData,
                                       String strA5, String strA3Array, final String captchaId, final String captchaToken) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (verifyCodeListeners == null) {
                        return;
                    }
                    // Only a 200 reply delivers the token, id and image bytes; a reply with any
                    // other code is discarded here.
                    if (returnCode == 200) {
                        for (RegisterCallback listener : verifyCodeListeners) {
                            listener
                                    .onVerifyCodeReceived(captchaToken, captchaId, imageData);
                        }
                    }
                }
            });

            return false;
        }

        @Override
        public boolean onEmailRegister(final int returnCode, String errorCodeString,
                                       int errorCode,
                                       final int accountId, String loginKey, final String accountName,
                                       final String userInput) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (verifyCodeListeners == null) {
                        return;
                    }
                    if (returnCode == 200) {
                        for (RegisterCallback listener : verifyCodeListeners) {
                            // The SDK's numeric account id is turned into a String for the
                            // listener; on failure the return code is passed, not the errorCode
                            // argument.
                            listener.onEmailRegisterSuccess(returnCode, String.valueOf(accountId), accountName);
                        }
                    } else {
                        for (RegisterCallback listener : verifyCodeListeners) {
                            listener.onEmailRegisterFailed(returnCode);
                        }
                    }
                }
            });
            return false;
        }

        @Override
        public boolean onCheckPassWordStrength(int int1, String str1, int int2, int int3) {
            return false;
        }

        @Override
        public boolean onCheckNeedVerifyCode(final int returnCode, String msg, int int2, final int responseCode) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (verifyCodeListeners == null) {
                        return;
                    }
                    if (returnCode == 200) {
                        for (RegisterCallback listener : verifyCodeListeners) {

                            // Listeners receive the fourth SDK argument, responseCode, not the
                            // returnCode that decided whether to notify them.
                            listener.onCheckNeedVerifyCode(responseCode);
                        }
                    }

                }
            });
            return false;
        }

        @Override
        public boolean onCheckBind(int ret, String bindId, int code, int errorCode) {

            return false;
        }

        @Override
        public boolean onSendMessage(final int ret, String msg, int code, int errorCode)
            {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (registerCallbacks == null) {
                        return;
                    }
                    // Any code other than 200 is reported as a failure carrying that code, which
                    // the fragment turns into text through getErrorDesc.
                    if (ret == 200) {

                        for (RegisterCallback2 callback : registerCallbacks) {
                            callback.onSendMessageSuccess();
                        }
                    } else {
                        for (RegisterCallback2 callback : registerCallbacks) {
                            callback.onSendMessageFailed(ret);
                        }
                    }
                }
            });
            return false;
        }
    };

}
