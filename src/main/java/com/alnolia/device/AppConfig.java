package com.alnolia.device;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Application-wide settings filled once at start-up (KankanApplication.init2).
 */
public class AppConfig {

    /** Product id of the app, set by the application before init. */
    public static int appId;

    /** versionCode of the installed package, 0 until init has run. */
    public static int versionCode;

    public static void init(Context context) {
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
