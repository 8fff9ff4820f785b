/*
 * Sets up and tears down the player's modules when the player runs inside a host Application
 * instead of PhoneKankanApplication. init shares the application context, then starts logging, the
 * database, push, the region check, comScore and ad statistics; release later stops the modules.
 * Both work on one lazily created instance, and release relies on init having stored the
 * application. When a download is still worth continuing, release only closes the activities and
 * leaves the modules running.
 */
package com.alnolia.phone.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import com.comscore.analytics.comScore;
import com.alnolia.data.local.KankanDatabaseHelper;
import com.alnolia.logging.Log2;
import com.alnolia.logging.LogInitializer;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.advertisement.view.AdStatisticsService;
import com.alnolia.phone.download.DownloadManager2;
import com.alnolia.phone.player.PlayerManager;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.login.regisgter.RegisterManager;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.region.RegionChecker;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.StoragePaths;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.user.UserManager;
import com.alnolia.util.StringUtils2;
import com.cyvolio.kankan.dlna.DlnaManager;

public class KankanPlayerSDK {

    /**
     * Static, and set back to FORMAL on every init call.
     */
    public static BUILD_VERSION buildVersion = BUILD_VERSION.FORMAL;
    private  boolean initialized = false;

    public static String channelId = StringUtils2.emptyString;
    public static String sourceId = StringUtils2.emptyString;
    public static String manufacturer = Build.MANUFACTURER; // 设备生产商
    public static String model = Build.MODEL; // 设备型号
    public static String appKey = "YOUR_APP_KEY";

    public boolean debugEnabled = false;
    private Application application;
    private Context context;

    /**
     * Created on the first getInstance call and never reset, so init and release act on the same
     * object for the life of the process.
     */
    private static KankanPlayerSDK instance = null;

    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver sdCardReceiver;

    private int retryCount = 1;
    private int maxRetryCount = 2;

    public static enum BUILD_VERSION {
        DEBUG, TEST, FORMAL
    }

    public static KankanPlayerSDK getInstance(){
        if(instance == null){
            instance = new KankanPlayerSDK();
        }
        return instance;
    }

    /**
     * Must run before any player screen opens, because the player's code reads
     * PhoneKankanApplication.appContext, which is set here. Always returns true; exceptions from
     * the called modules are not caught here.
     */
    public boolean init(Application application){
        this.application = application;
        this.context = application.getApplicationContext();
        // The player's views and modules reach the application through this, as under the app.
        PhoneKankanApplication.appContext = this.context;

        buildVersion = BUILD_VERSION.FORMAL;
        if (buildVersion != BUILD_VERSION.FORMAL) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this.application));
        }

        // 日志模块
        LogInitializer.init();
        // The database helper opened here is closed by KankanDatabaseHelper.fini as the last step
        // of a full release.
        KankanDatabaseHelper.init(context);

        PushManager.initJPush(context);
        RegionChecker.getInstance().check();

        // comScore初始化
        comScore.setAppName("Kankan Android Mobile");
        comScore.setAppContext(context);

        // the player's ads report through it, as under the app
        AdStatisticsService.startStatisticsService();
        return true;
    }

    /**
     * Takes one of two paths. If isDownloadActive holds, only the activities are finished and a GC
     * is requested, so the download engine and services keep running. Otherwise every module is
     * shut down in turn. Always returns true.
     */
    public boolean release(){
        AppPrefs.getInstance().clearLocalFragmentCurrentIndex();
        if (isDownloadActive()) {
            ActivityTracker.getInstance().finishAll();
            System.gc();
        } else {
            try {
                if (networkReceiver != null) {
                    application.unregisterReceiver(networkReceiver);
                }
                networkReceiver = null;
                if (sdCardReceiver != null) {
                    application.unregisterReceiver(sdCardReceiver);
                }
                sdCardReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // hasNoInstance is checked first, so a manager that was never created is only logged,
            // not fetched and then released.
            if (DownloadManager2.hasNoInstance()) {
                Log2.error("DownloadNotificationManager instance is empty");
            } else {
                DownloadManager2.getInstance().release();
            }

            // 停止 push 服务
            PushManager.stopPush(application);

            // Activities are finished before the DLNA, user, login, service, player, network,
            // storage and download modules stop.
            ActivityTracker.getInstance().finishAll();

            // 终止 DLNA 服务
            DlnaManager.stop();
            UserManager.destroy();
            RegisterManager.destroy();

            // KankanService
            KankanService.stop();

            // 释放播放SDK
            PlayerManager.release();

            // 网络状态管理器
            NetworkStateManager.destroy();

            StoragePaths.clearContext();

            // 停止下载引擎
            DownloadEngine.release();
            // The media server and the database helper are closed after the download engine, which
            // ends the teardown.
            MediaServerManager.fini();
            KankanDatabaseHelper.fini();
        }
        return true;
    }

    /**
     * True only when the download manager reports active, KankanService has an active task and
     * isPlaybackIdle allows transfer on the current network. Any exception gives false, so release
     * then does the full teardown.
     */
    private boolean isDownloadActive() {
        try {
            if (DownloadManager2.getInstance().getActive()
                    && KankanService.getInstance().getActiveTask() != null
                    && isPlaybackIdle()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * On a mobile connection the user's mobile-download setting decides; on any other connection
     * it returns true. Example: mobile with the setting off gives false.
     */
    private boolean isPlaybackIdle() {
        if (NetworkStateManager.getInstance().isMobileConnected()) {
            return AppPrefs.getInstance().isMobileDownload();
        }
        return true;
    }

}
