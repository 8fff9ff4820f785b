/*
 * Builds the request URLs for a video app's remote services and turns each response into a typed
 * result object. Almost every method follows one path: it fills a URL template or a URLRequest
 * with query parameters, may attach a session cookie built from a User, and hands the request to a
 * fresh URLLoader. The loader's result comes back unchanged, apart from a few in-place edits such
 * as date formatting or setting an ad type. Shared state is limited to the lazily created
 * singleton, a cached InfoHotData guarded by the instance lock, and a few fields that decide how
 * many front-of-video ads to request per movie.
 */
package com.alnolia.phone.data;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.alnolia.data.MovieType;
import com.alnolia.device.DeviceInfo;
import com.alnolia.logging.Logger;
import com.alnolia.phone.advertisement.util.extral.AdExtralStatisticsUtil;
import com.alnolia.phone.advertisement.util.extral.StartupAdExtralStatisticsUtil;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.cinema.info.InfoCinemaHome;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.advertisement.StartupImageInfo;
import com.alnolia.phone.data.lucky.price.PriceInfoData;
import com.alnolia.phone.data.lucky.price.PriceLottery;
import com.alnolia.phone.data.lucky.price.PriceReportRes;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.data.remote.BindDeviceResponse;
import com.alnolia.phone.data.remote.Device;
import com.alnolia.phone.data.remote.DevicesListResponse;
import com.alnolia.phone.data.remote.RemainSpaceResponse;
import com.alnolia.phone.data.remote.RemoteResponse;
import com.alnolia.phone.data.remote.RemoteTaskOperationResponse;
import com.alnolia.phone.data.remote.ReqTasksInfo;
import com.alnolia.phone.data.remote.ResTasksInfo;
import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.data.remote.TasksListResponse;
import com.alnolia.phone.data.search.HotSearchWordData;
import com.alnolia.phone.data.search.SearchMovieData;
import com.alnolia.phone.search.Search;
import com.alnolia.phone.search.filter.data.SearchShortCategory;
import com.alnolia.phone.search.filter.data.SearchShortFilter;
import com.alnolia.phone.tab.hot.data.HotTabBean;
import com.alnolia.phone.tab.hot.data.HotVideoBean;
import com.alnolia.phone.tab.hot.data.HotVideoLinksBean;
import com.alnolia.phone.tab.recommend.info.InfoHotData;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.util.AppVersionUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gets every result through a URLLoader created per call, or through URLLoader.getUserLoader for
 * the remote-device methods. Any null result from the loader is passed straight back, so callers
 * must check for null.
 */
public class DataProxy {
    /**
     * Fills the os slot of the category, list and list-mix URL templates; getRandomVideoList has
     * the same value written into its own template.
     */
    public static final String URL_PARAM_OS_TYPE = "az";

    private static final String TAG = "DataProxy";

    /**
     * Its four %s slots are filled in order with channel id, os type, Android release and app
     * version name by getCategoryUrl.
     */
    private static final String CATEGORY_TEMPLATE_URL = "http://list.pad.vodsite.example/common_mobile_list/act,0/type,%s/os,%s/osver,%s/productver,%s/";  //点直播的分类接口

    private static final String SEARCH_URL = "http://search.pad.vodsite.example/search4android.php?keyword=%s&productver=%s";

    private static final String RADAR_URL = "http://list.pad.vodsite.example/radar.php";

    private static final String RANKING_LIST_URL = "http://pad.vodsite.example/ranklist_for_az/ranklist_for_az.json";

    private static final String SUGGESTIONS_URL = "http://ac7.vodsite.parentco.example/ac4phone.php";

    private static final String SEARCH_HOT = "http://search.pad.vodsite.example/index.json";

    private static final String YUNYING_URL = "http://pad.vodsite.example/tuiguang/player_tuiguang.json";

    private static final String UPDATE_URL = "http://list.pad.vodsite.example/android_check_version/";

    private static final String UPDATE_TV_URL = "http://list.pad.vodsite.example/kktv_check_version/";

    private static final String PRICE_INFO_URL = "http://lottery.m.vodsite.example/conf";

    private static final String PRICE_REPORT_URL = "http://lottery.m.vodsite.example/report";

    private static final String PRICE_LOTTERY_URL = "http://lottery.m.vodsite.example/lottery";

    /**
     * Its first %s is a host prefix, the formatted date from formatAdUrl, so the ad host name
     * changes with that date; the other nine slots are filled in order by formatAdUrl.
     */
    private static final String ADVERTISEMENT_URL = "http://%slogic.cpm.cm.adserver.example/adlistrequest?positionid=%s&movieid=%s&channelid=%s&cachetime=&pid=%s&pos=&label=%s&tt=&os=%s&imei=&imei2=&ua=&ctype=&dtype=%s&v=%s&shortVideo=%s";

    private static final String CAPTION_URL = "http://i.vod.parentco.example/subtitle/list?gcid=%s&cid=%s&userid=%s";

    private static final String DANMUKU_PUSH_URL = "http://backend3.t.vodsite.example/point_client.json";

    private static final String COMMENT_URL = "http://backend.t.vodsite.example/weibo_new_client.json";

    private static final String HOT_DATA_URL = "http://pad.vodsite.example/android/index_3_2.json";

    private static final Logger LOG = Logger.getLogger(DataProxy.class);

    /**
     * Evaluates to ";clientoperationid=84;jumpkey=", so every session cookie ends with the user's
     * jumpKey placed directly after "jumpkey=".
     */
    public static final String CLIENT_OPERATION_ID = String.format(";clientoperationid=%d;jumpkey=", 84);

    /**
     * Lazily created by getInstance under the class lock; there is no reset, so one instance holds
     * the cached hot data and ad-pacing state for the life of the process.
     */
    private static DataProxy sInstance = null;

    /**
     * Read and written only by synchronized methods, so access shares the same instance lock as
     * the lottery and channel-hot-data calls.
     */
    private InfoHotData mInfoHotData = null;

    private final String URL_VERIFY_CODE = "http://verify2.parentco.example/image?t=MDA";

    private final String URL_CHECKIP = "http://api2.i.parentco.example/register?m=checkIp&ip=*";

    /**
     * Page 1 and 100 items per page are fixed here; only the os version and product version slots
     * are filled by getRandomVideoList.
     */
    private final String RANDOM_VIDEO_URL = "http://list.pad.vodsite.example/common_mobile_list/act,1/type,joke/os,az/osver,%s/productver,%s/genre,_ALL_/sort,update/page,1/pernum,100/";

    private static final String CATEGORY_MOVIELIST_TEMPLATE_URL = "http://list.pad.vodsite.example/common_mobile_list/act,1/type,%s/os,%s/osver,%s/productver,%s/"; // 点直播的视频列表接口

    private static final String VIP_CATEGORY_TEMPLATE_URL = "http://busi.vip.vodsite.example/mobile/getCategoryList?onlyjson=1"; // VIP分类接口

    private static final String VIP_CATEGORY_MOVIELIST_TEMPLATE_URL = "http://busi.vip.vodsite.example/mobile/getMovieInfoList?respType=json&s=250x350"; // VIP用户影片列表

    private static final String VIP_URL = "http://busi.vip.vodsite.example/mobile/getUserInfo"; // 查询VIP用户基础信息

    private static final String ORDERS_URL = "http://list.pad.vodsite.example/vip_mobile_list/act,2/type,vip/"; // 会员中心历史订单

    private static final String IMEI_CHECK_VALID_URL = "http://busi.vip.vodsite.example/mobile/appSplash"; // 下单界面查询imei是否合法

    private static final String VIP_CHARGE_URL = "http://auth.vip.vodsite.example/vod/auth?kkuser=1&rtnformat=1&productids=%d&peerid=%s&filtertype=0&refid=android&callback=callback&version=2&clientoperationid=84"; // 鉴权接口

    private static final String TICKETLIST_URL = "http://busi.vip.vodsite.example/tickets/getUserTickets"; // 获取优惠券列表

    private static final String PAY_EXCHANGE_URL = "http://busi.vip.vodsite.example/pay/exchange";// 查询优惠码兑换

    private static final String PAY_Activation_URL = "http://busi.vip.vodsite.example/pay/useTicket";// 激活服务充值

    private static final String USERTHUNDERNUM_URL = "http://busi.vip.vodsite.example/userinfo/getUserThunderNum";// 获取用户账号及余额信息

    private static final String USER_REGIST_URL = "http://busi.vip.vodsite.example/mobile/quickRegister"; // 用户注册快速登录

    private static final String KONKA_USER_URL = "http://svr.act.vip.vodsite.example/konka/getUser";

    private static final String EXTRA_CHANNEL_IP_URL = "http://app11.vodsite.example/qb_city.php?bcktype=json";

    private static final String EXTRA_CHANNEL_URL = "http://pad.vodsite.example/json1_0/android_extra_channels.json";

