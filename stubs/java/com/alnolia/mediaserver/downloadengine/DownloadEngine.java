// Stand-in for the maker's native download engine: keeps its settings in memory and makes the download folder; it downloads nothing itself.
package com.alnolia.mediaserver.downloadengine;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

public class DownloadEngine {
    private static Context context;
    private static Bundle config;
    private static boolean legacy;
    private static String downloadPath;
    private static int mediaMountedCount;

    public static synchronized void init(Context appContext, Bundle engineConfig, boolean legacyMode) {
        context = appContext;
        config = engineConfig;
        legacy = legacyMode;
    }

    /** 0 when the folder exists (made if missing) and is writable; -1 otherwise. */
    public static synchronized int setDownloadPath(String dir) {
        if (dir == null || dir.length() == 0) {
            return -1;
        }
        File file = new File(dir);
        if ((file.isDirectory() || file.mkdirs()) && file.canWrite()) {
            downloadPath = dir;
            return 0;
        }
        return -1;
    }

    public static synchronized void onMediaMounted(Context ctx) {
        mediaMountedCount++;
    }

    public static synchronized void release() {
        context = null;
        config = null;
        downloadPath = null;
    }

    /** Test hook. */
    public static synchronized String getDownloadPath() {
        return downloadPath;
    }
}
