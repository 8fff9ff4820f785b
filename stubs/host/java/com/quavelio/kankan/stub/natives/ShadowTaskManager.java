// Stand-in for the native task list behind mediaserver.download.TaskManager (the device's part, through Robolectric): download tasks fetch their URL over plain HTTP into the download engine's folder.
package com.quavelio.kankan.stub.natives;

import com.alnolia.mediaserver.download.TaskManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(TaskManager.class)
public class ShadowTaskManager extends ShadowBinder {

    /** Task states as the app reads them. */
    static final int WAITING = 0, DOWNLOADING = 1, PAUSED = 2, FINISHED = 3, FAILED = 4;

    /** All tasks of the process, in creation order; also the lock for every task field. */
    private static final Map<Long, Task> tasks = new LinkedHashMap<Long, Task>();
    private static long lastId;
    /** The device's download speed in bytes a second; 0 is as fast as the server sends (a test may slow it). */
    public static volatile int bytesPerSecond;

    static final class Task {
        final long id;
        final String url;
        final String fileName;
        /** Where a download task's file goes; null for a play task, which the media server streams. */
        final File file;
        final List<String> serverResources = new ArrayList<String>();
        volatile int state;
        long fileSize;
        long downloadedSize;
        int downloadRate;
        int failedCode;
        /** The thread downloading now; null while the task does not run. */
        Thread worker;
        HttpURLConnection connection;

        Task(long id, String url, String fileName, File file) {
            this.id = id;
            this.url = url;
            this.fileName = fileName;
            this.file = file;
        }
    }

    /** The task the media server serves under /.movies/<id>/, or null. */
    static Task find(long id) {
        synchronized (tasks) {
            return tasks.get(id);
        }
    }

    /** 0 created, 3 a task of this URL exists, 1 no download folder (as with no storage). */
    @Implementation
    protected int native_createTask(String url, String name, boolean isDownload) {
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                if (task.url.equals(url)) {
                    return 3;
                }
            }
            String dir = DownloadEngine.getDownloadPath();
            if (isDownload && dir == null) {
                return 1;
            }
            Task task = new Task(++lastId, url, name, isDownload ? new File(dir, name) : null);
            tasks.put(task.id, task);
            // The engine starts a new download at once; a play task downloads nothing.
            if (isDownload) {
                start(task);
            } else {
                task.state = PAUSED;
            }
            return 0;
        }
    }

    /** Starts or resumes a download task; -1 for an unknown or play task. */
    @Implementation
    protected int native_startTask(long taskId) {
        synchronized (tasks) {
            Task task = tasks.get(taskId);
            if (task == null || task.file == null) {
                return -1;
            }
            if (task.worker == null) {
                start(task);
            }
            return 0;
        }
    }

    @Implementation
    protected void native_stopTask(long taskId) {
        synchronized (tasks) {
            Task task = tasks.get(taskId);
            if (task != null && task.worker != null) {
                halt(task);
                task.state = PAUSED;
            }
        }
    }

    @Implementation
    protected void native_destroyTask(long taskId, boolean isTaskOnly) {
        synchronized (tasks) {
            Task task = tasks.remove(taskId);
            if (task != null) {
                halt(task);
                if (!isTaskOnly && task.file != null) {
                    task.file.delete();
                }
            }
        }
    }

    @Implementation
    protected void native_addServerResource(long taskId, String path) {
        synchronized (tasks) {
            Task task = tasks.get(taskId);
            if (task != null) {
                task.serverResources.add(path);
            }
        }
    }

    /** The list TaskInfo.fromJson reads: ids and sizes as strings. */
    @Implementation
    protected String native_getTasks() {
        JSONArray array = new JSONArray();
        synchronized (tasks) {
            try {
                for (Task task : tasks.values()) {
                    JSONObject item = new JSONObject();
                    item.put("id", String.valueOf(task.id));
                    item.put("state", task.state);
                    item.put("url", task.url);
                    item.put("fileName", task.fileName);
                    item.put("fileSize", String.valueOf(task.fileSize));
                    item.put("downloadedSize", String.valueOf(task.downloadedSize));
                    item.put("downloadRate", task.downloadRate);
                    item.put("failedCode", task.failedCode);
                    array.put(item);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array.toString();
    }

    @Resetter
    public static void reset() {
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                halt(task);
            }
            tasks.clear();
            lastId = 0;
            bytesPerSecond = 0;
        }
    }

    private static void start(final Task task) {
        task.state = WAITING;
        task.downloadRate = 0;
        task.failedCode = 0;
        task.worker = new Thread("download-task-" + task.id) {
            @Override
            public void run() {
                download(task, this);
            }
        };
        task.worker.setDaemon(true);
        task.worker.start();
    }

    /** Ends the task's download; its thread writes nothing more after this. */
    private static void halt(Task task) {
        task.worker = null;
        task.downloadRate = 0;
        if (task.connection != null) {
            task.connection.disconnect();
            task.connection = null;
        }
    }

    /** Fetches the URL, from where the file already ends (a resumed or moved download). */
    private static void download(Task task, Thread self) {
        try {
            long offset = task.file.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            synchronized (tasks) {
                if (task.worker != self) {
                    return;
                }
                task.connection = connection;
            }
            int code = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            synchronized (tasks) {
                if (task.worker != self) {
                    return;
                }
                if (offset > 0 && code == 416) {
                    // nothing left to fetch: the file is whole
                    end(task, FINISHED, 0);
                    task.fileSize = task.downloadedSize = offset;
                    return;
                }
                if (code != 200 && code != 206) {
                    end(task, FAILED, code);
                    return;
                }
                if (code == 200) {
                    offset = 0;
                }
                task.downloadedSize = offset;
                task.fileSize = length < 0 ? 0 : offset + length;
                task.state = DOWNLOADING;
            }
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(task.file, offset > 0);
            try {
                byte[] buffer = new byte[64 * 1024];
                long windowStart = System.currentTimeMillis();
                long windowBytes = 0;
                int n;
                while ((n = in.read(buffer, 0, bytesPerSecond > 0 ? Math.min(buffer.length, bytesPerSecond / 4) : buffer.length)) != -1) {
                    if (bytesPerSecond > 0) {
                        try {
                            Thread.sleep(n * 1000L / bytesPerSecond);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    synchronized (tasks) {
                        if (task.worker != self) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        task.downloadedSize += n;
                        windowBytes += n;
                        long elapsed = System.currentTimeMillis() - windowStart;
                        if (elapsed >= 1000) {
                            task.downloadRate = (int) (windowBytes * 1000 / elapsed);
                            windowStart += elapsed;
                            windowBytes = 0;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            synchronized (tasks) {
                if (task.worker == self) {
                    end(task, FINISHED, 0);
                    task.fileSize = task.downloadedSize;
                }
            }
        } catch (IOException e) {
            synchronized (tasks) {
                if (task.worker == self) {
                    end(task, FAILED, -1);
                }
            }
        }
    }

    private static void end(Task task, int state, int failedCode) {
        task.state = state;
        task.failedCode = failedCode;
        task.worker = null;
        task.downloadRate = 0;
        task.connection = null;
    }
}