    private static final String CHECK_MODULE_UPDATE_URL = "http://list.pad.vodsite.example/android_upgrade/";
    
    private static final String CHANNEL_DEFINE_URL = "http://pad.vodsite.example/android/channel_3_0.json";
    
    private static final String START_UP_IMAGE_URL = "http://pad.vodsite.example/android/image_3_2.json";
    
    private static final String TOPIC_LIST_URL = "http://pad.vodsite.example/kktv/topic_list.json";
    
    private static final String TOPIC_URL = "http://pad.vodsite.example/android/topic/%s.json";
    
    private static final String HOT_VIDEO_TAB_URL = "http://pad.vodsite.example/android/hot_video_tab_config.json";
    
    // 影院首页请求接口
    private static final String CINEMA_HOME_URL = "http://busi.vip.vodsite.example/mobile/getHome";

    /**
     * Synchronized on the class, so two threads calling at the same time still get one shared
     * instance.
     */
    public static synchronized DataProxy getInstance() {
        if (sInstance == null) {
            sInstance = new DataProxy();
        }
        return sInstance;
    }

    /**
     * Returns whatever loadInfoHotData or setInfoHotData stored last, which is null until one of
     * them has run.
     */
    public synchronized InfoHotData getInfoHotData() {
        return mInfoHotData;
    }

    public synchronized void setInfoHotData(InfoHotData infoHotData) {
        mInfoHotData = infoHotData;
    }

    /**
     * Builds the category (tag) URL for a channel; both values come from the device and app at
     * call time, so the URL follows the installed version.
     */
    public static String getCategoryUrl(String channelId) {
        String osver = android.os.Build.VERSION.RELEASE;
        String productver = AppUtils.getAppVersionName();

        String url;
        // Only "vip" takes the fixed VIP endpoint, which has no os or version slots; any other id,
        // null included, is formatted into the template, e.g. "movie" on release 9 with app
        // version 5.1 gives the path ".../type,movie/os,az/osver,9/productver,5.1/".
        if ("vip".equals(channelId)) {
            url = VIP_CATEGORY_TEMPLATE_URL;
        }else {
            url = String.format(Locale.US, CATEGORY_TEMPLATE_URL, channelId, URL_PARAM_OS_TYPE, osver, productver);
        }

        return url;
    }

    /**
     * Same selection as getCategoryUrl but against the movie-list templates; the result is the
     * base URL that getMovies or getVipMovies then extends with paging and filter parameters.
     */
    public static String getCategoryMovieListUrl(String channelId) {
        String osver = android.os.Build.VERSION.RELEASE; // 设备版本
        String productver = AppUtils.getAppVersionName(); // 应用版本号
        String url;
        if ("vip".equals(channelId)) {
            url = VIP_CATEGORY_MOVIELIST_TEMPLATE_URL;
        }else {
            url = String.format(Locale.US, CATEGORY_MOVIELIST_TEMPLATE_URL, channelId, URL_PARAM_OS_TYPE, osver,
                    productver);
        }

        return url;
    }

    /**
     * The caller's id becomes the format string itself: the os/osver/productver template is
     * appended to it and then filled.
     */
    public static String getListMixUrl(String catgoryId) {
    	String param = "/os,%s/osver,%s/productver,%s/";
    	// For an id "abc" the format string becomes "abc/os,%s/osver,%s/productver,%s/", yielding
    	// "abc/os,az/osver,<release>/productver,<version>/".
    	catgoryId += param;
        String osver = android.os.Build.VERSION.RELEASE;
        String productver = AppUtils.getAppVersionName();

        return String.format(Locale.US, catgoryId, URL_PARAM_OS_TYPE, osver, productver);
    }

    /**
     * 获取分类的标签信息
     */
    public Category getCategory(String url) {
        // The TypeToken names a Response-wrapped type, and the result is cast to the inner
        // Category, so the loader must hand back the unwrapped payload.
        URLLoader urlLoader = new URLLoader();
        Category res = (Category) urlLoader.loadObject(url, new TypeToken<Response<Category>>() {
        }.getType());
        return res;
    }
    
    /**
     * 获取VIP分类的标签信息
     */
    
    public VipCategory getVipCategory(String url) {
        // Sends a session cookie only when a UserManager and a logged-in User both exist;
        // otherwise the category request goes out with no cookie.
        URLLoader urlLoader = new URLLoader();
        User user;

        Type type = new TypeToken<Response<VipCategory>>() {
        }.getType();
        UserManager manager = UserManager.getInstance();
        if (manager != null) {
            user = manager.getUser();

            if (user != null) {
                // Cookie layout used throughout:
                // "userid=<id>;sessionid=<sid>;clientoperationid=84;jumpkey=<jumpKey>".
                urlLoader.setCookie("userid=" + user.id + ";sessionid=" + user.sessionId + DataProxy.CLIENT_OPERATION_ID
                        + user.jumpKey);
            }
        }
        VipCategory res = (VipCategory) urlLoader.loadObject(url, type);
        return res;
    }
    
    /**
     * 获取影片列表
     */
    public VipMovieList getVipMovies(String url, Category category, int page, int pernum, boolean isVipOrderChannel) {
    	// For the VIP order channel, a URL containing "category" loses everything from its last
    	// "&", e.g. "...?a=1&category=5" becomes "...?a=1", dropping the trailing parameter before
    	// filters are re-added.
    	if (isVipOrderChannel && url.contains("category")) {
    		url = url.substring(0, url.lastIndexOf("&"));
    	}
    	URLRequest request = new URLRequest(url, 0);
    	
    	int i, len;
    	// Filters are appended only when an order group exists; a Category with null orders gets
    	// nothing but the paging parameters.
    	if (category.orders != null) {
            request.appendQueryParameter(category.orders.name, category.orders.getSelectedValue().value);

            if (category.filters != null) {
                for (i = 0, len = category.filters.length; i < len; i++) {
                    Filter filter = category.filters[i];
                    // On the VIP order channel every filter's selected value is sent; on other
                    // channels filters are skipped whenever the URL contains "category".
                    if(isVipOrderChannel) {
                        request.appendQueryParameter(filter.name, filter.getSelectedValue().value);
                    	
                    }else {
                    	// category 分类接口不带筛选条件
                    	if(!url.contains("category")) {
                    		request.appendQueryParameter(filter.name, filter.getSelectedValue().value);
                    	}
                     
                    }
                   
                }
            }
        }
        
        // This VIP endpoint pages with "pageNo"/"pagesize", unlike the "page"/"pernum" pair used
        // by getMovies.
        request.appendQueryParameter("pageNo", page);
        request.appendQueryParameter("pagesize", pernum);

        URLLoader urlLoader = new URLLoader();
        VipMovieList res = (VipMovieList) urlLoader.loadObject(request, new TypeToken<Response<VipMovieList>>() {
        }.getType());
        return res;
    }

    /**
     * 获取影片列表
     */
    public MovieList getMovies(String url, Category category, int page, int pernum, String catgayName, boolean isAll) {
        // Unlike getVipMovies, this path checks each filter's selected value for null before
        // appending it.
        URLRequest request = new URLRequest(url, 1);

        if (category.orders != null) {
            request.appendQueryParameter(category.orders.name, category.orders.getSelectedValue().value);

            if (category.filters != null) {
                // With isAll every selected filter is sent; otherwise the genre/content rule below
                // applies.
                if(isAll){
                    for (Filter filter : category.filters) {
                        if (filter.getSelectedValue() != null) {
                            request.appendQueryParameter(filter.name, filter.getSelectedValue().value);
                        }
                    }
                }
                // genre/content 类的地址只在电影频道下追加筛选条件
                else{
                    for (Filter filter : category.filters) {
                        if (filter.getSelectedValue() != null) {
                            // Since the selected value is already non-null, this reduces to: skip
                            // the filter when the URL contains "genre" or "content" and catgayName
                            // is not "movie". For example a "genre" URL with name "tv" gets only
                            // page and pernum, while "movie" gets every selected filter.
                            // catgayName is read only in that case.
                            if ((url.contains("genre") || url.contains("content"))
                                    && !(catgayName.equals("movie") && filter != null && filter.getSelectedValue() != null)) {
                                continue;
                            }
                            request.appendQueryParameter(filter.name, filter.getSelectedValue().value);
                        }
                    }
                }
            }
        }

        // Paging is appended after all filters, so it comes last in the query whatever filters
        // were chosen.
        request.appendQueryParameter("page", page);
        request.appendQueryParameter("pernum", pernum);

        URLLoader urlLoader = new URLLoader();
        MovieList res = (MovieList) urlLoader.loadObject(request, new TypeToken<Response<MovieList>>() {
        }.getType());
        return res;
    }

    public SearchMovieData getSearchMovies(String url) {
        URLLoader urlLoader = new URLLoader();
        SearchMovieData res = (SearchMovieData) urlLoader.loadObject(url,
                new TypeToken<Response<SearchMovieData>>() {
                }.getType());
        return res;
    }

