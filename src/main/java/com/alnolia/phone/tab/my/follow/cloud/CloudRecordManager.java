/*
 * Runs cloud follow-record operations off the UI thread and copies fetched records into the local
 * follow database. The public methods turn VideoFollow or BaseInfo data into CloudRecordRequest
 * objects and pass them to execute. execute's AsyncTask calls the matching CloudRecordApi method
 * in the background and reports start and finish to the first listener passed in.
 * syncFollowRecords takes a QUERY response, replaces every online row through VideoFollowDao, and
 * then notifies every registered listener. The static syncing flag shows when that replacement is
 * under way.
 */
package com.alnolia.phone.tab.my.follow.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;

import com.alnolia.common.ToastUtil;
import com.alnolia.data.local.BaseInfo;
import com.alnolia.data.local.VideoFollow;
import com.alnolia.data.local.VideoFollowDao;
import com.alnolia.event.EventBus;
import com.alnolia.phone.playrecord.bean.CloudFollowVideoRecords;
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

public class CloudRecordManager {

  private CloudRecordApi api;
  /**
   * Listeners added through register; only syncFollowRecords notifies them, while execute uses the
   * listeners passed to each call instead.
   */
  private List<CloudRecordListener> listeners;

  public static CloudRecordManager instance = null;

  /**
   * Set in the sync task's onPreExecute and cleared in onSyncFinished, both on the main thread, so
   * it is true while the database replacement runs.
   */
  public static boolean syncing = false;

  public static int pageSize = 40;

  /**
   * Creates the instance lazily on first use. The constructor is public, so further instances can
   * exist, each with its own listener list but sharing the static fields.
   */
  public static CloudRecordManager getInstance() {
    if (instance == null) {
      instance = new CloudRecordManager();
    }
    return instance;
  }

  public CloudRecordManager() {
    listeners = new ArrayList<CloudRecordListener>();
    api = new CloudRecordApi();
  }

