/*
 * Holds one short-video search hit with its ids, type, title and image address.
 */
package com.alnolia.phone.data.search;

/**
 * 搜索结果中的短视频
 */
public class SearchMovieShortData {
    public int id;

    public int movieid;

    public int type;

    /** 标题，可能带 HTML 标记 */
    public String title;

    public String img;
}
