/*
 * Groups a page of Comment records with summary info that holds a total count and the last publish
 * time.
 */
package com.alnolia.phone.data;

public class CommentInfo {

    public Comment[] weibo;
    public AllInfo misc;

    public static class AllInfo {
        public int count;
        public String last_pubtime;
    }

}
