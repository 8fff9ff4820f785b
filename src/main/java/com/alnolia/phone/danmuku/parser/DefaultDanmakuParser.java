/*
 * Reads the "list" array from the loaded JSON and makes one white scrolling danmaku with a black
 * shadow for each entry that has non-empty content.
 */
package com.alnolia.phone.danmuku.parser;

import android.graphics.Color;

import com.alnolia.phone.danmuku.model.BaseDanmaku;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析弹幕接口（danmu_client.json?a=show）的数据：
 * {"status":200,"list":[{"content":"文字","time":12000}, ...]}，time 为上传时的播放位置（毫秒）。
 */
public class DefaultDanmakuParser extends BaseDanmakuParser {

	@Override
	protected List<BaseDanmaku> parse() {
		List<BaseDanmaku> result = new ArrayList<BaseDanmaku>();
		JSONArray list = dataSource.data().optJSONArray("list");
		if (list == null) {
			// A missing or non-array "list" yields no danmakus.
			return result;
		}
		// The size depends on density: at 2.0 it is 20 × 1.4 = 28; at a density of 0.6 or below,
		// it would be zero or negative.
		float textSize = 20f * (getDisplayer().getDensity() - 0.6f);
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			// Non-object entries and those without "content" give null here and are skipped.
			String content = item == null ? null : item.optString("content", null);
			if (content == null || content.length() == 0) {
				continue;
			}
			BaseDanmaku danmaku = new BaseDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
			// A missing or non-numeric time becomes 0, so the danmaku appears at the start.
			danmaku.time = item.optLong("time");
			danmaku.text = content;
			danmaku.textSize = textSize;
			danmaku.textColor = Color.WHITE;
			danmaku.textShadowColor = Color.BLACK;
			result.add(danmaku);
		}
		return result;
	}
}
