// Stand-in for the maker's member (sign-in) SDK: accounts and the session live in memory, an account exists only once a test hook or the registration stand-in adds it; no network.
package com.cyvolio.common.member;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyvolio.common.httpclient.AsyncHttpClient;
import com.cyvolio.common.member.act.XLXunleiParam;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Result codes of the stand-in: 0 success, 1 not available here (third-party sign-in),
 * 2 no such account, 3 wrong password, 4 not signed in, 5 session timed out (keep-alive), 6 a
 * captcha is needed (after three wrong passwords in a row). Callbacks go to the listener passed in,
 * or to the attached listeners when none is, on the Looper given to Init (else the main one).
 */
public class XLUserUtil {
    public static final int ERR_OK = 0;
    public static final int ERR_UNAVAILABLE = 1;
    public static final int ERR_NO_ACCOUNT = 2;
    public static final int ERR_WRONG_PASSWORD = 3;
    public static final int ERR_NOT_LOGGED_IN = 4;
    public static final int ERR_SESSION_TIMEOUT = 5;
    public static final int ERR_NEED_CAPTCHA = 6;
    /** Wrong passwords in a row after which a password sign-in needs a captcha. */
    static final int CAPTCHA_AFTER_FAILURES = 3;

    private static class Account {
        final int userId;
        final String userName;
        final String password;
        /** What the client keeps for signing in again instead of the password. */
        final String encryptedPassword = UUID.randomUUID().toString().replace("-", "");
        final String passwordCheck = UUID.randomUUID().toString().replace("-", "");
        int failures;

        Account(int userId, String userName, String password) {
            this.userId = userId;
            this.userName = userName;
            this.password = password;
        }
    }

    private interface Call {
        void on(XLOnUserListener listener);
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static int nextUserId = 10001;
    private static XLUserUtil instance;
    private static AsyncHttpClient httpClient;

    private final Set<XLOnUserListener> listeners = new CopyOnWriteArraySet<XLOnUserListener>();
    private Handler handler;
    private XLUserInfo session;
    /** The captcha handed out last: token and the characters its image shows. */
    private String[] captcha;
    private int taskCookie;

    /**
     * Test hook (the registration stand-in uses it too): adds an account and answers its user id,
     * or -1 when the name is taken or empty.
     */
    public static int addAccount(String userName, String password) {
        synchronized (accounts) {
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || accounts.containsKey(userName)) {
                return -1;
            }
            Account account = new Account(nextUserId++, userName, password);
            accounts.put(userName, account);
            return account.userId;
        }
    }

    /** The service's own lookup (the comment server asks it): the user name of the account with that id, or null. */
    public static String userName(String userId) {
        synchronized (accounts) {
            for (Account account : accounts.values()) {
                if (String.valueOf(account.userId).equals(userId)) {
                    return account.userName;
                }
            }
        }
        return null;
    }

    /** Test hook: forgets every account. */
    public static void clearAccounts() {
        synchronized (accounts) {
            accounts.clear();
        }
    }

    /**
     * Test hook: the service times the current session out; its keep-alive tells the attached
     * listeners with error 5.
     */
    public void expireSession() {
        final int cookie;
        synchronized (this) {
            session = null;
            cookie = ++taskCookie;
        }
        dispatch(null, new Call() {
            @Override
            public void on(XLOnUserListener l) {
                l.onUserPing(ERR_SESSION_TIMEOUT, null, "session timed out", cookie);
            }
        });
    }

    public static synchronized XLUserUtil getInstance() {
        if (instance == null) {
            instance = new XLUserUtil();
        }
        return instance;
    }

    public synchronized boolean Init(Context context, int appId, String version, String mac, Looper looper) {
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        return true;
    }

    public synchronized void Uninit() {
        listeners.clear();
        session = null;
    }

