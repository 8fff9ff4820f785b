/*
 * Serializable model of one title as received from the server, plus static helpers that turn ids
 * and numeric type codes into request URLs. Each helper fills one of the private templates with
 * String.format, taking the OS release from Build.VERSION and the app version from AppUtils.
 * MovieType.isShortVideo and the codes 101 to 106 decide which template is used and which type and
 * mod words go in. The instance poster methods pick a source path from poster, v_poster or
 * flvs.img and pass it to the static getPosterUrl.
 */
package com.alnolia.phone.data;

import android.os.Build;
import android.text.TextUtils;

import com.alnolia.data.MovieType;
import com.alnolia.phone.settings.AppUtils;

import java.io.Serializable;
import java.util.Locale;

public class Movie implements Serializable {
    /**
     * Fixed so that instances serialized earlier stay readable; changing it makes previously
     * serialized objects fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each template below is filled with String.format, so every %s receives one argument in the
     * order the caller passes them.
     */
    private static final String POSTER_TEMPLATE_URL = "http://images.movie.cyvolio.com/gallery%s";

    private static final String NEWS_POSTER_TEMPLATE_URL = "http://ipad.img.alnolia.com/video/250x188%s";

    private static final String MTV_POSTER_TEMPLATE_URL = "http://ipad.img.alnolia.com/music/250x188%s";

    private static final String VIP_EPISODE_TEMPLATE_URL = "http://auth.vip.alnolia.com/vod/getSubMovieInfo?movieId=%s";

    private static final String VIP_TEMPLATE_URL =
            "http://busi.vip.alnolia.com/movie/getMovieInfo?movieId=%s&s=250x350&userId=%s";

    private static final String DETAIL_TEMPLATE_URL =
            "http://api.pad.kankan.com/api.php?movieid=%s&type=%s&mod=%s&os=%s&osver=%s&productver=%s";

    private static final String MOVIE_COMMENT_URL =
            "http://ios.api.t.alnolia.com/weibo_list_android.json";

    private static final String MOVIE_DANMUKU_URL = "http://point.api.t.alnolia.com/danmu_client.json";

    public int id;

    public String movie_id;

    public String title;

    public String year;

    public String area;

    public String[] actors;

    public String actorName;

    public String[] directors;

    public String directorName;

    public String poster;

    /**
     * Fallback poster path, read only when poster is empty, and then prefixed with "/".
     */
    private String v_poster;

    public String[] tags;

    public double score;

    public String intro;

    public int episodeCount;

    public int totalEpisodeCount;

    public String updateMethod = "not update";

    /**
     * Its img, when not null, takes priority over both poster fields in getShortVideoPosterUrl.
     */
    public FLV flvs;

    public int type;

    public int displayType;

    public int displayType2;

    /**
     * -1 means unknown; only the value 1 counts as finished in isUpdateFinished.
     */
    public int isFinished = -1;

    public Boolean include_vip = false;

    public String label;

    public String singleIntro;

    public int movie_type;

    public String attract;

    public String can_be_downloaded;

    private boolean downloadable;

    public String bitrate;

    public String versionInfo;

    public String play_times = "";

    public int productId;

    public double price;

    public int validTime;

    public int expiresTime;

    public int saleTime;

    public boolean isTrailer;
    

    public String getPosterUrl() {
        // A null or empty poster falls back to v_poster: v_poster "a.jpg" becomes "/a.jpg", which
        // getPosterUrl then expands with the template chosen by type.
        String url = TextUtils.isEmpty(this.poster) ? "/" + this.v_poster : this.poster;
        return getPosterUrl(url, type);
    }

    /**
     * 短视频海报地址
     * 
     * @param type
     * @return
     */
    public String getShortVideoPosterUrl(int type) {
        String url = TextUtils.isEmpty(this.poster) ? "/" + this.v_poster : this.poster;
        // flvs.img wins over both poster fields when present; otherwise the same fallback as
        // getPosterUrl() applies.
        return getPosterUrl(flvs != null && flvs.img != null ? flvs.img : url, type);
    }

    /**
     * Expands a relative path into a full URL; null, or any value not starting with "/", is
     * returned unchanged. Example: ("/p.jpg", 103) fills MTV_POSTER_TEMPLATE_URL, ("/p.jpg", 101)
     * fills NEWS_POSTER_TEMPLATE_URL, and ("/p.jpg", 5) fills POSTER_TEMPLATE_URL.
     */
    public static String getPosterUrl(String source_path, int type) {
        String url = null;
        String option = null;
        if (null != source_path && source_path.startsWith("/")) {
            url = source_path;
        } else {
            // 非相对路径原样返回
            return source_path;
        }
        // Codes 101, 102, 104 and 105 share the news template and 103 has its own; 106 and every
        // other code fall to the default.
        switch (type) {
            case 101:
            case 102:
            case 104:
            case 105:
                option = NEWS_POSTER_TEMPLATE_URL;
                break;
            case 103:
                option = MTV_POSTER_TEMPLATE_URL;
                break;
            default:
                option = POSTER_TEMPLATE_URL;
                break;
        }

        if (MovieType.isShortVideo(type)) {
            if (url.startsWith("/")) {
                url = String.format(Locale.US, option, url);
            } else {
                url = null;
            }
        } else if (url.startsWith("/")) {
            url = String.format(Locale.US, option, url);
        }

        return url;
    }

