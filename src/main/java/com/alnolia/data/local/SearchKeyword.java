/*
 * Row entity storing one search keyword as non-null text, looked up by value in SearchKeywordDao.
 */
package com.alnolia.data.local;

/**
 * 查询关键字
 */
public class SearchKeyword extends BaseInfo {

    /** 关键字 */
    @DbField(type = DbField.DataType.TEXT, isNull = false)
    public String keyword;

    @Override
    public String toString() {
        return "[keyword=" + keyword + "]";
    }
}
