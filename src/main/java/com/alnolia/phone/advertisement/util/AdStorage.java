/*
 * Keeps one startup advertisement as Gson JSON in a private SharedPreferences file. StartupAdTask
 * saves it after the image is cached and clears it when the server has none; the next launch reads
 * it back.
 */
package com.alnolia.phone.advertisement.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.google.gson.Gson;

import java.io.File;

/**
 * 保存上次取到的启动广告，下次启动时展示；图片已换成本地缓存路径
 */
public class AdStorage {

	private static AdStorage instance;

	private static final String KEY_STARTUP_AD = "startup_ad";

	private SharedPreferences preferences;

	private AdStorage() {
		preferences = PhoneKankanApplication.appContext.getSharedPreferences(
				"phone_kankan_startup_ad", Context.MODE_PRIVATE);
	}

	public static synchronized AdStorage getInstance() {
		if (instance == null) {
			instance = new AdStorage();
		}
		return instance;
	}

	public Advertisement getAd() {
		String json = preferences.getString(KEY_STARTUP_AD, null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new Gson().fromJson(json, Advertisement.class);
		} catch (Exception e) {
			return null;
		}
	}

	public void saveAd(Advertisement ad) {
		// commit writes synchronously, so the entry is stored before the method returns;
		// StartupAdTask calls this from its background thread.
		preferences.edit().putString(KEY_STARTUP_AD, new Gson().toJson(ad)).commit();
	}

	public void clear() {
		preferences.edit().remove(KEY_STARTUP_AD).commit();
	}

	/**
	 * 有保存的广告，且第一张广告图已在本地
	 */
	public boolean hasValidAd() {
		Advertisement ad = getAd();
		return ad != null && ad.items != null && ad.items.length > 0 && ad.items[0] != null
				&& !TextUtils.isEmpty(ad.items[0].fileUrl) && new File(ad.items[0].fileUrl).exists();
	}
}
