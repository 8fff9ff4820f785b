/*
 * Fetches text over HTTP GET or POST with Apache HttpClient and turns it into objects with one
 * shared Gson instance. Each loadObject-style method calls a load overload, which gets an
 * InputStream from a getStreamFromUrl helper and copies it into a String. getJsonString then
 * strips known wrappers and script blocks before Gson parses the text. The envelope variants
 * (Response, NewResponse, JsonpResponse, KonkaUserResponse) return only the data field, and only
 * when the envelope's code signals success. Cookie, referer and read timeout set on an instance
 * apply to every later request, and GETs leave their status code and an empty-result flag in
 * fields that callers read back afterwards.
 */
package com.alnolia.phone.data;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Every request builds a new DefaultHttpClient from the current field values, so no connection or
 * client object lives between calls. Only cookie, referer, timeout and the last-GET fields are
 * carried from one call to the next. Reusing one instance for requests that need different cookies
 * means calling setCookie before each request.
 */
public class URLLoader {

    /**
     * Cheap substring test run before the regex below, so the costlier replaceAll runs only on
     * text that actually contains the opening marker.
     */
    private static final String JSON_FILTER_SIGN = "<script>_guanggao_pub";
    /**
     * Non-greedy, so each match ends at the first closing script tag after its opening tag, and
     * two blocks on one line are removed separately. No DOTALL flag is set, so the dot does not
     * cross line breaks and a block split over several lines is left in place.
     */
    private static final String JSON_FILTER_REGEX = "<script>_guanggao_pub.*?<\\/script>";

    /**
     * Connect timeout in milliseconds (10000 ms is 10 seconds), applied to every GET and POST.
     * Unlike the read timeout, no setter changes it.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Default read (socket) timeout in milliseconds. It only seeds soTimeout, which is the value
     * the request helpers actually use.
     */
    private static final int SO_TIMEOUT = 10000;
    /**
     * Compared by exact string equality in isCompatibleApiVersion, so an envelope reporting "1.0"
     * matches while "1.00" or "1" does not.
     */
    private static final String API_VERSION = "1.0";

    /**
     * Single Gson with a custom adapter for DisplayLevel. It parses every response and also
     * serializes POST bodies, so any DisplayLevel inside a posted object is written through the
     * same adapter.
     */
    private final Gson mGson = new GsonBuilder().registerTypeAdapter(DisplayLevel.class, new DisplayLevelTypeAdapter())
            .create();
    /**
     * Complete Cookie header value, sent only when not empty. Null and "" both mean no Cookie
     * header is added.
     */
    private String mCookie;
    /**
     * Referer header value, sent only when not empty; it starts as null, so no Referer is sent
     * until setReferer is called.
     */
    private String mReferer;

    /**
     * Read timeout in milliseconds, passed to HttpConnectionParams.setSoTimeout on each new
     * request. It starts at SO_TIMEOUT and changes only through setSotimeout.
     */
    private int soTimeout = SO_TIMEOUT;

    /**
     * Leaves the loader with no cookie and no referer, so requests carry only the Accept-Encoding
     * header until the setters or a static factory fill them in.
     */
    public URLLoader() {
        this.mCookie = null;
    }

    /**
     * Takes effect for requests started after the call. The value is not checked. In Apache
     * HttpClient a value of 0 means wait without limit, and a negative value is rejected when the
     * client applies it.
     */
    public void setSotimeout(int time) {
        soTimeout = time;
    }

    /**
     * Returns a loader whose cookie identifies the current user. For id "42" and session "abc" the
     * header becomes "userid=42;sessionid=abc;clientoperationid=84". If there is no user, or id or
     * sessionId is null, the loader has no cookie. Any exception while getting the user is
     * swallowed, so the caller still gets a usable anonymous loader.
     */
    public static URLLoader getUserLoader() {
        URLLoader loader = new URLLoader();
        try {
            User user = UserManager.getInstance().getUser();
            if (user != null && user.id != null && user.sessionId != null) {
                loader.setCookie("userid=" + user.id + ";" + "sessionid=" + user.sessionId + ";"
                        + "clientoperationid=84");
            }
        } catch (Exception e) {
            // do nothing
        }
        return loader;
    }

    /**
     * Same as getUserLoader but also adds a usernick pair between sessionid and clientoperationid.
     * Only id and sessionId are null-checked. nickName is concatenated as is, so a null nick
     * becomes the text "null" in the cookie, and the nick is not encoded, so a ';' in it splits
     * the pair.
     */
    public static URLLoader getUserCommentLoader() {
        URLLoader loader = new URLLoader();
        try {
            User user = UserManager.getInstance().getUser();
            if (user != null && user.id != null && user.sessionId != null) {
                loader.setCookie("userid=" + user.id + ";" + "sessionid=" + user.sessionId + ";"
                        + "usernick" + "=" + user.nickName + ";" + "clientoperationid=84");
            }
        } catch (Exception e) {
            // do nothing
        }
        return loader;
    }

    /**
     * Uses the request's toString() result as the full URL, so the query must already be in that
     * string. The result is parsed straight into classOfT with no envelope check.
     */
    public <T> T loadObject(URLRequest request, Class<T> classOfT) {
        String url = request.toString();
        return loadObject(url, classOfT);
    }

    /**
     * Envelope form of the URLRequest overload. It delegates to loadObject(String, Type), which
     * needs typeOfT to describe a Response and returns only its data field.
     */
    public Object loadObject(URLRequest request, Type typeOfT) {
        return loadObject(request.toString(), typeOfT);

    }

    /**
     * Delegates to newloadObject(String, Type), which reads a NewResponse envelope instead of
     * Response.
     */
    public Object newloadObject(URLRequest request, Type typeOfT) {
        return newloadObject(request.toString(), typeOfT);
    }

