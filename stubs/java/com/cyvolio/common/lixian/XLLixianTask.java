// Stand-in for the maker's cloud-download (lixian) SDK: one cloud task.
package com.cyvolio.common.lixian;

public abstract class XLLixianTask {

    public static class FileType {
        private final int classType;

        public FileType(int classType) {
            this.classType = classType;
        }

        /** 100 = video. */
        public int getClassType() {
            return classType;
        }
    }

    public static class DetailInfo {
        public String taskname = "";
        public String url = "";
        public String gcid = "";
        public long filesize;
        public FileType filetype = new FileType(0);
    }

    private final long taskId;
    private final DetailInfo detailInfo = new DetailInfo();

    protected XLLixianTask(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }

    public abstract boolean isBtTask();

    public DetailInfo getDetailInfo() {
        return detailInfo;
    }
}
