// Stand-in for the maker's cloud-download (lixian) SDK: a BT cloud task; the stand-in cloud holds no sub tasks, so lists come back empty on the main looper.
package com.cyvolio.common.lixian;

import android.os.Handler;
import android.os.Looper;

public class XLLixianBtTask extends XLLixianTask {

    public XLLixianBtTask(long taskId) {
        super(taskId);
    }

    @Override
    public boolean isBtTask() {
        return true;
    }

    public void obtainSubTasks(int type, final int offset, int count, int order, final Object userData,
            final XLLixianListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnObtainBtSubTasks(0, "", 0, XLLixianBtTask.this, new XLLixianTask[0], offset, 0, userData);
            }
        });
    }
}
