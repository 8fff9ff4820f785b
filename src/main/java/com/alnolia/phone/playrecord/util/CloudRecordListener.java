package com.alnolia.phone.playrecord.util;

import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;

public interface CloudRecordListener {
	
	/**
	 * 请求成功
	 * 
	 * @param type
	 * @param response
	 */
	public void onRequestSucceeded(CloudRecordRequestType type, CloudRecordResponse response);
	
	/**
	 * 请求失败
	 * 
	 * @param type
	 */
	public void onRequestFailed(CloudRecordRequestType type);
}
