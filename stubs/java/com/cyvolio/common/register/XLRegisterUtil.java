// Stand-in for the maker's registration SDK: registers accounts into the sign-in stand-in's in-memory store; SMS codes and e-mail captchas are kept in memory (test hooks), no network.
package com.cyvolio.common.register;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyvolio.common.member.XLUserUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/** Callbacks go to the attached listeners on the main looper, with the codes of XLRegErrorCode. */
public class XLRegisterUtil {
    private interface Call {
        void on(XLRegisterListener listener);
    }

    private static XLRegisterUtil instance;
    private static final Map<String, String> sentCodes = new HashMap<String, String>();
    private static final Random random = new Random();
    /** Captchas handed out: id to {token, answer}. */
    private static final Map<String, String[]> captchas = new HashMap<String, String[]>();
    private static String lastCaptchaAnswer;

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

    /** E-mail registration always needs a captcha (1). */
    public void checkIsNeedVerifyCode() {
        dispatch(new Call() {
            @Override
            public void on(XLRegisterListener l) {
                l.onCheckNeedVerifyCode(XLRegErrorCode.OK, "", 0, 1);
            }
        });
    }

    /** Test hook: the characters the last captcha image handed out shows, or null. */
    public static String getCaptchaAnswer() {
        synchronized (captchas) {
            return lastCaptchaAnswer;
        }
    }

    /** Hands out a captcha: its image, id and token; registration checks them with the user's answer. */
    public void getVerifyCode(String type) {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String token = UUID.randomUUID().toString().replace("-", "");
        String answer = String.format("%04d", random.nextInt(10000));
        synchronized (captchas) {
            captchas.put(id, new String[] {token, answer});
            lastCaptchaAnswer = answer;
        }
        Bitmap image = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.LTGRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] data = png.toByteArray();
        dispatch(new Call() {
            @Override
            public void on(XLRegisterListener l) {
                l.onGetVerifyCode(XLRegErrorCode.OK, "", XLRegErrorCode.OK, data, "", "", id, token);
            }
        });
    }

    public void emailRegister(final String email, String password, String verifyExpr, String verifyId,
            final String userInput, String mac) {
        String[] captcha;
        synchronized (captchas) {
            captcha = verifyId == null ? null : captchas.remove(verifyId);
        }
        final int userId;
        final int code;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            userId = -1;
            code = XLRegErrorCode.BAD_INPUT;
        } else if (captcha == null || !captcha[0].equals(verifyExpr) || !captcha[1].equals(userInput)) {
            userId = -1;
            code = XLRegErrorCode.WRONG_CODE;
        } else {
            userId = XLUserUtil.addAccount(email, password);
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
