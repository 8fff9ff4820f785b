/*
 * Finds video files on device storage in the background, stores them through the local video DAO
 * and reports each batch to a listener. startScan cancels any running ScanTask and starts a new
 * one, which queues the secondary and primary storage roots and walks them breadth-first. Each
 * directory scan queues scannable subdirectories, inserts new videos, updates changed ones and
 * publishes the new and changed entries, which reach the listener on the UI thread.
 * isSupportedVideoFile decides which files count as videos. It combines an extension list with
 * size and duration filters.
 */
package com.alnolia.phone.local;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.logging.Log2;
import com.alnolia.media.Media;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocalVideoScanner {

    /**
     * Used to decide each known video's status from whether a play record exists for its path.
     */
    private LocalPlayRecordDao playRecordDao;

    private LocalVideoDao localVideoDao;

    /**
     * The task currently running or finished. Null before the first scan and after stopScan, which
     * makes isScanning report false.
     */
    private ScanTask scanTask;

    private ScanListener listener;

    // 本地支持的视频后缀
    public static String[] VIDEO_EXTENSIONS = new String[] { ".ts", ".mov", ".wmv", ".3gp", ".mpeg", ".mpg",
            ".VOB", ".WEBM", ".F4V", ".flv", ".mp4", ".rmvb", ".rm", ".mkv", ".xv", ".avi" };

    /**
     * 扫描视频的回调
     */
    public static interface ScanListener {
        /**
         * 开始扫描
         */
        public void onScanStart();

        /***
         * 找到视频文件
         * 
         * @param newVideos 新增或更新的视频
         */
        public void onVideosFound(List<LocalVideo> newVideos);

        /**
         * 扫描结束
         */
        public void onScanEnd();
    }

    public LocalVideoScanner() {
        playRecordDao = new LocalPlayRecordDao();
        localVideoDao = new LocalVideoDao();
    }

    /**
     * 设置扫描视频时的回调
     * 
     * @param listener
     */
    public void setListener(ScanListener listener) {
        // Forwarded to a task that already exists so a scan in progress delivers its remaining
        // callbacks to the new listener.
        this.listener = listener;
        if (scanTask != null) {
            scanTask.setListener(this.listener);
        }
    }

    /**
     * 开始扫描
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startScan() {
        // Only one scan runs at a time; a previous task is cancelled and dropped before the new
        // one is created.
        cancelScanTask();
        scanTask = new ScanTask();
        scanTask.setListener(listener);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            scanTask.execute();
        } else {
            // From Honeycomb on, AsyncTask.execute runs tasks one after another on a shared serial
            // executor. The thread pool lets a long scan run without waiting behind other tasks.
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        cancelScanTask();
    }

    /**
     * 是否正在扫描
     * 
     * @return
     */
    public boolean isScanning() {
        return scanTask != null ? scanTask.isScanning() : false;
    }

    private void cancelScanTask() {
        if (scanTask != null) {
            // Cancelling with interruption stops the directory loops, which poll isCancelled. A
            // cancelled AsyncTask skips onPostExecute, so the listener gets no onScanEnd for it.
            scanTask.cancel(true);
            scanTask = null;
        }
    }

    /**
     * 判断某文件夹下是否没有.nomedia文件
     * 
     * @param file
     * @return
     */
    private boolean isScannable(File file) {
        // A directory that contains a .nomedia file is not descended into; scanDirectory instead
        // deletes the stored videos under it.
        return !new File(file + "/.nomedia").exists();
    }

    private class ScanTask extends AsyncTask<Void, List<LocalVideo>, Void> {

        /**
         * 待扫描的文件目录
         */
        private List<File> pendingDirs;

        /**
         * 是否正在扫描
         */
        private boolean scanning;

        private ScanListener listener;

        public ScanTask() {
            pendingDirs = new ArrayList<File>();
            scanning = false;
        }

        public void setListener(ScanListener listener) {
            this.listener = listener;
        }

        public boolean isScanning() {
            return scanning;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onScanStart();
            }
            // Set on the UI thread before doInBackground starts and cleared in finishScan.
            scanning = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            scanPendingDirs();
            return null;
        }

        @Override
        protected void onProgressUpdate(List<LocalVideo>... values) {
            notifyVideosFound(values);
        }

        protected void notifyVideosFound(List<LocalVideo>... newVideos) {
            // Batches that arrive after cancellation are dropped. Only the first argument is used
            // because scanDirectory publishes one list per call.
            if (!isCancelled() && listener != null) {
                listener.onVideosFound(newVideos[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            finishScan(result);
        }

        protected void finishScan(Void result) {
            if (listener != null) {
                listener.onScanEnd();
            }
            scanning = false;
        }

        /**
         * 将手机内外存卡路径添加入扫描队列
         */
        private void addStorageDirs() {
            List<String> storagePaths = new ArrayList<String>();
            String secondaryPath = StoragePaths.getSecondaryStoragePath();
            String primaryPath = StoragePaths.getPrimaryStoragePath();
            // The contains checks stop the same path from being queued twice when both storage
            // getters return the same string. Empty or null paths are skipped.
            if (!TextUtils.isEmpty(secondaryPath) && !storagePaths.contains(secondaryPath)) {
                storagePaths.add(secondaryPath);
            }
            if (!TextUtils.isEmpty(primaryPath) && !storagePaths.contains(primaryPath)) {
                storagePaths.add(primaryPath);
            }
            for (int i = 0; i < storagePaths.size(); i++) {
                File f = null;
                try {
                    // Resolves symbolic links to the real path. If resolution throws, f stays null
                    // and that root is skipped, as is a root that does not exist.
                    f = new File(new File(storagePaths.get(i)).getCanonicalPath());
                } catch (IOException e) {
                }
                if (f != null && f.exists()) {
                    pendingDirs.add(f);
                }
            }
        }

        /**
         * 计算字符串sub在string中出现的次数
         * 
         * @param string 检测是否出现sub的字符串
         * @param sub 要出现的子字符串
         * @return 字符串出现的次数
         */
        public int countOccurrences(String string, String sub) {
            // Counts matches that do not overlap, scanning left to right. A mismatch resets the
            // partial match to zero. With the single-character "/" used here it simply counts
            // slashes: "/storage/emulated/0/Movies" gives 4.
            int ret = 0;
            if (string.length() < sub.length())
                return ret;

            char[] chars = string.toCharArray();
            char[] subChars = sub.toCharArray();

            char cur;
            for (int i = 0, len = 0; i < chars.length; i++) {
                cur = chars[i];
                if ((cur == subChars[len]) && len < subChars.length) {
                    len++;
                    if (len == subChars.length) {
                        ret++;
                        len = 0;
                    }
                } else {
                    len = 0;
                }
            }
            return ret;
        }

        /**
         * 扫描可能有视频的存储路径
         */
        private void scanPendingDirs() {
            addStorageDirs();
            // scanDirectory removes the head itself after scanning it, so the loop always passes
            // the head. It ends when the queue is empty or the task is cancelled.
            while (pendingDirs.size() > 0 && !isCancelled()) {
                scanDirectory(pendingDirs.get(0));
            }
        }

        /**
         * 扫描文件和文件夹
         * 
         * @param directory 待扫描目录
         */
        private void scanDirectory(File directory) {
            // newVideos holds only paths unknown to the DAO, for a bulk insert. allVideos holds
            // those plus updated ones, for publishing. Both are scoped to this one directory.
            List<LocalVideo> newVideos = new ArrayList<LocalVideo>();
            List<LocalVideo> allVideos = new ArrayList<LocalVideo>();

            File[] files = directory.listFiles();
            // listFiles returns null for unreadable or non-directory paths. The directory is then
            // skipped but still removed from the queue below.
            if (files != null) {
                List<File> filesList = new ArrayList<File>(Arrays.asList(files));
                File kuaiChuanDir = Environment.getExternalStorageDirectory();
                File privateKuaiChuan = new File(kuaiChuanDir.getPath() + "/" + "kuaichuan" + "/");
                // 去除快传文件夹，不扫描接收的快传文件
                if (filesList.contains(privateKuaiChuan)) {
                    // Removing it from the child list means the folder is neither queued nor
                    // inspected. This only matches when the directory being listed is the external
                    // storage root.
                    filesList.remove(privateKuaiChuan);
                }
                File file;
                boolean isDir;
                for (int i = 0; i < filesList.size() && !isCancelled(); i++) {

                    file = (File) filesList.get(i);
                    isDir = file.isDirectory();
                    if (isDir) {
                        if (isScannable(file)) {

                            // 只扫描路径中'/'少于6个的目录
                            if (countOccurrences(file.getAbsolutePath(), "/") < 6) {
                                pendingDirs.add(file);
                            }
                        } else {
                            // 如果此文件夹下出现.nomedia，清除此文件夹下的所有视频
                            localVideoDao.deleteLikePath(file.getAbsolutePath());
                        }
                    } else {
                        // Size in megabytes. Zero-length files fail the d > 0 check before the
                        // more costly video test runs.
                        double d = file.length() / (1024.0 * 1024);
                        if (d > 0 && isSupportedVideoFile(file)) {
                            float fileSize = (float) (file.length() / (1024.0 * 1024));

                            LocalVideo video = localVideoDao.findByPath(file.getAbsolutePath());

                            if (video == null) {
                                video = new LocalVideo();
                                video.name = file.getName();
                                video.path = file.getAbsolutePath();
                                video.size = fileSize;
                                // A newly found video gets status 0 and is inserted in bulk after
                                // the loop rather than one by one.
                                video.status = 0;
                                newVideos.add(video);
                                allVideos.add(video);
                            } else {
                                boolean hasUpdate = false;
                                LocalPlayRecord record = playRecordDao.findByPath(video.path);

                                // For a known video, status becomes 1 when no play record exists
                                // or the record reports isNewRecord, and 2 otherwise. The DAO is
                                // written only when the status or size actually changes.
                                if (record == null || record.isNewRecord()) {
                                    if (video.status != 1) {
                                        video.status = 1;
                                        hasUpdate = true;
                                    }
                                } else {
                                    if (video.status != 2) {
                                        video.status = 2;
                                        hasUpdate = true;
                                    }
                                }

                                if (video.size != fileSize) {
                                    video.size = fileSize;
                                    hasUpdate = true;
                                }
                                if (hasUpdate) {
                                    localVideoDao.update(video);
                                    // Only changed videos are published, so a rescan of unchanged
                                    // files produces no progress callback for that directory.
                                    allVideos.add(video);
                                }
                            }
                        }
                    }
                }

                if (newVideos.size() > 0) {
                    localVideoDao.insert(newVideos, null, null);
                }
                if (allVideos.size() > 0) {
                    publishProgress(allVideos);
                }
            }

            // Pops the directory just scanned. This relies on the head still being the directory
            // passed in, which holds because new entries are only appended.
            pendingDirs.remove(0);
        }
    }

    /**
     * 判断文件是否支持播放
     * 
     * @param file
     * @return
     */
    public static boolean isSupportedVideoFile(File file) {

        // Lower-cased with a fixed locale so the extension checks below do not depend on the
        // device language.
        String name = file.getName().trim().toLowerCase(Locale.US);
        boolean isVideo = false;
        /** 限制条件 **/
        if (AppUtils.checkPlayerSupport()) {
            for (String ext : VIDEO_EXTENSIONS) {
                if (name.endsWith(ext) || name.endsWith(ext.toLowerCase(Locale.US))
                        || name.endsWith(ext.toUpperCase(Locale.US))) {
                    isVideo = true;
                    break;
                }
            }
        } else {
            // When AppUtils.checkPlayerSupport is false, only .mp4 and .3gp files qualify.
            if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
                isVideo = true;
            }
        }

        // mp4、flv：时长在14到16之间且不超过1.5MB的不算
        if (name.endsWith(".mp4") || name.endsWith(".flv")) {
            if (Build.VERSION.SDK_INT >= 11) {
                int duration = Media.getDuration(Uri.fromFile(file));
                float fileSize = (float) (file.length() / (1024.0 * 1024));
                if (14 <= duration && duration <= 16 && fileSize <= 1.5) {
                    isVideo = false;
                }
            }
        }
        // 3gp：小于0.3MB或时长小于5的不算
        if (name.endsWith(".3gp")) {
            int duration = Media.getDuration(Uri.fromFile(file));
            float fileSize = (float) (file.length() / (1024.0 * 1024));
            // For example, a 0.25 MB .3gp is rejected whatever its duration, and so is a 2 MB one
            // whose duration is 3.
            if (fileSize < 0.3 || duration < 5) {
                Log2.debug("VideoScannerxx", " isSupportedVideoFile:" + "filename" + name + ",fileSize:" + fileSize
                        + ",duration:" + duration);
                isVideo = false;
            }
        }
        return isVideo;
    }
}