    public SearchShortCategory getSearchCategory(String url) {
        URLLoader urlLoader = new URLLoader();
        SearchShortCategory res = (SearchShortCategory) urlLoader.loadObject(url,
                new TypeToken<Response<SearchShortCategory>>() {
                }.getType());
        return res;
    }

    public SearchMovieData getFilterSearchMovies(String url, SearchShortCategory category, int page, boolean isAll) {
        // A null category is allowed; the request then carries only the page number.
        URLRequest request = new URLRequest(url);
        if (category != null) {
            // Order and filters are both sent only when isAll is true; with isAll false the
            // request is just the base URL plus page.
            if (category.orders != null && isAll) {
                request.appendQueryParameter(category.orders.name, category.orders.getSelectedValue().value);
            }
        }

        if (category != null) {
            if (category.filter != null) {
                for (SearchShortFilter filter : category.filter) {
                    if (filter.getSelectedValue() != null && isAll) {
                        request.appendQueryParameter(filter.name, filter.getSelectedValue().value);
                    }
                }
            }
        }
        request.appendQueryParameter("page", page);

        URLLoader urlLoader = new URLLoader();
        SearchMovieData searchMovieData = (SearchMovieData) urlLoader.loadObject(request, new TypeToken<Response<SearchMovieData>>() {
        }.getType());

        return searchMovieData;
    }

    /**
     * 获取搜索页信息
     */
    public String getSearchURL(String st) {
        // The keyword is formatted in as given, with no encoding here, so any URL encoding must
        // already be applied by the caller.
        String productver = AppUtils.getAppVersionName();
        return String.format(Locale.US, SEARCH_URL, st, productver);
    }

    /**
     * 获取附近片源
     *
     * @param lat 纬度
     * @param lon 经度
     */
    public RadarPoints getRadarMovies(double lat, double lon) {
        URLRequest request = new URLRequest(RADAR_URL);
        // Coordinates are sent as Double.toString text under "long" and "lat", longitude first.
        request.appendQueryParameter("long", Double.toString(lon));
        request.appendQueryParameter("lat", Double.toString(lat));
        URLLoader urlLoader = new URLLoader();
        RadarPoints res = (RadarPoints) urlLoader.loadObject(request, new TypeToken<Response<RadarPoints>>() {
        }.getType());
        return res;
    }

    /**
     * 获取关键词联想
     */
    public MovieList getSuggestions(String word) {
        // Reuses the MovieList type for suggestions, unwrapped from a Response the same way as
        // getMovies.
        URLRequest request = new URLRequest(SUGGESTIONS_URL);
        request.appendQueryParameter("k", word);
        URLLoader urlLoader = new URLLoader();
        MovieList res = (MovieList) urlLoader.loadObject(request, new TypeToken<Response<MovieList>>() {
        }.getType());
        return res;
    }

    /**
     * 获取搜索的热词榜
     */
    public Search[] getSearchHot() {
        URLRequest request = new URLRequest(SEARCH_HOT);
        URLLoader urlLoader = new URLLoader();
        // Uses newloadObject with a NewResponse type, and the result is cast to an array, so this
        // endpoint's payload is a list of items rather than a single object.
        Search[] res = (Search[]) urlLoader.newloadObject(request, new TypeToken<NewResponse<Search>>() {
        }.getType());
        return res;
    }

    /**
     * 获取运营数据
     */
    public YunyingResponseInfo[] getYunYingMessage() {
        URLLoader urlLoader = new URLLoader();
        // Same NewResponse path as getSearchHot, cast to an array of YunyingResponseInfo.
        YunyingResponseInfo[] responseInfo = (YunyingResponseInfo[]) urlLoader.newloadObject(YUNYING_URL, new TypeToken<NewResponse<YunyingResponseInfo>>() {
		}.getType());
    	
        return responseInfo;
    }

    /**
     * 获取会员资源详情数据
     */

    public VipMovie getVipMovieDetail(String movieId, int channelId, int partNum, boolean isVip) {

        // The detail URL comes from Movie.getDetailUrlFromId with the same four arguments that
        // getVipMovieDetailStatus passes, so both methods hit the same endpoint.
        String url = Movie.getDetailUrlFromId(movieId, channelId, partNum, isVip);
        URLRequest request = new URLRequest(url);

        URLLoader urlLoader = new URLLoader();
        VipMovie movieDetail = (VipMovie) urlLoader.loadObject(request, new TypeToken<Response<VipMovie>>() {
        }.getType());
        
        return movieDetail;
    }
    
    /**
     * 获取会员资源详情请求的状态
     */

    public int getVipMovieDetailStatus(String movieId, int channelId, int partNum, boolean isVip) {

        String url = Movie.getDetailUrlFromId(movieId, channelId, partNum, isVip);
        URLRequest request = new URLRequest(url);

        URLLoader urlLoader = new URLLoader();

        // Passes the request's string form and returns only the status from loadObjectStatus,
        // letting a caller check the endpoint without keeping the parsed VipMovie.
        int status = urlLoader.loadObjectStatus(request.toString(), new TypeToken<Response<VipMovie>>() {
        }.getType());
        return status;
    }

    /**
     * 获取资源详情数据
     */

    public Movie getMovieDetail(int channelId, int partNum, boolean isVip) {

        // Builds the detail URL with an empty movie id, so only channelId, partNum and isVip
        // decide the endpoint; the body is parsed directly into Movie with no Response wrapper.
        String url = Movie.getDetailUrlFromId("", channelId, partNum, isVip);

        URLLoader urlLoader = new URLLoader();

        Movie movieDetail = (Movie) urlLoader.loadObject(url, Movie.class);

        return movieDetail;

    }

    /**
     * 获取资源推荐
     *
     * @param partId       合集的id
     * @param channelId    合集的类型
     * @return 推荐数据
     */
    public RecommendResponse getMovieRecommendData(int partId, int channelId) {

        // Parses the response directly into RecommendResponse using the class overload, so no cast
        // is needed.
        String url = Movie.getMovieRecommendUrl(partId, channelId);

        URLLoader urlLoader = new URLLoader();

        RecommendResponse recommendData = urlLoader.loadObject(url, RecommendResponse.class);

        return recommendData;
    }

    /**
     * 获取专辑推荐列表
     *
     * @param movieId      影片id
     * @param albumId      专辑id
     * @param perPage      每页个数
     * @param albumPage    页数
     * @return 推荐数据
     */
    public RecommendResponse getAlbumRecommendData(int movieId, int albumId, int perPage, int albumPage) {

    	String albumId_str = albumId + "";
    	String perPage_str = perPage + "";
    	String albumPage_str = albumPage + "";
    	String movieId_str = movieId + "";
    			
        // Plain concatenation of the string forms, e.g. albumId 12, perPage 20, page 1, movieId
        // 345 gives "albumid=12&perpage=20&page=1&movieid=345".
        String url = "http://api.pad.vodsite.example/album.php?albumid=" + albumId_str+ "&perpage=" + perPage_str + "&page=" + albumPage_str + "&movieid=" + movieId_str;


        URLLoader urlLoader = new URLLoader();

        RecommendResponse recommendData = urlLoader.loadObject(url, RecommendResponse.class);

        return recommendData;
    }


    /**
     * 获取评论信息
     */
    public CommentInfo getMovieCommentData(int channelId, int type, int lastId) {

        // The URL comes from Movie.getMovieCommentUrl; lastId is passed through so the caller
        // picks up comments after a given one.
        String url = Movie.getMovieCommentUrl(channelId, type, lastId);
        URLLoader urlLoader = new URLLoader();
        CommentResponse commentData = urlLoader.loadObject(url, CommentResponse.class);

        // Unwraps the data field, returning null when the whole response failed to load.
        return commentData != null ? commentData.data : null;
    }

    /**
     * 获取集数列表
     */
    public VipEpisodeList getVipMovieEpisodes(int channelId, int movieId, boolean isVip) {

        String url = Movie.getEpisodesUrlFromId(channelId, movieId, isVip);

        URLRequest request = new URLRequest(url, 0);
        Type type = new TypeToken<Response<VipEpisodeList>>() {
        }.getType();
        URLLoader urlLoader = new URLLoader();
        // The referer is a VIP page URL built from movieId and is set before loading, so it goes
        // out with this episode request.
        String homeUrl = String.format("http://vip.vodsite.example/android/%s.html", movieId);
        urlLoader.setReferer(homeUrl);

        VipEpisodeList res = (VipEpisodeList) urlLoader.loadObject(request, type);

        return res;

    }

    /**
     * 获取集数列表
     */
    public EpisodeList getMovieEpisodes(int channelId, int movieId, boolean isVip) {

        String url = Movie.getEpisodesUrlFromId(channelId, movieId, isVip);

        URLLoader urlLoader = new URLLoader();

        // The non-VIP path parses directly into EpisodeList and sets no referer.
        EpisodeList episodeList = urlLoader.loadObject(url, EpisodeList.class);

        return episodeList;

    }

