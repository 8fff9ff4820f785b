// Stand-in for the maker's cloud-download (lixian) SDK: a BT cloud task; asks the cloud for its files
// (an id the cloud does not know gets its error code).
package com.cyvolio.common.lixian;

import com.google.gson.JsonObject;

public class XLLixianBtTask extends XLLixianTask {

    public XLLixianBtTask(long taskId) {
        super(taskId);
    }

    @Override
    public boolean isBtTask() {
        return true;
    }

    public void obtainSubTasks(int type, int offset, int count, int order, final Object userData,
            final XLLixianListener listener) {
        if (listener == null) {
            return;
        }
        XLLixianUtil.getInstance().ask("/subtasks?task=" + getTaskId() + "&start=" + offset + "&count=" + count,
                new XLLixianUtil.Answer() {
                    @Override
                    public void on(int errorCode, String errorDesc, JsonObject body) {
                        XLLixianTask[] tasks = XLLixianUtil.tasks(body);
                        listener.OnObtainBtSubTasks(errorCode, errorDesc, XLLixianUtil.total(body), XLLixianBtTask.this,
                                tasks, XLLixianUtil.start(body), tasks.length, userData);
                    }
                });
    }
}
