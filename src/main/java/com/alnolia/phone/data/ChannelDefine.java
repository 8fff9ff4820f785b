/*
 * Describes one subscribable channel entry; isCheck is set on the client, not read from the
 * service.
 */
package com.alnolia.phone.data;

/**
 * 可订阅频道（channel_3_0.json 的 data 项）
 */
public class ChannelDefine {
    public int index;
    public String icon;
    public String title;
    public String url;

    /** 客户端标记：是否已订阅 */
    public boolean isCheck;
}
