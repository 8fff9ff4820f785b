/*
 * Record response carrying a size, raw CloudRecord entries and VideoCollection entries on top of
 * code and info.
 */
package com.alnolia.phone.playrecord.bean;

import com.alnolia.data.local.VideoCollection;

import java.util.List;

public class CloudCollectionRecords extends CloudRecordResponse {
	private static final long serialVersionUID = 1L;
	public int size;
    public List<CloudRecord> records;
    public List<VideoCollection> collectionRecords;
}
