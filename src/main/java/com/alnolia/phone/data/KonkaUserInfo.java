/*
 * A plain holder for a user name, a login password and a VIP day count.
 */
package com.alnolia.phone.data;

public class KonkaUserInfo {

    public String userName;
    public String loginPwd;
    public int vipDays;

}
