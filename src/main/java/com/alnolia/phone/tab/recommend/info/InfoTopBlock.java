/*
 * Top banner item that adds a subtitle, an ad URL and an int type to the shared hot-item fields.
 */
package com.alnolia.phone.tab.recommend.info;

import org.apache.commons.lang3.StringUtils;

public class InfoTopBlock extends InfoHotBase {
    public String subtitle;

    public String ad_url;

    public int type;

    /**
     * Picks the kind from the first non-blank field in the order movie, video, topic, ad URL. An
     * item with both movieid and videoid therefore yields TYPE_MOVIE (1), and one with all four
     * blank yields -1.
     */
    public int getVideoType() {
        if (StringUtils.isNotBlank(movieid)) {
            return TYPE_MOVIE;
        } else if (StringUtils.isNotBlank(videoid)) {
            return TYPE_VIDEO;
        } else if (StringUtils.isNotBlank(topicid)) {
            return TYPE_TOPIC;
        } else if (StringUtils.isNotBlank(ad_url)) {
            return TYPE_URL;
        } else {
            return -1;
        }
    }

}
