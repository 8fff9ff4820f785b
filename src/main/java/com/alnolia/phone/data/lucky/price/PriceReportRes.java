/*
 * Holds the result of a report call: a code and a message.
 */
package com.alnolia.phone.data.lucky.price;

/**
 * 上报信息类.
 * @ClassName: PriceReportRes
 * 
 */
public class PriceReportRes {
    public int code;
    public String info;
}