    /**
     * 获取弹幕数据
     */
    public String getMovieDanmu(int channelId, int movieId, int lastId) {

        String url = Movie.getMovieDanmukuUrl(channelId, movieId, lastId);

        URLLoader urlLoader = new URLLoader();

        String danmuData = urlLoader.load(url);

        // The body may arrive as a script assignment; when the "danmuobj =" prefix is present it
        // is stripped along with the final character.
        if (danmuData != null && danmuData.startsWith("danmuobj =")) {
            // For "danmuobj ={"a":1};" this returns "{"a":1}"; any text right after the "=" would
            // be kept, and a body without the prefix is returned unchanged.
            return danmuData.substring("danmuobj =".length(), danmuData.length() - 1);
        } else {
            return danmuData;
        }

    }

 
    /**
     * 获取会员历史订单
     */
    public OrderList getOrders(String uid) {

    	URLRequest request = new URLRequest(ORDERS_URL, 1);
        
        // Seconds then minutes since the epoch, e.g. 1,200,000,000,000 ms gives 20,000,000, so the
        // value changes once a minute and requests within the same minute share one URL.
        long rand = System.currentTimeMillis() / 1000 / 60;
        request.appendQueryParameter("rand", String.valueOf(rand));
        request.appendQueryParameter("uid", uid);
        
        Type type = new TypeToken<Response<OrderList>>() {
        }.getType();
        URLLoader urlLoader = new URLLoader();

        OrderList res = (OrderList) urlLoader.loadObject(request, type);
        return res;
    }

    /**
     * 获取会员中心
     */
    public VipState getVipState(String userId) {
        URLRequest request = new URLRequest(VIP_URL);
        Log.d(TAG, "getVipState:userId:" + userId);
        // kkuser is fixed at 1 and the user id is the only variable parameter; no cookie is sent
        // on this path.
        request.appendQueryParameter("kkuser", 1);
        request.appendQueryParameter("userid", userId);
        URLLoader urlLoader = new URLLoader();
        
        VipState res = (VipState) urlLoader.loadObject(request, VipState.class);
        return res;
    }
    
    /**
     * 获取VIP用户基础信息
     */
    public VipInfo getVipInfo(String imei, String clientVersion, User user) {
        // Dereferences user for the cookie, so user must be non-null; imei and clientVersion come
        // from the caller, while channelId and model come from FeatureSwitch and Build.
        URLRequest request = new URLRequest(VIP_URL);
        Log.d(TAG, "getVipInfo:VIP_URL:" + VIP_URL);

        request.appendQueryParameter("kkuser", 1);
        request.appendQueryParameter("respType", "json");
        request.appendQueryParameter("client", "android");
		request.appendQueryParameter("imei", imei);
		request.appendQueryParameter("clientVersion", clientVersion);
		request.appendQueryParameter("channelId", FeatureSwitch.channelId);
		request.appendQueryParameter("model", Build.MODEL);
		request.appendQueryParameter("special", "forallchannel");
		Log.d(TAG, "imei:" + imei + ",clientVersion:" + clientVersion + ",channelId:" + FeatureSwitch.channelId + ",model:"
				+ Build.MODEL + ",special:" + "forallchannel");
		// The sign is an md5 of imei, channel id and a fixed key string, so it must be recomputed
		// if either value sent above changes.
		request.appendQueryParameter("sign", getSign(imei, FeatureSwitch.channelId, "APP_CHANNEL_SIGN_KEY"));

        URLLoader urlLoader = new URLLoader();
		// Starts from the standard session cookie; a uiToken is appended only when the UserManager
		// exists and its token is not blank.
		String cookie = "userid=" + user.id + ";sessionid=" + user.sessionId + DataProxy.CLIENT_OPERATION_ID
				+ user.jumpKey;
		String uiToken;
		if (UserManager.getInstance() != null) {
			uiToken = UserManager.getInstance().uiToken;
		} else {
			uiToken = "";
		}
		// StringUtils.isNotBlank treats null, "" and whitespace-only tokens as absent, so those
		// add nothing to the cookie.
		if (StringUtils.isNotBlank(uiToken)) {
			cookie += (";uiToken=" + uiToken);
		}
		Log.d(TAG, "cookie set for userid:" + user.id);
		urlLoader.setCookie(cookie);
		VipInfo res = (VipInfo) urlLoader.loadObject(request, VipInfo.class);

		if (res != null) {
			Log.d(TAG, "vipInfo.returnCode:" + res.returnCode);
			Log.d(TAG, "vipInfo.data:" + res.data);
		} else {
			Log.w(TAG, "vipInfo is null");
		}
		return res;
	}

    /**
     * 
     * @param imei 设备号
     * @param channelId 渠道号
     * @param appKey 验证key
     * @return 返回md5计算后的sign
     */
    public String getSign(String imei, int channelId, String appKey) {
		// Concatenates before hashing with the int in decimal, e.g. imei "123" and channel 5 hash
		// "1235" followed by appKey; changing the order changes every sign.
		String sign = AppUtils.md5(imei + channelId + appKey);

		return sign;
	}


    public ImeiInfo getImeiInfo(String imei, String channelId, String model, String ignore, String userId) {
        // Six fixed-name parameters, with "special" always "forallchannel" as in getVipInfo; no
        // cookie is attached.
        URLRequest request = new URLRequest(IMEI_CHECK_VALID_URL);
        request.appendQueryParameter("imei", imei);
        request.appendQueryParameter("channelId", channelId);
        request.appendQueryParameter("model", model);
        request.appendQueryParameter("ignore", ignore);
        request.appendQueryParameter("userId", userId);
        request.appendQueryParameter("special", "forallchannel");
        URLLoader urlLoader = new URLLoader();
        ImeiInfo res = (ImeiInfo) urlLoader.loadObject(request, ImeiInfo.class);
        return res;
    }

    /**
     * 获取鉴权结果
     */
    public ProductAuthority getMovieCharge(int productId, User user, String peerid) {

        // productId fills the %d slot and peerid the %s slot of the authorization template, whose
        // other parameters are fixed.
        String url = String.format(Locale.US, VIP_CHARGE_URL, productId, peerid);
        URLLoader urlLoader = new URLLoader();
        // Requires a non-null user; the authorization result depends on this session cookie.
        String cookie = "userid=" + user.id + ";sessionid=" + user.sessionId + DataProxy.CLIENT_OPERATION_ID
                + user.jumpKey;
        urlLoader.setCookie(cookie);

        ProductAuthority res = urlLoader.loadObject(url, ProductAuthority.class);

        return res;
    }

    /**
     * 获取优惠券列表
     */

    public TicketList getTicketList(int type, int ticketType, int pageNo, int pageSize, User user) {

    	// All four paging and type values are appended as given; the session cookie identifies
    	// whose tickets are listed.
    	URLRequest request = new URLRequest(TICKETLIST_URL);
        
    	request.appendQueryParameter("type", type);
    	request.appendQueryParameter("ticketType", ticketType);
        request.appendQueryParameter("pageNo", pageNo);
        request.appendQueryParameter("pageSize", pageSize);

        URLLoader urlLoader = new URLLoader();

        String cookie = "userid=" + user.id + ";sessionid=" + user.sessionId + DataProxy.CLIENT_OPERATION_ID
                + user.jumpKey;
        urlLoader.setCookie(cookie);
        TicketList res = urlLoader.loadObject(request, TicketList.class);
        return res;

    }

    /**
     * 查询优惠码兑换
     */
    
    
    
    public UserPayExchange getPayExchange(String ticketId, String productId, String giftId, String refId, User user) {

    	// All four ids are appended as given; the request carries the session cookie built from
    	// user.
    	URLRequest request = new URLRequest(PAY_EXCHANGE_URL);

    	request.appendQueryParameter("ticketId", ticketId);
    	request.appendQueryParameter("productId", productId);
    	request.appendQueryParameter("giftId", giftId);
    	request.appendQueryParameter("refId", refId);

        URLLoader urlLoader = new URLLoader();

        String cookie = "userid=" + user.id + ";sessionid=" + user.sessionId + DataProxy.CLIENT_OPERATION_ID
                + user.jumpKey;
        urlLoader.setCookie(cookie);
        UserPayExchange res = urlLoader.loadObject(request, UserPayExchange.class);
        return res;
    }
    
    /**
     * 激活服务充值
     */
    
