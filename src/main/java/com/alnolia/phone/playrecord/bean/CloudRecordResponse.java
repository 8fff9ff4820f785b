/*
 * Serializable base response with a status code and info text, extended by the config and record
 * responses.
 */
package com.alnolia.phone.playrecord.bean;

import java.io.Serializable;

public class CloudRecordResponse implements Serializable {
	
    private static final long serialVersionUID = 1L;
    public int code;
    public String info;
}
