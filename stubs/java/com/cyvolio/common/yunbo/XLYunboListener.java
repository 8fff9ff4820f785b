// Stand-in for the maker's cloud-play (yunbo) SDK: callbacks of its requests.
package com.cyvolio.common.yunbo;

public class XLYunboListener {

    public boolean OnObtainVideoList(int status_code, String msg, int operationid, XLYB_VODINFO[] info, int count,
            Object userData) {
        return false;
    }

    public boolean OnObtainBtSubfileList(int status_code, String msg, int filecount, String btUrl,
            XLYB_BTSUBFILE[] subfiles, int count, Object userData) {
        return false;
    }

    public boolean OnObtainVideoPlayUrl(int status_code, String msg, int operationid, XLYB_PLAYINFO info,
            Object userData) {
        return false;
    }

    public boolean OnAddVideo2Favorite(int status_code, String msg, int operationid, XLYB_ADDVIDEO[] info,
            Object userData) {
        return false;
    }
}
