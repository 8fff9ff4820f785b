/*
 * Binds SearchResult to the base DAO without adding any queries.
 */
package com.alnolia.data.local;

/**
 * 查询结果Dao
 */
public class SearchResultDao extends BaseDao<SearchResult> {

    public SearchResultDao() {
        super(SearchResult.class);
    }

}
