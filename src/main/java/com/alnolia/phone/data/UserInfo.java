/*
 * Plain user profile record with id, nickname, avatar and summary strings.
 */
package com.alnolia.phone.data;

public class UserInfo {
    public String userid;

    public String nickname;

    public String avatar;

    public String summary;
}
