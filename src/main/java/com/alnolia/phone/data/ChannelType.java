/*
 * Converts between three forms of a channel: its identifier string, its display name and a
 * MovieType code. The mappings are not symmetric. getMovieType maps both "anime" and "children" to
 * ANIME, and getName(int) turns ANIME back into "anime". "vip" and "ranking" have display names
 * but no type code.
 */
package com.alnolia.phone.data;

import com.alnolia.data.MovieType;

/**
 * 频道标识（如 "teleplay"）与显示名称、影片类型代码之间的转换
 */
public class ChannelType {

    /**
     * 频道标识对应的显示名称，未知频道原样返回
     */
    public static String getName(String channelType) {
        if (channelType == null) {
            return "";
        }
        if (channelType.equals("movie")) {
            return "电影";
        } else if (channelType.equals("teleplay")) {
            return "电视剧";
        } else if (channelType.equals("tv")) {
            return "综艺";
        } else if (channelType.equals("anime")) {
            return "动漫";
        } else if (channelType.equals("documentary")) {
            return "纪录片";
        } else if (channelType.equals("vmovie")) {
            return "网络电影";
        } else if (channelType.equals("children")) {
            return "少儿";
        } else if (channelType.equals("yule")) {
            return "娱乐";
        } else if (channelType.equals("video")) {
            return "新闻";
        } else if (channelType.equals("mtv")) {
            return "音乐";
        } else if (channelType.equals("joke")) {
            return "搞笑";
        } else if (channelType.equals("life")) {
            return "生活";
        } else if (channelType.equals("beauty")) {
            return "美女";
        } else if (channelType.equals("vip")) {
            return "VIP";
        } else if (channelType.equals("ranking")) {
            return "排行榜";
        }
        // Any unknown identifier is returned unchanged, so the caller still has text to show.
        return channelType;
    }

    /**
     * 影片类型代码对应的频道标识（广告请求的 channelid），未知类型返回空串
     */
    public static String getName(int movieType) {
        switch (movieType) {
            case MovieType.MOVIE:
                return "movie";
            case MovieType.TELEPLAY:
                return "teleplay";
            case MovieType.TV:
                return "tv";
            case MovieType.ANIME:
                return "anime";
            case MovieType.DOCUMENTARY:
                return "documentary";
            case MovieType.VMOVIE:
                return "vmovie";
            case MovieType.YULE:
                return "yule";
            case MovieType.VIDEO:
                return "video";
            case MovieType.MTV:
                return "mtv";
            case MovieType.JOKE:
                return "joke";
            case MovieType.LIFE:
                return "life";
            case MovieType.BEAUTY:
                return "beauty";
            default:
                return "";
        }
    }

    /**
     * 频道标识对应的影片类型代码，未知频道返回 0
     */
    public static int getMovieType(String channelType) {
        if (channelType == null) {
            return 0;
        }
        if (channelType.equals("movie")) {
            return MovieType.MOVIE;
        } else if (channelType.equals("teleplay")) {
            return MovieType.TELEPLAY;
        } else if (channelType.equals("tv")) {
            return MovieType.TV;
        } else if (channelType.equals("anime") || channelType.equals("children")) {
            return MovieType.ANIME;
        } else if (channelType.equals("documentary")) {
            return MovieType.DOCUMENTARY;
        } else if (channelType.equals("vmovie")) {
            return MovieType.VMOVIE;
        } else if (channelType.equals("yule")) {
            return MovieType.YULE;
        } else if (channelType.equals("video")) {
            return MovieType.VIDEO;
        } else if (channelType.equals("mtv")) {
            return MovieType.MTV;
        } else if (channelType.equals("joke")) {
            return MovieType.JOKE;
        } else if (channelType.equals("life")) {
            return MovieType.LIFE;
        } else if (channelType.equals("beauty")) {
            return MovieType.BEAUTY;
        }
        // Null, "vip", "ranking" and any unknown identifier all give 0.
        return 0;
    }
}
