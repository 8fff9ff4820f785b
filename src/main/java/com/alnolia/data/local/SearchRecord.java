/*
 * Row entity holding one search-history string in the non-null record column.
 */
package com.alnolia.data.local;

/**
 * 查询记录
 */
public class SearchRecord extends BaseInfo {

    /** 查询记录 */
    @DbField(type = DbField.DataType.TEXT, isNull = false)
    public String record;

    @Override
    public String toString() {
        return "[record=" + record + "]";
    }

}
