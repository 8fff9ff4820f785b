/*
 * Home page response whose data block holds the movie types, the header posters, the new-release
 * and hot-ranking lists and any extra modules.
 */
package com.alnolia.phone.cinema.info;

import com.alnolia.phone.data.JsonpResponse;

/*******************************************************************************
 * 文件描述：首页数据
 *******************************************************************************/
public class InfoCinemaHome extends JsonpResponse<InfoCinemaHome.Data> {

    /*　数据结构 */
    public static class Data {

        public InfoCinemaType[] movieTypes;

        public InfoCinemaHomeMovie[] headlinePics;

        public InfoCinemaHomeMovie[] newRelease;

        public InfoCinemaHomeMovie[] hotVodRank;

        /**
         * Can be null or empty; CinemaHomeListAdapter checks for both before looping.
         */
        public InfoCinemaHomeExtra[] modules;

    }

}