    /**
     * 获取详情地址
     * 
     * @param userId
     * @param id
     * @return
     */
    public static String getDetailUrlFromId(String userId, int type, int id, boolean isBuy) {
        // Stays null when type is a short video outside 101 to 106, or when anything in the try
        // block throws; the exception is only printed.
        String detailUrl = null;
        try {
            String osVersion = Build.VERSION.RELEASE;
            String appVersion = AppUtils.getAppVersionName();
            // isBuy takes precedence over type: the VIP template receives id and userId, and type
            // is ignored.
            if (isBuy) {
                detailUrl = String.format(Locale.US, VIP_TEMPLATE_URL, id, userId);
            } else if (!MovieType.isShortVideo(type)) {
                detailUrl = String.format(Locale.US, DETAIL_TEMPLATE_URL, id, "movie", "detail", "az",
                        osVersion, appVersion);
            } else {
                // Short-video codes 101, 102, 104, 105 and 106 are sent as "video", and 103 as
                // "music".
                if (102 == type || 101 == type
                        || 104 == type || 105 == type || 106 == type) {
                    detailUrl = String.format(Locale.US, DETAIL_TEMPLATE_URL, id, "video", "detail",
                            "az", osVersion, appVersion);
                } else if (103 == type) {
                    detailUrl = String.format(Locale.US, DETAIL_TEMPLATE_URL, id, "music", "detail", "az",
                            osVersion, appVersion);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return detailUrl;
    }

    /**
     * 推荐
     * 
     * @param id
     * @param type
     * @return
     */
    public static String getMovieRecommendUrl(int id, int type) {
        String url = null;
        String osVersion = Build.VERSION.RELEASE;
        String appVersion = AppUtils.getAppVersionName();
        // Code 103 always uses "music"; every other code gets "video" or "movie" depending on
        // isShortVideo, always with mod "relate".
        if (103 == type) {
            url = String.format(Locale.US, DETAIL_TEMPLATE_URL, id, "music", "relate", "az", osVersion,
                    appVersion);
        } else {
            url = String.format(Locale.US, DETAIL_TEMPLATE_URL, id,
                    (MovieType.isShortVideo(type) ? "video" : "movie"), "relate", "az", osVersion,
                    appVersion);
        }
        return url;
    }

    /**
     * 获取剧集列表地址
     * 
     * @param id
     * @param excludeVip
     * @return
     */
    public static String getEpisodesUrlFromId(int type, int id, boolean excludeVip) {
        String url = null;
        String osVersion = Build.VERSION.RELEASE;
        String appVersion = AppUtils.getAppVersionName();
        String subdetailType = excludeVip ? "vip_subdetail" : "subdetail";
        // Short-video types get no episode URL, so the method returns null for them.
        if (!MovieType.isShortVideo(type)) {
            // With excludeVip set, the VIP episode template is filled with id alone; otherwise
            // DETAIL_TEMPLATE_URL receives "movie" and "subdetail".
            if (excludeVip) {
                url = String.format(Locale.US, VIP_EPISODE_TEMPLATE_URL, id);
            } else {
                url = String.format(Locale.US, DETAIL_TEMPLATE_URL, id, "movie", subdetailType, "az",
                        osVersion, appVersion);
            }
        }
        return url;
    }

    /**
     * 获取评论地址
     * 
     * @param id
     * @param type
     * @param page
     * @return
     */
    public static String getMovieCommentUrl(int id, int type, int page) {
        String url = null;
        // The two branches build the same query and differ only in channel; page size is fixed at
        // 14, and page is inserted exactly as given.
        if (MovieType.isShortVideo(type)) {
            String channel = "video";
            url =
                    MOVIE_COMMENT_URL + "?channel=" + channel + "&id=" + id + "&perpage=14"
                            + "&page=" + page;
        } else {
            String channel = "movie";
            url =
                    MOVIE_COMMENT_URL + "?channel=" + channel + "&id=" + id + "&perpage=14"
                            + "&page=" + page;
        }
        return url;
    }

    /**
     * 获取弹幕地址
     * 
     * @param rec_subid
     * @param start
     * @param end
     * @return
     */
    public static String getMovieDanmukuUrl(int rec_subid, int start, int end) {
        // Plain concatenation with no encoding. For example, (7, 0, 60) ends in
        // ?a=show&subid=7&start=0&end=60&jsobj=danmuobj.
        String url = MOVIE_DANMUKU_URL + "?a=show&subid=" + rec_subid + "&start=" + start + "&end="
                + end + "&jsobj=danmuobj";
        return url;
    }

    /**
     * 全集是否更新完毕
     * @return
     */
    public boolean isUpdateFinished(){
        return isFinished == 1;
    }
    
    /**
     * 判断是否支持下载
     * 
     * @return
     */
    public boolean isDownloadable() {
        // Reads the private boolean flag, not the can_be_downloaded string; the two are separate
        // fields.
        return downloadable;
    }
    
    
}