    public UserPayActivation getPayActivation(String pTicketId,String pGiftId,String pRefId ,String random_count,User user) {
    	
    	// Sends the ticket, gift and ref ids together with the caller-supplied rand value under
    	// the session cookie.
    	URLRequest request = new URLRequest(PAY_Activation_URL);
    	request.appendQueryParameter("ticketId",pTicketId);
    	request.appendQueryParameter("giftId", pGiftId);
    	request.appendQueryParameter("refId", pRefId);
    	request.appendQueryParameter("rand", random_count);
    	
    	URLLoader urlLoader = new URLLoader();
    	String cookie = "userid=" + user.id + ";sessionid=" + user.sessionId + DataProxy.CLIENT_OPERATION_ID
                + user.jumpKey;
    	urlLoader.setCookie(cookie);
    	Log.d("DataProxy","getPayActivation,pTicketId:"+pTicketId+",pGiftId:"+pGiftId+",pRefId:"+pRefId+",random_count:"+random_count);
    	UserPayActivation res = urlLoader.loadObject(request,UserPayActivation.class);
    	
    	
		return res;
    	
    }
    
    /**
     * 获取用户的基础信息
     */
    public UserThunderNum getThunderNum(User user) {
    	
        // Carries no query parameters; the user is identified only by the session cookie.
        URLRequest request = new URLRequest(USERTHUNDERNUM_URL);
		URLLoader urlLoader = new URLLoader();
		String cookie = "userid=" + user.id + ";sessionid=" + user.sessionId + DataProxy.CLIENT_OPERATION_ID
				+ user.jumpKey;
		urlLoader.setCookie(cookie);
		UserThunderNum res = urlLoader.loadObject(request, UserThunderNum.class);

		return res;

	}
    
    
    
    /**
     * 获取下载更新信息的数据
     */
    public UpdateInfo getUpdateInfo(String version, String os,int currentType) {

    	
    	String mRequestUrl = null;
    	// currentType 0 selects the phone update URL; any other value selects the TV URL.
    	if(currentType == 0){
    		mRequestUrl = UPDATE_URL;
    	}else{
    		mRequestUrl = UPDATE_TV_URL;
    	}
        // The channel comes from FeatureSwitch.channelId, not from a parameter, so every call
        // reports the build's configured channel.
        URLRequest request = new URLRequest(mRequestUrl, 1);

        request.appendQueryParameter("ver", version);
        request.appendQueryParameter("os", os);
        request.appendQueryParameter("channel", FeatureSwitch.channelId);

        URLLoader urlLoader = new URLLoader();
        Type type = new TypeToken<Response<UpdateInfo>>() {
        }.getType();
        UpdateInfo res = (UpdateInfo) urlLoader.loadObject(request, type);
        return res;
    }

    /**
     * Replaces the cached hot data with whatever the loader returns, null included, and returns
     * this so a call can be chained into getInfoHotData.
     */
    public synchronized DataProxy loadInfoHotData() {
        URLLoader urlLoader = new URLLoader();
        mInfoHotData = urlLoader.loadObject(HOT_DATA_URL, InfoHotData.class);
		return this;
    }
    
    /**
     * Unlike loadInfoHotData it leaves the cached field untouched, yet it still holds the instance
     * lock for the whole network call.
     */
    public synchronized InfoHotData loadChannelInfoHotData(String channelUrl) {
        URLLoader urlLoader = new URLLoader();
        InfoHotData infoHotData = urlLoader.loadObject(channelUrl, InfoHotData.class);
		return infoHotData;
    }

    /**
     * Synchronized like the other lottery methods, so these requests run one at a time and block
     * getInfoHotData callers while they run.
     */
    public synchronized PriceInfoData getPriceInfo() {
        URLLoader urlLoader = new URLLoader();
        PriceInfoData infoData = urlLoader.loadObject(PRICE_INFO_URL, PriceInfoData.class);
        return infoData;
    }
    // 抽奖结果上报
    public synchronized PriceReportRes reportPriceInfo(String prizeId, String phone, String qq, int reportType) {
        // prizeid is always sent; phone and qq are added only when non-empty per
        // TextUtils.isEmpty, so null and "" are both left out.
        URLRequest request = new URLRequest(PRICE_REPORT_URL);
        request.appendQueryParameter("prizeid", prizeId);
        if(!TextUtils.isEmpty(phone)) {
            request.appendQueryParameter("phone", phone);
        }
        if(!TextUtils.isEmpty(qq)) {
            request.appendQueryParameter("qq", qq);
        }
        // reportType is sent under the parameter name "number".
        request.appendQueryParameter("number", String.valueOf(reportType));
        
        URLLoader urlLoader = new URLLoader();
        PriceReportRes reportRes = urlLoader.loadObject(request, PriceReportRes.class);
        return reportRes;
    }

    // 抽奖接口
    public synchronized PriceLottery getPriceLottery(long time, int number, String userid) {
        // keya carries the time in decimal; the keyb hash is built from the same time, so both
        // must come from one value.
        URLRequest request = new URLRequest(PRICE_LOTTERY_URL);
        request.appendQueryParameter("keya", String.valueOf(time));
        // 通过md5(keya+userid+salt+number)计算出来的md5值
        request.appendQueryParameter("keyb", AppUtils.md5(getPriceKey(time, number, userid)));
        // number and userid are sent in clear text as well, and they must match the values hashed
        // into keyb.
        request.appendQueryParameter("number", number);
        request.appendQueryParameter("userid", userid);
        
        URLLoader urlLoader = new URLLoader();
        PriceLottery priceLottery = urlLoader.loadObject(request, PriceLottery.class);
        return priceLottery;
    }

    /**
     * Output order is time, userid, fixed salt, count, e.g. time 100, user "u", count 3 gives
     * "100u" + salt + "3"; getPriceLottery hashes this string.
     */
    public synchronized String getPriceKey(long time, int lotterys, String userid) {
        StringBuilder builder = new StringBuilder();
        builder.append(time).append(userid).append("PRICE_KEY_SALT").append(lotterys);
        return builder.toString();
    }

