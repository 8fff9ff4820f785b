/*
 * Wraps the cloud sync HTTP service for video collection and play records. Each public call first
 * gets the shared parameter list from buildRequest, adds its own parameters, and passes the
 * request to executeRequest. executeRequest sends it as a blocking GET and maps the JSON reply
 * onto the given response class. Every failure comes back as null, so callers must check the
 * result. The static configFetched flag is shared by all instances and limits config fetching to
 * one attempt. buildCoverUrl is a separate static helper that turns a local record into a cover
 * image URL.
 */
package com.alnolia.phone.tab.my.collectionrecord.cloudsync;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.alnolia.data.local.BaseInfo;
import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoFollow;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.playrecord.bean.CloudCollectionRecords;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 收藏，播放记录云同步请求接口
 */
public class CloudRecordApi {

    /**
     * Set to true by fetchConfig after its first attempt, whether or not that attempt succeeded.
     * Because it is static, the flag covers every instance for the life of the process unless
     * other code resets it.
     */
    public static boolean configFetched = false;//是否获取过了

    public CloudRecordApi(){}

    /**
     * Builds the endpoint URL by appending the request type's path to a fixed server base. It also
     * adds the parameters every call carries: the current user's id and session, a fixed business
     * id, client and device identifiers, the app version, and the JSON format. The returned list
     * can be changed, so callers append their own parameters before calling executeRequest.
     */
    public DefaultRequest buildRequest(CloudRecordRequestType requestType) {
        String url = "http://history.cloudsync.example:8082" + requestType.getType();

        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("userid", UserManager
                .getInstance().getUser().id));
        requestParams.add(new BasicNameValuePair("sessionid", UserManager
                .getInstance().getUser().sessionId));

        requestParams.add(new BasicNameValuePair("bussinessid", String
                .valueOf(84)));
        requestParams.add(new BasicNameValuePair("logintype", "Client"));
        requestParams.add(new BasicNameValuePair("devicetype", "phone"));
        requestParams.add(new BasicNameValuePair("deviceversion", "android"
                + Build.VERSION.RELEASE));
        requestParams.add(new BasicNameValuePair("product", "androidkankan"));
        requestParams.add(new BasicNameValuePair("productversion", AppUtils
                .getVersionName()));
        requestParams.add(new BasicNameValuePair("format", "json"));

        DefaultRequest request = new DefaultRequest();
        request.requestUrl = url;
        request.requestParams = requestParams;

