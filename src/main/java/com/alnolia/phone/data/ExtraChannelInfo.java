/*
 * A plain holder for an extra channel's title, URL and type strings.
 */
package com.alnolia.phone.data;

public class ExtraChannelInfo {
    public String title;
    public String url;
    public String type;
}
