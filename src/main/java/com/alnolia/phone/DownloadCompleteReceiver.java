/*
 * Reacts to system DownloadManager broadcasts. On completion it looks up the finished file by
 * download id. A file whose name matches a fixed app-store name goes straight to the package
 * installer. Any other successful download first has its stored ad-tracking record reported and
 * removed, and is then opened for install. A tap on the download notification opens the system
 * downloads list instead.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.alnolia.data.local.DownloadAdInfo;
import com.alnolia.data.local.DownloadAdInfoDao;
import com.alnolia.phone.advertisement.view.AdStatisticsService;

import java.io.File;

@TargetApi(9)
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        log("DownloadCompleteReceiver onReceive action = %s", intent.getAction());

        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

            // -1 is the default for a missing id, so only real ids are looked up.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId > -1) {
                File file = findDownloadedFile(context, downloadId);
                // The app-store file is installed without any ad report. findDownloadedFile
                // returns null for an unfinished or missing download, so that case does nothing.
                if (isAppStoreApk(file)) {
                    Intent startIntent = new Intent();
                    startIntent.setAction(Intent.ACTION_VIEW);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.setDataAndType(Uri.fromFile(file),
                            "application/vnd.android.package-archive");
                    context.startActivity(startIntent);
                } else if (file != null) {
                    handleDownloadCompleted(context, downloadId);
                    openApk(context, file);
                }
            }
        } else if (intent.getAction().equals(
                DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            openDownloadManager(context);
        }
    }

    private void openApk(Context context, File file) {
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * Returns the local file only when a row exists for the id, its status is successful and it
     * has a local URI; in every other case it returns null.
     */
    private File findDownloadedFile(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        File file = null;
        if (cursor != null && cursor.moveToFirst()) {
            int fileUriIndex = cursor
                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            String fileUri = cursor.getString(fileUriIndex);
            int status = cursor.getInt(statusIndex);
            if (fileUri != null && status == DownloadManager.STATUS_SUCCESSFUL) {
                // Only the path part of the local URI is used to build the File.
                String filePath = Uri.parse(fileUri).getPath();
                file = new File(filePath);
            }
        }
        return file;
    }

    private boolean isAppStoreApk(File file) {
        boolean isAppStore = false;
        if(file != null && file.exists()){
            String appStoreName = "360_appstore.apk";
            // The fixed name ends with "apk", so it is cut at its first dot to the base name. A
            // file matches when its own name contains that base, so a name with extra text around
            // the base still counts.
            if(appStoreName.endsWith("apk")){
                appStoreName = appStoreName.substring(0, appStoreName.indexOf("."));
                String fileName = file.getName();
                isAppStore = fileName.contains(appStoreName);
            }
        }
        return isAppStore;
    }

    private void handleDownloadCompleted(Context context, long downloadId) {
        log("handlerDownloadCompleted");
        reportDownloadAd(context, downloadId);
    }

    private void reportDownloadAd(Context context, long downloadId) {
        try {
            DownloadAdInfoDao dao = new DownloadAdInfoDao();
            DownloadAdInfo downloadAdInfo = dao.get(downloadId);
            // The record is deleted before the two links are sent, so each download is reported at
            // most once even if sending throws. Any exception is swallowed after the disabled log
            // call.
            dao.deleteByDownloadId(downloadId);
            if(downloadAdInfo != null){
                AdStatisticsService.sendAdStatisticsUrlRequest(downloadAdInfo.cmDlLink);
                AdStatisticsService.sendAdStatisticsUrlRequest(downloadAdInfo.dlLink);
                log("downloadAdInfo = %s", downloadAdInfo.toString());
            }
        } catch (Exception e) {
            log(e.toString());
        }
    }

    private void openDownloadManager(Context context) {
        try {
            // startActivity throws when no activity handles this intent; the catch keeps that from
            // escaping the receiver.
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logging is disabled.
    private void log(String format, Object... args) {
    }
}
