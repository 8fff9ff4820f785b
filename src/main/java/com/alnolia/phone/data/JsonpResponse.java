/*
 * A generic reply wrapper that pairs a typed data payload with the "rtn" code; the RTN_ constants
 * name the codes 0, 11 and 13.
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

public class JsonpResponse<DataType> {
    public static final int RTN_SUC = 0;
    public static final int RTN_ERROR_NOTLOGIN = 11;
    public static final int RTN_ERROR_MSG = 13;

    public DataType data;
    @SerializedName("rtn")
    public int returnCode;

}
