// Stand-in for the maker's cloud-play (yunbo) SDK: one play address of a resolution.
package com.cyvolio.common.yunbo;

public class XLYB_VIDEOURL {
    public int resolution_type;
    public String vod_url;
    public String gcid;
}
