/*
 * Finds a SearchKeyword row by its keyword column through the base DAO's single-field findBy.
 */
package com.alnolia.data.local;

public class SearchKeywordDao extends BaseDao<SearchKeyword> {

    public SearchKeywordDao() {
        super(SearchKeyword.class);
    }

    /**
     * 通过关键字找记录
     *
     * @param keyword 关健字
     * @return SearchKeyword
     */
    public SearchKeyword findByKeyword(String keyword) {
        return findBy("keyword", keyword);
    }
}
