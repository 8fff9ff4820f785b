/*
 * Application entry point that builds the app's global modules and later tears them down. onCreate
 * stores the static instance and context, then starts initDeferred on a plain thread for settings,
 * the database, comScore and ad statistics. initModules registers with WeChat, reads package info
 * and starts the player, user, network, DLNA, offline and SD-card handling. It also launches
 * InitDownloadTask, which picks a download directory and starts the download engine, media server
 * and service in the background. onTerminate keeps a running download alive, and releaseModules
 * stops the modules in a fixed order.
 */
package com.alnolia.phone.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.comscore.analytics.comScore;
import com.alnolia.app.KankanApplication;
import com.alnolia.data.local.KankanDatabaseHelper;
import com.alnolia.logging.Log2;
import com.alnolia.logging.LogInitializer;
import com.alnolia.media.Media;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.advertisement.view.AdStatisticsService;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.download.DownloadManager2;
import com.alnolia.phone.download.SDCardReceiver;
import com.alnolia.phone.config.DownloadConfigProvider;
import com.alnolia.phone.player.PlayerManager;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.util.AppVersionUtils;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.login.regisgter.RegisterManager;
import com.alnolia.phone.network.NetworkMonitor;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.offline.OfflineManager;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.ObjectSpUtil;
import com.alnolia.phone.settings.ScreenObserver;
import com.alnolia.phone.settings.StoragePaths;
import com.alnolia.phone.user.UserManager;
import com.alnolia.util.StringUtils2;
import com.alnolia.vodtaskmanager.VodTaskManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.kankan.dlna.DlnaManager;

import java.io.File;
import java.util.List;

/**
 * Application类初始化了全局信息等,而且是单利的
 * <p/>
 * 应用的入口
 * <p/>
 * 重要的组件依赖关系在这里建立
 */
public class PhoneKankanApplication extends KankanApplication {

    /**
     * Assigned at the start of onCreate; KankanPlayerSDK.init also assigns appContext when the
     * player runs under a different Application.
     */
    public static PhoneKankanApplication instance;
    public static Context appContext;

    public static String networkOperator = StringUtils2.emptyString; // 网络运营商
    public static String networkOperatorName = StringUtils2.emptyString; // 网络运营商名称
    public static String manufacturer = Build.MANUFACTURER; // 设备生产商
    public static String model = Build.MODEL; // 设备型号

    /**
     * Replaced in initModules by the key that getAppKey returns for the current buildVersion.
     */
    public static String appKey = "YOUR_APP_KEY"; // 渠道appKey

    public static int versionCode;
    public static String versionName;
    public static String apkPath; // 安装路径

    public static long initStartTime = 0;
    /**
     * Set to true at the end of initDownloadPath on the background task, whether or not a download
     * directory was applied.
     */
    public static boolean downloadPathReady = false;

    public boolean started = false;

    /**
     * Kept so that onTerminate can cancel the task if it is still running.
     */
    private InitDownloadTask initTask;

    private BroadcastReceiver networkMonitor;
    private BroadcastReceiver sdCardReceiver;

    public static String downloadPath;
    /**
     * Retry counter for DownloadEngine.setDownloadPath. It starts at 1 and a retry is allowed
     * while it is at most maxRetryCount, which gives at most three attempts in all.
     */
    private int retryCount = 1;
    private int maxRetryCount = 2;

    @Override
    public void onLowMemory() {
        Log2.warn("The overall memory is low, will clear the cache...");
        // Only the image loader's in-memory cache is cleared before the framework callback runs.
        ImageLoaderHelper.getImageLoader().clearMemoryCache();
        super.onLowMemory();
    }

