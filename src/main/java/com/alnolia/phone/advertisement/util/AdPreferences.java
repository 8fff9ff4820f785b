/*
 * Lazily created singleton over a private SharedPreferences file that AdHttpSender uses as its
 * retry queue, mapping URLs to integer attempt counts.
 */
package com.alnolia.phone.advertisement.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alnolia.phone.app.PhoneKankanApplication;

import java.util.Set;

public class AdPreferences {
	private static AdPreferences instance;

	private final String prefName = "phone_kankan_ad_preferences";

	private SharedPreferences preferences;

	private AdPreferences() {
		preferences = PhoneKankanApplication.instance.getSharedPreferences(
				prefName, Context.MODE_PRIVATE);
	}

	public static AdPreferences getInstance() {
		if (null == instance) {
			instance = new AdPreferences();
		}
		return instance;
	}

	/**
	 * Empty keys are ignored; commit writes synchronously before returning.
	 */
	public void putInt2(String key, int data) {
		if (!TextUtils.isEmpty(key)) {
			preferences.edit().putInt(key, data).commit();
		}
	}

	public void removeKey(String key) {
		if (!TextUtils.isEmpty(key)) {
			preferences.edit().remove(key).commit();
		}
	}

	/**
	 * Returns the keys of every entry in the file, so any key stored here is treated as a pending
	 * URL.
	 */
	public Set<String> getAllKeys() {
		return preferences.getAll().keySet();
	}

	/**
	 * Absent keys read as 0.
	 */
	public int getIntValue(String key) {
		return preferences.getInt(key, 0);
	}

}
