/*
 * A serializable jump description made of an int resource_type plus string ids, a URL, a title, a
 * tab type, a channel type and a package name.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class JumpTarget implements Serializable {
    public int resource_type; // 跳转类型
    public String productid;
    public String albumid;
    public String topicid;
    public String type;
    public String url;
    public String title;
    public String tab_type;
    public String channel_type;
    public String package_name;
    public String movieid;
}
