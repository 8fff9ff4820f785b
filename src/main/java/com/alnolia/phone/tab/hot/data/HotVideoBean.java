/*
 * Holds a list of hot videos and an album ID; HotVideoPlayer copies videoid, title, url_play,
 * display_level and playType from each HotVideo into FloatVideoData.
 */
package com.alnolia.phone.tab.hot.data;

import java.io.Serializable;
import java.util.List;

public class HotVideoBean extends BaseHotBean implements Serializable {

    public List<HotVideo> video_list;

    public String albumid; // 专辑ID

    public static class HotVideo implements Serializable {
        public String videoid; // 视频ID

        public String title; // 视频标题

        public String album_title; // 专辑标题

        public String albumid; // 专辑id

        public String img; // 视频缩略图

        public String playtime; // 视频时长

        public String playtimes; // 播放次数

        public String url_play;

        /**
         * These defaults (-1, 0, -1) are the values used when the parsed data leaves the fields
         * unset.
         */
        public int playType = -1; // 记录视频播放类型

        public int display_level = 0; // 各路视频的 display_level 字段

        public int isCollected = -1; // 该视频是否存在于【我的收藏】中
    }
}
