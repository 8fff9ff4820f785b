/*
 * A plain data holder for one comment record, with its counters, author and content, plus a helper
 * that drops the seconds from the publish time.
 */
package com.alnolia.phone.data;

public class Comment {

    public String _id;
    public String subject_id;
    public String referid;
    public String subject_type;
    public String source_id;
    public String source_pub_time;
    public int useful_num;
    public int comment_count;
    public int fw_count;
    public int status;
    public int check_status;
    public int source_type;
    public int vote_yes;
    public int is_vote;
    public int picture_nums;
    public int video_nums;
    public String pub_time;
    public String userid;
    public UserInfo userinfo;
    public String content;
    public String _content;

    // "2012-11-09 00:00:00" -> "2012-11-09 00:00"
    public String getNoSecondPubTime() {
        String result;
        // Cuts the string at its last colon. If the time has no colon, substring throws and the
        // raw pub_time is returned instead; if pub_time is null, the result is null.
        try {
            result = pub_time.substring(0, pub_time.lastIndexOf(':'));
        } catch (Exception e) {
            result = pub_time;
        }
        return result;
    }

}
