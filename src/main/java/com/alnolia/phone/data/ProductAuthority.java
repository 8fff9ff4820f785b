/*
 * Purchase-permission response: the JSON key rtn fills state and product fills infos, while the
 * constants name the state codes that can be returned.
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

public class ProductAuthority {
    
    public final static int USER_CHARGE_SUCCESS = 0;//购买权限开启，用户可购买
    
    public final static int USER_CHARGE_ALLNOTAVALIBLE = 2;//  购买权限不开启  不能购买
    
    public final static int  USER_CHARGE_IPLIMIT = 7;// IP受限  不能购买
    
    public final static int USER_CHARGE_IDNOTAVALIBLE = 11;//missing avlidid  不能购买
    
    public final static int USER_CHARGE_PEERIDNOTAVALIBLE = 12;//没有peerid
    
    public final static int USER_CHARGE_PRODUCTIDNOTAVALIBLE = 13;//没有productid
    
    public final static int USER_CHARGE_PRODUCTIDS_TOOMUCH = 20;// 同时传入多个productid
    
    public final static int USER_CHARGE_SERVICE_ERROR = 500;// 服务端接口调用失败
    
   
    @SerializedName("rtn")
    public int state;

    @SerializedName("product")
    public AuthorityInfo[] infos;

    /**
     * True only when state is 0, infos is non-empty, productId is a valid index into infos and
     * that entry's state is 0. productId serves as an array index, so it must not be negative.
     * Example: with 3 entries, productId 3 gives false.
     */
    public boolean isAutroity(int productId) {
        return state == USER_CHARGE_SUCCESS && infos != null && infos.length > 0
                && productId < infos.length && infos[productId].state == 0;
    }
}
