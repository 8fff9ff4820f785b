/*
 * Exchange response whose Data carries only a message string.
 */
package com.alnolia.phone.data;

public class UserPayExchange extends JsonpResponse<UserPayExchange.Data> {
    /**
     * 充值返回值
     */
    public class Data {
        public String msg;
    }
}
