// Stand-in for the maker's cloud-play (yunbo) SDK: the signed-in user it works for.
package com.cyvolio.common.yunbo;

public class XLYB_INITDATA {
    public long userId;
    public String userSessionId;
    public boolean userIsLogin;
    public String productName;
    public String productVer;
    public int platform;
    public int userVipLevel;
}
