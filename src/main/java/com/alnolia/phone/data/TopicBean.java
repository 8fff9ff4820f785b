package com.alnolia.phone.data;

import java.util.List;

/**
 * id in Topic is a String, unlike the int ids used elsewhere; azkk_poster is an alternative poster
 * field.
 */
public class TopicBean {

    /**
     * XXX: The {@code id} as String is quite different from other API modules.
     * It's a bad design and may cause potential problems. However this module
     * seems not to be provided by server-side developers. Quesiton when someone
     * writes about its compatibility.
     */

    public String apiVersion;

    public String prefix;

    public List<Topic> data;

    public static class Topic {
        public String title;

        public String id;

        public String poster;

        public String azkk_poster;

        public String type;
    }
}