    /**
     * GETs the URL, cleans the body with getJsonString and lets Gson map the whole text onto
     * classOfT. A network failure makes json null, and Gson returns null for null or empty input.
     * Parse errors are caught and logged, so the caller sees null for every failure and cannot
     * tell a bad response from a failed connection; getStatusCode and isResultNull can help with
     * that.
     */
    public <T> T loadObject(String url, Class<T> classOfT) {
        Log.d("URLLoader url:", url);
        String json = getJsonString(load(url));
        T resp = null;
        try {
            // classOfT must match the top level of the cleaned JSON, not an envelope; for envelope
            // responses use the Type overloads.
            resp = mGson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.d("invalid json. err={}", e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("invalid json. err={}", e.toString());
        }

        return resp;
    }
    /**
     * Embedded JSON document parsed by loadObject11 without any network call. It has four
     * top-level keys: radarEnabled, top_block, block_config and blocks. Each blocks entry has a
     * block_id, a one-letter type and a data array, and block_config lists display settings for
     * block ids. Because every piece is a literal, the compiler folds the concatenation into one
     * constant string. Its fields are not uniform: "type" is quoted in some objects and bare in
     * others, and productId and is_top appear in only some entries.
     */
    String string11="{\n" +
            "\"radarEnabled\": false\n" +
            ",\n" +
            "\"top_block\":[{\n" +
            "\"movieid\":\"84705\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"http://data.movie.videosite.example/movie/89048\",\n" +
            "\"title\":\"\u5927\u6c49\u60c5\u7f18\u4e4b\u4e91\u4e2d\u6b4c\",\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/11/09/7b2568d8b47b057c6d066d2555f78484.jpg\",\n" +
            "\"type\":\"2\"\n" +
            "},{\n" +
            "\"movieid\":\"89586\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"\",\n" +
            "\"title\":\"\u7ec8\u6781\u6559\u5e082\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/11/05/1f6988f083338368fcfc513a4fbdc658.jpg\",\n" +
            "\"type\":\"2\"\n" +
            "},{\n" +
            "\"movieid\":\"89893\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"\",\n" +
            "\"title\":\"\u63a9\u4f53\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/09/6ac5875408fe479fef1f691df045bffd.jpg\",\n" +
            "\"type\":\"2\"\n" +
            "},{\n" +
            "\"movieid\":\"84445\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"\",\n" +
            "\"title\":\"\u9b3c\u5439\u706f\u00b7\u5bfb\u9f99\u8bc0\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/08/5aa6cc7a26420ca8f8aed6287661d11b.jpg\",\n" +
            "\"type\":\"1\"\n" +
            "},{\n" +
            "\"movieid\":\"87191\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"http://yule.videosite.example/album/0/449.shtml\",\n" +
            "\"title\":\"\u901a\u7075\u4e4b\u516d\u4e16\u53e4\u5b85\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/05/829c4394ff8fb749b1470a92787ecd63.jpg\",\n" +
            "\"type\":\"1\"\n" +
            "},{\n" +
            "\"movieid\":\"89377\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"\",\n" +
            "\"title\":\"\u795e\u63a2\u8054\u76df \u7b2c\u4e8c\u5b63\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/02/dea7cd70df9a972e55a0dbfbe76d9bb6.jpg\",\n" +
            "\"type\":\"2\"\n" +
            "},{\n" +
            "\"movieid\":\"89321\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"http://vod.videosite.example/v/89/89048.shtml\",\n" +
            "\"title\":\"\u8d85\u9738\u82b1\u795e\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/10/16/969da90b8c86982d5699cfcf8ba4addb.jpg\",\n" +
            "\"type\":\"2\"\n" +
            "},{\n" +
            "\"movieid\":\"89180\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"http://vod.videosite.example/v/88/.shtml\",\n" +
            "\"title\":\"\u56db\u624b\u5999\u5f39\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/10/22/efcde4d84ea7c85664b3709e3a93e65e.jpg\",\n" +
            "\"type\":\"2\"\n" +
            "},{\n" +
            "\"movieid\":\"89282\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"\",\n" +
            "\"title\":\"\u5973\u4eba\u7684\u79d8\u5bc6 \u7b2c\u4e8c\u5b63\",\n" +
            "\"poster\":\"http://i3.imgcdn.example/gallery2/block/2015/09/19/9a7847d8873c2c7ddccddb3b792af4e1.jpg\",\n" +
            "\"type\":\"2\"\n" +
            "},{\n" +
            "\"movieid\":\"89740\",\n" +
            "\"videoid\":\"\",\n" +
            "\"topicid\":\"\",\n" +
            "\"ad_url\":\"http://data.movie.videosite.example/movie/89048\",\n" +
            "\"title\":\"\u5171\u7b51\u4e2d\u56fd\u68a6\u5fae\u7535\u5f71\u5c55\u64ad\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/10/15/9589da811c39e7076c66eb3a3590eb8f.jpg\",\n" +
            "\"type\":\"7\"\n" +
            "}],\n" +
            "\"block_config\":[{\n" +
            "\"block_id\":\"8063\",\n" +
            "\"block_title\":\"\u8d44\u8baf\u70ed\u70b9\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,video/\",\n" +
            "\"is_heng_tu\":\"true\"\n" +
            "},{\n" +
            "\"block_id\":\"8062\",\n" +
            "\"block_title\":\"\u5a31\u4e50\u70ed\u70b9\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,yule/\",\n" +
            "\"is_heng_tu\":\"true\"\n" +
            "},{\n" +
            "\"block_id\":\"9518\",\n" +
            "\"block_title\":\"\u793a\u4f8b\u5f71\u4e1a\u51fa\u54c1\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,movie/\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8051\",\n" +
            "\"block_title\":\"\u7535\u89c6\u5267\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,movie/\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8054\",\n" +
            "\"block_title\":\"\u9884\u544a\u7247\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,pianhua/\",\n" +
            "\"is_heng_tu\":\"true\"\n" +
            "},{\n" +
            "\"block_id\":\"8052\",\n" +
            "\"block_title\":\"\u7535\u5f71\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,movie/\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8058\",\n" +
            "\"block_title\":\"\u5fae\u7535\u5f71\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,vmovie/\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8057\",\n" +
            "\"block_title\":\"\u6b27\u7f8e\u5927\u7247\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,om/\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8059\",\n" +
            "\"block_title\":\"VIP\u7535\u5f71\u9662\",\n" +
            "\"have_more\":\"false\",\n" +
            "\"more_link\":\"\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8254\",\n" +
            "\"block_title\":\"\u7cbe\u9009\u4e13\u9898\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://pad.videosite.example/kktv/topic_list.json\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8060\",\n" +
            "\"block_title\":\"\u98ce\u5c1a\u6807\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,fashion/\",\n" +
            "\"is_heng_tu\":\"true\"\n" +
            "},{\n" +
            "\"block_id\":\"8055\",\n" +
            "\"block_title\":\"\u52a8\u6f2b\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,anime/\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8056\",\n" +
            "\"block_title\":\"\u7eaa\u5f55\u7247\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,jilupian/\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "},{\n" +
            "\"block_id\":\"8053\",\n" +
            "\"block_title\":\"\u7efc\u827a\",\n" +
            "\"have_more\":\"true\",\n" +
            "\"more_link\":\"http://list.pad.videosite.example/common_mobile_list/act,1/sort,update/type,tv/\",\n" +
            "\"is_heng_tu\":\"false\"\n" +
            "}],\n" +
            "\"blocks\":[\n" +
            "\t\t\t {\"block_id\":\"8051\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"84705\",\n" +
            "\"title\":\"\u5927\u6c49\u60c5\u7f18\u4e4b\u4e91\u4e2d\u6b4c\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"9.0\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/11/08/8f1d20227cfdb362cd153f7b7271dd4b.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f334\u96c6\",\n" +
            "\"s_title\":\"\u4e8e\u5988\u53c8\u4e00\u6700\u65b0\u529b\u4f5c\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"90014\",\n" +
            "\"title\":\"\u7834\u9635\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"7.4\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/08/12cb97fc79973d20bdc8584d5e27adb2.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f319\u96c6\",\n" +
            "\"s_title\":\"\u7834\u9635\u5546\u6218\u4f20\u5947\u6545\u4e8b\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89831\",\n" +
            "\"title\":\"\u5c81\u6708\u5982\u91d1\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.8\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/06/177ac00c8e6e00dce15cb8ec2e7c2b2a.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f310\u96c6\",\n" +
            "\"s_title\":\"\u4e0b\u4e61\u77e5\u9752\u7684\u594b\u6597\u8def\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89813\",\n" +
            "\"title\":\"\u4e1d\u7ef8\u4e4b\u8def\u4f20\u5947\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.3\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/11/05/ae777210f8e00efecf6348fee80fee73.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"30\u96c6\u5168\",\n" +
            "\"s_title\":\"\u4e09\u4ee3\u4eba\u7684\u4e1d\u7ef8\u68a6\u60f3\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89811\",\n" +
            "\"title\":\"\u83dc\u5200\u73ed\u5c16\u5200\u8fde\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.2\",\n" +
            "\"poster\":\"http://i3.imgcdn.example/gallery2/block/2015/11/04/ab0eb88bc22b0313a23be137d949fdbc.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"30\u96c6\u5168\",\n" +
            "\"s_title\":\"\u6218\u4e89\u5e74\u4ee3\u7684\u65e0\u95f4\u9053\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"88043\",\n" +
            "\"title\":\"\u94b1\u5858\u4f20\u5947\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.2\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/03/0d2d8f8ccd65fba1021268635dd6ccf3.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f320\u96c6\",\n" +
            "\"s_title\":\"\u6e05\u5bab\u518d\u5377\u8165\u98ce\u8840\u96e8\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89955\",\n" +
            "\"title\":\"\u604b\u4e0a\u9ed1\u5929\u4f7f\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"9.4\",\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/04/a0be9f36bb6e64a6ff15180d6225a322.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f326\u96c6\",\n" +
            "\"s_title\":\"\u5973\u795e\u9c9c\u8089\u8de8\u56fd\u4e4b\u604b\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89130\",\n" +
            "\"title\":\"\u91ce\u5c71\u9e70\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.5\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2015/11/05/f6efff266d3e5f062da606bbe66f610d.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f336\u96c6\",\n" +
            "\"s_title\":\"\u5851\u9020\u975e\u5e38\u89c4\u82f1\u96c4\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89824\",\n" +
            "\"title\":\"\u65b0\u6e14\u5c9b\u6012\u6f6e\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.2\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/10/27/a7d033f6aba8126d7706b0911d349f90.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"38\u96c6\u5168\",\n" +
            "\"s_title\":\"\u5c71\u4e1c\u6e14\u6c11\u667a\u6597\u65e5\u519b\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89891\",\n" +
            "\"title\":\"\u4f60\u662f\u732a\u4e48\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.7\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/10/28/4af14b30ae41875d88c8707891615673.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f306\u96c6\",\n" +
            "\"s_title\":\"\u9ad8\u989c\u503c\u7206\u7b11\u7f51\u7edc\u5267\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89823\",\n" +
            "\"title\":\"\u7701\u6e2f\u5927\u8425\u6551\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"7.9\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/10/27/92457ed5243887b77dfbce2788879430.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"35\u96c6\u5168\",\n" +
            "\"s_title\":\"\u4e2d\u5171\u7279\u5de5\u5927\u6551\u63f4\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89665\",\n" +
            "\"title\":\"\u593a\u5b9d\u4f20\u5947\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.3\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/10/24/c885340be508f7b6247cf6a1f4d39b43.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"37\u96c6\u5168\",\n" +
            "\"s_title\":\"\u593a\u5b9d\u62a4\u5b9d\u60ac\u7591\u5927\u7247\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89676\",\n" +
            "\"title\":\"\u5b64\u96c1\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.1\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/04/3d3e9b3a9b3f028fc23153e76b2e9c0a.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"45\u96c6\u5168\",\n" +
            "\"s_title\":\"\u5931\u5fc6\u515a\u5458\u673a\u667a\u6f5c\u4f0f\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89658\",\n" +
            "\"title\":\"\u5973\u4ec6\u5496\u5561\u5385\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.7\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/10/27/b14ac2461bcbd0958665c5af5fb7f292.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f316\u96c6\",\n" +
            "\"s_title\":\"\u90fd\u5e02\u7537\u5973\u6210\u957f\u5386\u7a0b\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89587\",\n" +
            "\"title\":\"\u5927\u732b\u513f\u8ffd\u7231\u8bb0\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.3\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/10/28/ba3215c9228efe0ff6f90654072ecd29.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"58\u96c6\u5168\",\n" +
            "\"s_title\":\"\u767d\u9886\u7684\u8ffd\u68a6\u4e4b\u65c5\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8052\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"74567\",\n" +
            "\"title\":\"\u529f\u592b\u6218\u6597\u673a\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"6.5\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/11/09/3cf33ba7f37d929c4e3af0e12e40b29c.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u771f\u529f\u592b\u5bf9\u51b3\u81f4\u656c\u674e\u5c0f\u9f99\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"72653\",\n" +
            "\"title\":\"\u72c4\u4ec1\u6770\u4e4b\u795e\u90fd\u9f99\u738b\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.1\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/08/4188d0e03078fb9cd13d91a1a9f81ac7.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5f90\u514b\u5bfc\u6f14\u518d\u73b0\u5927\u5510\u8c1c\u6848\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"60923\",\n" +
            "\"title\":\"\u7761\u7f8e\u4eba\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"6.3\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/08/59a669e2ee6b30e2e943dcce3f384962.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5973\u5927\u5b66\u751f\u7684\u7ae5\u8bdd\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"59892\",\n" +
            "\"title\":\"\u6fc0\u6d6a\u9752\u6625\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.6\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/08/37341a270d7c97559f6dda49280e5d92.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u9648\u4e54\u6069\u9ec4\u6653\u660e\u7eaf\u7231\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"5579\",\n" +
            "\"title\":\"\u5168\u804c\u6740\u624b\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.0\",\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/06/d88b9c94de6083324774c1bd9f7d989d.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u534e\u4ed4\u6f14\u6700\u9177\u51b7\u9762\u6740\u624b\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"70378\",\n" +
            "\"title\":\"\u5168\u6c11\u76ee\u51fb\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.6\",\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/11/06/3688adae3b26163dea94c4bb906383af.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u731c\u4e0d\u5230\u7ed3\u5c40\u7684\u60ac\u7591\u5de8\u4f5c\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"73070\",\n" +
            "\"title\":\"\u66b4\u8e81\u5929\u4f7f\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.1\",\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/11/06/aad07e87b4a2752d9673b2a16d465e28.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5feb\u5973\u82cf\u5999\u73b2\u552f\u7f8e\u4e2a\u4eba\u79c0\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"87191\",\n" +
            "\"title\":\"\u901a\u7075\u4e4b\u516d\u4e16\u53e4\u5b85\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"7.5\",\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/05/d3a1ede3fbb78487ac02412d3985c216.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u901a\u7075\u5c11\u5973\u5f90\u5a07\u79c0\u6cd5\u529b\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"88843\",\n" +
            "\"title\":\"\u640f\u51fb\u8ff7\u57ce\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"7.3\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/04/96d24630aa9e1c694963377e0d4933b1.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u771f\u7231\u4e0e\u826f\u77e5\u7684\u8f83\u91cf\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8054\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"89415\",\n" +
            "\"title\":\"\u524d\u4efb2:\u5907\u80ce\u53cd\u51fb\u6218\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"7.5\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/09/f4119521006f65735ae077c9aecbab38.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9884\u544a\u7247\",\n" +
            "\"s_title\":\"\u90d1\u607a\u3001\u90ed\u91c7\u6d01\u6027\u559c\u5267\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89696\",\n" +
            "\"title\":\"\u675c\u62c9\u62c9\u8ffd\u5a5a\u8bb0\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"7.4\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/08/0d89e826a02d0a85a88d9fe327dadbd4.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9884\u544a\u7247\",\n" +
            "\"s_title\":\"\u6797\u4f9d\u6668\u5316\u8eab\u8ffd\u5a5a\u6597\u58eb\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"88368\",\n" +
            "\"title\":\"\u4ece\u5929\u513f\u964d\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"9.4\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/08/75bb74d60b41d7b33cb0c02899426831.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9884\u544a\u7247\",\n" +
            "\"s_title\":\"\u7c89\u4e1d\u529b\u6c42\u5c0f\u56db\u6f14\u5988\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89384\",\n" +
            "\"title\":\"\u574f\u86cb\u5fc5\u987b\u6b7b\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"1.0\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/06/e8b2cd7d6c0601811d6e646ed3bbeb97.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9884\u544a\u7247\",\n" +
            "\"s_title\":\"\u6d41\u6c13\u7a83\u8d3c\u4e0e\u672b\u8def\u72c2\u82b1\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8055\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"89422\",\n" +
            "\"title\":\"\u753b\u6c5f\u6e56\u4e4b\u7075\u4e3b\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"9.4\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/08/99493c797835b1e52c40f83914659d88.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f305\u96c6\",\n" +
            "\"s_title\":\"\u4e71\u4e16\u6c5f\u6e56\u98ce\u4e91\u518d\u8d77\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89989\",\n" +
            "\"title\":\"\u957f\u6c5f\u4e03\u53f7\u4e4b\u4e03\u4ed4\u7231\u5730\u7403\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"9.4\",\n" +
            "\"poster\":\"http://i3.imgcdn.example/gallery2/block/2015/11/05/b2aea942223e3f89de23f515ef29f66a.jpg\",\n" +
            "\"bitrate\":\"480P\",\n" +
            "\"kankan_type\":\"45\u96c6\u5168\",\n" +
            "\"s_title\":\"\u840c\u840c\u4e03\u4ed4\u7206\u53d1\u6b63\u80fd\u91cf\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"50060\",\n" +
            "\"title\":\"\u7f51\u7403\u738b\u5b50 \u65e5\u8bed\u7248\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"8.8\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/06/1c9f55e7f16f21cb37c0d82688d73882.jpg\",\n" +
            "\"bitrate\":\"480P\",\n" +
            "\"kankan_type\":\"178\u96c6\u5168\",\n" +
            "\"s_title\":\"\u57fa\u60c5\u7f51\u575b\u7384\u5e7b\u795e\u4f5c\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"64576\",\n" +
            "\"title\":\"\u519b\u706b\u5973\u738b\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"8.6\",\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/11/08/2188f43f9216b330c12035f3d897cd72.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"24\u96c6\u5168\",\n" +
            "\"s_title\":\"\u5f53\u8857\u62ff\u67aa \u7a81\u7a81\u7a81\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"88691\",\n" +
            "\"title\":\"\u81ed\u5c41\u866b\u7b2c2\u5b63\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"9.1\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/04/ade8c6c9ad7996fe3dcb36edd4ae9173.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"52\u96c6\u5168\",\n" +
            "\"s_title\":\"\u7ea2\u9ec4\u5c0f\u866b\u5e7d\u9ed8\u5192\u9669\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"90028\",\n" +
            "\"title\":\"\u95ef\u95ef\u95ef!\u6211\u662f\u95ef\u5802\u5154!\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"8.0\",\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/03/bc9b95215404d95e63519d29e82d456b.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f301\u96c6\",\n" +
            "\"s_title\":\"\u4e00\u8d77\u800d\u8d31\u4e00\u8d77\u957f\u5927\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"87932\",\n" +
            "\"title\":\"\u8d85\u795e\u5b66\u9662\u7b2c3\u90e8 \u795e\u4e0e\u795e\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"9.4\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/11/04/e4daf82f5ca5554057fa74886c3925bb.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f310\u96c6\",\n" +
            "\"s_title\":\"\u82f1\u96c4\u5b66\u56ed\u5377\u571f\u91cd\u6765\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89807\",\n" +
            "\"title\":\"\u4e19\u7ea7\u8d85\u4eba\u5feb\u9012\u4fa0\u4e4b\u5916\u4f20\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"9.0\",\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/10/28/c1ce4ae06a3606d2adad4a85683158f2.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f314\u96c6\",\n" +
            "\"s_title\":\"\u6000\u5b55\u9b54\u7684\u804c\u4e1a\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89026\",\n" +
            "\"title\":\"\u72d0\u5996\u5c0f\u7ea2\u5a18\",\n" +
            "\"type\": 4,\n" +
            "\"rating\":\"9.3\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/11/08/8791ae643ec91219a56b928f59bc40d3.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f310\u96c6\",\n" +
            "\"s_title\":\"\u4e07\u7269\u6709\u754c\u7231\u6068\u65e0\u7531\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8056\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"67434\",\n" +
            "\"title\":\"\u7fc1\u7f8e\u73b2\u60e8\u6b7b\u4e4b\u8c1c\",\n" +
            "\"type\": 5,\n" +
            "\"rating\":\"8.3\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/09/c20c570dd21e054e1b709d3225be4826.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"1\u96c6\u5168\",\n" +
            "\"s_title\":\"\u88ab\u60c5\u6240\u56f0\u591a\u6b21\u81ea\u6740\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"64031\",\n" +
            "\"title\":\"\u4e0d\u98df\u4eba\u95f4\u70df\u706b\u738b\u7956\u8d24\",\n" +
            "\"type\": 5,\n" +
            "\"rating\":\"8.2\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/08/5776ec92101d10815920c1e48596d9bc.jpg\",\n" +
            "\"bitrate\":\"480P\",\n" +
            "\"kankan_type\":\"1\u96c6\u5168\",\n" +
            "\"s_title\":\"\u5c0f\u5029\u6276\u6211\u4e0a\u9752\u4e91\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"88517\",\n" +
            "\"title\":\"\u5947\u4eba\u9047\u4e0a\u8e4a\u8df7\u4e8b\",\n" +
            "\"type\": 5,\n" +
            "\"rating\":\"9.0\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/11/08/5ab57166acb4c658c9e97b8ea70ddf93.jpg\",\n" +
            "\"bitrate\":\"480P\",\n" +
            "\"kankan_type\":\"5\u96c6\u5168\",\n" +
            "\"s_title\":\"\u767e\u5c81\u8001\u4eba\u8089\u8eab\u4e0d\u8150\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"70361\",\n" +
            "\"title\":\"\u7ec6\u83cc\u6218\u80cc\u540e\u7684\u771f\u76f8\",\n" +
            "\"type\": 5,\n" +
            "\"rating\":\"8.3\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/06/1911a921ee812adaa59066de557a3174.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-05\u671f\",\n" +
            "\"s_title\":\"\u6751\u8001\u6c49\u9677\u5bcc\u5a46\u8ff7\u5c40\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"65665\",\n" +
            "\"title\":\"\u6cf0\u5766\u5c3c\u514b\u53f7\u6c89\u6ca1\u4e4b\u8c1c\",\n" +
            "\"type\": 5,\n" +
            "\"rating\":\"7.9\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/11/04/b15be75f39d4f3191222d8121a0487b3.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2\u96c6\u5168\",\n" +
            "\"s_title\":\"\u8be1\u5f02\u5e7b\u5f71\u53e6\u6709\u8e4a\u8df7\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"72219\",\n" +
            "\"title\":\"\u6e05\u4ee3\u7f8e\u5973\u9999\u5c38\u4e4b\u8c1c\",\n" +
            "\"type\": 5,\n" +
            "\"rating\":\"8.9\",\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/04/b5c74b8a1ba329ab3bb54b9c5c13d93c.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-06\u671f\",\n" +
            "\"s_title\":\"\u5929\u4ef7\u7f8a\u7caa\u91cc\u7684\u79d8\u5bc6\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8057\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"74354\",\n" +
            "\"title\":\"\u96f6\u4e0b100\u2103\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"5.1\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/09/336211b8b426fe30842692a45a1bcea7.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u626d\u8f6c\u65b0\u7684\u51b0\u6cb3\u65f6\u4ee3\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"74091\",\n" +
            "\"title\":\"\u73ed\u5c3c\u4e0e\u743c\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"9.1\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2015/11/08/e1b5a264466ce5a339af69cdbf7647a0.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u75af\u5fb7\u666e\u7684\u610f\u5916\u7231\u60c5\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"71330\",\n" +
            "\"title\":\"\u5b89\u5fb7\u7684\u6e38\u620f\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.8\",\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/11/08/d3c08e5f7e8e9158a3347705085db1a4.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5c11\u5e74\u6218\u961f\u5bf9\u6297\u5916\u661f\u866b\u65cf\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"75993\",\n" +
            "\"title\":\"\u4e0d\u6b7b\u65cf\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"6.3\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/07/8d099eb35e6e1a8932df1228cbcd71ae.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u730e\u6740\u6d3b\u6b7b\u4eba\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"43771\",\n" +
            "\"title\":\"\u6562\u6b7b\u961f\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.1\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2015/11/06/74e88a79cc0ab894a71ba54094d99923.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5bfc\u6f14\u526a\u8f91\u52a0\u957f\u7248\uff01\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"61411\",\n" +
            "\"title\":\"\u4e09\u4e2a\u706b\u67aa\u624b\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.1\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/11/05/ac49b6b716ff35bead84efd443571740.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5929\u7a7a\u7248\u52a0\u52d2\u6bd4\u6d77\u76d7\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"63624\",\n" +
            "\"title\":\"\u7a97\u53f0\u4e0a\u7684\u7537\u4eba\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"9.0\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2015/11/04/2d9c2573e9062b68ff766bf1269d771b.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u7f8e\u56fd\u60ca\u609a\u72af\u7f6a\u5927\u7247\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"40250\",\n" +
            "\"title\":\"\u6050\u6016\u89e3\u5256\u5ba4\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"7.7\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/10/31/c38cee5351eae499abed43f5fe464ed8.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5173\u4e8e\u8d85\u5b8c\u7f8e\u6740\u4eba\u6e38\u620f\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"74106\",\n" +
            "\"title\":\"\u661f\u9645\u4e4b\u95e8\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.3\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2015/11/05/8bdae4b8f526af5b2a0355c63ca057eb.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u661f\u9645\u4e4b\u95e8\u7cfb\u5217\u9996\u90e8\u4f5c\u54c1\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8058\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"86400\",\n" +
            "\"title\":\"\u6211\u7684\u6821\u82b1\u59b9\u59b9\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"8.2\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/09/2fb07a3b6792dce76984808b34c68dac.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u66b4\u529b\u7f8e\u8273\u6821\u82b1\u59b9\u59b9\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89249\",\n" +
            "\"title\":\"\u6349\u5996\u6d4e2\u524d\u4e16\u4eca\u751f\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"8.5\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/11/08/65bfa1e7a2f829dcb26409fec3ea379e.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u6d4e\u516c\u4e0b\u51e1\u60c5\u7275\u6709\u60c5\u4eba\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"88266\",\n" +
            "\"title\":\"\u6781\u901f\u4e16\u754c\u4e4b\u6218\u8f66\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"6.6\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/05/cbbc57201d648a98c323de4874a69859.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u7f8e\u5c11\u5973\u6781\u901f\u8d5b\u8f66\u624b\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89175\",\n" +
            "\"title\":\"\u72fc\u4eba\u6740\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"6.8\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/11/05/2b9642d337bf7b7d604b9299c5bf001b.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u4e2d\u56fd\u7248\u66ae\u5149\u4e4b\u57ce\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"88872\",\n" +
            "\"title\":\"\u4e09\u89d2\u7231\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"7.0\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/05/1165c72796a0d09c37eb64cacd133617.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u9752\u6625\u4e0d\u5356\u8089\u65e0\u5815\u80ce\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"64567\",\n" +
            "\"title\":\"\u7ed3\u4e86\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"8.9\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/11/06/36f22bb5c108f6902ce8669855dade57.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u90dd\u4e91\u516c\u8def\u97f3\u4e50\u7eaa\u5b9e\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"87393\",\n" +
            "\"title\":\"\u5899\u4e0a\u7684\u5973\u4eba\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"7.6\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/11/05/e1d9d57c4a1b8d72b975eb059de03a84.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5c4c\u4e1d\u7537\u5076\u9047\u5973\u795e\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"88853\",\n" +
            "\"title\":\"\u521d\u5fc3\u623f\u95f4\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"6.5\",\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/05/7ae8c8bdd6a715a954bfc316f97fa218.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u672a\u5b8c\u6210\u7684\u201c\u7b2c\u4e00\u6b21\u201d\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"87147\",\n" +
            "\"title\":\"\u6821\u82b1\u9a7e\u5230\u4e4b\u6781\u54c1\u6821\u82b1\",\n" +
            "\"type\": 7,\n" +
            "\"rating\":\"8.4\",\n" +
            "\"poster\":\"http://i6.imgcdn.example/gallery2/block/2015/11/08/a769186535739791ba4197c4e058d044.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u5b85\u7537\u5973\u795e\u8d75\u5955\u6b22\u626e\u4e11\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8059\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"89805\",\n" +
            "\"title\":\"\u7ec8\u6781\u6559\u5e082\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"6.7\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/03/34a41ee2e272752b53a767712683a1e0.jpg\",\n" +
            "\"bitrate\":\"1080P\",\n" +
            "\"kankan_type\":\"\",\n" +
            "\"s_title\":\"\u5b59\u4f73\u5947\u53d8\u51b7\u8273\u5973\u6821\u957f\",\n" +
            "\"is_vip\":\"true\",\n" +
            " \"productId\":189805,\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"67644\",\n" +
            "\"title\":\"\u4eba\u518d\u56e7\u9014\u4e4b\u6cf0\u56e7\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.6\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/05/1f57c514b7a5de6ede68b9089169bf19.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9ad8\u6e05\u7248\",\n" +
            "\"s_title\":\"\u4e09\u559c\u5267\u5927\u5496\u9f50\u805a\",\n" +
            "\"is_vip\":\"true\",\n" +
            " \"productId\":167644,\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89967\",\n" +
            "\"title\":\"\u9ed1\u6d1e\u7cfb\u5217\u4e4b\u72fc\u5165\u5ba4\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.3\",\n" +
            "\"poster\":\"http://i3.imgcdn.example/gallery2/block/2015/11/05/8ff7eca8633ec088694b2c6138cce3b7.jpg\",\n" +
            "\"bitrate\":\"\",\n" +
            "\"kankan_type\":\"\",\n" +
            "\"s_title\":\"\u8179\u9ed1\u7325\u7410\u7537\u9677\u5bb3\u5144\u5f1f\",\n" +
            "\"is_vip\":\"true\",\n" +
            " \"productId\":189967,\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89853\",\n" +
            "\"title\":\"\u7279\u5de5\u5b66\u59b9\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"9.1\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2015/10/28/2902fffd75c25542f02ecda5949bcaaa.jpg\",\n" +
            "\"bitrate\":\"\",\n" +
            "\"kankan_type\":\"\",\n" +
            "\"s_title\":\"\u70ed\u8840\u9ad8\u6821\u98ce\u4e91\u518d\u8d77\",\n" +
            "\"is_vip\":\"true\",\n" +
            " \"productId\":189853,\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"74760\",\n" +
            "\"title\":\"\u70c8\u65e5\u707c\u5fc3\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"8.7\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/10/23/d1aa0438fc11518092e54b1b5b79890f.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9884\u544a\u7247\",\n" +
            "\"s_title\":\"\u7f6a\u6848\u540c\u884c\u706b\u7206\u5f00\u62a2\",\n" +
            "\"is_vip\":\"true\",\n" +
            " \"productId\":174760,\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89010\",\n" +
            "\"title\":\"\u6eda\u86cb\u5427!\u80bf\u7624\u541b\",\n" +
            "\"type\": 1,\n" +
            "\"rating\":\"9.1\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/10/12/ba2ba11083749a227c11f5a2f37ba0a7.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u9884\u544a\u7247\",\n" +
            "\"s_title\":\"\u767d\u767d\u4f55\u82b1\u75f4\u5434\u5f66\u7956\",\n" +
            "\"is_vip\":\"true\",\n" +
            " \"productId\":189010,\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8060\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"74687\",\n" +
            "\"title\":\"\u65b0\u664b\u7ef4\u79d8\u5929\u4f7f\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"7.4\",\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/11/08/ebd44e7b8ca97e7950131360172fe920.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-04\u671f\",\n" +
            "\"s_title\":\"2015\u7ef4\u79d8\u89c2\u770b\u6307\u5357\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"75720\",\n" +
            "\"title\":\"\u5979\u4eec\u51ed\u5565\u4e00\u591c\u8e7f\u7ea2\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"6.2\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/11/08/1d9a2aa9f9ade714a9d78f56513d9768.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-04\u671f\",\n" +
            "\"s_title\":\"\u8e22\u66dd\u7ea2\u4eba\u9986\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89964\",\n" +
            "\"title\":\"\u5973\u4eba\u7684\u53e6\u4e00\u9762\",\n" +
            "\"type\": 0,\n" +
            "\"rating\":\"0.0\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/05/5fd45b8b911283d44bf756ebc4246173.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-03\u671f\",\n" +
            "\"s_title\":\"\u82f1\u6c14\u201c\u7537\u5b69\u5986\u201d\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"84388\",\n" +
            "\"title\":\"\u6c64\u552f\u635e\u91d1\u5996\u5a06\u4e07\u5206\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"6.8\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/06/3fc9f695707eef298dfb9d743f6eadd2.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-06\u671f\",\n" +
            "\"s_title\":\"\u6c64\u552f\u635e\u91d1\u5996\u5a06\u4e07\u5206\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"84827\",\n" +
            "\"title\":\"\u6c14\u573a\u5973\u738b\u767b\u573a\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"7.0\",\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/05/b8454e405229ed5f612133d9fd40bccd.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-06\u671f\",\n" +
            "\"s_title\":\"\u67e5\u7406\u5179\u585e\u9686\u771f\u7a7a\u88c5\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"84825\",\n" +
            "\"title\":\"\u5f53\u5973\u795e\u53d8\u6210\u5973\u795e\u7ecf\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"7.3\",\n" +
            "\"poster\":\"http://i1.imgcdn.example/gallery2/block/2015/11/05/2002f685605ec1e3385cf8e85129582b.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-06\u671f\",\n" +
            "\"s_title\":\"\u5413\u6b7b\u9b3c\u7684\u5973\u661f\u4eec\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"9518\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"89586\",\n" +
            "\"title\":\"\u7ec8\u6781\u6559\u5e082\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.5\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/10/30/577ab51eb56cae0aa37bcac473bc636c.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f311\u96c6\",\n" +
            "\"s_title\":\"\u7ec8\u6781\u6559\u5e08\u7b2c\u4e8c\u5b63\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89893\",\n" +
            "\"title\":\"\u63a9\u4f53\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"7.5\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/09/6a44b623ae9e95e42aa43f1603d06cf6.jpg\",\n" +
            "\"bitrate\":\"480P\",\n" +
            "\"kankan_type\":\"\u9884\u544a\u7247\",\n" +
            "\"s_title\":\"\u73b0\u5b9e\u7248\u5bc6\u5ba4\u9003\u8131\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89377\",\n" +
            "\"title\":\"\u795e\u63a2\u8054\u76df \u7b2c\u4e8c\u5b63\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.5\",\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/05/a9c97e3cfe51465968b38197e376ef22.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f322\u96c6\",\n" +
            "\"s_title\":\"\u989c\u503c\u6700\u9ad8\u63a2\u6848\u5267\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89321\",\n" +
            "\"title\":\"\u8d85\u9738\u82b1\u795e\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.7\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/10/16/7e924fe7c337b4eeb598a7699b64b07f.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f338\u96c6\",\n" +
            "\"s_title\":\"\u5973\u7248\u97e6\u5c0f\u5b9d\u7684\u9006\u88ad\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89180\",\n" +
            "\"title\":\"\u56db\u624b\u5999\u5f39\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.5\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2015/11/05/a4d7fe8acb721191cc387653bad9654a.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"52\u96c6\u5168\",\n" +
            "\"s_title\":\"\u56db\u5927\u840c\u6355\u7a7f\u8d8a\u5510\u671d\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"89282\",\n" +
            "\"title\":\"\u5973\u4eba\u7684\u79d8\u5bc6\u7b2c\u4e8c\u5b63\",\n" +
            "\"type\": 2,\n" +
            "\"rating\":\"8.7\",\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/09/792cbec9fa9813579cda365e9a83d11c.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f335\u96c6\",\n" +
            "\"s_title\":\"\u7537\u5fc3\u5973\u8eab\u5927\u53cd\u8f6c\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8053\", \"type\":\"L\", \"data\":[{\n" +
            "\"movieid\":\"61617\",\n" +
            "\"title\":\"\u4eca\u665a80\u540e\u8131\u53e3\u79c0\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"9.2\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/05/0c29ba33c950d5e2fbdbad7d2b4956b1.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-07\u671f\",\n" +
            "\"s_title\":\"\u738b\u81ea\u5065\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"72219\",\n" +
            "\"title\":\"\u7ecf\u5178\u4f20\u5947\",\n" +
            "\"type\": 5,\n" +
            "\"rating\":\"8.9\",\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/10/15/02cd2d843d1b53ea878196edede66b49.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-06\u671f\",\n" +
            "\"s_title\":\"\u4e7e\u9675\u65e0\u5934\u77f3\u50cf\u4e4b\u8c1c\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"84827\",\n" +
            "\"title\":\"\u7f8e\u5973\u96c6\u4e2d\u8425\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"7.0\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/05/572b1a2eca67897335941f57e472e367.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-06\u671f\",\n" +
            "\"s_title\":\"\u5c11\u5973\u65f6\u4ee3\u5f90\u8d24\u62b5\u6caa\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"84825\",\n" +
            "\"title\":\"\u65f6\u5c1a\u52b2\u7206\u70b9\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"7.3\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/05/04686906d85b2f2533362e27e99da0ba.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-06\u671f\",\n" +
            "\"s_title\":\"\u91d1\u559c\u5584\u7206\u4e73\u6765\u62cd\u620f\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"64744\",\n" +
            "\"title\":\"\u7f8e\u56fd\u804c\u4e1a\u6454\u89d2WWE\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"8.6\",\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/05/9470fca66bb7c55c201605d4baf82798.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-02\u671f\",\n" +
            "\"s_title\":\"\u4e16\u754c\u91cd\u91cf\u7ea7\u51a0\u519b\u8d5b\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"60641\",\n" +
            "\"title\":\"\u6b66\u6797\u98ce\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"7.4\",\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/05/9aec14d4a6bdc19156d4017d47b71caa.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-08\u671f\",\n" +
            "\"s_title\":\"\u4e2d\u56fd\u65b0\u897f\u5170\u5bf9\u51b3\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"75759\",\n" +
            "\"title\":\"\u5b8b\u5c0f\u5b9d\u5c0f\u54c1\u5408\u96c6\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"8.9\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/05/831a1d69810fb02c11c8236047d1b3bf.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f310\u96c6\",\n" +
            "\"s_title\":\"\u6f14\u7504\u5b1b\u53c8\u4e11\u53c8\u9017\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"86714\",\n" +
            "\"title\":\"\u51af\u5de9\u76f8\u58f0\u5c0f\u54c1\u5408\u8f91\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"8.9\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2015/11/05/5905f4939f24e1cb936fd7457a35bbe4.jpg\",\n" +
            "\"bitrate\":\"480P\",\n" +
            "\"kankan_type\":\"\u66f4\u65b0\u81f372\u96c6\",\n" +
            "\"s_title\":\"\u5750\u4eab\u5176\u6210\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "},{\n" +
            "\"movieid\":\"36476\",\n" +
            "\"title\":\"\u8d85\u7ea7\u8bbf\u95ee\",\n" +
            "\"type\": 3,\n" +
            "\"rating\":\"8.8\",\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/05/0a4f5c931120a85d493a33ea73498a54.jpg\",\n" +
            "\"bitrate\":\"720P\",\n" +
            "\"kankan_type\":\"2015-11-04\u671f\",\n" +
            "\"s_title\":\"\u4e0d\u505a\u522b\u4eba\u5f71\u5b50\",\n" +
            "\"is_vip\":\"false\",\n" +
            "\"is_topic\":\"false\",\n" +
            "\"topicid\":\"\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8061\", \"type\":\"S\", \"data\":[{\n" +
            "\"videoid\":\"\",\n" +
            "\"title\":\"\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://ipad.img.videosite.example/video/250x188/\"\n" +
            "},{\n" +
            "\"videoid\":\"\",\n" +
            "\"title\":\"\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://ipad.img.videosite.example/video/250x188/\"\n" +
            "},{\n" +
            "\"videoid\":\"\",\n" +
            "\"title\":\"\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://ipad.img.videosite.example/video/250x188/\"\n" +
            "},{\n" +
            "\"videoid\":\"\",\n" +
            "\"title\":\"\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://ipad.img.videosite.example/video/250x188/\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8062\", \"type\":\"S\", \"data\":[{\n" +
            "\"videoid\":\"482406\",\n" +
            "\"title\":\"\u7530\u4eae\u4e8c\u80ce\u513f\u5b50\u989c\u503c\u5b8c\u80dc\u8001\u7238\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i5.imgcdn.example/gallery2/block/2015/11/09/6f57c8c146d35afbca88d2c079562026.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482435\",\n" +
            "\"title\":\"\u7f51\u66dd\u8303\u51b0\u51b0\u674e\u6668\u5df2\u79d8\u5bc6\u9886\u8bc1\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/09/a64d30f4a9c51cdba5bb6420bac674bb.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482423\",\n" +
            "\"title\":\"\u4e0b\u964d\u5934?\u53f6\u7487\u5c3a\u5ea6\u5927\u5f00\u751f\u5403\u866b\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i2.imgcdn.example/gallery2/block/2015/11/09/ee3fc09bf1d4e7a747487c1c16fae98f.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482424\",\n" +
            "\"title\":\"SNH48\u9886\u8dd1\u9a6c\u62c9\u677e\u79c0\u7f8e\u817f\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/09/66927ac2b869d655c543733a54f157e0.jpg\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8063\", \"type\":\"S\", \"data\":[{\n" +
            "\"videoid\":\"482453\",\n" +
            "\"title\":\"\u5947\u8469\u7537\u5b50\u5bf9\u9ed1\u4e1d\u5973\u55b7\u5c04\u4f53\u6db2\",\n" +
            "\"type\":102,\n" +
            "\"is_top\":\"true\",\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/09/8cddf9505caeeff2e4d211f377381ff5.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482365\",\n" +
            "\"title\":\"\u53f8\u673a\u820d\u547d\u5c06\u81ea\u71c3\u8f66\u9a76\u51fa\u96a7\u9053\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/09/6cceb949bc582b850fe5f021b11a306f.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482365\",\n" +
            "\"title\":\"\u53f8\u673a\u820d\u547d\u5c06\u81ea\u71c3\u8f66\u9a76\u51fa\u96a7\u9053\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/09/6cceb949bc582b850fe5f021b11a306f.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482395\",\n" +
            "\"title\":\"\u5973\u5927\u5b66\u751f\u88ab\u903c\u5ba3\u8a93\u5a5a\u524d\u5b88\u8d1e\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i4.imgcdn.example/gallery2/block/2015/11/09/bfba329edd5c688cea880d180ef62435.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482396\",\n" +
            "\"title\":\"\u6c88\u9633\u6bd2\u973e\u56f4\u57ce PM2.5\u7834\u5343\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/09/24d4360c078794c1236e9132ee930c15.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482400\",\n" +
            "\"title\":\"\u7537\u5b50\u957f\u8dea\u4e0d\u8d77\u4efb\u5973\u53cb\u6253\u8138\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/09/8f562d518a2f19ca79138e33db1fd854.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482449\",\n" +
            "\"title\":\"\u6bcd\u4eb2\u8dea\u5730\u78d5\u5934\u8ba8\u201c\u751f\u6d3b\u8d39\u201d \",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i0.imgcdn.example/gallery2/block/2015/11/09/833ede54d88014645a59a3ef460640bd.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482412\",\n" +
            "\"title\":\"\u6700\u7f8e\u5973\u98de\u884c\u5458\u795e\u4f3cangelababy\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i7.imgcdn.example/gallery2/block/2015/11/09/6ec1a6a747ab5dc97e45ce07c9f4ff91.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482384\",\n" +
            "\"title\":\"\u7535\u52a8\u8f66\u201c\u540a\u4e0a\u5929\u201d\u9632\u5077\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/11/09/849e632692e0a77e9593f4ed860ca24b.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482275\",\n" +
            "\"title\":\"\u7537\u5b50\u6cb3\u8fb9\u6361\u4e09\u5757\u77f3\u5934\u4ef7\u503c\u4e00\u4ebf\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i9.imgcdn.example/gallery2/block/2015/11/09/a71324e9f82f398c2989526e6aefa533.jpg\"\n" +
            "},{\n" +
            "\"videoid\":\"482426\",\n" +
            "\"title\":\"\u571f\u8c6a\u91d1\u65b0\u949e\u6210\u6ce1\u599e\u65b0\u201c\u795e\u5668\u201d\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://i8.imgcdn.example/gallery2/block/2015/11/09/66ed8c16e11d33ee396e430a3a5932e7.jpg\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8064\", \"type\":\"S\", \"data\":[{\n" +
            "\"videoid\":\"\",\n" +
            "\"title\":\"\u6b66\u6797\u98ce\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://ipad.img.videosite.example/video/250x188/\"\n" +
            "},{\n" +
            "\"videoid\":\"\",\n" +
            "\"title\":\"\u3010\u793a\u4f8b\u661f\u95fb\u3011\u5f20\u96e8\u7eee\u900f\u89c6\u88c5\u6027\u611f\u4eae\u76f8 \u6682\u65e0\u9020\u4eba\u8ba1\u5212\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://ipad.img.videosite.example/video/250x188/\"\n" +
            "},{\n" +
            "\"videoid\":\"\",\n" +
            "\"title\":\"\u5feb\u7537\u534e\u6668\u5b87\u88ab\u66dd\u662fgay\u66fe\u5728\u67d0\u540c\u6027\u8d34\u5427\u53d1\u5e16\u4ea4\u53cb\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://ipad.img.videosite.example/video/250x188/\"\n" +
            "},{\n" +
            "\"videoid\":\"\",\n" +
            "\"title\":\"SF\u6218\u8230\u840c\u5a18 \u5341\u6708\u65b0\u756a\u300a\u82cd\u84dd\u94a2\u94c1\u7684\u7436\u97f3\u300bPV06\",\n" +
            "\"type\":102,\n" +
            "\"poster\":\"http://ipad.img.videosite.example/video/250x188/\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8431\", \"type\":\"M\", \"data\":[{\n" +
            "\"albumid\":\"46722\",\n" +
            "\"title\":\"FLOWER POWER\",\n" +
            "\"type\":103,\n" +
            "\"poster\":\"http://images.music.musicsite.example/cover1/47/4ef80d20ab850d329e3268a1785b408d.jpg\"\n" +
            "},{\n" +
            "\"albumid\":\"46723\",\n" +
            "\"title\":\"FLOWER POWER(\u821e\u8e48\u7248)\",\n" +
            "\"type\":103,\n" +
            "\"poster\":\"http://images.music.musicsite.example/cover1/47/fcbad26f2cf6248214a960668779225b.jpg\"\n" +
            "},{\n" +
            "\"albumid\":\"46724\",\n" +
            "\"title\":\"\u604b\u611b\u88ab\u5bb3\u5c4a\u3051\",\n" +
            "\"type\":103,\n" +
            "\"poster\":\"http://images.music.musicsite.example/cover1/47/f598d1cbb8e375d2fcb4f6c7d02273b4.jpg\"\n" +
            "},{\n" +
            "\"albumid\":\"46725\",\n" +
            "\"title\":\"\u8ab0\u306b\u3082\u6e21\u305b\u306a\u3044\u3088\",\n" +
            "\"type\":103,\n" +
            "\"poster\":\"http://images.music.musicsite.example/cover1/47/1ebd979e0a7081cd987ea01516066642.jpg\"\n" +
            "},{\n" +
            "\"albumid\":\"46726\",\n" +
            "\"title\":\"\u661f\u7a7a\u306e\u30ad\u30e3\u30e9\u30d0\u30f3\",\n" +
            "\"type\":103,\n" +
            "\"poster\":\"http://images.music.musicsite.example/cover1/47/54192444a0d38f3918434a56446cd412.jpg\"\n" +
            "},{\n" +
            "\"albumid\":\"46727\",\n" +
            "\"title\":\"\u51ac\u5c06\u8ecd\u306e\u30ea\u30b0\u30ec\u30c3\u30c8\",\n" +
            "\"type\":103,\n" +
            "\"poster\":\"http://images.music.musicsite.example/cover1/47/335a12886344200e9649a938764c4710.jpg\"\n" +
            "},{\n" +
            "\"albumid\":\"46728\",\n" +
            "\"title\":\"\u30b9\u30af\u30e9\u30c3\u30d7\uff06\u30d3\u30eb\u30c9\",\n" +
            "\"type\":103,\n" +
            "\"poster\":\"http://images.music.musicsite.example/cover1/47/0fef57fead822de94beabd175320a0e9.jpg\"\n" +
            "},{\n" +
            "\"albumid\":\"46729\",\n" +
            "\"title\":\"\u6b63\u7fa9\u306e\u5473\u65b9\u3058\u3083\u306a\u3044\u30d2\u30fc\u30ed\u30fc\",\n" +
            "\"type\":103,\n" +
            "\"poster\":\"http://images.music.musicsite.example/cover1/47/3b32db28b07e7637ec0e025d79e28700.jpg\"\n" +
            "}]},\n" +
            "\t\t\t {\"block_id\":\"8254\", \"type\":\"Z\", \"data\":[{\n" +
            "\"topicid\":\"1369\",\n" +
            "\"type\":\"1\",\n" +
            "\"title\":\"\u4e0d\u8001\u786c\u6c49\",\n" +
            "\"poster\":\"http://img2.imgcdn.example//gallery2/block/2014/09/17/3e8b1159073ffe2117a494748f8f8935.jpg\"\n" +
            "}]}\n" +
            "\t\t ]\n" +
            "}";
    /**
     * Parses string11 into classOfT with the shared Gson, skipping load and getJsonString
     * entirely. string11 is already plain JSON, so no cleanup is needed. As with the other
     * parsers, any exception is swallowed and null is returned. Gson sets fields missing from an
     * entry to their defaults (null, 0, false), which matters for productId and is_top. Its
     * numeric adapters also read quoted numbers such as "2", so the mixed type forms parse into
     * one int field.
     */
    public <T> T loadObject11(String url, Class<T> classOfT) {
        T resp = null;
        try {
           // classOfT must model the top-level object with radarEnabled, top_block, block_config
           // and blocks. Unknown keys are ignored by Gson rather than failing.
           resp = mGson.fromJson(string11, classOfT);
       } catch (JsonSyntaxException e) {
       } catch (Exception e) {
        }
        return resp;
    }
    /**
     * Parses JSON the caller already holds, with no HTTP and no getJsonString pass. A
     * callback(...) wrapper or script block in the input is therefore not removed, and the parse
     * fails to null. Null or empty input also yields null.
     */
    public <T> T loadDefaultChannelList(String json,Class<T> classOfT) {
        T resp = null;
        try {
            resp = mGson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
        } catch (Exception e) {
        }
        return resp;
    }
    /**
     * POSTs postBody, serialized by Gson into a form field named "json", and parses the cleaned
     * reply into classOfT. Only JsonSyntaxException is caught, so other runtime exceptions from
     * Gson reach the caller. This path does not update mIsResultNull or mStatusCode; those
     * describe the last GET only.
     */
    public <T> T loadObject(String url, Object postBody, Class<T> classOfT) {
        Log.d("URLLoader  loadObject  url:", url);
        String json = getJsonString(load(url, postBody));
        T resp = null;
        try {
            resp = mGson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
        }

        return resp;
    }

    /**
     * POSTs the given name/value pairs as a UTF-8 url-encoded form, then parses the reply the same
     * way as the Object-body overload. The same limits apply: only syntax errors are caught, and
     * the GET status fields are left untouched.
     */
    public <T> T loadObject(String url, List<NameValuePair> postBody, Class<T> classOfT) {
        Log.d("URLLoader  loadObject  url:", url);
        String json = getJsonString(load(url, postBody));
        T resp = null;
        try {
            resp = mGson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
        }

        return resp;
    }

    /**
     * GETs the URL and parses the body as the envelope described by type, which must be a Response
     * or a subclass. The explicit <Response> argument makes Java cast the result, so any other
     * type throws ClassCastException, which is not caught. The envelope's data field is returned
     * only when parsing worked and error is null or has code 0.
     */
    public Object loadObject(String url, Type type) {
        String json = getJsonString(load(url));
        Response resp = null;
        try {
            // Any syntax error leaves resp null, which flows through to the null return below.
            resp = mGson.<Response> fromJson(json, type);
        } catch (JsonSyntaxException e) {
        }
        if (resp != null) {
            if (!isCompatibleApiVersion(resp.apiVersion)) {
            }
            // A non-zero error code discards the whole envelope. An error code of 5 therefore
            // gives the caller null, the same result as a network failure.
            if (resp.error != null && resp.error.code != 0) {
                resp = null;
            }
        }
        // Only data is returned, as Object; the caller casts it to the payload type that type
        // declared.
        return (resp != null) ? resp.data : null;
    }

    /**
     * Runs the same GET, parse and error checks as loadObject(String, Type) but returns the
     * envelope's rtn field instead of data. -22 is returned when the fetch or parse fails or the
     * error code is non-zero. For example, a response with error.code 3 and rtn 1 yields -22, not
     * 1.
     */
    public int loadObjectStatus(String url, Type type) {
        String json = getJsonString(load(url));
        Response resp = null;
        try {
            // The same cast rule applies: type must produce a Response, or the assignment throws
            // ClassCastException outside this catch.
            resp = mGson.<Response> fromJson(json, type);
        } catch (JsonSyntaxException e) {
        }
        if (resp != null) {
            if (!isCompatibleApiVersion(resp.apiVersion)) {
            }
            if (resp.error != null && resp.error.code != 0) {
                resp = null;
            }
        }
        // rtn is returned whenever the envelope survives the error check, even when it is 0 or
        // negative, so only -22 marks failure here.
        return (resp != null) ? resp.rtn : -22;
    }

    /**
     * NewResponse counterpart of loadObject(String, Type). It uses the same success rule (error
     * absent or code 0) and returns resp.data. type must produce a NewResponse, otherwise the cast
     * fails outside the catch. It differs by logging the URL, parse errors and the result under
     * fixed tags.
     */
    public Object newloadObject(String url, Type type) {
        Log.d("URLLoader  loadObject  url:", url);
        String json = getJsonString(load(url));
        NewResponse resp = null;
        try {
            resp = mGson.<NewResponse> fromJson(json, type);
        } catch (JsonSyntaxException e) {
            // Logs at info level, so malformed bodies show up in release logs along with the
            // exception text.
            Log.i("hellohello", "invalid json " + e.toString());
        }
        if (resp != null) {
            if (!isCompatibleApiVersion(resp.apiVersion)) {
            }
            if (resp.error != null && resp.error.code != 0) {
                resp = null;
            }
        }
        if (resp != null) {
            // Concatenation calls the envelope's toString(), so a large payload ends up in the log
            // line.
            Log.i("hellohello", "resp " + resp);
        } else {
            Log.i("hellohello", "resp null");
        }
        return (resp != null) ? resp.data : null;
    }

    /**
     * Uses the request's toString() result as the URL and delegates to the String overload.
     */
    public Object loadJsonpResponse(URLRequest request, Type typeOfT) {
        return loadJsonpResponse(request.toString(), typeOfT);
    }

    /**
     * For JSONP endpoints. getJsonString unwraps a body written as callback(...) or (...), and
     * Gson reads the inner object as a JsonpResponse. data is returned only when returnCode is 0.
     * A wrapper with any other function name is not stripped, so parsing fails and the result is
     * null.
     */
    public Object loadJsonpResponse(String url, Type type) {
        Log.d("URLLoader  loadObject  url:", url);
        String json = getJsonString(load(url));
        JsonpResponse resp = null;
        try {
            resp = mGson.<JsonpResponse> fromJson(json, type);
        } catch (JsonSyntaxException e) {
        }
        // A missing returnCode is read by Gson as 0 if it is a primitive int field, so an envelope
        // without that key counts as success here.
        return (resp != null && resp.returnCode == 0) ? resp.data : null;
    }

    /**
     * Same flow as loadJsonpResponse but reads a KonkaUserResponse and treats code 0 as success.
     * typeOfT must produce that class, or the cast throws outside the syntax-error catch.
     */
    public Object loadKonkaResponse(String url, Type typeOfT) {
        Log.d("URLLoader  loadObject  url:", url);
        String json = getJsonString(load(url));
        KonkaUserResponse resp = null;
        try {
            resp = mGson.<KonkaUserResponse> fromJson(json, typeOfT);
        } catch (JsonSyntaxException e) {
        }
        return (resp != null && resp.code == 0) ? resp.data : null;
    }

    /**
     * GETs the URL and reads the whole body into a String. It returns null when the request fails,
     * the status is not 200, there is no entity, or reading fails. The entire body is held in
     * memory at once, which is why OutOfMemoryError is also caught below.
     */
    public String load(String url) {
        String result = null;
        InputStream is = getStreamFromUrl(url);
        if (is != null) {
            // StringWriter grows as IOUtils.copy writes, so the body size is limited only by
            // available memory.
            StringWriter sw = new StringWriter();

            try {
                // This overload of IOUtils.copy decodes bytes with the platform default charset,
                // not the charset named in the response headers. On Android that default is UTF-8.
                IOUtils.copy(is, sw);
                result = sw.toString();
                sw.flush();
            } catch (IOException e) {
                result = null;
            } catch (Exception e) {
                result = null;
            } catch (OutOfMemoryError e) {
                // Catching OutOfMemoryError turns an oversized body into a null result instead of
                // crashing the calling thread. The partly filled writer is released when this
                // method returns.
                result = null;
            } finally {
                try {
                    // Closing the entity stream releases the HTTP connection's resources. It is in
                    // its own try block so that a failed close does not skip closing the writer.
                    is.close();
                } catch (IOException e) {
                }
                try {
                    sw.close();
                } catch (IOException e) {
                }

            }
        }
        // Set only by this GET path. Both null and "" count as empty, so a 200 response with an
        // empty body reads as a null result through isResultNull.
        mIsResultNull = TextUtils.isEmpty(result);
        return result;
    }

    /**
     * POST counterpart of load(String). Only IOException is caught while copying, so an
     * OutOfMemoryError or a runtime exception goes to the caller. The stream and writer are still
     * closed in finally.
     */
    public String load(String url, Object postBody) {
        String result = null;
        InputStream is = getStreamFromUrlOnPost(url, postBody);
        if (is != null) {
            StringWriter sw = new StringWriter();

            try {
                IOUtils.copy(is, sw);
                result = sw.toString();
            } catch (IOException e) {
                result = null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    sw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * Same as the Object-body load, but the form is made from the given pairs instead of one json
     * field.
     */
    public String load(String url, List<NameValuePair> postBody) {
        String result = null;
        InputStream is = getStreamFromUrlOnPost(url, postBody);
        if (is != null) {
            StringWriter sw = new StringWriter();

            try {
                IOUtils.copy(is, sw);
                result = sw.toString();
            } catch (IOException e) {
                result = null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    sw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * Replaces the whole Cookie header value rather than adding to it. To send several cookies,
     * pass them in one string separated by ';', as the static factories do. Null or "" stops the
     * header from being sent.
     */
    public void setCookie(String cookie) {
        this.mCookie = cookie;
    }

    /**
     * Stored and sent with every later GET and POST from this instance until changed. Null or ""
     * removes it.
     */
    public void setReferer(String referer) {
        this.mReferer = referer;
    }

    /**
     * Exact match against API_VERSION. A null version gives false, because equals(null) returns
     * false.
     */
    private boolean isCompatibleApiVersion(String version) {
        return API_VERSION.equals(version);
    }

    /**
     * Builds a POST with the timeouts, Accept-Encoding, optional Referer and Cookie, and a
     * one-field form body. It records response time and status to analytics and returns the body
     * stream only for status 200. Every failure returns null. The caller owns the returned stream
     * and must close it, which the load overloads do in their finally blocks.
     */
    private InputStream getStreamFromUrlOnPost(String url, Object postBody) {
        InputStream is = null;
        long startTime = System.currentTimeMillis();
        try {
            HttpPost httpPost = new HttpPost(url);
            // A fresh parameter set per request, so changes to soTimeout take effect on the next
            // call without rebuilding anything else.
            BasicHttpParams httpparams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpparams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpparams, soTimeout);
            httpPost.setHeader("Accept-Encoding", "gzip,deflate");
            if (!TextUtils.isEmpty(mReferer)) {
                httpPost.setHeader("Referer", mReferer);
            }
            if (!TextUtils.isEmpty(mCookie)) {
                httpPost.setHeader("Cookie", mCookie);
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The whole object becomes one form value. For example, a map {a=1} is serialized as
            // {"a":1}, and after URL encoding the body is json=%7B%22a%22%3A1%7D. A null postBody
            // is serialized by Gson as the text null.
            params.add(new BasicNameValuePair("json", mGson.toJson(postBody)));

            // The UTF-8 charset is named explicitly so non-ASCII text in the JSON is encoded the
            // same way on every device.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpClient client = new DefaultHttpClient(httpparams);
            // A connect or read timeout is thrown as an IOException and caught below, so a slow
            // server gives a null stream, not an exception for the caller.
            HttpResponse response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Measured when the status line and headers have arrived. The body has not been read
            // yet, so its transfer time is not included.
            long costTime = System.currentTimeMillis() - startTime;
            Map<String, String> map = new HashMap<String, String>();
            map.put("response_status", "" + statusCode);
            map.put("http_method", "post");
            // Reported for every status, not only 200, so failed responses are counted with their
            // code. It relies on PhoneKankanApplication.appContext having been set.
            MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "HttpResponseTime", map, (int) costTime);
            // Any status other than 200 (for example 204, 304 or 500) leaves is null. The response
            // body is not read, so an error message from the server is not passed on.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Header header = entity.getContentEncoding();
                    // Only a Content-Encoding of exactly "gzip" is decompressed. Other values,
                    // including "GZIP" in another case, are returned as raw entity content.
                    if (header != null && header.getValue().equals("gzip")) {
                        is = new GZIPInputStream(entity.getContent());
                    } else {
                        is = entity.getContent();
                    }
                }
            }
        } catch (IOException e) {
        } catch (IllegalStateException e) {
        }
        // Null covers connection errors, non-200 status and a missing entity alike. load turns
        // each of these into a null string.
        return is;
    }

    /**
     * Same steps as the Object-body POST, except that postBody is used directly as the form
     * fields. The catches cover only IOException and IllegalStateException, so other runtime
     * exceptions, such as those from a null list, go to the caller.
     */
    private InputStream getStreamFromUrlOnPost(String url, List<NameValuePair> postBody) {
        InputStream is = null;
        long startTime = System.currentTimeMillis();
        try {
            HttpPost httpPost = new HttpPost(url);
            BasicHttpParams httpparams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpparams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpparams, soTimeout);
            httpPost.setHeader("Accept-Encoding", "gzip,deflate");
            if (!TextUtils.isEmpty(mReferer)) {
                httpPost.setHeader("Referer", mReferer);
            }
            if (!TextUtils.isEmpty(mCookie)) {
                httpPost.setHeader("Cookie", mCookie);
            }

            // Each pair becomes name=value in the body, URL-encoded as UTF-8 and joined with '&'.
            httpPost.setEntity(new UrlEncodedFormEntity(postBody, "UTF-8"));

            HttpClient client = new DefaultHttpClient(httpparams);
            HttpResponse response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            long costTime = System.currentTimeMillis() - startTime;
            Map<String, String> map = new HashMap<String, String>();
            map.put("response_status", "" + statusCode);
            map.put("http_method", "post");
            MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "HttpResponseTime", map, (int) costTime);
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Header header = entity.getContentEncoding();
                    // Same rule as the other POST: only an exact "gzip" Content-Encoding is
                    // wrapped in GZIPInputStream.
                    if (header != null && header.getValue().equals("gzip")) {
                        is = new GZIPInputStream(entity.getContent());
                    } else {
                        is = entity.getContent();
                    }
                }
            }
        } catch (IOException e) {
        } catch (IllegalStateException e) {
        }
        return is;
    }

