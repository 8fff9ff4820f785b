/*
 * Provides an abstract application base that subclasses finish by supplying an app id and module
 * setup and teardown. init2 runs its setup once: it sets the app id in AppConfig, initialises
 * AppConfig and the SDK with the application context, then calls the subclass initModules. release
 * undoes this by releasing subclass modules first, then the media server and the database helper.
 * onTerminate calls release and then ends the process. detectBuildVersion chooses a build flavour
 * from the package's signing certificate.
 */
package com.alnolia.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alnolia.data.local.KankanDatabaseHelper;
import com.alnolia.device.AppConfig;
import com.alnolia.device.SdkInitializer;
import com.alnolia.mediaserver.MediaServerManager;

public abstract class KankanApplication extends Application {

    /**
     * This flag is set before any setup work in init2, so a second call returns early even if the
     * first call threw partway through.
     */
    private boolean inited = false;
    public static BUILD_VERSION buildVersion = BUILD_VERSION.FORMAL;

    public boolean isInited() {
        return inited;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Modules are released before the process is killed outright rather than left for the
        // system to reclaim.
        release();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void init2() {
        if (inited) {
            Log.d("KankanApplication", "init(),INITED");
            return;
        }

        inited = true;
        Log.d("KankanApplication", "init start initx");
        // The subclass id is stored before AppConfig.init is called, and initModules is called
        // only after config and SDK setup.
        AppConfig.appId = getAppId();
        AppConfig.init(getApplicationContext());
        SdkInitializer.init(getApplicationContext());
        initModules();
    }

    public void release() {
        // Subclass modules are torn down before the shared media server and database helper they
        // may rely on.
        releaseModules();
        MediaServerManager.fini();
        KankanDatabaseHelper.fini();
    }

    protected abstract int getAppId();

    protected abstract void initModules();

    protected abstract void releaseModules();

    public enum BUILD_VERSION {
        DEBUG, TEST, FORMAL
    }

    // Picks the build flavour from the hash of the first signing certificate; unknown signatures count as DEBUG.
    public BUILD_VERSION detectBuildVersion(Context ctx) {
        // The result stays FORMAL when the package has no signatures or the package lookup fails.
        BUILD_VERSION flag = BUILD_VERSION.FORMAL;
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            String sigs = "";
            for (int i = 0; i < pi.signatures.length; i++) {
                sigs += pi.signatures[i].toCharsString();
            }
            if (pi.signatures.length > 0) {
                // Only the first certificate decides the flavour, by comparing its
                // Signature.hashCode with three fixed values.
                int code = pi.signatures[0].hashCode();
                Log.d("KankanApplication", "sig[0].hashcode:" + pi.signatures[0].hashCode());
                if (code == 1472662116) {
                    flag = BUILD_VERSION.DEBUG;
                } else if (code == -1829478571) {
                    flag = BUILD_VERSION.TEST;
                } else if (code == -1431552580) {
                    flag = BUILD_VERSION.FORMAL;
                } else {
                    flag = BUILD_VERSION.DEBUG;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return flag;
    }
}
