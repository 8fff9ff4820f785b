/*
 * Row entity holding one search result's content text and, in search_keyword_id, the id of the
 * SearchKeyword row it belongs to.
 */
package com.alnolia.data.local;

/**
 * 查询结果
 */
public class SearchResult extends BaseInfo {

    /** 查询结果 */
    @DbField(type = DbField.DataType.TEXT, isNull = false)
    public String content;

    /** 查询关键字ID */
    @DbField(name = "search_keyword_id", type = DbField.DataType.INTEGER, isNull = false)
    public long searchKeywordId;

    @Override
    public String toString() {
        return "[content=" + content + " keyId=" + searchKeywordId + "]";
    }
}
