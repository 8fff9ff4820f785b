/*
 * Array of sub-items for a VIP title, each with an id, a type, two URL fields, chapter data,
 * length, file size and a free flag.
 */
package com.alnolia.phone.data;

public class VipEpisodeList {
    public VipSubEpisode[] submovieList;

    public static class VipSubEpisode {
        public int subId;

        public int type;

        public String rurl;

        public String url;

        public int chapterType;

        public String chapterTitle;

        public int length;

        public int filesize;

        public int free;
    }
}
