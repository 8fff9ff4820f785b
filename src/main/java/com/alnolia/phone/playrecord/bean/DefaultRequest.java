/*
 * Plain holder pairing a request URL with its Apache HTTP name/value parameters.
 */
package com.alnolia.phone.playrecord.bean;

import java.util.List;

import org.apache.http.NameValuePair;

public class DefaultRequest {
    public String requestUrl;
    public List<NameValuePair> requestParams;
}
