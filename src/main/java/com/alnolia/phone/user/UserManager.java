/*
 * Keeps the app's one login session. It starts the member SDK (XLUserUtil) on a background
 * HandlerThread looper, restores saved credentials from SharedPreferences to start an automatic
 * login, and turns SDK callbacks into UserListener events posted to mainHandler. Every login path
 * (password, saved userId/passwordCheck, or third-party session) ends in onUserLoginSuccess, which
 * builds a User and starts LoadAccountInfoTask. Credentials are persisted, onLoginSuccess is sent
 * and the cloud records are synced only when that task gets a VipInfo with returnCode 0. Failures
 * go through onLoginFailed, and logout clears both memory and the saved keys. init must run before
 * getInstance, and destroy quits the looper.
 */
package com.alnolia.phone.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.data.local.VideoFollowDao;
import com.alnolia.event.EventBus;
import com.alnolia.phone.UserActivity;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.cache.ThunderNumCache;
import com.alnolia.phone.cache.TicketListCache;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.cmd.CmdAgent;
import com.alnolia.phone.cmd.CmdLogin;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;
import com.alnolia.phone.playrecord.util.CloudRecordListener;
import com.alnolia.phone.tab.my.collectionrecord.cloudsync.CloudRecordSyncManager;
import com.alnolia.phone.tab.my.follow.cloud.CloudRecordManager;
import com.alnolia.phone.tab.my.playrecord.cloud.PlayRecordSyncManager;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;
import com.cyvolio.common.member.XLHspeedCapacity;
import com.cyvolio.common.member.XLLixianCapacity;
import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.act.XLXunleiParam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户管理，包括用户登录、注销、vip数据更新、应用冷启动后自动登录
 */

public class UserManager
{
    private static final String TAG = "UserManager";
    /**
     * Singleton set by init and cleared by destroy. getInstance never creates one, so before init
     * (with assertions off, as on Android by default) it returns null.
     */
    private static UserManager instance = null;
    /**
     * Static and started in the constructor. Its looper is handed to userUtil.Init, and destroy
     * quits it, so each init builds a fresh thread.
     */
    private static HandlerThread userThread;
    private static volatile Looper looper;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that calls init. SDK results, listener notifications and the delayed login handling are
     * posted through it, and logout drops everything still queued on it.
     */
    private final Handler mainHandler;
    private final XLUserUtil userUtil;
    /**
     * File named after the package, the same file getSavedUid opens statically.
     */
    private final SharedPreferences preferences;
    /**
     * At most one task counts as running at a time, because loadVipInfo starts a new one only when
     * this one's running flag is false.
     */
    private LoadAccountInfoTask accountTask;
    /**
     * Filled by login for a manual login, or read from the "username" and "password" keys at load.
     * After a successful VIP check, the stored password is the SDK's EncryptedPassword value,
     * which doLogin(true) sends back.
     */
    private String username, password; // 用户帐号密码
    /**
     * Set by setCaptcha and sent only by a manual doLogin(false).
     */
    private String captchaToken, captchaValue; // 验证码
    /**
     * accountName copies username at load and again after a successful VIP check. userId comes
     * from the "userid" key and drives both the saved-password and the session-id auto login.
     */
    private String accountName, userId; // 帐号名称、用户数字id
    private String passwordCheck; //用户passwordcheck
    /**
     * Built from XLUserInfo by createUser in onUserLoginSuccess before the VIP check finishes.
     * isLoggedIn may also rebuild it lazily. Every login attempt first resets it to null.
     */
    private User user; // 用户账号信息
    /**
     * True from doLogin until onLoginFailed, onVipInfoLoaded or logout clears it.
     */
    private boolean loggingIn; // 是否还在登录状态
    /**
     * Persisted as "isAlert"; it stops the extraType 1 dialog in showVipDialog from showing a
     * second time.
     */
    public boolean alertShown; // 是否试看激活窗口弹出过
    public String uiToken; // UI token
    private UserManagerListener verifyCodeListener; // 验证码监听器
    /**
     * Read only by loadRecords to pick the sync order; logout resets it to -1, which gives the
     * default order.
     */
    public int state = -1; //登录后优先同步的记录：2 收藏，3 追剧，其他 播放记录
    /**
     * Written to preferences by onVipInfoLoaded only after a third-party login; webSessionId
     * selects the session-id path in loadSavedState.
     */
    private String clientSessionId; //第三方登录clientSessionId
    private String webSessionId;//第三方登录，websessionid
    /**
     * Set by the session-id and third-party callbacks and read in onVipInfoLoaded. When set, the
     * session ids are saved on success, and a null VipInfo only clears this flag instead of
     * reporting a failure.
     */
    private boolean thirdLoginSucceeded = false;
    public static boolean debugEnabled;
    /**
     * 自动登录状态，1 表示正在自动登录
     */
    private int autoLoginState = 0;
    /**
     * The SDK's record of the current login. It is cleared before each attempt and on failure, and
     * cleared with clearUserData on logout.
     */
    private XLUserInfo userInfo;
    /**
     * Created once in loadSavedState and kept across reloads. Most notifications are posted to
     * mainHandler, but onLoginFailed and onVipInfoLoaded iterate it on the thread that calls them.
     */
    private Set<UserListener> listeners; //用户登录监听器
    /**
     * Passed as-is to every save/sync call the three record listeners make when a QUERY reply
     * arrives.
     */
    public boolean needRefresh = true;
    private Context appContext;
    /**
     * 已发起微信授权登录，等待 WXEntryActivity 收到授权结果
     */
    public boolean wxLoginPending = false;

