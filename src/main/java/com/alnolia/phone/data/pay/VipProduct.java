/*
 * Response envelope for a paid movie product. Data maps the JSON key "prices" onto one ProductData
 * object. That object holds product and movie ids, sale type, list price, sale limit, expiry,
 * poster and ticket limit. UserPrice nests the price that applies to this user with its price
 * type. In the sample above, list price 300 sits beside a user price of 200.
 */
package com.alnolia.phone.data.pay;

import com.google.gson.annotations.SerializedName;
import com.alnolia.phone.data.JsonpResponse;

import java.io.Serializable;

public class VipProduct extends JsonpResponse<VipProduct.Data> implements Serializable{
    private static final long serialVersionUID = 1L;
    
    /**
     * The per-user price, kept apart from ProductData.price so both amounts are available.
     */
    public static class UserPrice implements Serializable{
        private static final long serialVersionUID = -2299212285241812534L;
        
        public int priceType;
        public long price;
    }
    
    /*"prices":[{
    "productId":1,
    "movieId":1,
    "saleType":1,
    "price":300,
    "userPrice":{"priceType":0,"price":200},
    "saleLimit":300}]*/
    
    public static class ProductData implements Serializable{
        public long productId;
        private static final long serialVersionUID = -2081219902008284129L;
        public long movieId;
        public int saleType;
        public long price;
        public int saleLimit;
        public UserPrice userPrice;
        public String expireTime;
        public String posterUrl;
        public long ticketLimit;
    }
    
    public static class Data{
        /**
         * Gson reads the "prices" value into this single object.
         */
        @SerializedName("prices")
        public ProductData product;
        public String msg;
    }
}
