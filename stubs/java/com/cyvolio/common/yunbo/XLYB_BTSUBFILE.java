// Stand-in for the maker's cloud-play (yunbo) SDK: a file of a BT task.
package com.cyvolio.common.yunbo;

public class XLYB_BTSUBFILE {
    public String cid;
    public String gcid;
    public long filesize;
    public int fileindex;
}
