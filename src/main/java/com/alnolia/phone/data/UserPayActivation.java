/*
 * Activation response whose Data gives the order type and id, start and expiry dates as strings,
 * and a message.
 */
package com.alnolia.phone.data;

public class UserPayActivation extends JsonpResponse<UserPayActivation.Data> {
    /**
     * 激活返回值
     */
    public class Data {
        public int orderType;

        public String orderId;

        public String expireDate;

        public String startDate;

        public String msg;
    }

}