    /**
     * GET counterpart of the POST helpers. In addition, it stores the status code in mStatusCode
     * and, on 200, copies the server's Date header into a shared application start-time field. It
     * also catches every Exception, so only errors thrown outside Exception reach the caller.
     */
    private InputStream getStreamFromUrl(String url) {
        InputStream is = null;
        long startTime = System.currentTimeMillis();
        try {
            HttpGet httpGet = new HttpGet(url);

            BasicHttpParams httpparams = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpparams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpparams, soTimeout);

            httpGet.setHeader("Accept-Encoding", "gzip,deflate");
            if (!TextUtils.isEmpty(mReferer)) {
                httpGet.setHeader("Referer", mReferer);
            }
            if (!TextUtils.isEmpty(mCookie)) {
                httpGet.setHeader("Cookie", mCookie);
            }

            HttpClient client = new DefaultHttpClient(httpparams);
            HttpResponse response = client.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // The full URL, including any query parameters, is written to the debug log.
            Log.d("URLLoader", " getStreamFromUrl  statusCode:" + statusCode + ",url:" + url);
            // Set only after execute returns. If a later request fails before a response arrives,
            // the code from the previous GET stays in place, and it stays at -1 if no GET has ever
            // received a response.
            mStatusCode = statusCode;
            long costTime = System.currentTimeMillis() - startTime;
            Map<String, String> map = new HashMap<String, String>();
            map.put("response_status", "" + statusCode);
            map.put("http_method", "get");
            // Same analytics event name as the POST helpers; only the http_method value tells GET
            // and POST apart.
            MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "HttpResponseTime", map, (int) costTime);

