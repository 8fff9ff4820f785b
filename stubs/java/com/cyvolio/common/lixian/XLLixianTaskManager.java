// Stand-in for the maker's cloud-download (lixian) SDK: makes task handles from ids.
package com.cyvolio.common.lixian;

public class XLLixianTaskManager {
    public static final int TASK_TYPE_BT = 5;

    public static XLLixianTask createTask(long taskId, int type) {
        return type == TASK_TYPE_BT ? new XLLixianBtTask(taskId) : new XLLixianNormalTask(taskId);
    }
}
