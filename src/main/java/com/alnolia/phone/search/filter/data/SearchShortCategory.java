/*
 * Deserialized search data: one filter for the sort orders plus an array of further filters.
 */
package com.alnolia.phone.search.filter.data;

import java.io.Serializable;

/**
 * 短视频搜索的排序与过滤条件（search4android.php 的 data）
 */
public class SearchShortCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The sort options, held as a single filter group.
     */
    public SearchShortFilter orders;

    public SearchShortFilter[] filter;
}