    /**
     * The order matters: the thread must be started and its looper fetched before Init receives
     * it, and loadSavedState runs last because it needs both preferences and userUtil.
     */
    private UserManager(Context context)
    {
        userThread = new HandlerThread(TAG);
        userThread.start();
        Log.d(TAG, "UserManager thread start");
        looper = userThread.getLooper();
        // The Handler() constructor throws if the calling thread has no Looper, so init has to run
        // on a looper thread such as the main one.
        mainHandler = new Handler();
        userUtil = XLUserUtil.getInstance();
        try
        {
            // An Init failure is only printed, so construction still reaches loadSavedState.
            userUtil.Init(context, 84, AppUtils.getVersionName(), AppUtils.getMacAddress3(), looper);
        }catch (Exception e){
            e.printStackTrace();
        }
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.appContext = context;
        // May start an automatic login right away, before init below deletes the online records.
        loadSavedState();
    }

    /**
     * 初始化用户管理
     */
    public static void init()
    {
        // Built from the application context held by PhoneKankanApplication, so the manager never
        // holds an Activity.
        instance = new UserManager(PhoneKankanApplication.appContext);
        //清空同步过来的播放、收藏和追剧记录
        new PlayRecordDao().deleteAllOnline();
        new VideoCollectionDao().deleteAllOnline();
        new VideoFollowDao().deleteAllOnline();
    }

    /**
     * 销毁用户管理
     */
    public static void destroy()
    {
        // uninit runs before looper.quit so its SDK logout and Uninit calls are made while the
        // looper still runs. Clearing instance afterwards makes isReleased return true.
        if (instance != null)
        {
            instance.uninit();
            looper.quit();
            instance = null;
        }
    }

    /**
     * 获取静态代理
     */
    public static UserManager getInstance()
    {
        assert (instance != null);
        return instance;
    }

    /**
     * 检查是否已经销毁
     */
    public static boolean isReleased()
    {
        return instance == null;
    }

