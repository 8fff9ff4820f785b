// Stand-in for the maker's cloud-download (lixian) SDK: a single-file cloud task.
package com.cyvolio.common.lixian;

public class XLLixianNormalTask extends XLLixianTask {

    public XLLixianNormalTask(long taskId) {
        super(taskId);
    }

    @Override
    public boolean isBtTask() {
        return false;
    }
}
