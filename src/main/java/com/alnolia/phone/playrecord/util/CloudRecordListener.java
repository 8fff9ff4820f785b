/*
 * Callbacks a caller implements to follow one cloud record request, matched by its request type
 * from the start of the request to its finish.
 */
package com.alnolia.phone.playrecord.util;

import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;

public interface CloudRecordListener {
	
	/**
	 * 请求开始
	 * 
	 * @param type
	 */
	public void onRequestStart(CloudRecordRequestType type);
	
	/**
	 * 请求结束，请求失败时 response 为 null
	 * 
	 * @param type
	 * @param response
	 */
	public void onRequestFinish(CloudRecordRequestType type, CloudRecordResponse response);
}