    @Override
    protected int getAppId() {
        return 10;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        long initialTime = System.currentTimeMillis();
        // instance and appContext are assigned first so that later modules and the deferred thread
        // can read them.
        instance = this;

        appContext = getApplicationContext();
        buildVersion = KankanApplication.BUILD_VERSION.FORMAL;
        if (buildVersion != KankanApplication.BUILD_VERSION.FORMAL) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        // 日志模块
        LogInitializer.init();

        PushManager.initJPush(getApplicationContext());
        ObjectSpUtil.setAppContext(getApplicationContext());

        // initDeferred runs concurrently with the rest of onCreate and with initModules, and
        // nothing in this class waits for it to finish.
        new Thread(){
            @Override
            public void run() {
                initDeferred();
            }
        }.start();

        Log.d("PhoneKankanApplication", "设备信息:" + getDeviceInfo(getApplicationContext()));
        MobclickAgent.setDebugMode(false);

        // The elapsed onCreate time in milliseconds is logged and also sent to the analytics agent
        // as an event value.
        int time = (int)(System.currentTimeMillis()-initialTime);
        Log.d("PhoneKankanApplication", "PhoneKankanApplication onCreate 耗时2:" + time);
        MobclickAgent.onEventValue(this, "appOncreateTime", null, time);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    /**
     * 初始化各功能模块
     */
    @Override
    protected void initModules() {
        long initial = System.currentTimeMillis();
        // 注册到微信
        IWXAPI api = WXAPIFactory.createWXAPI(appContext, null);
        api.registerApp("YOUR_WECHAT_APP_ID");

        // Processes whose names end in remote or mobgiservice stop here right after the WeChat
        // registration, so none of the modules below start in them.
        String currentProcessName=getCurrentProcessName();
        if(currentProcessName.endsWith("remote") || currentProcessName.endsWith("mobgiservice")) {
            return ;
        }

        try {
            // A missing package is only logged, which leaves versionCode at 0 and versionName and
            // apkPath at null.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (null != info) {
                versionCode = info.versionCode;
                versionName = info.versionName;
                apkPath = info.applicationInfo.sourceDir;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log2.warnThrowable(e);
        }

        // video player
        if (AppUtils.checkPlayerSupport()) {
            Media.init(this);
        }

        AppUtils.initSmartBar();

        // The download config and the storage context must be set before InitDownloadTask starts,
        // because initDownloadPath reads DownloadConfigProvider.getConfig and StoragePaths.
        DownloadConfigProvider.init(this);
        StoragePaths.setContext(this);

        // 用户中心
        UserManager.init();

        initTask = new InitDownloadTask();
        if (initTask != null) {
            // From Honeycomb on, execute runs tasks one at a time on a shared serial queue, so the
            // thread pool executor is named to run this task in parallel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                initTask.execute();
            } else {
                initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // 网络状态管理器
        NetworkStateManager.init();

        // 初始化播放SDK
        PlayerManager.init();

        // 登录信息
        RegisterManager.init(this);

        // DLNA功能初始化
        DlnaManager.start();

        // 离线缓存初始化
        OfflineManager.getInstance(this);

        // Receives media-mounted and eject broadcasts. The file data scheme is required, or these
        // storage intents are not delivered.
        sdCardReceiver = new SDCardReceiver();
        IntentFilter newFilter = new IntentFilter();
        newFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        newFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        newFilter.addDataScheme("file");
        registerReceiver(sdCardReceiver, newFilter);

        // 初始化功能开关
        FeatureSwitch.init();

        // 初始化运营商
        loadNetworkOperator();

        // 初始化渠道信息
        appKey = getAppKey();

        AppPrefs.getInstance().setMarkChannelVip(false);

        int time = (int)(System.currentTimeMillis()-initial);
        MobclickAgent.onEventValue(this, "appOnInitTime", null, time);
    }

    /**
     * Runs on the thread started in onCreate. It updates the first-open flags, opens the database,
     * sets up comScore, starts ad statistics and then reports its own duration.
     */
    private void initDeferred() {
        long current = System.currentTimeMillis();
        initSettings();
        KankanDatabaseHelper.init(getApplicationContext());
        // comScore初始化
        comScore.setAppName("Kankan Android Mobile");
        comScore.setAppContext(getApplicationContext());

        AdStatisticsService.startStatisticsService();
        int time = (int)(System.currentTimeMillis()-current);
        Log.d("PhoneKankanApplication", "PhoneKankanApplication onCreateInit 耗时:" + time);
        MobclickAgent.onEventValue(this, "appOncreateInitTime", null, time);
    }

    /**
     * 初始化下载引擎和下载路径。
     * 在异步任务中执行。
     */
    private void initDownloadPath() {
        long initial = System.currentTimeMillis();
        // A relative suffix that is added to whichever storage root is chosen; for a root
        // /storage/sdcard1 it gives /storage/sdcard1/Android/data/<package>/files/downloads.
        downloadPath = "/Android/data/" + getPackageName() + "/files/" + "downloads";
        // From Honeycomb on, the engine is started with false and a storage root is chosen; below
        // Honeycomb the engine gets true and no path is set here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // 下载引擎初始化
            DownloadEngine.init(appContext,
                    DownloadConfigProvider.getConfig(), false);

            String selStorage;
            // Only slots 0 and 1 are used, and path[0] ends up holding the chosen root.
            String[] path = new String[3];
            path[0] = StoragePaths.getSecondaryStoragePath();
            path[1] = StoragePaths.getPrimaryStoragePath();

            // A stored 77 picks the secondary root and a stored 47 picks the primary; if that root
            // still exists, sel becomes 0, which means nothing needs to be saved again. Otherwise
            // the secondary root is preferred: sel becomes 77, or 47 with the primary copied into
            // slot 0, or the root is left empty when neither exists. Example: stored 0, secondary
            // empty and primary present gives sel 47.
            int lastSel = AppPrefs.getInstance().getDownloadPath();
            int sel;
            if (lastSel == 77 && !TextUtils.isEmpty(path[0])) {
                sel = 0;
            } else if (lastSel == 47 && !TextUtils.isEmpty(path[1])) {
                sel = 0;
                path[0] = path[1];
            } else {
                if (TextUtils.isEmpty(path[0])) {
                    if (!TextUtils.isEmpty(path[1])) {
                        sel = 47;
                        path[0] = path[1];
                    } else {
                        path[0] = "";
                        sel = 0;
                    }
                } else {
                    sel = 77;
                }
            }
            selStorage = path[0];
            // An empty root means no storage was found, and only a failure is logged.
            if (!TextUtils.isEmpty(selStorage)) {
                selStorage += downloadPath;
                File file = new File(selStorage);
                // mkdirs returns false when the directory already exists, so isDirectory is
                // checked before the step is treated as a failure.
                if (file == null || (!file.mkdirs() && !file.isDirectory())) {
                    Log2.info("pop", "set download path fail");
                } else {
                    int result = DownloadEngine.setDownloadPath(selStorage);
                    // A nonzero result reruns the whole method from the top, including
                    // DownloadEngine.init, until retryCount passes maxRetryCount.
                    if (result != 0 && retryCount <= maxRetryCount) {
                        retryCount++;
                        initDownloadPath();
                    } else if (result != 0 && retryCount > maxRetryCount) {
                        Log2.info("pop", "set download path fail");
                    } else if (result == 0
                            && (lastSel == 0 || sel != 0 && lastSel != sel)) {
                        // On success the choice is saved when nothing was stored yet, or when a
                        // fallback sel differs from the stored value. Example: stored 77,
                        // secondary now missing and primary present gives sel 47, which is saved.
                        // Stored 77 with the secondary present gives sel 0, and nothing is
                        // written.
                        AppPrefs.getInstance().setDownloadPath(sel);
                    }
                }
            } else {
                Log2.info("pop", "set download path fail");
            }
        } else {
            DownloadEngine.init(appContext,
                    DownloadConfigProvider.getConfig(), true);
        }

        // The media server, KankanService, download manager, connectivity receiver and screen
        // observer start here on the background thread, after the engine and path step.
        MediaServerManager.init(getApplicationContext());

        KankanService.start();

        // 下载管理器
        DownloadManager2.getInstance();

        // 注册网络连接状态监视器
        networkMonitor = new NetworkMonitor();
        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // Because it is registered from the background task, NetworkMonitor receives connectivity
        // broadcasts only after this point; releaseModules unregisters it.
        registerReceiver(networkMonitor, filter);

        ScreenObserver.start();

        downloadPathReady = true;

        int time = (int)(System.currentTimeMillis()-initial);
        MobclickAgent.onEventValue(this, "appInitDownloadPath", null, time);
    }

    @Override
    public void onTerminate() {
        // Ad statistics stop first, whichever branch below is taken.
        AdStatisticsService.stopStatisticsService();
        /* 初始化还没有做完 */
        if (initTask != null) {
            // cancel(true) may interrupt the background thread if the download setup is still
            // running.
            initTask.cancel(true);
            initTask = null;
        }

        AppPrefs.getInstance().clearLocalFragmentCurrentIndex();

        // While a download may continue, only the activities are finished and the base onTerminate
        // is skipped; otherwise control passes to the base class.
        if (isDownloadActive()) {
            // Shutdown activities
            ActivityTracker.getInstance().finishAll();
            System.gc();
        } else  {
            super.onTerminate();
        }
    }

    /**
     * True only when the download manager is active, KankanService has an active task and
     * isPlaybackIdle allows the current network. Any exception gives false.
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
     * On mobile data the mobile-download setting decides; on any other connection it returns true.
     */
    private boolean isPlaybackIdle() {
        if (NetworkStateManager.getInstance().isMobileConnected()) {
            return AppPrefs.getInstance().isMobileDownload();
        }
        return true;
    }

    @Override
    protected void releaseModules() {

        // Teardown order is the screen observer, receivers, download manager, push, activities,
        // DLNA, user and login, service, player, network state, storage context and download
        // engine, with the analytics kill notice last.
        ScreenObserver.stop();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is why these calls are wrapped in a try.
        try {
            if (networkMonitor != null) {
                unregisterReceiver(networkMonitor);
            }
            networkMonitor = null;
            if (sdCardReceiver != null) {
                unregisterReceiver(sdCardReceiver);
            }
            sdCardReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // hasNoInstance is checked first, so a manager that was never created is only logged.
        if (DownloadManager2.hasNoInstance()) {
            Log2.error("DownloadNotificationManager instance is empty");
        } else {
            DownloadManager2.getInstance().release();
        }

        // 停止 push 服务
        PushManager.stopPush(this);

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
        // The analytics agent is told that the process is ending only after every module has been
        // released.
        MobclickAgent.onKillProcess(this);
    }

    /**
     * 加载运营商信息
     */
    private void loadNetworkOperator() {
        // Read once during initModules, so operator changes after that are not picked up here.
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        networkOperator = telManager.getNetworkOperator();
        networkOperatorName = telManager.getNetworkOperatorName();
    }

    /**
     * Runs initDownloadPath off the main thread, then creates the VodTaskManager instance only
     * after the download path step has finished.
     */
    class InitDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            long initialTime = System.currentTimeMillis();
            initDownloadPath();
            Log.d("PhoneKankanApplication", "InitDownloadTask 耗时:"+(System.currentTimeMillis()-initialTime));
            VodTaskManager.createInstance();
            return null;
        }
    }

