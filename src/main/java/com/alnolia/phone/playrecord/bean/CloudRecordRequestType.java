/*
 * Maps each request kind to a path fragment ending in '?' so query parameters can follow; NOTIFIED
 * uses the same path as REPORT.
 */
package com.alnolia.phone.playrecord.bean;

public enum CloudRecordRequestType {
    CONF("/conf?"), 
    QUERY("/query?"), 
    REPORT("/report?"), 
    DELETE("/delete?"), 
    CLEAR("/clear?"), 
    NOTIFIED("/report?");

    private String type;

    CloudRecordRequestType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
