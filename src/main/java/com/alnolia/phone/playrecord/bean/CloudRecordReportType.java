/*
 * Maps the two kinds of reported record to their request strings.
 */
package com.alnolia.phone.playrecord.bean;

/**
 * 上报记录的类型：在线影片或本地文件，作为 /report? 的 type 参数
 */
public enum CloudRecordReportType {
    ONLINE("online"),
    LOCAL("local");

    /**
     * The lowercase string sent in the request.
     */
    private String type;

    CloudRecordReportType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
