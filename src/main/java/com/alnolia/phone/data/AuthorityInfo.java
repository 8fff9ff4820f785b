/*
 * Holds a parsed product reply whose array of AuthorityData entries can be grouped by sub id.
 * ensureMap builds the map on the first call that finds a non-empty array, then returns that same
 * map every time after, so later changes to datas are not reflected in it.
 */
package com.alnolia.phone.data;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class AuthorityInfo {
    public static final int SUCCESS = 0;
    public static final int NO_GCID = 2; // 没有gcid
    public static final int IVALID_PRODUCT = 1;

    @SerializedName("data")
    public AuthorityData[] datas;
    private HashMap<Integer, List<AuthorityData>> epMaps; // key--subid
    @SerializedName("productid")
    public int id;
    @SerializedName("rtn")
    public int state;

    /**
     * Returns null while datas is null or empty. Entries that share a sub id keep their array
     * order: sub ids 1, 2, 1 give {1: [first, third], 2: [second]}.
     */
    public HashMap<Integer, List<AuthorityData>> ensureMap() {
        if (epMaps == null && datas != null && datas.length > 0) {
            int episodeCount = datas.length;
            epMaps = new HashMap<Integer, List<AuthorityData>>();
            for (int i = 0; i < episodeCount; i++) {
                AuthorityData channel = datas[i];
                List<AuthorityData> lists;
                if (epMaps.containsKey(channel.subid)) {
                    lists = epMaps.get(channel.subid);
                } else {
                    lists = new ArrayList<AuthorityData>();
                }
                lists.add(channel);
                // Putting back a list that is already in the map changes nothing; the put matters
                // only for a newly created list.
                epMaps.put(channel.subid, lists);
            }
        }
        return epMaps;
    }

}
