package com.alnolia.phone.data;

import java.util.List;

/**
 * All header image fields are Strings, and is_huidu is a String rather than a boolean.
 */
public class TopicContentBean {

    /**
     * XXX: The {@code id} as String is quite different from other API modules.
     * It's a bad design and may cause potential problems. However this module
     * seems not to be provided by server-side developers. Quesiton when someone
     * writes about its compatibility.
     */

    public String apiVersion;

    public String title;

    public String type;
    
    // X头图
    public String h_photo;
    
    // V头图
    public String v_photo;
    
    public String is_huidu;
    
    public String layoutType;
    
    public List<TopicContent> data;
    
    public String kktv_small_photo;
    
    public String kktv_big_photo;
    
    /**
     * length is a long and score a double, so integer and decimal JSON values both parse.
     */
    public static class TopicContent {

        public String type;
        
        public String title;
        
        public String subtitle;
        
        public double score;
        
        public String poster;

        public String id;
        
        public long length;
        
        public String versioninfo;
        
        public String bitrate;
        
        public boolean is_vip;

    }
}
