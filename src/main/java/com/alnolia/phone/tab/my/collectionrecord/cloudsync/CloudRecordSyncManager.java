/*
 * Runs cloud record operations off the main thread and merges cloud collections into the local
 * database. Each public request method builds CloudRecordRequest objects and hands them to
 * executeTask. executeTask picks the matching CloudRecordApi call on a background AsyncTask and
 * reports start and finish to the first listener passed in. syncCollections takes a query result,
 * replaces the local online collection rows in one transaction, then posts a finish event and
 * tells every listener registered through addListener. The static syncInProgress flag marks the
 * time while that merge runs.
 */
package com.alnolia.phone.tab.my.collectionrecord.cloudsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.alnolia.common.ToastUtil;
import com.alnolia.data.local.BaseInfo;
import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.event.EventBus;
import com.alnolia.phone.playrecord.bean.CloudCollectionRecords;
import com.alnolia.phone.playrecord.bean.CloudRecord;
import com.alnolia.phone.playrecord.bean.CloudRecordReportAction;
import com.alnolia.phone.playrecord.bean.CloudRecordReportType;
import com.alnolia.phone.playrecord.bean.CloudRecordRequest;
import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;
import com.alnolia.phone.playrecord.util.CloudRecordListener;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.settings.DisplayUtils;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 收藏，播放记录云端同步管理类
 *
 */
public class CloudRecordSyncManager {
    /**
     * A lazily created singleton with no locking, so getInstance is expected to be called from one
     * thread.
     */
    public static CloudRecordSyncManager instance;

    public static int pageSize = 40;
    /**
     * Set when syncCollections starts and cleared in onSyncFinished on the main thread. Because it
     * is static, any code can read whether a merge is running.
     */
    public static boolean syncInProgress = false;// 正在同步状态

    /**
     * Only syncCollections notifies these registered listeners. Per-call listeners given to
     * executeTask are a separate set and are not stored here.
     */
    private List<CloudRecordListener> listeners = new ArrayList<CloudRecordListener>();
    private CloudRecordApi api = new CloudRecordApi();

    public static CloudRecordSyncManager getInstance() {
        if (instance == null) {
            instance = new CloudRecordSyncManager();
        }
        return instance;
    }

