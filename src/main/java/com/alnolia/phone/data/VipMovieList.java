/*
 * Result page with a total count and flat VipMovie entries. This nested VipMovie is a different
 * class from the top-level VipMovie, so imports must pick the right one.
 */
package com.alnolia.phone.data;

public class VipMovieList {
    public int totalNum;

    public VipMovie[] movieResultList;

    public static class VipMovie {
        public int movieId;

        public String movieName;

        public String movieEnName;

        public String movieDesc;

        public String image;

        public double movieScore;

        public int productId;

        public int productType;

        public int movieStatus;

        public int hasBlueray; //是否有蓝光
    }
}
