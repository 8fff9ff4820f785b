/*
 * VIP movie entry holding a price and product ids, with a nested MovieInfo whose area, directors
 * and actors all use the Actor shape of id, name and pinyin.
 */
package com.alnolia.phone.data;

/**
 * vip 电影
 * 
 */
public class VipMovie {

    public double price;

    public MovieInfo movieInfo;

    /**
     * Starts as MOVIE_STATE_STATE_TRY (0) and keeps that value unless it is assigned
     * MOVIE_STATE_STATE_ALL.
     */
    public int movieStatusForUser = VipMovie.MOVIE_STATE_STATE_TRY;

    public int productId;

    public int productType;

    //试看电影
    public static final int MOVIE_STATE_STATE_TRY = 0;

    //所有电影
    public static final int MOVIE_STATE_STATE_ALL = 1;

    public static class MovieInfo {
        public String foreignName;

        public String movieName;

        public int movieId;

        public Actor area;

        public Type[] type;

        public String ratingCount;

        public String rating;

        public Actor[] director;

        public Actor[] actor;

        public int year;

        public String description;

        public String screenshotUrl;

        /**
         * Holds 1 until it is assigned another value.
         */
        public int hasVipMobileCP = 1;

        public int hasBlueray; //是否有蓝光
    }

    public static class Actor {
        public int id;

        public String name;

        public String pinyin;
    }

    public static class Type {

        public String name;

        public String type;

    }
}
