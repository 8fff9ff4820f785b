/*
 * A generic reply wrapper that pairs an "rtn" code with a typed data payload.
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

public class KonkaUserResponse<DataType> {
    @SerializedName("rtn")
    public int code;

    public DataType data;
}
