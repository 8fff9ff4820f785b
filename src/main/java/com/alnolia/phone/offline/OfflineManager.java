/*
 * Keeps one process-wide manager that sets up the Yunbo library once a user is logged in and tears
 * it down on logout, by listening to UserManager login events. The constructor initialises at once
 * if a session already exists and then registers for later changes, so both paths go through the
 * same guarded initYunbo. startTask hands each request to a fresh VideoUrlFetcher, numbering
 * requests with a running counter.
 */
package com.alnolia.phone.offline;

import android.content.Context;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.yunbo.XLYB_INITDATA;
import com.cyvolio.common.yunbo.XLYunboUtil;

/**
 * 离线管理。
 */
public class OfflineManager implements UserManager.UserStateObserver {
    private Context context;
    private static OfflineManager instance;

    private UserManager userSession;
    private boolean initialized;
    private XLYunboUtil yunboUtil;
    /**
     * Counts startTask calls. Each fetcher receives the incremented value as its taskId, so the
     * first task gets 1.
     */
    private int taskSequence;

    private OfflineManager(Context context) {
        this.context = context;

        taskSequence = 0;

        userSession = UserManager.getInstance();
        if (userSession.isLoggedIn()) {
            initYunbo();
        }
        userSession.addUserStateListener(this);
    }


    /**
     * Created lazily on the first call. The context passed to later calls is ignored, because the
     * first instance keeps its own.
     */
    public static OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance has run once; it never creates the manager.
     */
    public static OfflineManager peekInstance() {
        return instance;
    }

    /**
     * The position argument becomes the fetcher's mode, and only 1 and 2 lead to a play-URL
     * request. The fetcher is not stored here; it stays reachable only through the callbacks it
     * registers with the library.
     */
    public void startTask(int position, XLLixianTask task, String btUrl, VideoUrlFetcher.PlayCallback callback) {
        ++taskSequence;
        new VideoUrlFetcher(taskSequence, position)
                .setCallback(callback)
                .start(task, btUrl);
    }

    private void initYunbo() {
        if (!initialized) {
            User user = userSession.getUser();
            yunboUtil = XLYunboUtil.getInstance();
            // The flag takes init's result, so a failed init leaves it false and the next login
            // success tries again.
            initialized = yunboUtil.init(context, buildInitData(user));
        }
    }

    private void uninitYunbo() {
        // Cleared even when yunboUtil is null, so a later login always re-runs init.
        initialized = false;

        if (yunboUtil != null) {
            yunboUtil.uninit();
        }
    }

    private XLYB_INITDATA buildInitData(User user) {
        XLYB_INITDATA data = new XLYB_INITDATA();

        // Throws NumberFormatException if the user id is not a decimal long.
        data.userId = Long.parseLong(user.id);
        data.userSessionId = user.sessionId;
        data.userIsLogin = true;
        data.productName = PhoneKankanApplication.versionName;
        data.productVer = PhoneKankanApplication.versionCode + "";
        data.platform = 0;

        VipInfo info = VipInfoCache.getInstance().getVipInfo(user);
        // Without cached VIP info the level keeps the default of XLYB_INITDATA.
        if (info != null) {
            data.userVipLevel = info.data.xlVipLevel;
        }

        return data;
    }

    @Override
    public void onLoginStart() {
    }

    @Override
    public void onLoginSuccess(User user) {
        initYunbo();
    }

    @Override
    public void onLoginFailed(int status_code, String msg) {
    }

    @Override
    public void onLogout() {
        uninitYunbo();
    }
}
