/*
 * Reacts to connectivity broadcasts once the application is initialised, at most once per 4-second
 * window after the last mobile-network tip. On mobile data it shows a toast, and when mobile use
 * is not yet confirmed it pauses the waiting downloads and asks NetworkStateManager for a
 * secondary-priority confirmation. That confirmation's two callbacks either restart the same tasks
 * or just forget them. Between the pause and the user's answer, pendingTasks holds the paused
 * batch. Each accepted broadcast also reloads account info, and on Wi-Fi reloads random videos.
 */
package com.alnolia.phone.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.widget.Toast;

import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.download.DownloadManager2;
import com.alnolia.phone.local.random.RandomVideoLoader;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NetworkMonitor extends BroadcastReceiver {

    /**
     * Passed as the continue callback, so choosing to go on restarts exactly the batch that was
     * paused.
     */
    private final Runnable restartTasksTask = new Runnable() {
        @Override
        public void run() {
            resumeTasks();
        }
    };

    /**
     * Passed as the exit callback; it forgets the batch without restarting it, so those tasks stay
     * stopped.
     */
    private final Runnable clearTasksTask = new Runnable() {
        @Override
        public void run() {
            pendingTasks.clear();
        }
    };

    /**
     * Non-empty only while a paused batch waits for the user's answer; either callback empties it.
     */
    private ArrayList<TaskInfo> pendingTasks = new ArrayList<TaskInfo>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PhoneKankanApplication.instance.isInited()) {
            return;
        }

        long lastNotificationTime = AppPrefs.getInstance().getLastNetworkTipTime();
        long now = System.currentTimeMillis();
        // Example: a tip stamped at 10 000 ms and a broadcast at 13 000 ms give 3 000, so it is
        // skipped; at 14 001 ms the gap is 4 001 and it runs. The stamp is written by
        // checkNetworkForDownload when it shows its secondary dialog.
        if ((now - lastNotificationTime) > 1000 * 4) {

            final NetworkStateManager networkStateManager = NetworkStateManager.getInstance();

            if (networkStateManager != null) {

                if (networkStateManager.isMobileConnected()) {
                    Toast.makeText(context, "您现在处于3G网络，建议在wifi下使用", Toast.LENGTH_LONG).show();
                }

                if (networkStateManager.shouldShowMobileWarning()) {
                    // While a batch is still waiting, later broadcasts neither collect nor pause
                    // again, so the waiting batch is not overwritten.
                    if (pendingTasks.isEmpty()) {
                        pendingTasks = collectPendingTasks();

                        if (!pendingTasks.isEmpty()) {
                            // Tasks are paused before the check. If the download preference allows
                            // mobile use, restartTasksTask is posted at once and they restart
                            // straight away.
                            pauseTasks();
                            NetworkStateManager.getInstance()
                                    .checkNetworkForDownload(context,
                                            NetworkStateManager.PRIORITY_SECONDARY,
                                            restartTasksTask,
                                            clearTasksTask);
                        }
                    }
                }

                UserManager.getInstance().loadAccountInfo();

                if (NetworkStateManager.isWifiConnected()) {
                    RandomVideoLoader.getInstance().reload();
                }
            }

        }
    }

    /**
     * A RemoteException ends the loop and skips the refresh, leaving the remaining tasks as they
     * were; nothing happens when the task manager is null.
     */
    private void pauseTasks() {
        ITaskManager thrift = MediaServerManager.getInstance().getTaskManager();
        try {
            if (thrift != null) {
                for (TaskInfo task : pendingTasks) {
                    thrift.stopTask(task.taskId);
                }
                DownloadManager2.getInstance().refresh();
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * pendingTasks is cleared even when the task manager is null or a call fails, so the next
     * broadcast can collect a new batch.
     */
    private void resumeTasks() {
        ITaskManager thrift = MediaServerManager.getInstance().getTaskManager();
        if (thrift != null) {
            try {
                for (TaskInfo task : pendingTasks) {
                    thrift.startTask(task.taskId);
                }
                DownloadManager2.getInstance().refresh();
            } catch (RemoteException ignored) {
            }
        }
        pendingTasks.clear();
    }

    private ArrayList<TaskInfo> collectPendingTasks() {
        ArrayList<TaskInfo> pendingTasks = new ArrayList<TaskInfo>();
        ITaskManager thrift = MediaServerManager.getInstance().getTaskManager();
        if (thrift != null) {
            try {
                for (TaskInfo task : thrift.getTasks()) {
                    // Only tasks whose state is 0 or 1 are collected.
                    if (task.state == 1 || task.state == 0) {
                        pendingTasks.add(task);
                    }
                }

                // Sorts by state, highest first. Example: states [0, 1, 0] become [1, 0, 0],
                // because comparing 0 with 1 yields -1, which is negated to 1 and puts the 0
                // after. Collections.sort is stable, so tasks with equal states keep their order.
                Collections.sort(pendingTasks, new Comparator<TaskInfo>() {
                    @Override
                    public int compare(TaskInfo task, TaskInfo task2) {
                        return -Integer.valueOf(task.state).compareTo(task2.state);
                    }
                });
            } catch (RemoteException ignored) {
            }
        }
        // The list is empty when the task manager is missing or getTasks throws.
        return pendingTasks;
    }
}
