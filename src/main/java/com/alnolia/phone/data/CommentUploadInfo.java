/*
 * Carries a comment's user, content, session and subject fields; subject_type is "movie" unless it
 * is changed.
 */
package com.alnolia.phone.data;

public class CommentUploadInfo {

    public String userid;
    public String content;
    public String sessionid;
    public String subject_type = "movie";
    public String subject_title;
    public int subject_id;
}
