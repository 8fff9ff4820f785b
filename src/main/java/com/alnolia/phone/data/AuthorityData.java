/*
 * Holds one entry parsed by Gson, with a sub id, a return state from "rtn" and a URL, and turns
 * its private resolution value into a small profile number.
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

public class AuthorityData {

    public int subid;
    @SerializedName("rtn")
    public int state;
    @SerializedName("url")
    public String url; // 对应的电影地址
    private int type; // 320,480,720,1080

    /**
     * Maps 320, 480, 720 and 1080 to 1 through 4; any other type, including the default 0, gives
     * 0.
     */
    public int getProfile() {
        int fp = 0;
        switch (type) {
            case 320:
                fp = 1;
                break;
            case 480:
                fp = 2;
                break;
            case 720:
                fp = 3;
                break;
            case 1080:
                fp = 4;
                break;
        }
        return fp;
    }
}
