/*
 * Holds the reply to a play-link lookup: a success count, a string of IDs that could not be
 * resolved, and one entry per video with its list of play URLs.
 */
package com.alnolia.phone.tab.hot.data;

import java.util.List;

public class HotVideoLinksBean {
    public int allnums = 0; // 返回请求中成功的数量
    public String unknow_ids;// 返回不能请求到信息的视频id字符串
    public List<HotVideoLink> data;
    public class HotVideoLink {
        public String episode_title; //原始视频标题
        public String videoid; //原始视频id
        public String img; // 视频的缩略图
        public int play_times=0; //播放次数
        public int type=-1;// 视频的播放类型
        public List<Url> urls;
    }
    public class Url {
        public String url_play; // 视频的播放地址
        public int display_level = 0;
    }
    
    /**
     * The ID string is appended exactly as given, with no encoding, so callers must pass it in the
     * form the service expects.
     */
    public static String getRequestUrlFromIds(String ids) {
        return "http://api.pad.media.example/playLink.php?type=video&movieid_str=" + ids;
    }
}
