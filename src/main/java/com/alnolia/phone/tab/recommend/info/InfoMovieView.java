/*
 * Flattens an InfoMovie and its block's display settings into one item that the list rows bind.
 * The constructor copies the item's fields by reference, while the block fields start empty and
 * are filled in by the caller. Fields the constructor does not list, such as albumid (-1),
 * album_title and index, keep their defaults. RecommendListItemView reads block_title to decide
 * whether a header shows.
 */
package com.alnolia.phone.tab.recommend.info;

public class InfoMovieView extends InfoMovie {
    public String block_id;

    public String block_title;

    public boolean have_more;

    /** 块类型 **/
    public String block_config_type;

    public char block_type;

    public String more_link;

    public InfoHotWords[] hot_words;
    
    public boolean is_heng_tu;

    public InfoMovieView(InfoMovie source) {
        this.bitrate = source.bitrate;
        this.is_topic = source.is_topic;
        this.is_vip = source.is_vip;
        this.kankan_type = source.kankan_type;
        this.movieid = source.movieid;
        this.poster = source.poster;
        this.productId = source.productId;
        this.rating = source.rating;
        this.s_title = source.s_title;
        this.title = source.title;
        this.topicid = source.topicid;
        this.type = source.type;
        this.videoid = source.videoid;
        this.subtitle = source.subtitle;
        this.is_top = source.is_top;
        this.action = source.action;
        this.target = source.target;
    }

}
