/*
 * Holds a content item's ids, title and poster address.
 */
package com.alnolia.phone.tab.recommend.info;

public class InfoBase {
    public int productId;
    public String videoid;
    public String movieid;
    public String topicid;
    public String title;
    public String poster;
}
