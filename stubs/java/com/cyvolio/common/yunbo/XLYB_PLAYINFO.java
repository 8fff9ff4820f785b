// Stand-in for the maker's cloud-play (yunbo) SDK: the answer to a play address request.
package com.cyvolio.common.yunbo;

public class XLYB_PLAYINFO {
    public int result;
    public int state;
    public int remain_time;
    public XLYB_REQPLAYINFO reqdata;
    public XLYB_VIDEOURL[] videoList = new XLYB_VIDEOURL[0];
}