  /**
   * Duplicates are skipped by an equals-based contains check, so a listener registered twice is
   * notified once.
   */
  public void register(CloudRecordListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void unregister(CloudRecordListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  public void fetchConfig(Context context, CloudRecordListener... listener) {
    execute(context, CloudRecordRequestType.CONF, listener);
  }

  public void deleteRecords(Context context,
      List<VideoFollow> followVideos, CloudRecordListener... listener) {
    // Builds one request per video, in list order. An empty list gives an empty array, so the
    // DELETE branch makes no call and the listener receives null.
    CloudRecordRequest[] requests = new CloudRecordRequest[followVideos.size()];
    int i = 0;
    for (VideoFollow followVideo : followVideos) {
      CloudRecordRequest request = new CloudRecordRequest();
      request.record = new CloudRecord();
      request.record.movieid = followVideo.movieId;
      request.record.subid = followVideo.subid;
      request.record.viewtype = followVideo.viewType;
      // A positive productId marks the record as charged: productId 12 gives charge 1, while 0 or
      // a negative value gives 0.
      request.record.charge = followVideo.productId > 0 ? 1 : 0;
      requests[i++] = request;
    }
    execute(context, CloudRecordRequestType.DELETE, listener, requests);
  }

  public void fetchRecords(Context context, int size,
      CloudRecordListener... listener) {
    CloudRecordRequest request = new CloudRecordRequest();
    request.size = size;
    execute(context, CloudRecordRequestType.QUERY, listener, request);
  }

  public void reportRecord(Context context, BaseInfo infoData,
      CloudRecordReportAction action,
      CloudRecordReportType type, CloudRecordListener... listeners) {
    // With no user, the method returns silently and no listener callback fires; building the
    // request later would read the user's fields.
    if (UserManager.getInstance().getUser() == null) {
      return;
    }
    CloudRecordRequest request = buildReportRequest(infoData, action,
        type);
    execute(context, CloudRecordRequestType.REPORT, listeners, request);
  }

  public void notifyRecord(Context context, BaseInfo vf,
      CloudRecordReportAction action,
      CloudRecordReportType type, CloudRecordListener... listeners) {
    // vf must actually be a VideoFollow; any other BaseInfo throws ClassCastException here, on the
    // caller's thread.
    VideoFollow followVideo = (VideoFollow) vf;
    CloudRecordRequest request = new CloudRecordRequest();
    request.reportAction = action;
    request.reportType = type;
    request.record = new CloudRecord();
    request.record.movieid = followVideo.movieId;
    request.record.notified = followVideo.notified;
    request.record.version = followVideo.version;
    request.record.charge = followVideo.productId > 0 ? 1 : 0;
    // The view type name is derived from followVideo.type through CloudRecordUtils, and
    // CloudRecordApi.notifyRecord sends it as the type parameter.
    request.record.viewtype = CloudRecordUtils.getViewTypeName(followVideo.type);
    execute(context, CloudRecordRequestType.NOTIFIED, listeners, request);
  }

  private CloudRecordRequest buildReportRequest(BaseInfo infoData,
      CloudRecordReportAction action, CloudRecordReportType type) {
    CloudRecordRequest request = new CloudRecordRequest();
    request.record = new CloudRecord();
    request.reportAction = action;
    request.reportType = type;
    // Stored in whole seconds, with the remainder dropped; for example, 12,345 ms gives 12.
    long storeTime = Calendar.getInstance().getTimeInMillis() / 1000;
    request.record.storetime = storeTime;
    switch (type) {
      case ONLINE: {
        // ONLINE requires infoData to be a VideoFollow; other types leave movieid, subid and
        // charge at their defaults.
        VideoFollow followVideo = (VideoFollow) infoData;
        request.record.movieid = followVideo.movieId;
        request.record.subid = followVideo.subid;
        request.record.charge = followVideo.productId > 0 ? 1 : 0;
        break;
      }
    }
    return request;
  }

  /**
   * Only listeners[0] gets onRequestStart and onRequestFinish; further entries are ignored, and a
   * null, empty or null-first array means no callbacks at all.
   */
  private void execute(final Context context, final CloudRecordRequestType type,
      final CloudRecordListener[] listeners,
      CloudRecordRequest... requests) {
    AsyncTask<CloudRecordRequest, Void, CloudRecordResponse> asyncTask = new AsyncTask<CloudRecordRequest, Void, CloudRecordResponse>() {
      @Override
      protected void onPreExecute() {
        if (listeners != null
            && listeners.length > 0
            && listeners[0] != null) {
          listeners[0].onRequestStart(type);
        }
      }

      protected CloudRecordResponse doInBackground(
          CloudRecordRequest... requestParams) {
        CloudRecordResponse response = null;
        try {
          switch (type) {
            case CONF: {
              response = api.fetchConfig();
              break;
            }
            case DELETE: {
              // Deletes run one after another, and only the last reply is kept; with three
              // records, three GETs are sent and the listener sees the third response.
              for (int i = 0; i < requestParams.length; i++) {
                CloudRecordRequest request = requestParams[i];
                response = api.deleteRecord(request);

              }
              break;
            }
            case CLEAR: {
              response = api.clearRecords();
              break;
            }
            case QUERY: {
              // Converts the raw records into VideoFollow objects and clears the raw list, so the
              // response carries the records only once. If conversion throws, for example because
              // the fetch returned null, the exception is swallowed and followRecords is returned
              // as it is.
              CloudRecordRequest request = requestParams[0];
              CloudFollowVideoRecords followRecords = api
                  .fetchFollowRecords(request.size);
              try {
                List<VideoFollow> collectionRecords = CloudRecordUtils
                    .toVideoFollows(followRecords);
                followRecords.records = null;
                followRecords.collectionRecords = collectionRecords;
              } catch (Exception e) {

              }
              response = followRecords;
              break;
            }
            case REPORT: {
              CloudRecordRequest request = requestParams[0];
              response = api.reportRecord(request.record, request.reportAction,
                  request.reportType);
              break;
            }
            case NOTIFIED: {
              CloudRecordRequest request = requestParams[0];
              response = api.notifyRecord(request.record, request.reportAction,
                  request.reportType);
              break;
            }
          }
        } catch (Exception e) {
          // 同步失败，不用处理
        }
        // Null whenever a call failed, was skipped or threw, so onRequestFinish must handle a null
        // response.
        return response;
      }

      @Override
      protected void onPostExecute(CloudRecordResponse result) {
        onResponse(result);
      }

      protected void onResponse(CloudRecordResponse response) {
        // A cancelled task reports nothing, so its listener never receives onRequestFinish.
        if (isCancelled()) {
          return;

        }
        if (listeners != null
            && listeners.length > 0
            && listeners[0] != null) {
          listeners[0].onRequestFinish(type, response);
        }
      }

    };
    // From API 11 on, plain execute queues tasks on a serial executor; the thread pool lets these
    // requests run alongside other AsyncTasks. Older versions only have execute.
    if (Build.VERSION.SDK_INT < 11) {
      asyncTask.execute(requests);
    } else {
      asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
    }

  }

  /**
   * response is cast to CloudFollowVideoRecords, so it must come from a QUERY call; isRefresh
   * suppresses the toast and events at the end.
   */
  @SuppressLint("InlinedApi")
  public void syncFollowRecords(final Context context,
      final CloudRecordResponse response, final boolean isRefresh) {
    AsyncTask<CloudRecordResponse, Void, Void> syncTask = new AsyncTask<CloudRecordResponse, Void, Void>() {

      @Override
      protected void onPreExecute() {
        syncing = true;
      }

      @Override
      protected Void doInBackground(CloudRecordResponse... params) {
        CloudFollowVideoRecords resp = (CloudFollowVideoRecords) params[0];
        // A null response or a non-zero code leaves the local data untouched, but listeners are
        // still notified afterwards.
        if (resp != null && resp.code == 0) {
          List<VideoFollow> records = resp.collectionRecords;
          VideoFollowDao videoFollowDao = new VideoFollowDao();
          // The online rows are deleted before the transaction begins, on a separate DAO instance;
          // only the inserts that follow are grouped in the transaction.
          videoFollowDao.deleteAllOnline();
          videoFollowDao = new VideoFollowDao();
          videoFollowDao.beginTransaction();
          // Records are saved from last to first, so a list [A, B, C] is written as C, B, A.
          for (int i = records.size() - 1; i >= 0; i--) {
            VideoFollow record = records.get(i);
            videoFollowDao.saveCloudFollowRecord(record);
          }
          videoFollowDao.setTransactionSuccessful();
          videoFollowDao.endTransaction();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        onSyncFinished(result);
      }

      private void onSyncFinished(Void result) {
        syncing = false;
        // The toast and both events fire only for a non-refresh sync with a context while the user
        // state is 3 or 4.
        if (!isRefresh
            && context != null
            && (UserManager.getInstance().getState() == 3 || UserManager
            .getInstance().getState() == 4)) {
          ToastUtil.showTextRes(context, R.string.follow_video_is_loaded,
              Gravity.CENTER, 0, DisplayUtils.getScreenHeight() / 4);
          EventBus.getInstance().post(this, "refresh_follow_status");
          EventBus.getInstance().post(this, "sync_data_finish");
        }
        // Iterates over a copy, so a listener that unregisters inside its callback does not break
        // the loop. The QUERY type with a null response marks the end of a sync.
        for (CloudRecordListener listener : new ArrayList<CloudRecordListener>(listeners)) {
          listener.onRequestFinish(CloudRecordRequestType.QUERY, null);
        }
      }
    };
    if (Build.VERSION.SDK_INT < 11) {
      syncTask.execute(response);
    } else {
      syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
    }
  }

}
