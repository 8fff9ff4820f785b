/*
 * Turns play records into cloud requests, runs them off the main thread, and saves a queried
 * record list into the local database. Each public request method builds CloudRecordRequest
 * objects and passes them to executeRequest. That method runs the matching CloudPlayRecordClient
 * call in an AsyncTask and gives the result only to the first listener passed with that call.
 * saveResponseRecords takes a QUERY response and replaces all online records through PlayRecordDao
 * in one transaction. While it runs it holds the static syncing flag, and afterwards it notifies
 * every listener registered through addListener.
 */
package com.alnolia.phone.tab.my.playrecord.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;

import com.alnolia.common.ToastUtil;
import com.alnolia.data.MovieType;
import com.alnolia.data.local.BaseInfo;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.playrecord.bean.CloudPlayRecords;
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

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayRecordSyncManager {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static PlayRecordSyncManager instance;
    private CloudPlayRecordClient api;
    /**
     * Only saveResponseRecords notifies these listeners; each request made through executeRequest
     * reports to its own callbacks array instead.
     */
    private List<CloudRecordListener> listeners;
    public static int pageSize = 40;
    /**
     * True from the start of a saveResponseRecords task until its onSyncFinished runs on the main
     * thread.
     */
    public static boolean syncing = false;

    private PlayRecordSyncManager() {
        listeners = new ArrayList<CloudRecordListener>();
        api = new CloudPlayRecordClient();
    }

    public static PlayRecordSyncManager getInstance() {
        if (instance == null) {
            instance = new PlayRecordSyncManager();
        }
        return instance;
    }

    public void requestConfig(Context context, CloudRecordListener... listener) {
        executeRequest(context, CloudRecordRequestType.CONF, listener);
    }

    /**
     * Builds one request per record, in list order. Charge is 1 when productId is positive, and
     * viewtype is "short" or "long". An empty list gives an empty array, so the DELETE branch
     * makes no call and the listener receives a null response.
     */
    public void deleteRecords(Context context, List<PlayRecord> records,
            CloudRecordListener... listener) {
        CloudRecordRequest[] requests = new CloudRecordRequest[records.size()];
        int index = 0;
        for (PlayRecord record : records) {
            CloudRecordRequest request = new CloudRecordRequest();
            request.record = new CloudRecord();
            request.record.movieid = record.movieId;
            request.record.subid = record.subid;
            request.record.charge = record.productId > 0 ? 1 : 0;
            String viewtype = MovieType.isShortVideo(record.type) ? "short" : "long";
            request.record.viewtype = viewtype;
            requests[index++] = request;
        }
        executeRequest(context, CloudRecordRequestType.DELETE, listener, requests);
    }

    /**
     * The page argument travels in request.size and reaches api.queryRecords unchanged.
     */
    public void queryRecords(Context context, int page, CloudRecordListener... listener) {
        CloudRecordRequest request = new CloudRecordRequest();
        request.size = page;
        executeRequest(context, CloudRecordRequestType.QUERY, listener, request);
    }

    public void reportRecord(Context context, BaseInfo info, CloudRecordReportAction action,
            CloudRecordReportType type, CloudRecordListener... listener) {
        CloudRecordRequest request = buildRequest(info, action, type);
        executeRequest(context, CloudRecordRequestType.REPORT, listener, request);
    }

    /**
     * info must be a PlayRecord, because the cast happens on the caller's thread before any task
     * starts. Unlike deleteRecords, no subid is sent, and viewtype comes from
     * CloudRecordUtils.getViewTypeName.
     */
    public void notifyRecord(Context context, BaseInfo info, CloudRecordReportAction action,
            CloudRecordReportType type, CloudRecordListener... listener) {
        PlayRecord record = (PlayRecord) info;
        CloudRecordRequest request = new CloudRecordRequest();
        request.reportAction = action;
        request.reportType = type;
        request.record = new CloudRecord();
        request.record.movieid = record.movieId;

        request.record.notified = record.notified;
        request.record.version = record.version;
        request.record.charge = record.productId > 0 ? 1 : 0;

        request.record.viewtype = CloudRecordUtils.getViewTypeName(record.type);
        executeRequest(context, CloudRecordRequestType.NOTIFIED, listener, request);
    }

    /**
     * playtime is the current time in whole seconds. Positions in milliseconds are cut to seconds
     * by integer division, so 90500 ms becomes 90. A type other than ONLINE or LOCAL leaves only
     * playtime, action and type set.
     */
    private CloudRecordRequest buildRequest(BaseInfo info, CloudRecordReportAction action,
            CloudRecordReportType type) {
        CloudRecordRequest request = new CloudRecordRequest();
        request.record = new CloudRecord();
        request.reportAction = action;
        request.reportType = type;
        request.record.playtime = Calendar.getInstance().getTimeInMillis() / 1000;
        switch (type) {
            case ONLINE:
                PlayRecord rec = (PlayRecord) info;
                request.record.movieid = rec.movieId;
                request.record.subid = rec.subid;
                request.record.movietiming = rec.position / 1000;
                request.record.charge = rec.productId > 0 ? 1 : 0;
                break;
            case LOCAL:
                // For a LOCAL record the cloud id is derived from the file path, and the bitrate
                // from file size and duration.
                LocalPlayRecord record = (LocalPlayRecord) info;
                request.record.moviecid = extractCid(record.path);
                request.record.movietitle = record.name;
                request.record.bitrate = formatBitrate(record.videoSize, record.duration);
                request.record.movietiming = record.position / 1000;
                break;
            default:
                break;
        }
        return request;
    }

    @SuppressLint("InlinedApi")
    private void executeRequest(
            Context context, final CloudRecordRequestType requestType,
            final CloudRecordListener[] callbacks, CloudRecordRequest... requests) {
        // onPreExecute and onPostExecute run on the main thread, and doInBackground on a worker.
        // Only callbacks[0] is used, and a null or empty array means the request runs with no
        // feedback.
        AsyncTask<CloudRecordRequest, Void, CloudRecordResponse> task = new AsyncTask<CloudRecordRequest, Void, CloudRecordResponse>() {
            @Override
            protected void onPreExecute() {
                if (callbacks != null && callbacks.length > 0 && callbacks[0] != null) {
                    callbacks[0].onRequestStart(requestType);
                }
            };

            @Override
            protected CloudRecordResponse doInBackground(CloudRecordRequest... params) {
                return runRequests(params);
            }

            // Any exception thrown by the client is swallowed, and the method returns whatever
            // response was assigned so far, possibly null.
            protected CloudRecordResponse runRequests(CloudRecordRequest... params) {
                CloudRecordResponse response = null;
                try {
                    switch (requestType) {
                        case DELETE:
                            // Every delete is sent, but only the last call's response is kept and
                            // delivered.
                            for (int i = 0; i < params.length; i++) {
                                CloudRecordRequest request = params[i];
                                response = api.deleteRecord(request);
                            }
                            break;
                        case CLEAR:
                            response = api.clearRecords();
                            break;
                        case QUERY:
                            // Only the first request is read for QUERY; queryRecords always
                            // supplies exactly one.
                            CloudRecordRequest request = params[0];
                            CloudPlayRecords records = api.queryRecords(request.size);
                            // Whether the conversion succeeds or throws, the response is the same
                            // records object, so the caller still receives the server result. On
                            // success the raw list is dropped in favour of the converted
                            // playRecords.
                            try {
                                response = records;
                                List<PlayRecord> addRecords = CloudRecordUtils.toPlayRecords(records);
                                records.records = null;
                                records.playRecords = addRecords;
                            } catch (Exception e) {
                                response = records;
                            }
                            break;
                        case CONF:
                            response = api.fetchConfig();
                            break;
                        case REPORT:
                            request = params[0];
                            response = api.reportPlay(request.record, request.reportAction,
                                    request.reportType);
                            break;
                        case NOTIFIED:
                            request = params[0];
                            response = api.reportUpdate(request.record, request.reportAction,
                                    request.reportType);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                return response;
            };

            @Override
            protected void onPostExecute(CloudRecordResponse response) {
                deliverResponse(response);
            };

            protected void deliverResponse(CloudRecordResponse response) {
                // A cancelled task delivers nothing, so the listener then sees onRequestStart
                // without a matching onRequestFinish.
                if (!isCancelled() && callbacks != null && callbacks.length > 0
                        && callbacks[0] != null) {
                    callbacks[0].onRequestFinish(requestType, response);
                }
            }
        };
        // From API 11, AsyncTask.execute runs tasks one at a time. Choosing THREAD_POOL_EXECUTOR
        // lets requests run in parallel.
        if (Build.VERSION.SDK_INT < 11) {
            task.execute(requests);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
        }
    }

    /**
     * Bytes to kilobits per second, with duration taken in seconds: 1,000,000 bytes over 8 gives
     * 1000000*8/8/1000 = 1000kbps. Integer division truncates, and a zero or negative duration
     * gives 0kbps.
     */
    private String formatBitrate(long size, long duration) {
        if (duration <= 0) {
            return "0kbps";
        }
        // get bitRate as kb/s
        return String.format("%dkbps", size * 8 / duration / 1000);
    }

    /**
     * The pattern needs "pubnet" followed by non-slash characters, a slash, digits, a slash, and
     * then 40 hex digits; those 40 digits become the id. For example, a path containing
     * pubnet-a/7/ followed by 40 hex digits yields exactly those digits. url must not be null,
     * since the matcher would throw before any fallback.
     */
    private String extractCid(String url) {
        String cid = null;
        String pattern = "pubnet[^\\/]+\\/\\d+\\/([0-9a-fA-F]{40})";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(url);
        if (m.find()) {
            cid = m.group(1);
        }
        // fall back to the MD5 of the path
        if (cid == null) {
            cid = md5(url);
        }
        return cid;
    }

    /**
     * Hashes the UTF-8 bytes of the input into 32 hex characters. If the digest cannot be built,
     * the empty string is returned.
     */
    private String md5(String input) {
        String hash = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input.getBytes("utf8"));
            hash = digestToHex(md5);
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * Each byte becomes two hex digits, high nibble first. Masking with 0x0F stops a negative byte
     * from sign-extending, so byte 0xA3 (-93) gives "a" then "3" rather than a long run of f's.
     */
    private String digestToHex(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        byte[] hash = digest.digest();
        for (byte b : hash) {
            builder.append(Integer.toHexString((b >> 4) & 0x0F));
            builder.append(Integer.toHexString(0x0F & b));
        }
        return builder.toString().toLowerCase();
    }

    /**
     * Duplicates, judged by equals, are ignored, so a listener is notified at most once per sync.
     */
    public void addListener(CloudRecordListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(CloudRecordListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * response is cast to CloudPlayRecords in the background, so it must be what a QUERY request
     * returned. silent only suppresses the toast; listeners are notified either way.
     */
    @SuppressLint("InlinedApi")
    public void saveResponseRecords(final Context context, CloudRecordResponse response,
            final boolean silent) {

        AsyncTask<CloudRecordResponse, Void, Void> task = new AsyncTask<CloudRecordResponse, Void, Void>() {
            @Override
            protected void onPreExecute() {
                syncing = true;
            }

            @Override
            protected Void doInBackground(CloudRecordResponse... params) {
                return syncRecords(params);
            }

            protected Void syncRecords(CloudRecordResponse... params) {
                CloudPlayRecords records = (CloudPlayRecords) params[0];
                // Nothing is written unless code is 0 and a converted list is present. Listeners
                // are still notified afterwards with a null response.
                if (records != null && records.code == 0 && records.playRecords != null) {
                    List<PlayRecord> playRecords = records.playRecords;
                    PlayRecordDao dao = new PlayRecordDao();
                    // Every online record is deleted before the new list is saved, so the stored
                    // online set ends up exactly matching the cloud list. The offline count is
                    // then refreshed from the database.
                    dao.deleteAllOnline();
                    PlayRecordDao.OfflinePlayRecordCount = dao.getOfflineRecordCount();
                    PlayRecordDao cloudDao = new PlayRecordDao();
                    // playRecords comes from the QUERY conversion; if that conversion threw, it is
                    // null and saving is skipped by the check above.
                    CloudRecordUtils.removeDuplicatePlayRecords(playRecords);

                    cloudDao.beginTransaction();
                    // Saves run from the end of the list backwards, so the first element is
                    // written last.
                    for (int i = playRecords.size() - 1; i >= 0; i--) {
                        cloudDao.saveOnlinePlayRecord(playRecords.get(i));
                    }
                    // The transaction is marked successful before endTransaction, and all saves
                    // come between the begin and end calls.
                    cloudDao.setTransactionSuccessful();
                    cloudDao.endTransaction();
                }
                return null;
            };

            @Override
            protected void onPostExecute(Void result) {
                onSyncFinished(result);
            }

            // The toast appears only when silent is false, context is non-null, and the user state
            // is 1 or 4. It is centred and shifted by a quarter of the screen height.
            protected void onSyncFinished(Void result) {
                syncing = false;
                if (!silent && context != null
                        && (UserManager.getInstance().getState() == 1
                                || UserManager.getInstance().getState() == 4)) {
                    ToastUtil.showTextRes(context, R.string.play_record_is_loaded, Gravity.CENTER,
                            0, DisplayUtils.getScreenHeight() / 4);
                }
                // Iterating over a copy lets a listener call removeListener from inside its
                // callback without breaking the loop.
                for (CloudRecordListener l : new ArrayList<CloudRecordListener>(listeners)) {
                    l.onRequestFinish(CloudRecordRequestType.QUERY, null);
                }
            }
        };
        // Uses the same executor choice as executeRequest, so a sync can run alongside pending
        // requests from API 11 on.
        if (Build.VERSION.SDK_INT < 11) {
            task.execute(response);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
        }
    }

}
