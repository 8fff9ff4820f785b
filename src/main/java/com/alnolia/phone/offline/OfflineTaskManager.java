/*
 * Holds the process-wide state behind the offline screen: a lazily created singleton, the lixian
 * utility, and one OfflineTaskLoader per list key. It observes UserManager. Logout releases
 * everything and marks the manager uninitialized, which makes the fragment close, and a later
 * login success initializes it again. It also classifies tasks for the loaders' filter.
 */
package com.alnolia.phone.offline;

import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.lixian.XLLixianBtTask;
import com.cyvolio.common.lixian.XLLixianNormalTask;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianUtil;

import java.util.HashMap;

public class OfflineTaskManager implements UserManager.UserStateObserver {
    public static interface OfflineListener {

    }

    private static OfflineTaskManager instance;

    private OfflineListener listener;

    private XLLixianUtil lixianUtil;

    private boolean initialized;

    /**
     * Loaders keyed by list: 0 for the top-level list, or a BT task id for its sub-tasks; each
     * loader keeps its own cache.
     */
    private HashMap<Long, OfflineTaskLoader> taskLoaders = new HashMap<Long, OfflineTaskLoader>();

    /**
     * Registers for user state changes once, when the singleton is created.
     */
    private OfflineTaskManager() {
        UserManager.getInstance().addUserStateListener(this);
        init();
    }

    public static OfflineTaskManager getInstance() {
        if (instance == null) {
            instance = new OfflineTaskManager();
        }

        return instance;
    }

    private void init() {
        lixianUtil = XLLixianUtil.getInstance();
        initialized = true;
    }

    /**
     * Creates a loader on the first request for a key, so later calls with the same id share its
     * cache and paging state.
     */
    public OfflineTaskLoader getTaskLoader(long taskId) {
        OfflineTaskLoader loader = taskLoaders.get(taskId);
        if (loader == null) {
            loader = new OfflineTaskLoader();
            taskLoaders.put(taskId, loader);
        }

        return loader;
    }

    /**
     * Resets and drops every loader, so cached task lists do not survive a logout.
     */
    public void release() {
        initialized = false;

        for (OfflineTaskLoader loader : taskLoaders.values()) {
            loader.reset();
        }

        taskLoaders.clear();

        if (lixianUtil != null) {
            lixianUtil.uninit();
            lixianUtil = null;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onLoginStart() {

    }

    @Override
    public void onLoginSuccess(User user) {
        // Gets the lixian utility again and marks the manager initialized after an earlier
        // release.
        init();
    }

    @Override
    public void onLoginFailed(int errCode, String errorMsg) {

    }

    public static boolean isOfflineTask(XLLixianTask task) {
        return getTaskType(task) != 0;
    }

    // 0: invalid, 1: playable normal task, 2: bt task
    public static int getTaskType(final XLLixianTask task) {
        // Only BT tasks, and normal tasks whose file class type is 100, count; any other task is
        // type 0 and is filtered out of the normal list.
        int type = 0;

        if (task instanceof XLLixianBtTask) {
            type = 2;
        } else if ((task instanceof XLLixianNormalTask) && (task.getDetailInfo().filetype.getClassType() == 100)) {
            type = 1;
        }

        return type;
    }

    @Override
    public void onLogout() {
        release();
    }

    public void setListener(OfflineListener listener) {
        this.listener = listener;
    }
}
