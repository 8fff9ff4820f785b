/*
 * A custom channel row with a required index, title and url and an optional icon; toString prints
 * all four.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class DefineChannelInfo extends BaseInfo {
    /**
     * createTable wraps every column name in backticks, which lets the keyword index serve as a
     * column name.
     */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int index;
    
    @DbField(isNull = false, type = DataType.TEXT)
    public String title;

    @DbField(isNull = true, type = DataType.TEXT)
    public String icon;

    @DbField(isNull = false, type = DataType.TEXT)
    public String url;

    @Override
    public String toString() {
        return "[index=" + index + " title=" + title + " icon=" + icon + " url=" + url + "]";
    }
}
