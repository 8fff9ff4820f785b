/*
 * Sale product record; @SerializedName maps the JSON key productId onto the field id, and the sale
 * and expiry times stay strings.
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

public class Product {
    @SerializedName("productId")
    public int id;

    public String title;

    public String saleTime;

    public String expireTime;

    public int validTime;

    public int onSale;

    public int preSale;

    public boolean isViewed;
}
