/*
 * Related-content response for one title: a count for each list, the RecommendInfo lists, FLV
 * arrays and a page number.
 */
package com.alnolia.phone.data;

public class RecommendResponse {
    public int id;

    public String movie_id;

    public String albumid;

    public int total_count;

    public int total_actor_count;

    public int total_director_count;

    public String title;

    public RecommendInfo data;

    public FLV[] flvs;

    public FLV[] videos;

    public int page;
}
