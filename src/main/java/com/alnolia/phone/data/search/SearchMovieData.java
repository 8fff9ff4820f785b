/*
 * Holds one search response as two arrays, long results and short results, plus the paging counts
 * for short videos.
 */
package com.alnolia.phone.data.search;

/**
 * 搜索结果（search4android.php 的 data）：长视频与短视频两组
 */
public class SearchMovieData {
    public SearchMovieLongData[] itemsLong;

    public SearchMovieShortData[] itemsShort;

    /** 短视频总数 */
    public int shortTotal;

    /** 短视频总页数 */
    public int totalPages;
}
