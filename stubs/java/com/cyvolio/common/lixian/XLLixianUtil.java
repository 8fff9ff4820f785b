// Stand-in for the maker's cloud-download (lixian) SDK: the stand-in cloud holds no tasks, so every list comes back empty on the main looper; no network.
package com.cyvolio.common.lixian;

import android.os.Handler;
import android.os.Looper;

public class XLLixianUtil {
    private static XLLixianUtil instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized XLLixianUtil getInstance() {
        if (instance == null) {
            instance = new XLLixianUtil();
        }
        return instance;
    }

    public void obtainLixianTasks(long lastTaskId, boolean includeBt, int type, int count, final Object userData,
            final XLLixianListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnObtainLixianTasks(0, "", 0, new XLLixianTask[0], 0, userData);
            }
        });
    }

    public void uninit() {
        handler.removeCallbacksAndMessages(null);
    }
}
