/*
 * Extra instruction attached to VIP data: extraType holds one of the TYPE_ codes, and extraResult
 * and extraMsg carry its payload.
 */
package com.alnolia.phone.data;

public class VipExtra {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_SHOWMSG = 1;
    public static final int TYPE_TO_LOGIN = 2;

    //返回该字段不作处理，只获取用户信息
    public static final int TYPE_GETUSERINFO = 3;

    public int extraType;

    public String extraResult;

    public String extraMsg;
}
