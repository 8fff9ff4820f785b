/*
 * Response whose Data carries a Beryl object and the current date string.
 */
package com.alnolia.phone.data;

public class VipState extends JsonpResponse<VipState.Data> {

    public static class Data {


        public Beryl beryl;

        public String curDate;
    }
}
