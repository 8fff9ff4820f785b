/*
 * Produces the loader that turns the danmaku service's text into an IDataSource wrapping a parsed
 * JSONObject. load must run before getDataSource, and each call replaces the previous result.
 */
package com.alnolia.phone.danmuku.loader;

import com.alnolia.phone.danmuku.parser.IDataSource;

import org.json.JSONException;
import org.json.JSONObject;

public class DanmakuLoaderFactory {

	/** 弹幕接口返回 JSON（"danmuobj =" 前缀已由 DataProxy 去掉） */
	public static ILoader create() {
		return new JsonLoader();
	}

	private static class JsonLoader implements ILoader {
		private IDataSource dataSource;

		@Override
		public void load(String timeline) throws IllegalDataException {
			// The previous source is cleared before parsing, so both a null input and a parse
			// failure leave getDataSource returning null.
			dataSource = null;
			if (timeline == null) {
				throw new IllegalDataException("no danmaku data", null);
			}
			try {
				final JSONObject json = new JSONObject(timeline);
				dataSource = new IDataSource() {
					@Override
					public JSONObject data() {
						return json;
					}
				};
			} catch (JSONException e) {
				// The message carries the whole input text, and the cause keeps the JSONException.
				throw new IllegalDataException("bad danmaku data: " + timeline, e);
			}
		}

		@Override
		public IDataSource getDataSource() {
			return dataSource;
		}
	}
}
