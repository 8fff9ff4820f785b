// Stand-in for the maker's registration SDK: registers accounts into the sign-in stand-in's in-memory store; SMS codes are kept in memory (test hook), no captcha, no network.
package com.cyvolio.common.register;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyvolio.common.member.XLUserUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Callbacks go to the attached listeners on the main looper, with the codes of XLRegErrorCode. */
public class XLRegisterUtil {
    private interface Call {
        void on(XLRegisterListener listener);
    }

    private static XLRegisterUtil instance;
    private static final Map<String, String> sentCodes = new HashMap<String, String>();
    private static final Random random = new Random();

    private final Set<XLRegisterListener> listeners = new CopyOnWriteArraySet<XLRegisterListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized XLRegisterUtil getInstance() {
        if (instance == null) {
            instance = new XLRegisterUtil();
        }
        return instance;
    }

    /** Test hook: the last SMS code "sent" to this phone number, or null. */
    public static String getSentCode(String phone) {
        synchronized (sentCodes) {
            return sentCodes.get(phone);
        }
    }

    public boolean init(Context context, int appId, String productName, String version, String mac) {
        return true;
    }

    public void attachListener(XLRegisterListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void uninit() {
        listeners.clear();
    }

    /** No captcha is ever needed here. */
    public void checkIsNeedVerifyCode() {
        dispatch(new Call() {
            @Override
            public void on(XLRegisterListener l) {
                l.onCheckNeedVerifyCode(XLRegErrorCode.OK, "", 0, 0);
            }
        });
    }

    /** There is no captcha image to hand out. */
    public void getVerifyCode(String type) {
        dispatch(new Call() {
            @Override
            public void on(XLRegisterListener l) {
                l.onGetVerifyCode(XLRegErrorCode.UNAVAILABLE, XLRegErrorCode.getErrorDesc(XLRegErrorCode.UNAVAILABLE),
                        XLRegErrorCode.UNAVAILABLE, null, "", "", "", "");
            }
        });
    }

    public void emailRegister(final String email, String password, String verifyExpr, String verifyId,
            final String userInput, String mac) {
        final int userId = XLUserUtil.addAccount(email, password);
        final int code;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            code = XLRegErrorCode.BAD_INPUT;
        } else {
            code = userId < 0 ? XLRegErrorCode.ACCOUNT_EXISTS : XLRegErrorCode.OK;
        }
        dispatch(new Call() {
            @Override
            public void on(XLRegisterListener l) {
                l.onEmailRegister(code, XLRegErrorCode.getErrorDesc(code), code, code == XLRegErrorCode.OK ? userId : 0,
                        "", email, userInput);
            }
        });
    }

    /** "Sends" a six-digit code: it is only kept for getSentCode. */
    public void sendPhoneMessageEx(String phone, int busiId, Object userdata) {
        final int code;
        if (TextUtils.isEmpty(phone)) {
            code = XLRegErrorCode.BAD_INPUT;
        } else {
            synchronized (sentCodes) {
                sentCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            }
            code = XLRegErrorCode.OK;
        }
        dispatch(new Call() {
            @Override
            public void on(XLRegisterListener l) {
                l.onSendMessage(code, XLRegErrorCode.getErrorDesc(code), code, code == XLRegErrorCode.OK ? 0 : code);
            }
        });
    }

    public void phoneRegisterAndLogin(final String phone, String verifyCode, String password) {
        final int code;
        int userId = -1;
        String sent = getSentCode(phone);
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            code = XLRegErrorCode.BAD_INPUT;
        } else if (sent == null || !sent.equals(verifyCode)) {
            code = XLRegErrorCode.WRONG_CODE;
        } else {
            userId = XLUserUtil.addAccount(phone, password);
            code = userId < 0 ? XLRegErrorCode.PHONE_EXISTS : XLRegErrorCode.OK;
        }
        final int newUserId = Math.max(userId, 0);
        dispatch(new Call() {
            @Override
            public void on(XLRegisterListener l) {
                l.onPhoneRegAndLogin(code, XLRegErrorCode.getErrorDesc(code), newUserId, 0, phone);
            }
        });
    }

    private void dispatch(final Call call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (XLRegisterListener l : listeners) {
                    call.on(l);
                }
            }
        });
    }
}
