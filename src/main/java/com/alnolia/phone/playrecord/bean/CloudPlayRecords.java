/*
 * Record response carrying a size, raw CloudRecord entries and PlayRecord entries on top of code
 * and info.
 */
package com.alnolia.phone.playrecord.bean;

import com.alnolia.data.local.PlayRecord;

import java.util.List;

public class CloudPlayRecords extends CloudRecordResponse {
	private static final long serialVersionUID = 1L;
	public int size;
    public List<CloudRecord> records;
    public List<PlayRecord> playRecords;
}