            if (statusCode == 200) {
                // 获取服务器上的时间
                Header[] servertimers = response.getHeaders("Date");
                // Only the first Date header is used, and only on status 200, so error responses
                // never change the stored time.
                if (servertimers != null && servertimers.length > 0 && servertimers[0] != null) {
                    String time = servertimers[0].getValue();
                    if (time != null) {
                        try {
                            // Date.parse reads the standard HTTP date format and returns
                            // milliseconds since the epoch. Text it cannot read throws
                            // IllegalArgumentException, which the surrounding catch swallows.
                            long initTime = Date.parse(time);
                            if (initTime > 0) {
                                // Writes a static field shared by the whole application, so each
                                // successful GET from any loader updates it.
                                PhoneKankanApplication.initStartTime = initTime;
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Header header = entity.getContentEncoding();
                    // Same as the POST helpers: only an exact "gzip" Content-Encoding is wrapped
                    // in GZIPInputStream.
                    if (header != null && header.getValue().equals("gzip")) {
                        is = new GZIPInputStream(entity.getContent());
                    } else {
                        is = entity.getContent();
                    }
                }
            }
        }  catch (IOException e) {
        } catch (IllegalStateException e) {
        } catch (Exception e) {
        }
        // The caller must close the returned stream. load does this in its finally block.
        return is;
    }

    /**
     * Turns a raw body into text Gson can parse, in a fixed order. First it trims a leading
     * adConfigs assignment, then it unwraps callback(...), then a bare (...), and last it removes
     * script blocks. Null or empty input is returned unchanged.
     */
    private String getJsonString(String json) {
        String tmp = json;

        if (!TextUtils.isEmpty(tmp)) {
            // The prefix must match exactly, including the single space before '=', so "var
            // adConfigs=" with no space is left alone.
            if (tmp.startsWith("var adConfigs =")) {
                tmp = "var adConfigs =";
                // This strips the prefix plus one more character and drops the last two. For
                // "var adConfigs = [{...}];\n" the prefix is 15 chars, so the cut starts at index
                // 16. A body shorter than 18 characters makes substring throw
                // StringIndexOutOfBoundsException, which nothing here catches.
                tmp = json.substring(tmp.length() + 1, json.length() - 2);
            }
            // Both patterns are tested against the original json, not tmp. A match therefore
            // replaces any trimming done above. Example: "callback({\"a\":1})" gives group 1 =
            // {"a":1}. The dot does not cross line breaks, so a wrapped body with newlines inside
            // does not match and stays wrapped. A single trailing newline still matches, because
            // \s* and $ accept it.
            Pattern r = Pattern.compile("^\\s*callback\\s*\\((.*)\\s*\\)\\s*$");
            Matcher m = r.matcher(json);
            if (m.find()) {
                int count = m.groupCount();
                if (count > 0) {
                    // The greedy (.*) stops at the last ')' on the line, so nested parentheses
                    // inside the JSON stay in the group. Spaces inside the parentheses are kept,
                    // and Gson skips them.
                    tmp = m.group(1);

                }
            }
            // Handles a body wrapped only in parentheses. It requires '(' to be the first
            // non-space character, so it never matches a callback(...) body and cannot undo the
            // previous step.
            r = Pattern.compile("^\\s*\\((.*)\\s*\\)\\s*$");
            m = r.matcher(json);
            if (m.find()) {
                int count = m.groupCount();
                if (count > 0) {
                    tmp = m.group(1);

                }
            }

            // 本地过滤
            if (tmp.contains(JSON_FILTER_SIGN)) {
                // Removes every matching script block, wherever it appears in the text, not only
                // at the start or end.
                tmp = tmp.replaceAll(JSON_FILTER_REGEX, "");
            }
        }
        // Returns null for null input and "" for empty input, and Gson turns both into a null
        // result.
        return tmp;
    }

    /**
     * Status of the last GET that reached the server; POSTs do not change it. Reading it after a
     * loadObject call helps separate a network failure (value unchanged or -1) from a non-200
     * reply.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * -1 until the first GET receives a response. It is written only in getStreamFromUrl.
     */
    private int mStatusCode = -1;

    /**
     * True when the last GET through load(String) produced null or empty text. It starts false, so
     * it reads false before any request and after POST-only use.
     */
    public boolean isResultNull() {
        return mIsResultNull;
    }

    /**
     * Written only at the end of load(String). The POST load overloads leave it as it was.
     */
    private boolean mIsResultNull = false;
}
