/*
 * Response whose Data holds balance and frozen amounts as floats, success and user status as
 * single chars, a message and the xunleiid string.
 */
package com.alnolia.phone.data;

public class UserThunderNum extends JsonpResponse<UserThunderNum.Data>{
    public static class Data {
       
        public float balance_value;

        public float froze_value;

        public char is_success;

        public String msg;

        public char userstatus;

        public String xunleiid;
    }
}
