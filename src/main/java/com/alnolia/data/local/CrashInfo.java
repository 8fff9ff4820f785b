/*
 * One crash report row with log, version and time text columns, each starting as an empty string.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class CrashInfo extends BaseInfo {
    @DbField(isNull = true, name = "", type = DataType.TEXT)
    public String         log     = "";

    @DbField
    public String        version = "";
    
    @DbField
    public String time ="";
}
