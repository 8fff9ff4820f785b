/*
 * Titles returned as Movie items, together with a flag for the user's VIP state.
 */
package com.alnolia.phone.data;

public class OrderList {
    public Movie[] items;
    public boolean isVip;
}