    /**
     * The sign hashes a fixed salt, then imei, then the already encoded model, so the model value
     * must be encoded before hashing to match what is sent.
     */
    public KonkaUserInfo getKonkaUserInfo(String imei){
    	
    	String mType = "";
    	try {
			// Spaces are removed before UTF-8 encoding; since UTF-8 is always supported, mType
			// stays "" only if encoding fails.
			mType = URLEncoder.encode(android.os.Build.MODEL != null ? android.os.Build.MODEL.replaceAll(" ", "") : android.os.Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	StringBuilder builder = new StringBuilder();
    	// imei is appended without encoding, while mType is the encoded model string.
    	builder.append(KONKA_USER_URL).append("?") .append("imei=").append(imei)
    	.append("&mType=").append(mType)
    	.append("&sign=").append(AppUtils.md5("KONKA_SIGN_SALT" + imei + mType));
    	String url = builder.toString();
    	
        URLLoader urlLoader = new URLLoader();
        Type type = new TypeToken<KonkaUserResponse<KonkaUserInfo>>() {
        }.getType();
        // Uses the dedicated loadKonkaResponse with a KonkaUserResponse wrapper, casting the
        // result to the inner KonkaUserInfo.
        KonkaUserInfo konkaUser = (KonkaUserInfo)urlLoader.loadKonkaResponse(url, type);

        return konkaUser;
    }
    
    /**
     * Returns true only when a response arrived and its canShow equals exactly 1; a null response
     * or any other value gives false.
     */
    public boolean getExtraChannelIp() {
        URLLoader urlLoader = new URLLoader();
        ExtraChannelIpResponse channelIpData = urlLoader.loadObject(EXTRA_CHANNEL_IP_URL, ExtraChannelIpResponse.class);
        boolean extraCanShow = (channelIpData != null && channelIpData.canShow == 1);
        return extraCanShow;
    }

    /**
     * Unwrapped from a Response like the other list endpoints, with no query parameters.
     */
    public ExtraChannelList getExtraChannel() {
        URLLoader urlLoader = new URLLoader();
        ExtraChannelList extraChannel = (ExtraChannelList) urlLoader.loadObject(EXTRA_CHANNEL_URL, new TypeToken<Response<ExtraChannelList>>() {
        }.getType());

        return extraChannel;
    }

    /**
     * Three version strings go out as given; partnerId is sent as hex text.
     */
    public ModuleUpdateInfo getModuleUpdateInfo(String systemVersion, String downloadEngineVersion, String appVersion, int partnerId) {
    	URLRequest request = new URLRequest(CHECK_MODULE_UPDATE_URL, 1);
    	request.appendQueryParameter("sys_version", systemVersion);
    	request.appendQueryParameter("downloadengine_version", downloadEngineVersion);
    	request.appendQueryParameter("app_version", appVersion);
    	// Integer.toHexString gives lowercase with no padding, e.g. 255 becomes "0xff" and 16
    	// becomes "0x10".
    	request.appendQueryParameter("partnerId", "0x" + Integer.toHexString(partnerId));

        URLLoader urlLoader = new URLLoader();
        ModuleUpdateInfo res = urlLoader.loadObject(request, ModuleUpdateInfo.class);
        return res;
    }

    /**
     * Fixed endpoint parsed directly into ChannelDefineList.
     */
    public ChannelDefineList getDefineChannel() {
        URLLoader urlLoader = new URLLoader();
        ChannelDefineList channelDefine = urlLoader.loadObject(CHANNEL_DEFINE_URL, ChannelDefineList.class);
        return channelDefine;
    }

    /**
     * Fixed endpoint parsed directly into StartupImageInfo, with no parameters.
     */
    public StartupImageInfo getStartupImageInfo() {
    	URLLoader urlLoader = new URLLoader();
        StartupImageInfo startupImageInfo = urlLoader.loadObject(START_UP_IMAGE_URL, StartupImageInfo.class);
        return startupImageInfo;
    }

    /**
     * Fetches the topic list; one topic's content comes from getTopicContentInfo using an id from
     * that list.
     */
    public TopicBean getTopicInfo() {
        URLLoader urlLoader = new URLLoader();
        TopicBean TopicInfo = urlLoader.loadObject(TOPIC_LIST_URL, TopicBean.class);
        return TopicInfo;
    }

    public TopicContentBean getTopicContentInfo(String topicId) {
        URLLoader urlLoader = new URLLoader();
        // The topic id fills the only %s slot of TOPIC_URL.
        String topicUrl = String.format(Locale.US, TOPIC_URL, topicId);
        TopicContentBean TopicContentInfo = urlLoader.loadObject(String.format(topicUrl, topicId), TopicContentBean.class);
        return TopicContentInfo;
    }

    /**
     * The tab config fetched here is separate from the per-tab data, which getHotVideoInfo loads
     * from a URL the caller supplies.
     */
    public HotTabBean getHotTabInfo() {
        URLLoader urlLoader = new URLLoader();
        HotTabBean infoHotTab = urlLoader.loadObject(HOT_VIDEO_TAB_URL, HotTabBean.class);
        return infoHotTab;
    }

    /**
     * The caller supplies the whole URL, so no template or parameters are applied here.
     */
    public HotVideoBean getHotVideoInfo(String hotVideoUrl) {
        URLLoader urlLoader = new URLLoader();
        HotVideoBean infoHotVideo = urlLoader.loadObject(hotVideoUrl, HotVideoBean.class);
        return infoHotVideo;
    }

	/**
	 * Delegates to getMovieDetail with fixed channel 102, isVip false, and movieId in the partNum
	 * position.
	 */
	public Movie getHotVideoDetail(int movieId) {
        return getMovieDetail(102, movieId, false);
	}

    /**
     * The URL comes from HotVideoLinksBean.getRequestUrlFromIds, so its format is defined by that
     * class.
     */
    public HotVideoLinksBean getHotVideoLinks(String movieId) {
        URLLoader urlLoader = new URLLoader();
        HotVideoLinksBean infoHotVideo = urlLoader.loadObject(HotVideoLinksBean.getRequestUrlFromIds(movieId), HotVideoLinksBean.class);
        return infoHotVideo;
    }
    
    /**
     * 获取电影院首页数据
     */
    public InfoCinemaHome getCinemaHome() {
    	// Only respType=json is added; the result is parsed directly into InfoCinemaHome.
    	URLRequest request = new URLRequest(CINEMA_HOME_URL, 0);
    	request.appendQueryParameter("respType", "json");
    	URLLoader urlLoader = new URLLoader();
    	
    	InfoCinemaHome result = (InfoCinemaHome) urlLoader.loadObject(request, InfoCinemaHome.class);
    	
    	return result;
    }


    /**
     * Uses the shared user loader rather than a new URLLoader, as all the remote-device methods
     * below do.
     */
    public DevicesListResponse getUserDevicesList() {
        URLLoader userLoader = URLLoader.getUserLoader();
        DevicesListResponse res = userLoader.loadObject(DevicesListResponse.getUrl(0), DevicesListResponse.class);
        // Returns the response unchanged when it or its peer list is null or empty.
        if(res != null && res.peerList != null && res.peerList.length > 0) {
            for(Device device : res.peerList) {
                // Overwrites lastLoginTime in place, turning a numeric string into
                // AppUtils.formatDateTime output; Long.valueOf throws NumberFormatException on
                // non-numeric text.
                device.lastLoginTime = AppUtils.formatDateTime(Long.valueOf(device.lastLoginTime).longValue());
            }
        }
        return res;
    }
    
    /**
     * Passes 0 and Integer.MAX_VALUE to the task URL builder together with the tab index.
     */
    public TasksListResponse getDeviceTasksList(String pid, int tapIndex) {
        URLLoader userLoader = URLLoader.getUserLoader();
        // The tasks URL is built by RemoteResponse.getTasksUrl, so its layout is defined there.
        TasksListResponse res = userLoader.loadObject(RemoteResponse.getTasksUrl(pid, 0, Integer.MAX_VALUE, tapIndex), TasksListResponse.class);
        if(res  != null && res.tasks != null && res.tasks.length > 0) {
            for(Task remoteTask : res.tasks) {
                // Both timestamps are replaced in place with formatted text, so a Task returned
                // here no longer holds the raw numbers.
                remoteTask.createTime = AppUtils.formatDateTime(Long.valueOf(remoteTask.createTime).longValue());
                remoteTask.completeTime = AppUtils.formatDateTime(Long.valueOf(remoteTask.completeTime).longValue());
            }
        }
        return res;
    }
    
    /**
     * Delegates to getDeviceTasksList, so the times in the result are already formatted.
     */
    public TasksListResponse getFilteredDeviceTasksList(String pid, int tapIndex) {
        TasksListResponse res = getDeviceTasksList(pid, tapIndex);
        // The tasks array is rebuilt only when the response and its array are non-null.
        if(res != null && res.tasks != null) {
            LinkedList<Task> tasks = new LinkedList<Task>(Arrays.asList(res.tasks));
            tasks.iterator();
            res.tasks = tasks.toArray(new Task[tasks.size()]);
        }
        return res;
    }
    
    /**
     * Sends taskInfo with the request to the create-task URL for peerId and parses the result into
     * ResTasksInfo.
     */
    @SuppressWarnings("rawtypes")
    public ResTasksInfo createTasksOnRemote(final ReqTasksInfo taskInfo, String peerId) {
        URLLoader userLoader = URLLoader.getUserLoader();
        ResTasksInfo resTaskInfo = userLoader.loadObject(RemoteResponse.createTaskUrl(peerId), taskInfo, ResTasksInfo.class);
        return resTaskInfo;
    }
    
    /**
     * 绑定小米设备
     */
    public BindDeviceResponse bindXiaomiDevice(String name, String version, String os, String xmUserId) {
        // All four values go to RemoteResponse.bindXiaomiDeviceUrl, which builds the full binding
        // URL.
        URLLoader userLoader = URLLoader.getUserLoader();
        BindDeviceResponse res = userLoader.loadObject(RemoteResponse.bindXiaomiDeviceUrl(name, version, os, xmUserId), BindDeviceResponse.class);
        return res;
    }
    
    /**
     * pid, mac and key go to RemoteResponse.bindRemoteDeviceByUrl, which builds the binding URL.
     */
    public BindDeviceResponse bindRemoteDeviceByKey(String pid, String mac, String key) {
        URLLoader userLoader = URLLoader.getUserLoader();
        BindDeviceResponse res = userLoader.loadObject(RemoteResponse.bindRemoteDeviceByUrl(pid, mac, key),
                BindDeviceResponse.class);
        return res;
    }

	/**
	 * Unbinding returns the plain RemoteResponse, with no typed payload.
	 */
	public RemoteResponse unBindDevice(String pid) {
		URLLoader userLoader = URLLoader.getUserLoader();
		RemoteResponse response = userLoader.loadObject(RemoteResponse.unbindDeviceUrl(pid), RemoteResponse.class);
        return response;
	}
	
	/**
	 * devType is passed through to the space-query URL builder with pid.
	 */
	public RemainSpaceResponse queryDevicesSpace(String pid, String devType) {
        URLLoader userLoader = URLLoader.getUserLoader();
        RemainSpaceResponse response = userLoader.loadObject(RemoteResponse.queryDevicesSpaceUrl(pid, devType), RemainSpaceResponse.class);
        return response;
	}

    /**
     * tasks must be non-null; an empty list sends an empty tasks value.
     */
    public RemoteTaskOperationResponse pauseRemoteDownLoadTask(String pid, List<Task> tasks) {
        String url;
        URLLoader userLoader = URLLoader.getUserLoader();
        StringBuilder tasksBuilder = new StringBuilder();
        // Each task becomes "<id>_<state>" followed by a comma.
        for (Task task : tasks) {
            String formatedState = String.format("%s_%s", task.id, task.state);
            tasksBuilder.append(formatedState);
            tasksBuilder.append(",");
        }
        // Drops the final comma, e.g. tasks (7, state 1) and (9, state 0) give "7_1,9_0"; an empty
        // builder gives "".
        final String thunderCombineString = tasksBuilder.length() > 0 ? tasksBuilder.substring(0, tasksBuilder.length() - 1) : "";

        // ct is fixed at 6 for pause, start and delete alike.
        int category = 6;
        // Pause sends v=1 while start and delete send v=2; the joined task string is inserted
        // without further encoding.
        url = String.format(Locale.US, "http://homecloud.remote.parentco.example/pause?pid=%s&v=1&tasks=%s&ct=%s", pid,
                thunderCombineString, category);

        RemoteTaskOperationResponse res = userLoader.loadObject(url, RemoteTaskOperationResponse.class);
        return res;
    }

    /**
     * Wraps one task in a list so the single and batch forms build identical URLs.
     */
    public RemoteTaskOperationResponse pauseRemoteDownLoadTask(String pid, Task task) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        tasks.add(task);
        return pauseRemoteDownLoadTask(pid, tasks);
    }

    /**
     * Same task joining as the pause method, with the start path and v=2.
     */
    public RemoteTaskOperationResponse startRemoteDownLoadTask(String pid, List<Task> tasks) {
        String url;
        URLLoader userLoader = URLLoader.getUserLoader();

        StringBuilder tasksBuilder = new StringBuilder();
        for (Task task : tasks) {
            String formatedState = String.format("%s_%s", task.id, task.state);
            tasksBuilder.append(formatedState);
            tasksBuilder.append(",");
        }
        // "id_state" pairs joined by commas with the trailing comma removed; no tasks gives "".
        final String thunderCombineString = tasksBuilder.length() > 0 ? tasksBuilder.substring(0, tasksBuilder.length() - 1) : "";

        int category = 6;
        // pid and the joined tasks are formatted straight into the URL with ct fixed at 6.
        url = String.format(Locale.US, "http://homecloud.remote.parentco.example/start?pid=%s&v=2&tasks=%s&ct=%s", pid,
                thunderCombineString, category);

        RemoteTaskOperationResponse res = userLoader.loadObject(url, RemoteTaskOperationResponse.class);
        return res;

    }

    /**
     * Single-task form delegating to the batch start method.
     */
    public RemoteTaskOperationResponse startRemoteDownLoadTask(String pid, Task task) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        tasks.add(task);
        return startRemoteDownLoadTask(pid, tasks);
    }
    