    public void attachListener(XLOnUserListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void detachListener(XLOnUserListener listener) {
        listeners.remove(listener);
    }

    public synchronized XLUserInfo getCurrentUser() {
        return session != null ? session : new XLUserInfo();
    }

    public synchronized AsyncHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
        }
        return httpClient;
    }

    /**
     * Signs in with the user name (or id) and password, or, with autoLogin, with the user id and
     * the encrypted password and check value a former sign-in handed out.
     */
    public synchronized int userLogin(String user, boolean autoLogin, String password, String passwordCheck,
            String captchaToken, String captchaValue, XLOnUserListener listener, final Object userdata) {
        final int cookie = ++taskCookie;
        Account account = findAccount(user);
        final int code;
        if (account == null) {
            code = ERR_NO_ACCOUNT;
        } else if (!autoLogin && account.failures >= CAPTCHA_AFTER_FAILURES
                && !(captcha != null && captcha[0].equals(captchaToken) && captcha[1].equals(captchaValue))) {
            code = ERR_NEED_CAPTCHA;
        } else if (autoLogin ? !(account.encryptedPassword.equals(password) && account.passwordCheck.equals(passwordCheck))
                : !account.password.equals(password)) {
            account.failures++;
            code = ERR_WRONG_PASSWORD;
        } else {
            account.failures = 0;
            code = ERR_OK;
        }
        if (!autoLogin && account != null && account.failures >= CAPTCHA_AFTER_FAILURES) {
            captcha = null;
        }
        final XLUserInfo userInfo = code == ERR_OK ? startSession(account) : null;
        final String desc = describe(code);
        dispatch(listener, new Call() {
            @Override
            public void on(XLOnUserListener l) {
                l.onUserLogin(code, userInfo, userdata, desc, cookie);
            }
        });
        return cookie;
    }

    /** Signs in with a web session id that a third-party sign-in produced for a known user id. */
    public synchronized int userLoginWithSessionid(int userId, String sessionId, int appId, int flag,
            XLOnUserListener listener, final Object userdata) {
        final int cookie = ++taskCookie;
        Account account = findAccount(String.valueOf(userId));
        final int code = (account != null && !TextUtils.isEmpty(sessionId)) ? ERR_OK : ERR_NO_ACCOUNT;
        final XLUserInfo userInfo = code == ERR_OK ? startSession(account) : null;
        final String desc = describe(code);
        dispatch(listener, new Call() {
            @Override
            public void on(XLOnUserListener l) {
                l.onUserSessionidLogin(code, desc, userInfo, userdata, cookie);
            }
        });
        return cookie;
    }

    public synchronized int userThirdLogin(final int thirdType, XLXunleiParam param, XLOnUserListener listener,
            final Object userdata) {
        final int cookie = ++taskCookie;
        dispatch(listener, new Call() {
            @Override
            public void on(XLOnUserListener l) {
                l.onUserThirdLogin(ERR_UNAVAILABLE, null, thirdType, userdata, describe(ERR_UNAVAILABLE), cookie);
            }
        });
        return cookie;
    }

    public synchronized int userLogout(XLOnUserListener listener, final Object userdata) {
        final int cookie = ++taskCookie;
        final XLUserInfo userInfo = session;
        session = null;
        if (userInfo != null) {
            userInfo.clearUserData();
        }
        dispatch(listener, new Call() {
            @Override
            public void on(XLOnUserListener l) {
                l.onUserLogout(ERR_OK, userInfo, userdata, cookie);
            }
        });
        return cookie;
    }

    public synchronized int getUserInfo(final List<XLUserInfo.USERINFOKEY> keys, XLOnUserListener listener,
            final Object userdata) {
        final int cookie = ++taskCookie;
        final XLUserInfo userInfo = (session != null && session.userIsLogined()) ? session : null;
        final int code = userInfo != null ? ERR_OK : ERR_NOT_LOGGED_IN;
        dispatch(listener, new Call() {
            @Override
            public void on(XLOnUserListener l) {
                List<XLUserInfo.USERINFOKEY> errorKeys = new ArrayList<XLUserInfo.USERINFOKEY>();
                if (code != ERR_OK && keys != null) {
                    errorKeys.addAll(keys);
                }
                l.onUserInfoCatched(code, errorKeys, userInfo, userdata, cookie);
            }
        });
        return cookie;
    }

    /** Hands out a captcha (its token and image); the next sign-in must carry it with what the image shows. */
    public synchronized int getVerifyCode(String userName, XLOnUserListener listener, final Object userdata) {
        final int cookie = ++taskCookie;
        final String token = UUID.randomUUID().toString().replace("-", "");
        captcha = new String[] {token, String.format("%04d", new Random().nextInt(10000))};
        Bitmap image = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.LTGRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] data = png.toByteArray();
        dispatch(listener, new Call() {
            @Override
            public void on(XLOnUserListener l) {
                l.onUserVerifyCodeUpdated(ERR_OK, token, 0, data, userdata, cookie);
            }
        });
        return cookie;
    }

    /** Test hook: what the captcha image handed out last shows, or null. */
    public synchronized String getCaptchaAnswer() {
        return captcha == null ? null : captcha[1];
    }

    private static Account findAccount(String user) {
        if (user == null) {
            return null;
        }
        synchronized (accounts) {
            Account account = accounts.get(user);
            if (account == null) {
                for (Account a : accounts.values()) {
                    if (String.valueOf(a.userId).equals(user)) {
                        account = a;
                        break;
                    }
                }
            }
            return account;
        }
    }

    private XLUserInfo startSession(Account account) {
        Map<XLUserInfo.USERINFOKEY, String> values = new EnumMap<XLUserInfo.USERINFOKEY, String>(XLUserInfo.USERINFOKEY.class);
        values.put(XLUserInfo.USERINFOKEY.UserID, String.valueOf(account.userId));
        values.put(XLUserInfo.USERINFOKEY.UserName, account.userName);
        values.put(XLUserInfo.USERINFOKEY.NickName, account.userName);
        values.put(XLUserInfo.USERINFOKEY.SessionID, UUID.randomUUID().toString().replace("-", ""));
        values.put(XLUserInfo.USERINFOKEY.JumpKey, "");
        values.put(XLUserInfo.USERINFOKEY.EncryptedPassword, account.encryptedPassword);
        values.put(XLUserInfo.USERINFOKEY.PasswordCheckNum, account.passwordCheck);
        XLUserInfo userInfo = new XLUserInfo();
        userInfo.setLogined(values);
        session = userInfo;
        return userInfo;
    }

    private static String describe(int code) {
        switch (code) {
            case ERR_OK:
                return "";
            case ERR_NO_ACCOUNT:
                return "no such account";
            case ERR_WRONG_PASSWORD:
                return "wrong password";
            case ERR_NOT_LOGGED_IN:
                return "not signed in";
            case ERR_NEED_CAPTCHA:
                return "captcha needed";
            default:
                return "not available";
        }
    }

    private void dispatch(XLOnUserListener listener, final Call call) {
        final Collection<XLOnUserListener> targets = listener != null
                ? Collections.singletonList(listener) : new ArrayList<XLOnUserListener>(listeners);
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        target.post(new Runnable() {
            @Override
            public void run() {
                for (XLOnUserListener l : targets) {
                    call.on(l);
                }
            }
        });
    }
}