        return request;
    }

    /**
     * 根据请求类型，发送相应的请求对象
     * 
     */
    private CloudRecordResponse executeRequest(DefaultRequest request,
                                               Class<? extends CloudRecordResponse> mClass) {
        // Stays null unless the network is up and the user is logged in. It also stays null on a
        // non-200 status, on a protocol or I/O error (these are caught and dropped), or when the
        // body is not valid JSON for mClass.
        CloudRecordResponse response = null;
        if (NetworkStateManager.getInstance().isNetworkAvailable()
                && UserManager.getInstance().isLoggedIn()) {
            DefaultHttpClient httpclient = null;
            String respString = null;
            try {
                HttpEntity httpEntity = new UrlEncodedFormEntity(
                        request.requestParams, "UTF-8");
                // The form-encoded parameter string, such as userid=1&format=json, is appended
                // directly to the request URL and sent as a GET.
                String param = EntityUtils.toString(httpEntity);
                String postUrl = request.requestUrl;
                HttpParams mHttpParams = new BasicHttpParams();
                // The call waits at most 4 seconds to connect and 6 seconds between reads, and it
                // blocks the calling thread, so it must run off the main thread.
                HttpConnectionParams.setConnectionTimeout(mHttpParams, 4000);
                HttpConnectionParams.setSoTimeout(mHttpParams, 6000);
                HttpGet httpGet = new HttpGet(postUrl + param);
                httpclient = new DefaultHttpClient(mHttpParams);
                // 执行请求
                HttpResponse httpResponse = httpclient.execute(httpGet);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    respString = EntityUtils.toString(
                            httpResponse.getEntity(), "UTF-8");
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } finally {
                // A new client is created for every call, and shutting it down in finally releases
                // its connections on both the success and the error paths.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            if (respString != null) {
                try {
                    // Gson fills the subclass the caller passes in, which is why callers cast the
                    // CloudRecordResponse they get back.
                    response = new Gson().fromJson(respString, mClass);
                } catch (JsonParseException e) {
                    response = null;
                }
            }
        }
        return response;
    }

    /**
     * 获取收藏播放记录配置
     * 
     */
    public CloudRecordConfig fetchConfig() {
        CloudRecordConfig config = null;
        // After the first attempt, later calls return null without any network traffic.
        if (UserManager.getInstance().isLoggedIn() && !configFetched) {
            DefaultRequest request = buildRequest(CloudRecordRequestType.CONF);
            config = (CloudRecordConfig) executeRequest(request,
                    CloudRecordConfig.class);
            // Only a reply with code 0 is saved to preferences, but the flag below is set even
            // when the request failed.
            if (config != null && config.code == 0) {
                AppPrefs.getInstance().setCollectionConfig(config);
            }
            configFetched = true;
        }
        return config;
    }

    /**
     * 查询影视收藏、播放记录，size:记录大小
     * 
     */
    public CloudCollectionRecords queryRecords(int size) {
        DefaultRequest request = buildRequest(CloudRecordRequestType.QUERY);
        // size is the only parameter added on top of the common ones.
        request.requestParams.add(new BasicNameValuePair("size", String
                .valueOf(size)));
        CloudCollectionRecords response1 = (CloudCollectionRecords) executeRequest(
                request, CloudCollectionRecords.class);
        return response1;
    }

    /**
     * 删除云端对应的收藏记录
     * 
     */
    public CloudRecordResponse deleteRecord(CloudRecordRequest cloudRequest) {
        DefaultRequest request = buildRequest(CloudRecordRequestType.DELETE);
        // The cloud record is identified by movie id, charge flag and view type. The request's
        // subid is not sent.
        request.requestParams.add(new BasicNameValuePair("movieid",
                String.valueOf(cloudRequest.record.movieid)));
        request.requestParams.add(new BasicNameValuePair("charge", String
                .valueOf(cloudRequest.record.charge)));
        request.requestParams.add(new BasicNameValuePair("viewtype", String
                .valueOf(cloudRequest.record.viewtype)));
        return executeRequest(request, CloudRecordResponse.class);
    }

    /**
     * 删除所有影视收藏记录
     * 
     */
    public CloudRecordResponse clearRecords() {
        DefaultRequest request = buildRequest(CloudRecordRequestType.CLEAR);
        return executeRequest(request, CloudRecordResponse.class);
    }

    /**
     * 上报影视收藏、播放记录
     * 
     */
    public CloudRecordResponse reportRecord(CloudRecord cloudRecord,
                                            CloudRecordReportAction action, CloudRecordReportType type) {
        // action, type and storetime are always sent. Only the ONLINE type adds movieid, subid and
        // charge, so every other type reports just those three fields.
        DefaultRequest request = buildRequest(CloudRecordRequestType.REPORT);

        request.requestParams.add(new BasicNameValuePair("action", action
                .getAction()));
        request.requestParams.add(new BasicNameValuePair("type", type.getType()));
        request.requestParams.add(new BasicNameValuePair("storetime", String
                .valueOf(cloudRecord.storetime)));
        switch (type) {
            case ONLINE:
                request.requestParams.add(new BasicNameValuePair("movieid",
                        String.valueOf(cloudRecord.movieid)));
                request.requestParams.add(new BasicNameValuePair("subid", String
                        .valueOf(cloudRecord.subid)));
                request.requestParams.add(new BasicNameValuePair("charge",
                        String.valueOf(cloudRecord.charge)));
                break;
            default:
                break;
        }
        return executeRequest(request, CloudRecordResponse.class);
    }

    /**
     * 修正影视收藏品信息
     * 
     */
    public CloudRecordResponse notifyRecord(Context context,
                                            CloudRecord cloudRecord, CloudRecordReportAction action,
                                            CloudRecordReportType type) {
        // Uses the same REPORT endpoint as reportRecord, but here the record's view type name goes
        // in "type", together with the notified state, version, charge and movie id.
        DefaultRequest request = buildRequest(CloudRecordRequestType.REPORT);
        request.requestParams.add(new BasicNameValuePair("type",
                cloudRecord.viewtype));
        request.requestParams.add(new BasicNameValuePair("notified", String
                .valueOf(cloudRecord.notified)));
        request.requestParams.add(new BasicNameValuePair("version", String
                .valueOf(cloudRecord.version)));
        request.requestParams.add(new BasicNameValuePair("charge", String
                .valueOf(cloudRecord.charge)));
        request.requestParams.add(new BasicNameValuePair("movieid",
                String.valueOf(cloudRecord.movieid)));
        return executeRequest(request, CloudRecordResponse.class);
    }

    /**
     * 构建影视封面图的url
     *
     * @param baseinfo
     *            可以是VideoFollow或VideoCollection类型
     */
    public static String buildCoverUrl(BaseInfo baseinfo) {
        // Anything that is not a VideoCollection is cast to VideoFollow, so callers must pass one
        // of those two types.
        int movieId = 0;
        int subid = 0;
        String coverId = "";
        if (baseinfo instanceof VideoCollection) {
            VideoCollection collection = (VideoCollection) baseinfo;
            coverId = collection.photoGallery;
            movieId = collection.movieId;
            subid = collection.index;
        } else {
            VideoFollow follow = (VideoFollow) baseinfo;
            coverId = follow.photoGallery;
            movieId = follow.movieId;
            subid = follow.index;
        }
        // With no gallery id, a path is built from the movie id. For example, movieId 123456 and
        // index 2 give "123/123456/3_1_": 123456/1000 is 123, and the index is shifted up by one.
        if (coverId == null || TextUtils.isEmpty(coverId)) {
            StringBuilder sb = new StringBuilder();
            sb.append(movieId / 1000).append("/").append(movieId).append("/")
                    .append(subid + 1).append("_1_");
            coverId = sb.toString();
        }
        String imgUrl = "";
        // An absolute http id is returned unchanged. Any other id is placed into the fixed image
        // host pattern followed by the spec string, so the example above ends in
        // "123/123456/3_1_200x150.jpg". Locale.US keeps the formatting the same whatever the
        // device locale is.
        if (coverId.startsWith("http://")) {
            imgUrl = coverId;
        } else {
            String spec = "200x150";
            // 服务器的地址固定
            imgUrl = String.format(Locale.US,
                    "http://images.media.example/submovie_img/%s%s.jpg",
                    coverId, spec);
        }
        return imgUrl;
    }
}
