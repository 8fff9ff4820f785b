/*
 * Same shape as the collection response, but collectionRecords holds VideoFollow entries next to
 * the raw CloudRecord list.
 */
package com.alnolia.phone.playrecord.bean;

import com.alnolia.data.local.VideoFollow;

import java.util.List;

public class CloudFollowVideoRecords extends CloudRecordResponse {
	private static final long serialVersionUID = 1L;
	public int size;
    public List<CloudRecord> records;
    public List<VideoFollow> collectionRecords;
}