    /**
     * 增加同步任务监听器
     */
    public void addListener(CloudRecordListener listener) {
        // contains uses equals, so adding an equal listener twice leaves a single entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 移除同步任务监听器
     */
    public void removeListener(CloudRecordListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * 获取收藏配置
     */
    public void syncConfig(Context mContext, CloudRecordListener... listener) {
        executeTask(mContext, CloudRecordRequestType.CONF, listener);
    }

    /**
     * 删除收藏
     */
    public void deleteRecords(Context mContext, List<VideoCollection> collections,
                              CloudRecordListener... listener) {
        // Builds one request per collection. An empty list gives a zero-length array, so the
        // DELETE branch sends nothing and the listener receives null.
        CloudRecordRequest[] requests = new CloudRecordRequest[collections
                .size()];
        int index = 0;
        for (VideoCollection collection : collections) {
            CloudRecordRequest request = new CloudRecordRequest();
            request.record = new CloudRecord();
            request.record.movieid = collection.movieId;
            request.record.subid = collection.subid;
            request.record.viewtype = collection.viewType;
            // The charge flag is 1 when the collection has any positive productId (productId 5
            // gives 1) and 0 otherwise.
            request.record.charge = collection.productId > 0 ? 1 : 0;
            requests[index] = request;
            index++;
        }
        executeTask(mContext, CloudRecordRequestType.DELETE, listener, requests);
    }

    /**
     * 查询云端片源收藏
     */
    public void queryRecords(Context mContext, int size, CloudRecordListener... listener) {
        CloudRecordRequest cloudRequest = new CloudRecordRequest();
        cloudRequest.size = size;
        executeTask(mContext, CloudRecordRequestType.QUERY, listener, cloudRequest);
    }

    /**
     * 上报影视
     */
    public void reportRecord(Context mContext, BaseInfo info, CloudRecordReportAction action,
                             CloudRecordReportType type, CloudRecordListener... listener) {
        // With no current user, no task is started and the listeners get no callbacks at all.
        if (UserManager.getInstance().getUser() != null) {
            CloudRecordRequest cloudRequest = buildReportRequest(info, action, type);
            executeTask(mContext, CloudRecordRequestType.REPORT, listener, cloudRequest);
        }
    }

    /**
     * 设置影视播放状态
     */
    public void notifyRecord(Context mContext, BaseInfo info, CloudRecordReportAction action,
                             CloudRecordReportType type, CloudRecordListener... listener) {
        // info must be a VideoCollection, or this cast fails.
        VideoCollection collection = (VideoCollection) info;
        // cloudRequest
        CloudRecordRequest cloudRequest = new CloudRecordRequest();
        cloudRequest.reportAction = action;
        cloudRequest.reportType = type;
        cloudRequest.record = new CloudRecord();
        cloudRequest.record.movieid = collection.movieId;
        cloudRequest.record.notified = collection.notified;
        cloudRequest.record.version = collection.version;
        cloudRequest.record.charge = collection.productId > 0 ? 1 : 0;
        cloudRequest.record.viewtype = CloudRecordUtils
                .getViewTypeName(((VideoCollection) info).type);
        // execute
        executeTask(mContext, CloudRecordRequestType.NOTIFIED, listener, cloudRequest);
    }

    private CloudRecordRequest buildReportRequest(BaseInfo info,
                                                  CloudRecordReportAction action, CloudRecordReportType type) {
        CloudRecordRequest cloudRequest = new CloudRecordRequest();
        cloudRequest.record = new CloudRecord();
        cloudRequest.reportAction = action;
        cloudRequest.reportType = type;
        // storetime is in seconds, so a clock of 1700000000123 ms is stored as 1700000000.
        cloudRequest.record.storetime = Calendar.getInstance()
                .getTimeInMillis() / 1000;
        // Only ONLINE copies movie id, subid and charge. Every other type leaves those fields at
        // their defaults, which matches CloudRecordApi.reportRecord sending them only for ONLINE.
        switch (type) {
            case ONLINE:
                VideoCollection collection = (VideoCollection) info;
                cloudRequest.record.movieid = collection.movieId;
                cloudRequest.record.subid = collection.subid;
                cloudRequest.record.charge = collection.productId > 0 ? 1 : 0;
                break;
            case LOCAL:
                VideoCollection collection2 = (VideoCollection) info;
                break;
            default:
                break;
        }
        return cloudRequest;
    }

    /**
     * The shared runner behind every request method. Only the first element of listeners gets
     * onRequestStart and onRequestFinish, both on the main thread. The request arrays reach
     * doInBackground as params.
     */
    private void executeTask(final Context mContext, final CloudRecordRequestType type,
                             final CloudRecordListener[] listeners, CloudRecordRequest... requests) {

        AsyncTask<CloudRecordRequest, Void, CloudRecordResponse> task = new AsyncTask<CloudRecordRequest, Void, CloudRecordResponse>() {
            @Override
            protected void onPreExecute() {

                if (listeners != null && listeners.length > 0
                        && listeners[0] != null) {
                    listeners[0].onRequestStart(type);

                }

            }

            @Override
            protected CloudRecordResponse doInBackground(
                    CloudRecordRequest... params) {
                CloudRecordResponse response = null;
                try {
                    switch (type) {
                        case CONF:
                            response = api.fetchConfig();
                            break;
                        case DELETE:
                            // Deletes run one after another on the same background thread, and
                            // only the response of the last delete is passed on.
                            for (CloudRecordRequest request : params) {
                                response = api.deleteRecord(request);
                            }
                            break;
                        case CLEAR:
                            response = api.clearRecords();
                            break;
                        case QUERY:
                            CloudRecordRequest request = params[0];
                            response = api.queryRecords(request.size);
                            // Replaces the raw records with VideoCollection objects so that
                            // syncCollections can read collectionRecords. If the query failed, the
                            // exception thrown here is dropped and the response is passed on
                            // unchanged.
                            try {
                                CloudCollectionRecords response1 = (CloudCollectionRecords) response;
                                List<VideoCollection> collectionRecords = CloudRecordUtils
                                        .toVideoCollections(response1);
                                response1.records = null;
                                response1.collectionRecords = collectionRecords;
                            } catch (Exception e) {
                            }
                            break;
                        case REPORT:
                            request = params[0];
                            response = api.reportRecord(request.record,
                                    request.reportAction, request.reportType);
                            break;
                        case NOTIFIED:
                            request = params[0];
                            response = api.notifyRecord(mContext, request.record,
                                    request.reportAction, request.reportType);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                // Any exception from the api calls is caught above, so the listener gets null
                // rather than a crash.
                return response;
            }

            @Override
            protected void onPostExecute(CloudRecordResponse result) {
                dispatchResult(result);
            }

            protected void dispatchResult(CloudRecordResponse result) {
                // A cancelled task reports nothing, so no finish callback is delivered.
                if (this.isCancelled()) {
                    return;
                }

                if (listeners != null && listeners.length > 0
                        && listeners[0] != null) {

                    listeners[0].onRequestFinish(type, result);

                }

            }
        };

        // Before Honeycomb, execute is used. On later versions the thread pool executor lets these
        // tasks run in parallel instead of on the single serial executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(requests);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    requests);
        }

    }

    /**
     * Merges a QUERY result into the database on a background thread, then notifies on the main
     * thread. silent suppresses only the toast; the event and the listener callbacks always fire.
     */
    @SuppressLint("InlinedApi")
    public void syncCollections(final Context mContext, CloudRecordResponse response, final boolean silent) {
        AsyncTask<CloudRecordResponse, Void, Void> task = new AsyncTask<CloudRecordResponse, Void, Void>() {
            @Override
            protected void onPreExecute() {
                syncInProgress = true;
            }

            @Override
            protected Void doInBackground(CloudRecordResponse... params) {

                CloudCollectionRecords response = (CloudCollectionRecords) params[0];
                // When the response is null or its code is not 0, the database is left as it is,
                // but onSyncFinished still clears the flag and notifies.
                if (response != null && response.code == 0) {
                    List<VideoCollection> collections = response.collectionRecords;
                    VideoCollectionDao collectionDao = new VideoCollectionDao();
                    // All online rows are removed first, and the remaining offline count is saved
                    // in the static field before the cloud rows are written.
                    collectionDao.deleteAllOnline();
                    VideoCollectionDao.OfflineCollectionRecordCount = collectionDao
                            .getOfflineRecordCount();
                    VideoCollectionDao cDao = new VideoCollectionDao();
                    // 整合数据
                    CloudRecordUtils.removeDuplicateVideoCollections(collections);
                    // 在一个事务中逆序写入全部记录
                    cDao.beginTransaction();
                    int lastIndex = collections.size() - 1;
                    // Writes from the last element to the first inside one transaction. With three
                    // records the order is index 2, 1, 0.
                    for (int i = lastIndex; i >= 0; i--) {
                        VideoCollection collection = collections.get(i);
                        cDao.saveCloudCollectionRecord(collection);
                    }
                    cDao.setTransactionSuccessful();
                    cDao.endTransaction();

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onSyncFinished(result);
            }

            protected void onSyncFinished(Void result) {
                syncInProgress = false;
                // The toast needs a non-silent sync, a context, and a user state of 2 or 4.
                if (!silent
                        && mContext != null
                        && (UserManager.getInstance().getState() == 2 || UserManager
                        .getInstance().getState() == 4)) {
                    ToastUtil.showTextRes(mContext,
                            R.string.collection_is_loaded, Gravity.CENTER,
                            Toast.LENGTH_SHORT, DisplayUtils.getScreenHeight() / 4);
                }
                EventBus.getInstance().post(this, "sync_data_finish");
                // Iterating over a copy lets a listener remove itself during its callback without
                // changing the list being looped over.
                for (CloudRecordListener listener : new ArrayList<CloudRecordListener>(listeners)) {
                    listener.onRequestFinish(CloudRecordRequestType.QUERY, null);
                }

            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(new CloudRecordResponse[]{response});
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CloudRecordResponse[]{response});
        }
    }

}
