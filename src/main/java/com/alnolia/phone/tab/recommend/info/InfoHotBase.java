/*
 * Holds the fields shared by clickable recommended items: ids, title, poster, position index and
 * an action with a jump target. The TYPE_ constants are the codes that InfoTopBlock.getVideoType
 * returns.
 */
package com.alnolia.phone.tab.recommend.info;

import com.alnolia.phone.data.JumpTarget;

public class InfoHotBase {
    public static final int TYPE_MOVIE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TOPIC = 3;
    public static final int TYPE_URL = 4;
    public int productId;
    public String videoid;
    public String movieid;
    public String topicid;
    public String title;
    public String poster;
    public int index;
    public String action;
    public JumpTarget target;
}
