/*
 * Builds and sends blocking HTTP GET calls for the cloud follow-record service, then parses the
 * JSON replies with Gson. Each public call starts from buildRequest, which fills in the shared
 * user, device and format parameters. The call then appends its own parameters and passes the
 * request to sendRequest. sendRequest returns null when the device is offline, the user is logged
 * out, the status is not 200 or I/O fails. Every call blocks the calling thread;
 * CloudRecordManager runs them inside AsyncTask background work.
 */
package com.alnolia.phone.tab.my.follow.cloud;

import android.os.Build;

import com.google.gson.Gson;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.playrecord.bean.CloudFollowVideoRecords;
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

public class CloudRecordApi {

  /**
   * Static, so one value is shared by every instance in the process. Once fetchConfig has made its
   * single request, this stays true, and later calls return null without touching the network.
   * Nothing in this class ever resets it.
   */
  public static boolean configFetched = false;

  /**
   * Requires UserManager to hold a user, because its id and sessionId are read directly. Each call
   * returns a fresh, mutable parameter list, so callers can append their own pairs before sending.
   */
  public DefaultRequest buildRequest(CloudRecordRequestType requestType) {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    DefaultRequest request = new DefaultRequest();
    // The path for the request type is joined to the base address here; the encoded query string
    // is appended later, in sendRequest.
    request.requestUrl =
        "http://history.cloud.example:8083" + requestType.getType();
    params.add(new BasicNameValuePair("userid",
        UserManager.getInstance().getUser().id));
    params.add(new BasicNameValuePair("sessionid",
        UserManager.getInstance().getUser().sessionId));
    params.add(new BasicNameValuePair("bussinessid", String
        .valueOf(84)));
    params.add(new BasicNameValuePair("logintype", "Client"));
    params.add(new BasicNameValuePair("devicetype", "phone"));
    params.add(new BasicNameValuePair("deviceversion",
        "android" + Build.VERSION.RELEASE));
    params.add(new BasicNameValuePair("product", "androidkankan"));
    params.add(new BasicNameValuePair("productversion",
        AppUtils.getVersionName()));
    params.add(new BasicNameValuePair("format", "json"));

    request.requestParams = params;
    return request;
  }

  /**
   * Form-encodes the parameters as UTF-8, for example userid=7&format=json, and appends them
   * straight onto requestUrl. It then issues a GET with a new client and lets Gson map a 200 body
   * onto clazz. Callers cast the result to the subclass they passed in.
   */
  private CloudRecordResponse sendRequest(DefaultRequest request,
      Class<? extends CloudRecordResponse> clazz) {
    // No request is attempted offline or when logged out, so callers see null in both cases.
    if (!NetworkStateManager.getInstance().isNetworkAvailable()
        || !UserManager.getInstance().isLoggedIn()) {
      return null;
    }
    String response = null;
    DefaultHttpClient client = null;
    CloudRecordResponse cloudResponse = null;
    try {
      String str = EntityUtils
          .toString(new UrlEncodedFormEntity(request.requestParams, "UTF-8"));
      String url = request.requestUrl + str;
      HttpParams params = new BasicHttpParams();
      // Connecting may take up to 4 s, and each socket read may wait up to 6 s, before an
      // IOException ends the call with null.
      HttpConnectionParams.setConnectionTimeout(params, 4 * 1000);
      HttpConnectionParams.setSoTimeout(params, 6 * 1000);
      HttpGet get = new HttpGet(url);
      client = new DefaultHttpClient(params);
      HttpResponse httpResponse = client.execute(get);
      // Only a 200 body is read; any other status leaves response null, so the method returns null
      // without parsing.
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
      }
    } catch (ClientProtocolException e) {
    } catch (IOException e) {

    } finally {
      // Each call builds its own client, so shutting its connection manager down in finally
      // releases the connection whether the call succeeded or threw.
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
    if (response != null) {
      Gson gson = new Gson();
      cloudResponse = gson.fromJson(response, clazz);
    }
    return cloudResponse;
  }

