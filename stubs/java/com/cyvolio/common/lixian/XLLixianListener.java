// Stand-in for the maker's cloud-download (lixian) SDK: callbacks of task list requests.
package com.cyvolio.common.lixian;

public class XLLixianListener {

    public boolean OnObtainBtSubTasks(int errorCode, String errorDesc, int totalCount, XLLixianTask btRootTask,
            XLLixianTask[] tasks, int taskStartIndex, int currentCount, Object userData) {
        return false;
    }

    public boolean OnObtainLixianTasks(int errorCode, String errorDesc, int totalCount, XLLixianTask[] tasks,
            int startIndex, Object userData) {
        return false;
    }
}
