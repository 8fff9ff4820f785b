/*
 * Holds a user's account and session fields as public strings, which are null until set.
 */
package com.alnolia.phone.user;

public class User {

    public String id;

    public String username;

    public String avatar;

    public String password;

    public String nickName;

    public String password_check;

    public String sessionId;

    public String jumpKey;
}