  /**
   * Returns a config only on the first call made while logged in; every other call returns null. A
   * reply with code 0 is also stored through AppPrefs. The flag is set even when the reply was
   * null or carried another code, so the fetch is not repeated.
   */
  public CloudRecordConfig fetchConfig() {
    if (UserManager.getInstance().isLoggedIn()) {
      if (!configFetched) {
        DefaultRequest request = buildRequest(CloudRecordRequestType.CONF);
        CloudRecordConfig config = (CloudRecordConfig) sendRequest(request,
            CloudRecordConfig.class);
        if (config != null && config.code == 0) {
          AppPrefs.getInstance().setFollowConfig(config);
        }
        configFetched = true;
        return config;
      }

    }
    return null;
  }

  /**
   * The requested size is added after the shared parameters; the reply is parsed as
   * CloudFollowVideoRecords or is null.
   */
  public CloudFollowVideoRecords fetchFollowRecords(int size) {
    DefaultRequest request = buildRequest(CloudRecordRequestType.QUERY);
    request.requestParams.add(new BasicNameValuePair("size", String
        .valueOf(size)));
    CloudFollowVideoRecords records = (CloudFollowVideoRecords) sendRequest(
        request, CloudFollowVideoRecords.class);
    return records;
  }

  /**
   * crrequest.record must be non-null; the record is identified to the server by its movieid,
   * charge and viewtype.
   */
  public CloudRecordResponse deleteRecord(CloudRecordRequest crrequest) {
    DefaultRequest request = buildRequest(CloudRecordRequestType.DELETE);
    request.requestParams.add(new BasicNameValuePair("movieid", String
        .valueOf(crrequest.record.movieid)));
    request.requestParams.add(new BasicNameValuePair("charge", String
        .valueOf(crrequest.record.charge)));
    request.requestParams.add(new BasicNameValuePair("viewtype", String
        .valueOf(crrequest.record.viewtype)));
    return sendRequest(request, CloudRecordResponse.class);
  }

  public CloudRecordResponse clearRecords() {
    return sendRequest(buildRequest(CloudRecordRequestType.CLEAR),
        CloudRecordResponse.class);
  }

  /**
   * action, type and storetime are always sent. movieid, subid and charge are added only for
   * ONLINE, so other report types carry just these three plus the shared parameters.
   */
  public CloudRecordResponse reportRecord(CloudRecord record,
      CloudRecordReportAction action, CloudRecordReportType type) {
    DefaultRequest request = buildRequest(CloudRecordRequestType.REPORT);
    request.requestParams.add(new BasicNameValuePair("action", action
        .getAction()));
    request.requestParams.add(new BasicNameValuePair("type", type.getType()));
    request.requestParams.add(new BasicNameValuePair("storetime", String
        .valueOf(record.storetime)));
    switch (type) {
      case ONLINE: {
        request.requestParams.add(new BasicNameValuePair("movieid", String
            .valueOf(record.movieid)));
        request.requestParams.add(new BasicNameValuePair("subid", String
            .valueOf(record.subid)));
        request.requestParams.add(new BasicNameValuePair("charge", String
            .valueOf(record.charge)));
        break;
      }
    }
    return sendRequest(request, CloudRecordResponse.class);
  }

  /**
   * Uses the REPORT endpoint. The record's own viewtype is sent as the type parameter, and the
   * action and type arguments are not added to the query.
   */
  public CloudRecordResponse notifyRecord(CloudRecord record,
      CloudRecordReportAction action, CloudRecordReportType type) {
    DefaultRequest request = buildRequest(CloudRecordRequestType.REPORT);
    request.requestParams.add(new BasicNameValuePair("type", record.viewtype));
    request.requestParams.add(new BasicNameValuePair("notified", String
        .valueOf(record.notified)));
    request.requestParams.add(new BasicNameValuePair("version", String
        .valueOf(record.version)));
    request.requestParams.add(new BasicNameValuePair("charge", String
        .valueOf(record.charge)));
    request.requestParams.add(new BasicNameValuePair("movieid", String
        .valueOf(record.movieid)));
    return sendRequest(request, CloudRecordResponse.class);
  }
}
