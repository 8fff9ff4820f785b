// Stand-in for the maker's cloud-play (yunbo) SDK: an entry of the cloud video list.
package com.cyvolio.common.yunbo;

public class XLYB_VODINFO {
    public String cid;
    public String gcid;
    public long filesize;
    public String src_url;
}
