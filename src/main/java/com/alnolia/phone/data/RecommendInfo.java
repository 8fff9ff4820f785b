/*
 * Three Movie arrays: general items, items by actor and items by director.
 */
package com.alnolia.phone.data;

public class RecommendInfo {
    public Movie[] items;

    public Movie[] actor_items;

    public Movie[] director_items;
}
