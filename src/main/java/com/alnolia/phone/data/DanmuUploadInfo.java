/*
 * Carries a message's user, content, session, movie id, sub id and a long timer; type starts as
 * "add".
 */
package com.alnolia.phone.data;

public class DanmuUploadInfo {
    public String userid;
    public String content;
    public String sessionid;
    public String type = "add";
    public String movieId;
    public long timer;
    public String subId;
}
