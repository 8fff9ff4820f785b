// Stand-in for the maker's cloud-play (yunbo) SDK: a play address request.
package com.cyvolio.common.yunbo;

public class XLYB_REQPLAYINFO {
    public String cid;
    public String gcid;
    public long filesize;
    public int index;
    public int operationid;
    public String url;
    public String verify;
    public int vod_type;
    public String clientid;
    public String rsa_exponent;
    public String rsa_module;
}
