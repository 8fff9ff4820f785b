package com.alnolia.data;

/**
 * 影片类型代码：长视频 1~7，短视频 101~106
 */
public class MovieType {
    public static final int MOVIE = 1;
    public static final int TELEPLAY = 2;
    public static final int TV = 3;
    public static final int ANIME = 4;
    public static final int DOCUMENTARY = 5;
    public static final int VMOVIE = 7;

    public static final int YULE = 101;
    public static final int VIDEO = 102;
    public static final int MTV = 103;
    public static final int JOKE = 104;
    public static final int LIFE = 105;
    public static final int BEAUTY = 106;

    /**
     * 短视频（娱乐、新闻、音乐、搞笑等）为 101~106
     */
    public static boolean isShortVideo(int type) {
        return type >= YULE && type <= BEAUTY;
    }

    /**
     * 类型的显示名称，未知类型返回空串
     */
    public static String getName(int type) {
        switch (type) {
            case MOVIE:
                return "电影";
            case TELEPLAY:
                return "电视剧";
            case TV:
                return "综艺";
            case ANIME:
                return "动漫";
            case DOCUMENTARY:
                return "纪录片";
            case VMOVIE:
                return "网络电影";
            case YULE:
                return "娱乐";
            case VIDEO:
                return "新闻";
            case MTV:
                return "音乐";
            case JOKE:
                return "搞笑";
            case LIFE:
                return "生活";
            case BEAUTY:
                return "美女";
            default:
                return "";
        }
    }
}