    /**
     * 登录
     */
    public void login(String mUsername, String mPassword)
    {
        // Clears the previous session's objects, then makes a manual login with the given name and
        // password plus any captcha set earlier through setCaptcha.
        user = null;
        userInfo = null;
        this.username = mUsername;
        this.password = mPassword;
        assert (username == null);
        assert (password == null);
        doLogin(false);
    }
    /**
     * The order is: reset the saved uid and push alias, drop the caches keyed by user while user
     * is still set, log out of the SDK, cancel queued main-thread work (such as a pending 700 ms
     * onUserLogin result), then delete each saved key. The "username" key is kept, so accountName
     * survives a logout.
     */
    public void logout()
    {
        saveUid("");
        PushManager.setJPushAlias(appContext, "");
        if (user != null)
        {
            // These caches are keyed by the User object, so they must be cleared before user is
            // set to null.
            VipInfoCache.getInstance().removeVipInfo(user);
            TicketListCache.getInstance().removeTicketList(user);
            ThunderNumCache.getInstance().clear();
            user = null;
        } else if (loggingIn)
        {
        }

        if (userInfo != null)
        {
            userInfo.clearUserData();
            userInfo = null;
        }
        // Passing userListener lets the SDK report the result through onUserLogout.
        userUtil.userLogout(userListener, null);

        //移除主线程上所有待执行的任务
        mainHandler.removeCallbacksAndMessages(null);
        loggingIn = false;
        setState(-1);
        // Each key is removed only if its field was set; commit writes synchronously, so the keys
        // are gone when logout returns.
        if (password != null)
        {
            password = null;
            preferences.edit().remove("password").commit();
        }

        if (passwordCheck != null)
        {
            passwordCheck = null;
            preferences.edit().remove("password_check").commit();
        }

        if (userId != null)
        {
            userId = null;
            preferences.edit().remove("userid").commit();
        }

        if (uiToken != null)
        {
            uiToken = null;
            preferences.edit().remove("uitoken").commit();
        }

        if (alertShown)
        {
            alertShown = false;
            preferences.edit().remove("isAlert").commit();
        }

        if (clientSessionId != null)
        {
            clientSessionId = null;
            preferences.edit().remove("client_session_id").commit();
        }

        if (webSessionId != null)
        {
            webSessionId = null;
            preferences.edit().remove("web_session_id").commit();
        }

        // Posted after removeCallbacksAndMessages, so this notification is not cancelled with the
        // other queued tasks.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (UserListener listener : listeners)
                {
                    listener.onLogout();
                }
            }
        });
    }

    /**
     * 添加验证码接收器，如果登录需要验证码
     */
    public void setVerifyCodeListener(UserManagerListener listener)
    {
        // Holds a single listener and replaces any earlier one. onUserVerifyCodeUpdated calls it
        // on the mainHandler thread, and only when errCode is 0.
        this.verifyCodeListener = listener;
    }

    /**
     * 设置验证码
     */
    public void setCaptcha(String token, String value)
    {
        // Kept until replaced and read only by the next manual doLogin(false).
        captchaToken = token;
        captchaValue = value;
    }

    public void addUserStateListener(UserListener listener)
    {
        // The contains check and the HashSet both ignore a listener that is already registered.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeUserStateListener(UserListener listener){
        listeners.remove(listener);
    }

    /**
     * 应用激活
     */
    public void onAppResume()
    {
    }

    public String getAccountName()
    {
        return accountName;
    }

    /**
     * Null before a login succeeds and after logout; isLoggedIn can fill it in from the SDK's
     * current user.
     */
    public User getUser()
    {
        return user;
    }

    /**
     * 检查是否已经登录
     */
    public boolean isLoggedIn()
    {
        // Asks the SDK rather than the local fields. As a side effect, when the SDK reports a
        // login it fills a missing userInfo and user, so getUser can become non-null after this
        // call.
        XLUserInfo currentUser = userUtil.getCurrentUser();
        boolean isLoggedIn = currentUser.userIsLogined();
        if (isLoggedIn)
        {
            if (userInfo == null)
            {
                userInfo = currentUser;
            }
            if (user == null)
            {
                user = createUser(currentUser);
            }
        }

        return isLoggedIn;
    }

    /**
     * 设置登录状态
     *
     * @param loggingIn 标记是否在登录
     */
    public void setLoggingIn(boolean loggingIn)
    {
        this.loggingIn = loggingIn;
    }

    public boolean isLoggingIn()
    {
        return loggingIn;
    }

    /**
     * 是否正在自动登录
     */
    public boolean isAutoLoggingIn()
    {
        // loadSavedState sets autoLoginState to 1, and only onUserLoginSuccess sets it back to 0.
        return autoLoginState == 1;
    }

    /**
     * 是否正在更新vip信息
     */
    public boolean isUpdatingVip()
    {
        // True from the task's onPreExecute until onVipInfoLoaded clears the flag.
        return accountTask != null && accountTask.running;
    }

    /**
     * 打开登录页
     *
     * @param checkAutoLogin true 正在自动登录时只提示，不再打开登录页
     */
    public void showLogin(Activity activity, boolean checkAutoLogin)
    {
        // A null activity is ignored. When checkAutoLogin is true and an auto login is running,
        // only a toast is shown.
        if (activity == null)
        {
            return;
        }
        if (checkAutoLogin && isAutoLoggingIn())
        {
            Toast.makeText(activity, "正在为您自动登录...", Toast.LENGTH_SHORT).show();
        } else
        {
            activity.startActivity(new Intent(activity, UserActivity.class));
        }
    }

    /**
     * 检查用户是否已经更新过vip信息
     *
     * @return true 如果没有
     */
    public boolean isVipInfoMissing()
    {
        // Returns false when no user is set, so "missing" means a user exists but the cache has no
        // VipInfo for it.
        return user != null && VipInfoCache.getInstance().getVipInfo(user) == null;
    }

    public boolean hasSavedCredentials()
    {
        // The username is not needed here, because the auto login in doLogin(true) sends userId,
        // password and passwordCheck.
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordCheck);
    }

    /**
     * 记录UI Token
     */
    public void setUiToken(String uiToken)
    {
        // Writes the preference before the field, so the saved value is never older than the
        // in-memory one.
        preferences.edit().putString("uitoken", uiToken).commit();
        this.uiToken = uiToken;
    }
    public void setAlertShown(boolean alertShown)
    {
        preferences.edit().putBoolean("isAlert", alertShown).commit();
        this.alertShown = alertShown;
    }

    /**
     * 载入上次退出的状态
     */
    private void loadSavedState()
    {
        // Runs from the constructor and again from onUserLogout or onUserPing when errCode is 5.
        // The guard stops a second reload from starting another login while autoLoginState is 1.
        if(autoLoginState == 1) {
            Log.w(TAG, "已经正在登录啦");
            return;
        }

        // Every reload re-reads all saved fields, so in-memory values changed since the last save
        // are replaced by the stored ones.
        username = preferences.getString("username", null);
        password = preferences.getString("password", null);
        userId = preferences.getString("userid", null);
        passwordCheck = preferences.getString("password_check", null);
        clientSessionId = preferences.getString("client_session_id", null);
        webSessionId = preferences.getString("web_session_id", null);
        uiToken = preferences.getString("uitoken", null);
        alertShown = preferences.getBoolean("isAlert", false);
        accountName = username;
        if (listeners == null)
        {
            listeners = new HashSet<>();
        }
        userUtil.attachListener(userListener);

        // Measures only how long this method takes to start the login, and reports it in
        // milliseconds (cast to int) as the "tryAutoLoginTime" event.
        long current = System.currentTimeMillis();
        // Without a network, no login is started and autoLoginState stays 0, so a later autoLogin
        // call can still try.
        if (NetworkStateManager.getInstance().isNetworkAvailable())
        {
            Log.d(TAG, "tryAutoLogin,hasWebSessionId:" + (webSessionId != null));
            // The session-id path wins whenever a webSessionId and userId are saved; the
            // saved-password path is tried only otherwise.
            if (webSessionId != null && userId != null && userListener != null)
            {
                if (autoLoginState == 0)
                {
                    autoLoginState = 1;
                    autoThirdLogin();
                }
            } else
            {
                if (hasSavedCredentials() && autoLoginState == 0)
                {
                    autoLoginState = 1;
                    Log.d(TAG, "");
                    doLogin(true);
                }
            }
        }
        long total = System.currentTimeMillis() - current;
        Log.d(TAG, "" + total);
        MobclickAgent.onEventValue(appContext, "tryAutoLoginTime", null, (int) total);
    }

    /**
     * 自动登录
     */
    public void autoLogin()
    {
        // All four checks must pass. Unlike loadSavedState, this neither sets autoLoginState nor
        // tries the session-id path.
        if (NetworkStateManager.getInstance().isNetworkAvailable() && hasSavedCredentials() && !isLoggedIn() && !isLoggingIn())
        {
            doLogin(true);
        }
    }

    /**
     * 登录
     *
     * @param autoLogin true 使用保存的用户id和passwordCheck登录，false 使用用户名、密码和验证码登录
     */
    private void doLogin(final boolean autoLogin)
    {
        // Both branches clear the old session first. true sends userId with the saved password and
        // passwordCheck; false sends username, password and the captcha pair. The result comes
        // back through userListener.onUserLogin.
        Log.d(TAG, "login");
        user = null;
        userInfo = null;
        if (autoLogin)
        {
            userUtil.userLogin(userId, true, password, passwordCheck, null, null, null, null);
        } else
        {
            userUtil.userLogin(username, false, password, null, captchaToken, captchaValue, null, null);
        }
        loggingIn = true;
        // Listeners hear onLoginStart on the mainHandler thread, after loggingIn is already true.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (UserListener listener : listeners)
                {
                    listener.onLoginStart();
                }
            }
        });
    }

    /**
     * 第三方登录
     */
    public void thirdPartyLogin(int type)
    {
        // The type is passed straight to the SDK with an empty XLXunleiParam; the result comes
        // back in onUserThirdLogin.
        XLXunleiParam param = new XLXunleiParam();
        userUtil.userThirdLogin(type, param, userListener, null);
    }

    /**
     * 第三方自动登录，需要提供有效的webSessionId和userId
     */
    public void autoThirdLogin()
    {
        // userId must parse as a decimal int for Integer.valueOf. webSessionId is also passed as
        // userdata, and onUserSessionidLogin gets it back and stores it again.
        if (userId != null && webSessionId != null && userListener != null)
        {
            Log.d(TAG, "autoThirdLogin call userLoginWithSessionId");
            userUtil.userLoginWithSessionid(Integer.valueOf(userId), webSessionId, 84, 0, userListener, webSessionId);
        }
    }

    /**
     * 反初始化
     */
    private void uninit()
    {
        // The SDK logout runs only when userInfo says it is still logged in. Preferences are not
        // touched, so the next init can log in again automatically. Clearing listeners stops all
        // later notifications.
        loggingIn = false;
        if (user != null)
        {
            user = null;
        }
        if (userInfo != null)
        {
            if (userInfo.userIsLogined())
            {
                userInfo.clearUserData();
                userInfo = null;

                userUtil.detachListener(userListener);
                userUtil.userLogout(userListener, null);
            }
        }
        userUtil.Uninit();
        listeners.clear();
    }

    /**
     * 登录成功
     */
    private void onUserLoginSuccess(XLUserInfo userInfo)
    {
        // loggingIn stays true here; it becomes false only when LoadAccountInfoTask finishes, so
        // the login counts as complete only after the VIP check.
        userInfo.dump();

        this.userInfo = userInfo;
        user = createUser(userInfo);
        Log.d(TAG, "onUserLoginSuccess call loadAccountInfo");
        loadAccountInfo();
        if (user != null)
        {
            // 保存当前登录的用户id
            saveUid(user.id);
            PushManager.setJPushAlias(appContext, user.id);
            AdvertisementManager.getInstance().reportCrossDeviceClick(user.id);
        }

        // Ends the automatic-login phase that isAutoLoggingIn reports.
        if (autoLoginState == 1)
        {
            autoLoginState = 0;
        }
    }

    private User createUser(XLUserInfo userInfo)
    {
        // Returns null for a null userInfo; otherwise it copies the SDK's id, jump key, nickname,
        // session id, user name, encrypted password and password-check value into a new User.
        User user = null;
        if (userInfo != null) {
            user = new User();
            user.id = userInfo.getStringValue(XLUserInfo.USERINFOKEY.UserID);
            Log.d("userid:",user.id);
            user.avatar = String.format("", user.id);
            user.jumpKey = userInfo.getStringValue(XLUserInfo.USERINFOKEY.JumpKey);
            user.nickName = userInfo.getStringValue(XLUserInfo.USERINFOKEY.NickName);
            user.sessionId = userInfo.getStringValue(XLUserInfo.USERINFOKEY.SessionID);
            user.username = userInfo.getStringValue(XLUserInfo.USERINFOKEY.UserName);
            user.password = userInfo.getStringValue(XLUserInfo.USERINFOKEY.EncryptedPassword);
            user.password_check = userInfo.getStringValue(XLUserInfo.USERINFOKEY.PasswordCheckNum);
        }

        return user;
    }

    /**
     * 登录失败
     */
    public void onLoginFailed(int error, final String errorDesc)
    {
        // Public, and also called by LoadAccountInfoTask with code 100001. Listeners are told
        // directly on the caller's thread, not posted.
        loggingIn = false;
        if (userInfo != null)
        {
            userInfo.clearUserData();
            userInfo = null;
        }
        // For codes 2 and 3, password becomes null, so hasSavedCredentials turns false and
        // autoLogin stops retrying. The passwordCheck and userId fields stay in memory, but their
        // password_check key is removed.
        switch (error)
        {
            // 清除保存的密码
            case 2:
            case 3:
                password = null;
                preferences.edit().remove("password_check").commit();
                preferences.edit().remove("password").commit();
                break;
        }
        for (UserListener listener : listeners)
        {
            listener.onLoginFailed(error, errorDesc);
        }
    }

    /**
     * 请求验证码
     */
    public void requestVerifyCode()
    {
        // The SDK answers through onUserVerifyCodeUpdated, which passes the code to
        // verifyCodeListener.
        XLUserUtil userUtil = XLUserUtil.getInstance();
        userUtil.getVerifyCode("", userListener, null);

    }
    /**
     * Gives other code the same callback object, so SDK results they trigger reach this manager.
     */
    public XLOnUserListener getUserListener()
    {
        return userListener;
    }
    public void updateUserInfo(XLUserInfo userInfo)
    {
    }

    /**
     * 用户登录、注销监听器
     */
    private final XLOnUserListener userListener = new XLOnUserListener()
    { // 用户事件
        // Each callback here returns false except onUserThirdLogin, which returns true. Results
        // that change login state are posted to mainHandler, while onUserLogout and onUserPing act
        // on the thread that calls them.
        @Override
        public boolean onUserVerifyedCode(int errCode, Object userdata, String errDesc, int taskCookie)
        {
            return false;
        }

        // Only a successful update (errCode 0) reaches the listener; any other result is dropped.
        @Override
        public boolean onUserVerifyCodeUpdated(final int errCode, final String verifyID, int verifyType, final byte[] verifyData, Object userdata,
                                               int taskCookie)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (errCode == 0)
                    {
                        if (verifyCodeListener != null)
                            verifyCodeListener.onVerifyCode(verifyID, verifyData);
                    }
                }
            });
            return false;
        }

        // The result is handled 700 ms later on mainHandler, and a logout within that window
        // cancels it. Success needs errCode 0 and a non-null userInfo. For example, errCode 6
        // calls onLoginFailed(6, errDesc) and then requestVerifyCode, whose reply reaches
        // verifyCodeListener.
        @Override
        public boolean onUserLogin(final int errCode, final XLUserInfo userInfo, Object userdata, final String errDesc, int taskCookie)
        {
            Log.d(TAG, "errorCode:" + errCode + ",userInfo:" + userInfo + ",userdata:" + userdata + ",errorDesc:" + errDesc + ",taskCookie:"
                    + taskCookie);
            Map<String, String> map = new HashMap<String, String>();
            map.put("errCode", "" + errCode);
            MobclickAgent.onEvent(PhoneKankanApplication.appContext, "onUserLogin", map);
            updateUserInfo(userInfo);
            mainHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (errCode == 0 && userInfo != null)
                    {
                        Log.d(TAG,"onUserLogin call onUserLoginSuccess");
                        onUserLoginSuccess(userInfo);
                    }
                    else
                    {
                        onLoginFailed(errCode, errDesc);
                        if (errCode == 6)
                            requestVerifyCode();
                    }
                }
            }, 700);
            return false;
        }

        // Reached after getUserInfo, which onUserActivated calls. Unlike onUserLogin, success here
        // checks only errCode.
        @Override
        public boolean onUserInfoCatched(final int errCode, List<XLUserInfo.USERINFOKEY> errorKeys, final XLUserInfo userInfo, Object userData,
                                         int taskCookie)
        {
            updateUserInfo(userInfo);
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    if (errCode == 0)
                    {
                        onUserLoginSuccess(userInfo);
                    } else
                    {
                        onLoginFailed(errCode, "");
                    }
                }
            });
            return false;
        }

        // Activation alone does not finish the login: on success it fetches the user info, and the
        // login completes in onUserInfoCatched.
        @Override
        public boolean onUserActivated(final int errCode, final XLUserInfo userInfo, final Object userdata, final String errDesc, int taskCookie)
        {
            updateUserInfo(userInfo);
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (errCode == 0)
                    {
                        userUtil.getUserInfo(null, userListener, null);
                    } else
                    {
                        onLoginFailed(errCode, errDesc);
                    }
                }
            });
            return false;
        }

        @Override
        public boolean onUserSuspended(int i)
        {
            return false;
        }

        @Override
        public boolean onUserResumed(int i)
        {
            return false;
        }

        @Override
        public boolean onLixianCatched(int errCode, XLUserInfo userInfo, XLLixianCapacity xxLixianCapacity, Object userdata, int taskCookie)
        {
            return false;
        }

        @Override
        public boolean onHighSpeedCatched(int errCode, XLUserInfo userInfo, XLHspeedCapacity xxHspeedCapacity, Object userdata, int taskCookie)
        {
            return false;
        }

        // errCode 5 reloads the saved state to log in again. errCode 4 runs a full logout, which
        // posts its own onLogout. Any other code only notifies listeners and keeps the fields and
        // preferences.
        @Override
        public boolean onUserLogout(final int errCode, XLUserInfo userInfo, Object userdata, int taskCookie)
        {
            Log.d(TAG, "onUserLogout,errCode:" + errCode + ",userInfo" + userInfo + ",userdata:" + userdata + "taskCookie:" + taskCookie);
            if (errCode == 5)
            {
                Log.d(TAG, "onUserLogout,session超时，自动重新登录");
                //session超时，自动重新登录
                loadSavedState();
            } else if (errCode == 4)
            {
                logout();
            } else
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (UserListener listener : listeners)
                        {
                            listener.onLogout();
                        }
                    }
                });
            }
            return false;
        }

        // Only errCode 5 acts, with the same reload-and-retry as onUserLogout.
        @Override
        public boolean onUserPing(final int errCode, Object userdata, String errDesc, int taskCookie)
        {
            Log.d(TAG, "onUserPing, errorCode:" + errCode);
            if (errCode == 5)
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("errCode", "" + errCode);
                MobclickAgent.onEvent(PhoneKankanApplication.appContext, "onUserPing");
                //session超时，自动重新登录
                loadSavedState();
            }
            return false;
        }

        @Override
        public boolean onUserPreVerifyedCode(int error, Object userdata, String transId, int taskCookie)
        {
            return false;
        }

        // userData carries the webSessionId that autoThirdLogin passed in, so it must be a String
        // or null for this cast. Keeping it and setting thirdLoginSucceeded makes onVipInfoLoaded
        // save the session ids.
        @Override
        public boolean onUserSessionidLogin(final int errorCode, final String errorDesc, final XLUserInfo userInfo, final Object userData,
                                            int taskCookie)
        {
            Log.d(TAG, "onUserSessionidLogin,errorCode:" + errorCode + ",errorDesc:" + errorDesc + ",userInfo:" + userInfo + ",userdata:"
                    + userData + "taskCookie:" + taskCookie);
            Map<String, String> map = new HashMap<String, String>();
            map.put("errCode", "" + errorCode);
            MobclickAgent.onEvent(PhoneKankanApplication.appContext, "onUserSessionidLogin", map);

            mainHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    if (errorCode == 0 && userInfo != null)
                    {
                        Log.d(TAG, "onUserThirdLogin，call onUserLoginSuccess now");
                        thirdLoginSucceeded = true;
                        //本地保存webSessionid
                        webSessionId = (String) userData;
                        onUserLoginSuccess(userInfo);
                    }
                    else
                    {
                        onLoginFailed(errorCode, errorDesc);
                        if (errorCode == 6)
                            requestVerifyCode();
                    }
                }
            });
            return false;
        }

        @Override
        public boolean onUserTokenLogin(int errorCode, XLUserInfo retUserInfo, Object userdata, String errorDesc, int taskCookie)
        {
            return false;
        }

        // Handled the same way as onUserSessionidLogin, including the String cast of userData and
        // the retry of the verify code on errorCode 6.
        @Override
        public boolean onUserThirdLogin(final int errorCode, final XLUserInfo userInfo, final int thirdType, final Object userData,
                                        final String errorDesc, int taskCookie)
        {
            Log.d(TAG, "onUserThirdLogin,errorCode:" + errorCode + ",userInfo:" + userInfo + ",thirdType:" + thirdType + ",errorDesc:" + errorCode
                    + ",taskCookie:" + taskCookie);
            updateUserInfo(userInfo);
            Map<String, String> map = new HashMap<String, String>();
            map.put("errCode", "" + errorCode);
            map.put("thirdType", "" + thirdType); // 第三方登录类型
            MobclickAgent.onEvent(PhoneKankanApplication.appContext, "onUserThirdLogin", map);

            mainHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    if (errorCode == 0 && userInfo != null)
                    {
                        Log.d(TAG, "onUserThirdLogin，call onUserLoginSuccess now");
                        thirdLoginSucceeded = true;
                        //本地保存webSessionid
                        webSessionId = (String) userData;
                        onUserLoginSuccess(userInfo);
                    }
                    else
                    {
                        onLoginFailed(errorCode, errorDesc);
                        if (errorCode == 6)
                            requestVerifyCode();
                    }
                }
            });
            return true;
        }
    };

    /**
     * Adds nothing to UserListener; an implementation registers like any other UserListener.
     */
    public interface UserStateObserver extends UserListener
    {
    }

    /**
     * 登录监听器
     */
    public interface UserListener
    {
        /**
         * Posted from doLogin after loggingIn is set.
         */
        public void onLoginStart();

        /**
         * Sent only from onVipInfoLoaded, after the VipInfo has returnCode 0 and the credentials
         * are saved.
         */
        public void onLoginSuccess(User user);

        /**
         * Called directly, not posted, from onLoginFailed, covering both SDK errors and the
         * VIP-check code 100001.
         */
        public void onLoginFailed(int error, String errorDesc);

        /**
         * Posted to mainHandler by logout and by onUserLogout for codes other than 4 and 5.
         */
        public void onLogout();
    }

    /**
     * 验证码监听器
     */
    public interface UserManagerListener
    {
        /**
         * url receives the SDK's verifyID and data its verifyData; it is called on the mainHandler
         * thread.
         */
        public void onVerifyCode(String url, byte[] data);
    }

    /**
     * 弹出确认对话框
     */
    private void showConfirmDialog(Context context, String updateMessage, DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnClickListener cancelListener) {
        // The view is inflated with appContext, but the dialog uses the caller's context. The
        // negative button is added only when cancelListener is non-null, and the dialog can't be
        // dismissed by back or outside touch, so one of its buttons must close it.
        LayoutInflater inflater = LayoutInflater.from(appContext);
        View view = inflater.inflate(R.layout.vip_update_message, null);
        TextView tv = (TextView) view.findViewById(R.id.update_message);
        tv.setText(updateMessage);
        SettingDialog.Builder builder = new SettingDialog.Builder(context).setTitle(appContext.getString(R.string.tip)).setContentView(view)
                .setPositiveButton(R.string.ok, okListener);
        if (cancelListener != null) {
            builder.setNegativeButton(R.string.cancel, cancelListener);
        }
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 弹出窗口提示
     */
    public void showVipDialog(final Context context, User user, VipInfo vipInfo) {
        // Does nothing unless all three arguments are set and the VipInfo carries extra data.
        // extraType 1 shows a one-time notice whose button posts "show_share_popwindow". Type 2
        // logs out and opens the login page. Type 3 offers a retry with saved credentials or the
        // same logout.
        if (context == null || user == null || vipInfo == null)
            return;
        Log.d(TAG, "UserManager.showDialog");
        if (vipInfo.data != null && (vipInfo.data).extra != null) {
            switch ((vipInfo.data).extra.extraType) {
                case 1:
                    if (!getInstance().alertShown) {
                        showConfirmDialog(context, (vipInfo.data).extra.extraMsg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventBus.getInstance().post(this, "show_share_popwindow");
                            }
                        }, null);
                        // Saved right after showing, so the type 1 notice appears at most once
                        // until logout removes "isAlert".
                        getInstance().setAlertShown(true);
                    }
                    break;
                case 2:
                    showConfirmDialog(context, (vipInfo.data).extra.extraMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logoutToUserActivity(context, true);
                            dialog.dismiss();
                        }
                    }, null);
                    break;
                case 3:
                    showConfirmDialog(context, (vipInfo.data).extra.extraMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doLogin(true);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logoutToUserActivity(context, true);
                            dialog.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }

        }
    }
    /**
     * Skipped during an automatic login, and does nothing unless isCleanData is true. It deletes
     * the synced records and resets the offline counters before logging out and opening
     * UserActivity.
     */
    public void logoutToUserActivity(Context context, boolean isCleanData) {
        if (autoLoginState == 1) {
            return;
        }

        if (isCleanData) {
            // 清除同步过来的播放记录数据
            PlayRecordDao mDao = new PlayRecordDao();
            mDao.deleteAllOnline();
            VideoCollectionDao videoCollectionDao = new VideoCollectionDao();
            videoCollectionDao.deleteAllOnline();
            VideoFollowDao videoFollowDao = new VideoFollowDao();
            videoFollowDao.deleteAllOnline();
            videoCollectionDao = null;
            videoFollowDao = null;
            PlayRecordDao.OfflinePlayRecordCount = 0;
            VideoCollectionDao.OfflineCollectionRecordCount = 0;
            UserManager.getInstance().logout();
            context.startActivity(new Intent(context, UserActivity.class));
        }
    }

    /**
     * Runs the VIP check for the user captured at construction. Its running flag is what
     * loadVipInfo and isUpdatingVip read.
     */
    private class LoadAccountInfoTask extends AsyncTask<Void, Void, VipInfo> {
        boolean running = false;
        private User user;
        LoadAccountInfoTask(User user) {
            this.user = user;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }

        /**
         * Uses the cache first. On a miss it fetches from DataProxy and stores the result, even
         * when that is null. A null user yields null, which onVipInfoLoaded treats as a failure.
         */
        protected VipInfo doInBackground(Void... params) {
            VipInfo vipInfo = null;
            if (user != null) {
                vipInfo = VipInfoCache.getInstance().getVipInfo(user);
                Log.d(TAG, "LoadAccountInfoTask,doInBackground,vipState:" + vipInfo);
                if (vipInfo == null) {
                    Log.d(TAG, "LoadAccountInfoTask,doInBackground,vipState is null");
                    vipInfo = DataProxy.getInstance().getVipInfo(AppUtils.getImei(), AppUtils.getAppVersionName(), user);
                    Log.d(TAG, "LoadAccountInfoTask,doInBackground,c2 vipsate:" + vipInfo);
                    if (vipInfo != null) {
                        Log.d(TAG, "LoadAccountInfoTask,doInBackground,vipState is not null");
                    }
                    VipInfoCache.getInstance().putVipInfo(user, vipInfo);
                }
            }
            return vipInfo;
        }

        protected void onPostExecute(VipInfo result) {
            onVipInfoLoaded(result);
        }

        /**
         * Called from onPostExecute on the main thread. For example, a third-party login whose
         * VipInfo is null only clears thirdLoginSucceeded: no failure is reported, no success is
         * sent, and user stays set.
         */
        protected void onVipInfoLoaded(VipInfo vipInfo) {
                running = false;
                //是否正在登录
                loggingIn = false;
                if (vipInfo != null) {
                    Log.d(TAG, "LoadAccountInfoTask,doInBackground,onPostExecute,vipInfo:"+vipInfo.returnCode+",data.type:"+(vipInfo.data != null ? vipInfo.data.type : null));
                } else {
                    Log.d(TAG, "LoadAccountInfoTask,doInBackground,onPostExecute,vipInfo is null");
                }
                if (isCancelled() || vipInfo == null) {
                    Log.e(TAG, "LoadAccountInfoTask,doInBackground,error 2 path :100001");
                    if (thirdLoginSucceeded == true)//如果第三方登录成功
                    {
                        Log.d(TAG, "mIsThirdLoginSuccess");
                        thirdLoginSucceeded = false;
                    } else {
                        Log.e(TAG, "get User info error:100001");
                        onLoginFailed(100001, null);
                    }
                } else {
                    Log.d(TAG, "LoadAccountInfoTask,doInBackground,onPostExecute:"+"result.returnCode:"+vipInfo.returnCode);
                    // A non-zero returnCode is reported like a missing VipInfo, as code 100001.
                    if (vipInfo.returnCode != 0) {
                        Log.e(TAG, "LoadAccountInfoTask,doInBackground,error 1 path :100001");
                        onLoginFailed(100001, null);
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("vipType", "" + vipInfo.data.type);
                        MobclickAgent.onEvent(PhoneKankanApplication.appContext, "vipInfoType", map);
                        // Uses the User captured when the task started, even if the outer field
                        // changed while it ran.
                        UserManager.this.user = user;
                        accountName = username;
                        // Saves the username field as it stands, not user.username. The password
                        // saved is the SDK's encrypted value, which doLogin(true) later sends back
                        // with passwordCheck.
                        preferences.edit().putString("username", username).commit();
                        preferences.edit().putString("password", user.password).commit();
                        preferences.edit().putString("password_check", user.password_check).commit();
                        preferences.edit().putString("userid", user.id).commit();
                        Log.d(TAG, "mIsThirdLoginSuccess:" + thirdLoginSucceeded + ",hasClientSessionId:" + (user.sessionId != null));
                        // thirdLoginSucceeded is not cleared here, so it stays true for later VIP
                        // checks until a null-VipInfo result clears it.
                        if (thirdLoginSucceeded) // 第三方登录成功
                        {
                            preferences.edit().putString("client_session_id", user.sessionId).commit();
                            preferences.edit().putString("web_session_id", webSessionId).commit();
                        }
                        // A blank uiToken leaves the one already saved in place.
                        if (StringUtils.isNotBlank(vipInfo.data.uiToken)) {
                            setUiToken(vipInfo.data.uiToken);
                        }
                        CmdAgent.getInstance().addCmd(new CmdLogin("login"));
                        // Starts the three record syncs in the order state selects, before
                        // listeners are told of success.
                        loadRecords();

                        for (UserListener listener : listeners) {
                            listener.onLoginSuccess(user);
                        }
                        final Context context = UserManager.this.appContext;
                        // Binds to the current (main) thread's looper, so the broadcast is sent
                        // about one second after the listeners are notified.
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.sendBroadcast(new Intent("com.alnolia.phone.UserDialogBroadcast"));
                            }
                        }, 1000);
                    }
                }
        }
    }
    /**
     * 更新账户信息
     */
    public boolean loadAccountInfo() {
        // Returns whether a user was available, not whether a task started, since loadVipInfo
        // skips the request while another task is running.
        Log.d(TAG, "loadAccountInfo");
        if (user != null) {
            loadVipInfo(user);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新VIP信息
     */
    public void loadVipInfo(User user) {
        if (user != null) {
            Log.d(TAG, "loadAccountInfo,user:" + user.nickName);
        }
        // A request that arrives while a task is running is dropped, not queued.
        if (accountTask == null || !accountTask.running) {
            accountTask = new LoadAccountInfoTask(user);

            // From Honeycomb on, execute() runs tasks one at a time, so executeOnExecutor is used
            // to keep the check from waiting behind other AsyncTasks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                accountTask.execute();
            } else {
                accountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Log.d(TAG, "");
        }
    }

    /**
     * 记录当前登录用户的id
     *
     * @param uid
     */
    public void saveUid(String uid) {
        // commit writes synchronously; getSavedUid reads this key back without needing an
        // instance.
        preferences.edit().putString("uid", uid).commit();
    }

    /**
     * 开始同步播放记录、收藏记录和追剧，按state决定先同步哪一类
     */

    public void loadRecords() {
        // Each call only starts a request, so state sets the order the three syncs begin. state 2
        // puts collections first, 3 puts follow records first, and any other value (such as the -1
        // set by logout) puts play records first.
        if(state==2)//先同步收藏记录
        {
            syncCollectionRecords();
            syncPlayRecords();
            syncFollowRecords();
        }
        else if(state==3)//先同步追剧
        {
            syncFollowRecords();
            syncPlayRecords();
            syncCollectionRecords();
        }
        else//默认先同步播放记录
        {
            syncPlayRecords();
            syncCollectionRecords();
            syncFollowRecords();
        }
    }

    /**
     * 获取服务器播放记录
     */
    public void syncPlayRecords() {
        // The static syncing flag is raised before the config request. playRecordListener then
        // carries the flow from the config reply to the record query.
        PlayRecordSyncManager.syncing = true;
        PlayRecordSyncManager.getInstance().requestConfig(appContext, new CloudRecordListener[]{playRecordListener});
    }

    /**
     * 获取服务器收藏记录
     */
    public void syncCollectionRecords() {
        CloudRecordSyncManager.syncInProgress = true;
        CloudRecordSyncManager.getInstance().syncConfig(appContext, new CloudRecordListener[]{collectionRecordListener});
    }

    /**
     * 获取服务器追剧记录
     */
    public void syncFollowRecords() {
        CloudRecordManager.syncing = true;
        CloudRecordManager.getInstance().fetchConfig(appContext, new CloudRecordListener[]{followRecordListener});
    }

    /**
     * A two-step flow: the CONF reply starts a query for pageSize records with this same listener,
     * and the QUERY reply is saved with needRefresh. Other request types are ignored.
     */
    private CloudRecordListener playRecordListener = new CloudRecordListener() {

        @Override
        public void onRequestFinish(CloudRecordRequestType type, CloudRecordResponse response) {
            switch (type) {
                case QUERY:
                    PlayRecordSyncManager.getInstance().saveResponseRecords(appContext, response,needRefresh);
                    break;

                case CONF:
                    PlayRecordSyncManager.getInstance().queryRecords(appContext, PlayRecordSyncManager.pageSize, new CloudRecordListener[]{this});
                    break;

            }
        }

        @Override
        public void onRequestStart(CloudRecordRequestType type) {
        }


    };

    /**
     * The same two-step flow as playRecordListener, using CloudRecordSyncManager for collections.
     */
    private CloudRecordListener collectionRecordListener = new CloudRecordListener() {

        @Override
        public void onRequestFinish(CloudRecordRequestType type, CloudRecordResponse response) {

            switch (type) {
                case QUERY:
                    CloudRecordSyncManager.getInstance().syncCollections(appContext, response,needRefresh);
                    break;

                case CONF:
                    CloudRecordSyncManager.getInstance().queryRecords(appContext, CloudRecordSyncManager.pageSize, new CloudRecordListener[]{this});
                    break;

            }
        }

        @Override
        public void onRequestStart(CloudRecordRequestType type) {
        }


    };

    /**
     * The same two-step flow again, using CloudRecordManager for follow records.
     */
    private CloudRecordListener followRecordListener = new CloudRecordListener() {

        @Override
        public void onRequestFinish(CloudRecordRequestType type, CloudRecordResponse response) {
            switch (type) {
                case QUERY:
                    CloudRecordManager.getInstance().syncFollowRecords(appContext, response,needRefresh);
                    break;

                case CONF:
                    CloudRecordManager.getInstance().fetchRecords(appContext, CloudRecordManager.pageSize, new CloudRecordListener[]{this});
                    break;

            }
        }

        @Override
        public void onRequestStart(CloudRecordRequestType type) {
        }


    };

    /**
     * Static, so the saved uid can be read before init or after destroy, from the same preferences
     * file the instance writes.
     */
    public static String getSavedUid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getString("uid", "");
    }

    /**
     * Codes 1 to 9 and 100001 have their own cases. Code 16781312 and any unlisted code return the
     * code as decimal text; for example, 42 gives "42".
     */
    public String describeError(int error) {
        String desc = null;
        switch (error) {
            case 1:
                desc = "";
                break;

            case 2:
                desc = "";
                break;

            case 3:
                desc = "";
                break;

            case 4:
                desc = "";
                break;

            case 5:
                desc = "";
                break;

            case 6:
                desc = "";
                break;

            case 7:
                desc = "";
                break;

            case 8:
                desc = "";
                break;
            case 9:
                desc = "";
                break;

            case 16781312:
                desc = "" + error;
                break;

            case 100001:
                desc = "";
                break;

            default:
                desc = "" + error;
                break;
        }
        return desc;
    }

    /**
     * logout sets -1 here, and loadRecords reads the value after the next successful VIP check.
     */
    public void setState(int _state) {
        state = _state;
    }

    public int getState() {
        return state;
    }
}
