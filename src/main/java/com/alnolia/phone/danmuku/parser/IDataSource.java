/*
 * Gives access to the loaded danmaku JSON.
 */
package com.alnolia.phone.danmuku.parser;

import org.json.JSONObject;

/**
 * 已载入的弹幕数据（danmu_client.json 的 JSON 对象）
 */
public interface IDataSource {

	public JSONObject data();
}