    /**
     * Matches the current pid against the running processes; if the list is null or nothing
     * matches, the package name is returned.
     */
    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = getPackageName();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (pid == process.pid) {
                    processName = process.processName;
                }
            }
        }
        return processName;
    }

    /**
     * 获取当前版本对应的appkey
     */
    private String getAppKey(){
        // Only TEST and DEBUG have their own keys; FORMAL falls through to the production key.
        if(buildVersion == BUILD_VERSION.TEST){
            return "YOUR_TEST_APP_KEY";
        } else if(buildVersion == BUILD_VERSION.DEBUG){
            return "YOUR_DEBUG_APP_KEY";
        }
        return "YOUR_APP_KEY";
    }

    /**
     * A stored version that is null or differs from the installed one marks a first open and
     * resets the update dialog state; an equal one, ignoring case, clears first open. The current
     * version is then stored in both cases, so the next launch finds a match.
     */
    private void initSettings() {
        String kankanVersion = AppPrefs.getInstance().getKankanVersion();
        if (kankanVersion != null && kankanVersion.equalsIgnoreCase(AppVersionUtils.getVersionName())) {
            AppPrefs.getInstance().setFirstOpen(false);
        } else {
            AppPrefs.getInstance().setFirstOpen(true);
            AppPrefs.getInstance().setUpdateDialogDisplayState(true);
        }
        AppPrefs.getInstance().setKankanVersion();
    }

    /**
     * Builds a JSON string holding the Wi-Fi MAC and a device id. The id falls back from the
     * telephony device id to the MAC and then to ANDROID_ID whenever the previous one is empty.
     * Any exception, such as a missing permission, is printed and null is returned.
     */
    public static String getDeviceInfo(Context context) {
        try{
            org.json.JSONObject json = new org.json.JSONObject();
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            if( TextUtils.isEmpty(device_id) ){
                device_id = mac;
            }
            if( TextUtils.isEmpty(device_id) ){
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
