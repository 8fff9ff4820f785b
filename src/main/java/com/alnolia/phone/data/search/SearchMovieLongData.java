/*
 * Describes one long-video search hit: its ids, display flags, cast, year, poster and score, and
 * the sites that carry it. Each Sites entry holds a site's name, logo and link with its own array
 * of SiteEpisode items, and default_site picks one index of that sites array.
 */
package com.alnolia.phone.data.search;

/**
 * 搜索结果中的长视频，含各来源站点及其剧集
 */
public class SearchMovieLongData {
    public int id;

    public int type;

    /** 1 为 VIP 影片 */
    public int vip;

    /** 列表的展示样式：1 普通剧集，2 综艺 */
    public int display_type;

    /** 客户端选中的来源站点（sites 的下标） */
    public int default_site;

    public String title;

    public String actorName;

    public String[] actors;

    public String year;

    public String poster;

    public double score;

    public Sites[] sites;

    public static class Sites {
        public int id;

        /** 站点标识，含 "kankan" 的站点在客户端内打开详情 */
        public String site;

        public String siteName;

        public String siteLogo;

        public String url;

        public SiteEpisode[] episode;
    }

    public static class SiteEpisode {
        public String episode;

        public String subtitle;

        public String url;

        public String subid;

        /** 客户端生成的“更多”项 */
        public boolean total_episode;

        public SiteEpisode() {
        }
    }
}