    /**
     * Same task joining as pause and start, but the URL also asks for files to be deleted and
     * tasks not recycled.
     */
    public RemoteTaskOperationResponse deleteRemoteDownLoadTask(String pid, List<Task> tasks) {
        String url;
        URLLoader userLoader = URLLoader.getUserLoader();
        // Sets 120 * 1000, i.e. 120 seconds in milliseconds, on the user loader before the delete
        // request.
        userLoader.setSotimeout(120 * 1000);

        StringBuilder tasksBuilder = new StringBuilder();
        for (Task task : tasks) {
            String formatedState = String.format("%s_%s", task.id, task.state);
            tasksBuilder.append(formatedState);
            tasksBuilder.append(",");
        }
        final String thunderCombineString = tasksBuilder.length() > 0 ? tasksBuilder.substring(0, tasksBuilder.length() - 1) : "";

        // Same fixed ct value of 6 as pause and start.
        int category = 6;
        // deleteFile=true and recycleTask=false are fixed in the template, so callers cannot
        // choose to keep files.
        url = String.format(Locale.US,
                "http://homecloud.remote.parentco.example/del?pid=%s&v=2&tasks=%s&deleteFile=true&recycleTask=false&ct=%s", pid,
                thunderCombineString, category);

        RemoteTaskOperationResponse res = userLoader.loadObject(url, RemoteTaskOperationResponse.class);
        return res;
    }

    /**
     * Sends the comment as name-value pairs with the request instead of building a query string.
     */
    @SuppressWarnings("rawtypes")
	public CommentReponseInfo updateLoadComment(CommentUploadInfo commentObj) {

        URLLoader loader = new URLLoader();

        // Raw List, hence the rawtypes suppression; subject_id is the only field converted with
        // String.valueOf, and the others are passed as held.
        List params = new ArrayList();
        params.add(new BasicNameValuePair("subject_id", String.valueOf(commentObj.subject_id)));
        params.add(new BasicNameValuePair("subject_title", commentObj.subject_title));
        params.add(new BasicNameValuePair("subject_type", commentObj.subject_type));
        params.add(new BasicNameValuePair("content", commentObj.content));
        params.add(new BasicNameValuePair("sessionid", commentObj.sessionid));
        params.add(new BasicNameValuePair("userid", commentObj.userid));

        // The loadObject overload that takes the pair list and a result class, parsed into
        // CommentReponseInfo.
        CommentReponseInfo commentReponse = loader.loadObject(COMMENT_URL, params, CommentReponseInfo.class);

        return commentReponse;
    }
    
    /**
     * Sends one danmu entry as name-value pairs, with a fixed operation id and platform added.
     */
    @SuppressWarnings("rawtypes")
	public DanmuReponseInfo updataLoadDanmu(DanmuUploadInfo danmuObj) {
    	
    	URLLoader loader = new URLLoader();
    	
    	// timer goes out as text under "time"; the other entry fields are passed as held.
    	List params = new ArrayList();
    	params.add(new BasicNameValuePair("a", danmuObj.type));
    	params.add(new BasicNameValuePair("movieid", danmuObj.movieId));
    	params.add(new BasicNameValuePair("subid", danmuObj.subId));
    	params.add(new BasicNameValuePair("content", danmuObj.content));
    	params.add(new BasicNameValuePair("time", String.valueOf(danmuObj.timer)));
    	params.add(new BasicNameValuePair("sessionid", danmuObj.sessionid));
    	params.add(new BasicNameValuePair("userid", danmuObj.userid));
    	// "84" matches the clientoperationid carried in CLIENT_OPERATION_ID.
    	params.add(new BasicNameValuePair("operationid","84"));
    	params.add(new BasicNameValuePair("platform","android"));
    	

    	// Same pair-list loadObject overload as the comment upload.
    	DanmuReponseInfo danmuReponse = loader.loadObject(DANMUKU_PUSH_URL, params, DanmuReponseInfo.class);
    
    	return danmuReponse;
    }
    
    /**
     * 获取全部排行数据
     * @return 数据
     */
    public RankingInfo loadRankingData() {
        // Fixed ranking endpoint parsed directly into RankingInfo.
        URLLoader urlLoader = new URLLoader();
        RankingInfo rankingInfo = urlLoader.loadObject(RANKING_LIST_URL, RankingInfo.class);
        return rankingInfo;
    } 
    
    /**
     * Fills every ad URL: date host prefix, position id, movie id, channel id, Android id as pid,
     * channel id again as label, os release, screen size, app version and short-video flag.
     */
    private String formatAdUrl(String positionid, String movieid, String channelId, String movieType){
    	// Uses the app's recorded start time when positive, otherwise the current time, so every
    	// ad request in one session gets the same date prefix.
    	long currentTime = PhoneKankanApplication.initStartTime;
    	String adpid = AppUtils.getAndroidId();
        String mm;
        SimpleDateFormat adFormat = new SimpleDateFormat("yyyyMMdd.", Locale.getDefault());
        // The formatted value is an eight-digit year-month-day string plus a dot, in the device's
        // default locale.
        if(currentTime > 0){
       	 mm = adFormat.format(new Date(currentTime));
        }else{
        	mm = adFormat.format(new Date());
        }
        String sysver = AppVersionUtils.getVersionName();
        String os = android.os.Build.VERSION.RELEASE;
        String label = channelId;
        //短视频频道的广告为1，其他为0
        int mixCate = MovieType.isShortVideo(ChannelType.getMovieType(channelId)) ? 1 : 0;
        // Width then height joined by an upper-case X, e.g. 1080X1920.
        String dtype = String.format("%dX%d",
				DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight());
        // The order of these arguments must match the order of the slots in ADVERTISEMENT_URL.
        String url = String.format(Locale.US, ADVERTISEMENT_URL, mm, positionid, movieid, channelId, adpid, label, os, dtype, sysver, mixCate);
        return url;
    }
    
    /**
     * The last movie id that asked for a front ad; empty and "0" are never stored. These four
     * fields are read and written only by the four-argument getFrontPlayVideoAdvertisement.
     */
    private  String movieId = "";
    /**
     * When the last front-ad request finished, in epoch milliseconds; updated after every request
     * whatever the outcome.
     */
    private long lastQueryAdTime = 0;
    /**
     * Total length of the last non-empty ad reply in milliseconds, e.g. items of 15 and 30 seconds
     * give 45000; an empty reply leaves it unchanged.
     */
    private long lastAdTime = 0;
    /**
     * Counts repeat front-ad requests for the same movie that came after the previous ads had time
     * to finish; reset to 0 when the movie changes.
     */
    private int playTwoAdTimes = 0;
    
