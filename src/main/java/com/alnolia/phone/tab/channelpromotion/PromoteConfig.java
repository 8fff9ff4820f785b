/*
 * Reads promotion settings from the analytics online config by key and turns them into
 * ChannelPromoteItem objects. A switch key counts as open only when its value is exactly "1". Item
 * keys hold text that parsePromoteItem splits on "->" into title, image URL and download URL.
 * Extension_1 holds several such entries separated by commas, while Extension_2 holds one.
 */
package com.alnolia.phone.tab.channelpromotion;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PromoteConfig {

	public static boolean isExtension1SwitchOpen(Context context) {
		boolean isSwitchOpen = false;
		// A null context or an empty value leaves the switch closed.
		if (context != null) {
			String content = MobclickAgent.getConfigParams(context,
					"Extension_1_switch");
			if (!TextUtils.isEmpty(content)) {
				isSwitchOpen = content.equals("1");
			}
		}
		return isSwitchOpen;
	}

	/**
	 * Returns null, never an empty list, when the value is empty or no entry parses; for example
	 * "a->b,t->c->d" gives an untitled item (image a, download b) and a titled one, and a segment
	 * that parses to null is skipped.
	 */
	public static ArrayList<ChannelPromoteItem> getExtension1Items(Context context) {
		String configParams = MobclickAgent.getConfigParams(context,
				"Extension_1");
		ArrayList<ChannelPromoteItem> arrayList = null;
		if (!TextUtils.isEmpty(configParams)) {
			arrayList = new ArrayList<ChannelPromoteItem>();
			int start = 0;
			int findex = configParams.indexOf(',', start);
			String str = configParams;
			while (findex != -1) {
				String string = configParams.substring(start, findex);
				ChannelPromoteItem item = parsePromoteItem(string);
				if (item != null) {
					arrayList.add(item);
				}

				start = findex + 1;
				findex = configParams.indexOf(',', start);
				// str always holds the text after the last comma seen, so it becomes the final
				// entry; with no comma the loop never runs and the whole value is parsed once.
				str = configParams.substring(start, configParams.length());
			}

			if (!TextUtils.isEmpty(str)) {
				ChannelPromoteItem item = parsePromoteItem(str);
				if (item != null) {
					arrayList.add(item);
				}
			}

			if (arrayList.size() <= 0) {
				arrayList = null;
			}
		}

		return arrayList;
	}

	public static boolean isExtension2SwitchOpen(Context context) {
		boolean isSwitchOpen = false;
		if (context != null) {
			String content = MobclickAgent.getConfigParams(context,
					"Extension_2_switch");
			if (!TextUtils.isEmpty(content)) {
				isSwitchOpen = content.equals("1");
			}
		}
		return isSwitchOpen;
	}

	public static ChannelPromoteItem getExtension2Item(Context context) {
		String configParams = MobclickAgent.getConfigParams(context,
				"Extension_2");
		// An empty value or one that does not split into two or three parts yields null.
		return parsePromoteItem(configParams);
	}

	// 格式: [标题->]图片地址->下载地址
	private static ChannelPromoteItem parsePromoteItem(String string) {
		ChannelPromoteItem item = null;
		if (!TextUtils.isEmpty(string)) {
			ArrayList<String> arrayList = new ArrayList<String>();
			int start = 0;
			int findex = string.indexOf("->", start);
			String str = "";
			while (findex != -1) {
				String substring = string.substring(start, findex);
				arrayList.add(substring);

				// Skips both characters of the "->" separator.
				start = findex + 2;
				findex = string.indexOf("->", start);
				str = string.substring(start, string.length());
			}

			if (!TextUtils.isEmpty(str)) {
				arrayList.add(str);
			}

			if (arrayList.size() == 2) {
				item = new ChannelPromoteItem("", arrayList.get(0),
						arrayList.get(1));
			} else if (arrayList.size() == 3) {
				item = new ChannelPromoteItem(arrayList.get(0),
						arrayList.get(1), arrayList.get(2));
			}
		}

		return item;
	}
}
