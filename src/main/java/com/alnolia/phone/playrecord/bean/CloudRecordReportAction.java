/*
 * Wraps the single action string sent in report requests.
 */
package com.alnolia.phone.playrecord.bean;

/**
 * 上报记录的动作，作为 /report? 的 action 参数
 */
public enum CloudRecordReportAction {
    REPORT("report");

    /**
     * The string sent in the request, which differs from the constant's name.
     */
    private String action;

    CloudRecordReportAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
