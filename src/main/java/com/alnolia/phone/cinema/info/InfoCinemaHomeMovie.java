package com.alnolia.phone.cinema.info;

/**
 * One movie on the home page, shown in list cells and header posters.
 */
public class InfoCinemaHomeMovie {

    public long movieId;    // 影片ID

    public String image;    // 图片

    public String title;    // 标题

    public String subTitle;

    public String score;    // 分数

    /**
     * Filled in by CinemaHomeListAdapter with the group's name for the row header.
     */
    public String groupTitle;

}
