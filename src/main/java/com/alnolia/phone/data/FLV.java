/*
 * A serializable record of one episode: its ids, length, title, index, flags, play count and
 * screenshot, plus the FLVPlayUrl entries that belong to it.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class FLV implements Serializable {
    public String movie_id;
    public int movie_type;
    public int has_mp4;
    public String movie_length;
    public String episode_title;
    public int episode_index;
    public String can_be_downloaded;
    public int chaptertype;

    /**
     * 热播值
     */
    public String playtimes;
    /**
     * 截图
     */
    public String img;

    public FLVPlayUrl[] urls;
}
