/*
 * Pages offline tasks for one list out of a local cache that is filled from the lixian service in
 * batches of 100. loadPage records the requested window, and dispatchPage serves it from the cache
 * when the cache covers it; otherwise dispatchPage asks the service for the next batch. The
 * listener adds each batch and dispatches again, until the window is covered or the end is
 * reached. With a nonzero btTaskId, batches are that BT task's sub-tasks; otherwise they are the
 * user's task list filtered by OfflineTaskManager.isOfflineTask.
 */
package com.alnolia.phone.offline;

import com.cyvolio.common.lixian.XLLixianBtTask;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianTaskManager;
import com.cyvolio.common.lixian.XLLixianUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class OfflineTaskLoader {

    interface TaskCallback {
        void onTasksLoaded(List<XLLixianTask> tasks);

        void onError(int errorCode);
    }

    /**
     * True while a page is being served; loadPage ignores calls until notifyLoaded or notifyError
     * clears it.
     */
    private boolean loading;

    /**
     * Every fetched task kept for this list, in fetch order; each page is a slice of it.
     */
    private List<XLLixianTask> tasks = new ArrayList<XLLixianTask>();

    private long btTaskId;

    private int offset;

    private int pageSize;

    /**
     * Set once a batch comes back shorter than 100, or empty; the cached rows are then the whole
     * list.
     */
    private boolean reachedEnd;

    public int startIndex = -1;

    /**
     * Task id of the last row of the latest batch; it is the cursor for the next fetch outside BT
     * mode.
     */
    private long lastTaskId;

    private TaskCallback callback;

    private XLLixianUtil lixianUtil = XLLixianUtil.getInstance();

    private boolean isBtMode() {
        return btTaskId != 0;
    }

    private void addTasks(XLLixianTask[] fetchedTasks) {
        List<XLLixianTask> result;

        if (isBtMode()) {
            // BT sub-tasks are kept without filtering.
            result = Arrays.asList(fetchedTasks);
        } else {
            result = new ArrayList<XLLixianTask>();

            for (XLLixianTask task : fetchedTasks) {
                if (OfflineTaskManager.isOfflineTask(task)) {
                    result.add(task);
                }
            }
        }

        tasks.addAll(result);
    }

    void setBtTaskId(long taskId) {
        this.btTaskId = taskId;
    }

    void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    private void notifyLoaded(List<XLLixianTask> tasks) {
        if (callback != null) {
            callback.onTasksLoaded(tasks);
        }

        loading = false;
    }

    private void notifyError(int errorCode) {
        if (callback != null) {
            callback.onError(errorCode);
        }

        loading = false;
    }

    /**
     * Returns false while a load runs or once the end has been reached. When the page is already
     * cached, the callback fires before this method returns.
     */
    boolean loadPage(int offset, int size) {
        boolean success = false;

        if (!loading) {
            this.offset = offset;
            this.pageSize = size;

            dispatchPage();

            success = !reachedEnd;
        }

        return success;
    }

    private void dispatchPage() {
        loading = true;

        // 该页数据在本地缓存中
        if ((this.offset + this.pageSize) < tasks.size()) {
            // With 100 cached, offset 60 and size 30 gives 90 < 100, so rows 60 to 89 come
            // straight from the cache.
            List<XLLixianTask> result = new ArrayList<XLLixianTask>();

            for (int index = this.offset; index < (this.offset + this.pageSize); index++) {
                result.add(tasks.get(index));
            }

            notifyLoaded(result);
        } else {
            if (reachedEnd) { // 该页数据在某次请求的范围中
                // At the end of the list the page may be short or empty: with 100 cached, offset
                // 90 returns rows 90 to 99 and offset 120 returns none.
                List<XLLixianTask> result = new ArrayList<XLLixianTask>();

                for (int index = this.offset; index < tasks.size(); index++) {
                    result.add(tasks.get(index));
                }

                notifyLoaded(result);
            } else {
                // The window is not covered and more rows remain: fetch a batch, and the listener
                // dispatches again for the same window.
                fetchTasks();
            }
        }
    }

    private void fetchTasks() {
        if (isBtMode()) {
            XLLixianBtTask btTask = (XLLixianBtTask) XLLixianTaskManager.createTask(btTaskId, 5);

            // Sub-tasks are requested from the number already cached, so each batch continues
            // where the previous one ended.
            btTask.obtainSubTasks(2, tasks.size(), 100, 1, new Object(), taskListener);
        } else {
            // The normal list continues after lastTaskId, which is 0 on the first fetch.
            lixianUtil.obtainLixianTasks(lastTaskId, true, 2, 100, new Object(), taskListener);
        }
    }

    /**
     * Empties the cache and cursor so the next page fetches from the start; btTaskId and the
     * callback are kept.
     */
    void reset() {
        this.offset = 0;
        this.pageSize = 0;
        this.reachedEnd = false;
        this.tasks.clear();
        this.startIndex = -1;
        this.lastTaskId = 0;
        this.loading = false;
    }

    private XLLixianListener taskListener = new XLLixianListener() {
        @Override
        public boolean OnObtainBtSubTasks(int errorCode, String errorDesc, int totalCount, XLLixianTask btRootTask,
                        XLLixianTask[] tasks, int taskStartIndex, int currentCount, Object userData) {
            handleTasks(errorCode, tasks, taskStartIndex);

            return false;
        }

        @Override
        public boolean OnObtainLixianTasks(int errorCode, String errorDesc, int totalCount, XLLixianTask[] tasks,
                        int startIndex, Object userData) {
            handleTasks(errorCode, tasks, startIndex);

            return false;
        }

        private void handleTasks(int errorCode, XLLixianTask[] fetchedTasks, int startIndex) {
            if (errorCode != 0) { // 加载失败
                // loading is cleared so the caller can retry; the cache is kept.
                notifyError(errorCode);
            } else if ((fetchedTasks == null) || (fetchedTasks.length == 0)) {
                // An empty batch ends the list; the pending window is then served from whatever is
                // cached.
                reachedEnd = true;

                dispatchPage();
            } else {
                // fewer than a full batch of 100 means the server has no more
                reachedEnd = !(fetchedTasks.length >= 100);
                OfflineTaskLoader.this.startIndex = startIndex;

                lastTaskId = fetchedTasks[fetchedTasks.length - 1].getTaskId();

                // Filtering may add fewer rows than were fetched; dispatchPage then fetches again
                // if the window is still not covered.
                addTasks(fetchedTasks);

                dispatchPage();
            }
        }
    };
}
