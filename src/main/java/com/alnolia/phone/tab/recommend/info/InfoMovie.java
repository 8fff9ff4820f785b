/*
 * Extends the shared item fields with a rating, subtitles, VIP and topic flags and album data;
 * albumid stays -1 until it is set.
 */
package com.alnolia.phone.tab.recommend.info;

public class InfoMovie extends InfoHotBase {
    public String rating;
    public String s_title;
    public boolean is_topic;
    public boolean is_vip;
    public String kankan_type;
    public int type;
    public String bitrate;
    public String subtitle;
    public boolean is_top;
    public int albumid = -1;
    public String album_title;
}