    /**
     * Simple form with no maxtime or ml; it marks the result as FLASH_AD and reports any non-200
     * status.
     */
    public Advertisement getFrontPlayVideoAdvertisement(String movieId, String channelId,String movieType) {
    	String url = formatAdUrl("2308", movieId,channelId, movieType);
        URLLoader urlLoader = new URLLoader();
        Advertisement info = (Advertisement) urlLoader.loadObject(url, Advertisement.class);
        if (info != null) {
            info.mAdType = Advertisement.AdType.FLASH_AD;
            info.movieId = movieId;
        }
        //添加广告请求返回状态码统计
        int statusCode = urlLoader.getStatusCode();
        // Only non-200 codes are reported, so successful requests produce no statistics call.
        if (statusCode != 200 ) {
        	AdExtralStatisticsUtil.reportStatusCode(statusCode);
        }
        return info;
    }
    
    /**
     * Adds maxtime by movie and timing; with fields at "", 0, 0, 0: first call for movie m1 sends
     * maxtime=0 and stores m1; ads of 15 and 30 seconds set 45000 ms.
     */
    public Advertisement getFrontPlayVideoAdvertisement(String movieId, String channelId, String movieType,long maxLength) {
    	
    	String url = formatAdUrl("2308", movieId,channelId, movieType);
    		   // A "0" id, or one unlike the stored movie, always takes the reset branch below.
    		   if(!"0".equals(movieId) && this.movieId.equals(movieId)){
    			   //如果请求时间和上次时间差大于广告的播放时长(多留3秒余量)，则按请求次数决定maxtime
    			   if (System.currentTimeMillis() - lastQueryAdTime > lastAdTime + 3 * 1000) {
    				 // Continuing the trace: a second m1 call 50 s later passes the 48-second test
    				 // (45000 + 3000) and, counter still 0, sends maxtime=0; the next such call
    				 // sends maxtime=20.
    				 if(playTwoAdTimes == 0){
    					 // 这里maxTime=0表示后台取出所有广告数据
    	    			   url += "&maxtime=0";
    				 }else{
    	    			   url += "&maxtime=20";
    				 }
    				 // The counter rises only on this branch.
    				 playTwoAdTimes++;
    			   }
    			   //如果请求时间和上次时间差小于广告的播放时长，已请求多次时取maxtime=20，否则取全部
    			   else{
    				  // Inside the window, a counter above 1 keeps maxtime=20; otherwise all ads
    				  // are requested again.
    				  if(playTwoAdTimes > 1){
    					  url += "&maxtime=20";
    				  }else{
    					  url += "&maxtime=0";
    				  }
    			   }
    			   
    		   }else{
        		// A new or "0" movie resets the counter, so the next repeat for that movie starts
        		// again with maxtime=0.
        		playTwoAdTimes = 0;
        	    // 这里maxTime=0表示后台取出所有广告数据
        	    url += "&maxtime=0";
        	    // Empty, null and "0" ids are not stored, so they never match on a later call.
        	    if (!TextUtils.isEmpty(movieId) && !"0".equals(movieId)) {
        			this.movieId = movieId; 	
        		}
               
    		   }
    	// ml is appended only for a positive maxLength; zero or negative leaves it out.
    	if(maxLength > 0){
    		url += "&ml="+maxLength;
    	}
        URLLoader urlLoader = new URLLoader();
        Advertisement info = (Advertisement) urlLoader.loadObject(url, Advertisement.class);
        // The returned ad is tagged FLASH_AD and stamped with the requested movie id before the
        // durations are summed.
        if (info != null) {
            info.mAdType = Advertisement.AdType.FLASH_AD;
            info.movieId = movieId;
            // 累计返回的各条广告时长
            if(info.items != null && info.items.length > 0){
            	// Null items are skipped in the sum, and the total is in seconds until it is
            	// multiplied to milliseconds below.
            	Advertisement.Item[] items = info.items;
            	// Reset before summing, so lastAdTime holds the length of this reply alone.
            	lastAdTime = 0;
            	for(Advertisement.Item item:items){
            		if(item != null){
            			lastAdTime += item.adTime;
            		}
            	}
            	// 广告播放时长转换成毫秒
            	lastAdTime = lastAdTime * 1000;
            }
        }
        //添加广告请求返回状态码统计
        int statusCode = urlLoader.getStatusCode();
        // Same status reporting as the simple overload.
        if (statusCode != 200 ) {
        	AdExtralStatisticsUtil.reportStatusCode(statusCode);
        }
        // Stamped after the request completes, so the next call's gap is measured from when this
        // reply returned.
        lastQueryAdTime = System.currentTimeMillis();
        return info;
    }
    
    /**
     * Returned untagged: mAdType and movieId are not set on pause ads, unlike front and offline
     * ads.
     */
    public Advertisement getPauseVideoAdvertisement(String movieId, String channelId, String movieType) {
    	String url = formatAdUrl("2496", movieId,channelId, movieType);
        URLLoader urlLoader = new URLLoader();
        Advertisement info = (Advertisement) urlLoader.loadObject(url, Advertisement.class);
        return info;
    }
    
    /**
     * Startup, quit and poster ads pass empty movie, channel and type values into formatAdUrl.
     */
    public Advertisement getStartupAdvertisement(){
    	String url = formatAdUrl("2497", "", "", "");
        URLLoader urlLoader = new URLLoader();
        Advertisement info = (Advertisement) urlLoader.loadObject(url, Advertisement.class);
        // 添加启动页广告请求返回状态码统计
        int statusCode = urlLoader.getStatusCode();
        // Captures whether the loader saw an empty result alongside the status code, before
        // reporting.
        boolean resultNull = urlLoader.isResultNull();
        boolean adImgUrlNull = info == null;
        // Reported on every call, success included, with the adImgUrlNull flag true whenever no
        // Advertisement was parsed.
        StartupAdExtralStatisticsUtil.reportRequestResult(statusCode, resultNull, adImgUrlNull);
        return info;
    }
    
    /**
     * Same empty-context URL as the startup ad, with its own position id and no status reporting.
     */
    public Advertisement getQuitAd(){
    	String url = formatAdUrl("2804", "", "", "");
        URLLoader urlLoader = new URLLoader();
        Advertisement info = (Advertisement) urlLoader.loadObject(url, Advertisement.class);
        return info;
    }
    
    /**
     * Differs from getPoster10Ad only in its position id.
     */
    public Advertisement getPoster6Ad(){
    	String url = formatAdUrl("2801", "", "", "");
        URLLoader urlLoader = new URLLoader();
        Advertisement info = (Advertisement) urlLoader.loadObject(url, Advertisement.class);
        return info;
    }
    
    /**
     * Same request shape as getPoster6Ad with a different position id.
     */
    public Advertisement getPoster10Ad(){
    	String url = formatAdUrl("2802", "", "", "");
        URLLoader urlLoader = new URLLoader();
        Advertisement info = (Advertisement) urlLoader.loadObject(url, Advertisement.class);
        return info;
    }
    
    /**
     * Tagged OFFLINE_AD when parsed; the movie id is not copied onto the result.
     */
    public Advertisement getOfflineAd(String movieId, String channelId, String movieType) {
    	String url = formatAdUrl("2803", movieId,channelId, movieType);
        URLLoader urlLoader = new URLLoader();
        Advertisement info = (Advertisement) urlLoader.loadObject(url, Advertisement.class);
        if (info != null) {
            // Lets later handling tell offline ads apart from the FLASH_AD front ads.
            info.mAdType = Advertisement.AdType.OFFLINE_AD;
        }
        return info;
    }
    
    /**
     * 获取实时字幕接口
     */
    public VideoCaptionList getCaption(String gcid,String cid,String userId){
    	// The three values are inserted as given with the default locale, in gcid, cid, userid
    	// order.
    	String url = String.format(CAPTION_URL, gcid,cid,userId);
        URLRequest request = new URLRequest(url);
        URLLoader urlLoader = new URLLoader();
        VideoCaptionList captionInfo = (VideoCaptionList) urlLoader.loadObject(request, VideoCaptionList.class);
        return captionInfo;
    }
    
    public MovieList getRandomVideoList(){
    	String osver = android.os.Build.VERSION.RELEASE; // 设备版本
        String productver = AppVersionUtils.getVersionName(); // 应用版本号
        // Takes the product version from AppVersionUtils rather than AppUtils, unlike the category
        // URLs.
        String url = String.format(RANDOM_VIDEO_URL, osver, productver);
        URLRequest request = new URLRequest(url);
        
        URLLoader urlLoader = new URLLoader();
        MovieList res = (MovieList) urlLoader.loadObject(request, new TypeToken<Response<MovieList>>() {}.getType());
        return res;
    }
    
    public HotSearchWordData getHotSearchWord(){
    	// Fixed endpoint parsed directly into HotSearchWordData, separate from the ranked hot
    	// words of getSearchHot.
    	URLRequest request = new URLRequest("http://pad.vodsite.example/android/hot_search_keys.json");
        URLLoader urlLoader = new URLLoader();
        HotSearchWordData res = (HotSearchWordData) urlLoader.loadObject(request, HotSearchWordData.class);
        return res;
    }

}
