/*
 * Config response that adds an interval and a redirect string to code and info.
 */
package com.alnolia.phone.playrecord.bean;

public class CloudRecordConfig extends CloudRecordResponse {
	private static final long serialVersionUID = 1L;
	public int interval;
    public String redirect;
}
