/*
 * Talks to the cloud play-record service over HTTP GET. buildRequest assembles the URL and the
 * account and device parameters that every call shares, each public method appends its own
 * parameters, and execute sends the request and parses the JSON reply with Gson into the given
 * response class. Every public call blocks until a reply arrives or a timeout expires. A null
 * result can mean no network, no login, a non-200 status, an I/O error or a skipped config fetch,
 * and callers can't tell these apart. The only shared state is a static flag that limits the
 * configuration fetch to one attempt per process.
 */
package com.alnolia.phone.tab.my.playrecord.cloud;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.alnolia.data.MovieType;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.playrecord.bean.CloudPlayRecords;
import com.alnolia.phone.playrecord.bean.CloudRecord;
import com.alnolia.phone.playrecord.bean.CloudRecordConfig;
import com.alnolia.phone.playrecord.bean.CloudRecordReportAction;
import com.alnolia.phone.playrecord.bean.CloudRecordReportType;
import com.alnolia.phone.playrecord.bean.CloudRecordRequest;
import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;
import com.alnolia.phone.playrecord.bean.DefaultRequest;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class CloudPlayRecordClient {

    /**
     * Static, so it holds across all instances until the process ends. It is set after any attempt
     * that passes the login check, whether or not that attempt succeeded.
     */
    private static boolean configRequested = false;
    
    /**
     * The config endpoint always uses the fixed base address. The other endpoints use the base
     * stored in AppPrefs, with that same address as the default. Each call builds a new parameter
     * list, so callers can append to it without touching other requests.
     */
    private DefaultRequest buildRequest(CloudRecordRequestType request) {
        String requestUrl;
        if (request == CloudRecordRequestType.CONF) {
            requestUrl = "http://records.service.example:8080" + request.getType();
        } else {
            requestUrl = AppPrefs.getInstance().getPlayRecordRequestUrl("http://records.service.example:8080") + request.getType();
        }
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("userid", UserManager.getInstance().getUser().id));
        requestParams.add(new BasicNameValuePair("sessionid", UserManager.getInstance().getUser().sessionId));
        requestParams.add(new BasicNameValuePair("bussinessid", String.valueOf(84)));
        requestParams.add(new BasicNameValuePair("logintype", "Client"));
        requestParams.add(new BasicNameValuePair("devicetype", "phone"));
        requestParams.add(new BasicNameValuePair("deviceversion", "android" + Build.VERSION.RELEASE));
        requestParams.add(new BasicNameValuePair("product", "YOUR_PRODUCT_ID"));
        requestParams.add(new BasicNameValuePair("productversion", AppUtils.getVersionName()));
        requestParams.add(new BasicNameValuePair("format", "json"));

        DefaultRequest defaultRequest = new DefaultRequest();
        defaultRequest.requestUrl = requestUrl;
        defaultRequest.requestParams = requestParams;
        return defaultRequest;
    }

    /**
     * Returns null with no network traffic when offline or logged out. The parameters are
     * form-encoded in UTF-8 into a name=value&name=value string that is appended to the request
     * URL. The request gives up after 4 s when connecting or 6 s while waiting for data. Protocol
     * and I/O errors are swallowed and leave the result null, and the finally block shuts the
     * client down on every path.
     */
    private CloudRecordResponse execute(DefaultRequest defaultRequest,
            Class<? extends CloudRecordResponse> responseClass) {
        String responseData = null;
        CloudRecordResponse parseObj = null;
        if (!NetworkStateManager.getInstance().isNetworkAvailable()
                || !UserManager.getInstance().isLoggedIn()) {
            return parseObj;
        }
        DefaultHttpClient httpClient = null;
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(defaultRequest.requestParams,
                    "UTF-8");

            // 参数编码后直接拼接到请求地址后面
            String entityString = EntityUtils.toString(entity);
            String response = defaultRequest.requestUrl;
            BasicHttpParams connectionParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(connectionParams, 4 * 1000);
            HttpConnectionParams.setSoTimeout(connectionParams, 6 * 1000);

            HttpUriRequest getRequest = new HttpGet(response + entityString);
            httpClient = new DefaultHttpClient(connectionParams);
            HttpResponse httpResponse = httpClient.execute(getRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                responseData = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Parsing runs on the string that was already read, after shutdown. Only a 200 reply gets
        // this far, and a malformed body makes Gson throw to the caller.
        if (responseData != null) {
            parseObj = new Gson().fromJson(responseData, responseClass);
        }

        return parseObj;
    }

    /**
     * 获取配置
     */
    public CloudRecordConfig fetchConfig() {
        // A logged-out call returns before the flag is set, so a call made after login still
        // fetches. After one attempt, every later call returns null, even if that attempt failed.
        CloudRecordConfig parseObj = null;
        if (!UserManager.getInstance().isLoggedIn()) {
            return parseObj;
        }
        if (configRequested) {
            return parseObj;
        }
        DefaultRequest defaultRequest = buildRequest(CloudRecordRequestType.CONF);
        parseObj = (CloudRecordConfig) execute(defaultRequest, CloudRecordConfig.class);
        // Only a reply with code 0 is saved to AppPrefs, but any parsed reply is still returned.
        if (parseObj != null && parseObj.code == 0) {
            AppPrefs.getInstance().setPlayRecordConfig(parseObj);
        }
        configRequested = true;
        return parseObj;
    }

    /**
     * 查询记录列表
     */
    public CloudPlayRecords queryRecords(int size) {
        DefaultRequest defaultRequest = buildRequest(CloudRecordRequestType.QUERY);
        // The requested size goes out as the size parameter, and the reply parses into
        // CloudPlayRecords.
        defaultRequest.requestParams.add(new BasicNameValuePair("size", String.valueOf(size)));
        CloudPlayRecords parseObj = (CloudPlayRecords) execute(defaultRequest, CloudPlayRecords.class);
        return parseObj;
    }

    /**
     * 删除一条记录
     */
    public CloudRecordResponse deleteRecord(CloudRecordRequest recordRequest) {
        DefaultRequest defaultRequest = buildRequest(CloudRecordRequestType.DELETE);
        // The record is identified by the movie id, sub id, charge and view type taken from the
        // request's record, sent with protocol version 2.
        defaultRequest.requestParams.add(new BasicNameValuePair("movieid",
                String.valueOf(recordRequest.record.movieid)));
        defaultRequest.requestParams.add(new BasicNameValuePair("subid", String
                .valueOf(recordRequest.record.subid)));
        defaultRequest.requestParams.add(new BasicNameValuePair("charge",
                String.valueOf(recordRequest.record.charge)));
        defaultRequest.requestParams.add(new BasicNameValuePair("viewtype",
                recordRequest.record.viewtype));
        defaultRequest.requestParams.add(new BasicNameValuePair("protocolver",
                "2"));
        CloudRecordResponse parseObj = execute(defaultRequest, CloudRecordResponse.class);
        return parseObj;
    }

    /**
     * 清空记录
     */
    public CloudRecordResponse clearRecords() {
        DefaultRequest defaultRequest = buildRequest(CloudRecordRequestType.CLEAR);
        // Only the shared parameters are sent; the CLEAR endpoint path alone selects the
        // operation.
        CloudRecordResponse parseObj = execute(defaultRequest, CloudRecordResponse.class);
        return parseObj;
    }

    // 上报
    /**
     * 上报播放记录
     */
    public CloudRecordResponse reportPlay(CloudRecord cloudRecord, CloudRecordReportAction action,
            CloudRecordReportType type) {
        DefaultRequest defaultRequest = buildRequest(CloudRecordRequestType.REPORT);
        // Action, type, movietiming and playtime go with every report. The switch then adds movie
        // id, sub id and charge for ONLINE, or cid, title and bitrate for LOCAL. Any other type
        // sends only the shared fields.
        defaultRequest.requestParams
                .add(new BasicNameValuePair("action", action.getAction()));
        defaultRequest.requestParams.add(new BasicNameValuePair("type", type.getType()));
        defaultRequest.requestParams.add(new BasicNameValuePair("movietiming",
                String.valueOf(cloudRecord.movietiming)));
        defaultRequest.requestParams.add(new BasicNameValuePair("playtime",
                String.valueOf(cloudRecord.playtime)));
        switch (type) {
            case ONLINE:
                defaultRequest.requestParams.add(new BasicNameValuePair("movieid",
                        String.valueOf(cloudRecord.movieid)));
                defaultRequest.requestParams.add(new BasicNameValuePair("subid",
                        String.valueOf(cloudRecord.subid)));
                defaultRequest.requestParams.add(new BasicNameValuePair("charge",
                        String.valueOf(cloudRecord.charge)));
                break;
            case LOCAL:
                defaultRequest.requestParams.add(new BasicNameValuePair("moviecid",
                        cloudRecord.moviecid));
                defaultRequest.requestParams.add(new BasicNameValuePair("movietitle",
                        cloudRecord.movietitle));
                defaultRequest.requestParams.add(new BasicNameValuePair("bitrate",
                        cloudRecord.bitrate));
                break;
            default:
                break;
        }

        CloudRecordResponse parseObj = execute(defaultRequest, CloudRecordResponse.class);
        return parseObj;
    }

    /**
     * 上报更新通知状态
     */
    public CloudRecordResponse reportUpdate(CloudRecord cloudRecord, CloudRecordReportAction action,
            CloudRecordReportType type) {
        DefaultRequest defaultRequest = buildRequest(CloudRecordRequestType.REPORT);
        // Uses the same REPORT endpoint as reportPlay, but sends the record's viewtype as type,
        // together with notified, version, charge and movieid.
        defaultRequest.requestParams.add(new BasicNameValuePair("type", cloudRecord.viewtype));
        defaultRequest.requestParams.add(new BasicNameValuePair("notified",
                String.valueOf(cloudRecord.notified)));
        defaultRequest.requestParams.add(new BasicNameValuePair("version",
                String.valueOf(cloudRecord.version)));
        defaultRequest.requestParams.add(new BasicNameValuePair("charge",
                String.valueOf(cloudRecord.charge)));
        defaultRequest.requestParams.add(new BasicNameValuePair("movieid",
                String.valueOf(cloudRecord.movieid)));

        CloudRecordResponse parseObj = execute(defaultRequest, CloudRecordResponse.class);
        return parseObj;
    }

    /**
     * Two %s slots: the image path first, then the size suffix.
     */
    private static final String SUB_MOVIE_IMAGE = "http://poster.cdn.example/submovie_img/%s%s.jpg";
    private static final String SUB_MOVIE_IMAGE_SIZE = "200x150";
    public static String buildImageUrl(PlayRecord record) {
        String path = record.photoGallery;
        if (path == null || TextUtils.isEmpty(path)) {
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(record.movieId / 1000).append("/").append(record.movieId)
                    .append("/").append(record.index + 1).append("_1_");
            path = pathBuilder.toString();
        } else if (path.startsWith("http://")) {
            return path;
        }
        // Short videos skip the template and pass the raw photoGallery, not the built path, to
        // Movie.getPosterUrl.
        if(MovieType.isShortVideo(record.type)){
            return Movie.getPosterUrl(record.photoGallery,record.type);
        }
        return String.format(Locale.US, SUB_MOVIE_IMAGE, path, SUB_MOVIE_IMAGE_SIZE);
    }

}
