/*
 * Serializable request bundle holding a size, one CloudRecord, and the report type and action that
 * go with it.
 */
package com.alnolia.phone.playrecord.bean;

import java.io.Serializable;

public class CloudRecordRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	public int size;
	public CloudRecord record;
	public CloudRecordReportType reportType;
	public CloudRecordReportAction reportAction;
}
