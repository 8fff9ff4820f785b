// Stand-in for the maker's cloud-play (yunbo) SDK: a video to add to the cloud list.
package com.cyvolio.common.yunbo;

public class XLYB_ADDVIDEO {
    public String gcid;
    public String name;
    public String url;
    public int index;
}
