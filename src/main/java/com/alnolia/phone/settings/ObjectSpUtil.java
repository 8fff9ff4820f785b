/*
 * Stores Serializable objects in a private SharedPreferences file as Base64 text of their Java
 * serialized form, and reads them back by reversing both steps. setAppContext must be called
 * first; until then saves do nothing and loads return null. Every failure is logged and swallowed,
 * so callers see either the object or null and never an exception.
 */
package com.alnolia.phone.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alnolia.logging.Log2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 把可序列化对象以 Base64 文本存入 SharedPreferences
 */
public class ObjectSpUtil {

	private static final String PREFS_NAME = "kankan_objects";

	/**
	 * Shared by all calls and used to open the preferences file; null means "not set up yet".
	 */
	private static Context appContext;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void saveObject(String key, Serializable object) {
		// Without a context there is no preferences file to reach, so the save is dropped without
		// logging.
		if (appContext == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			// Base64 turns the serialized bytes into text, since the value is stored as a
			// preferences string.
			String text = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
			// commit writes synchronously, so the value is stored before this method returns.
			getPrefs().edit().putString(key, text).commit();
		} catch (Exception e) {
			Log2.warnThrowable(e);
		}
	}

	/**
	 * 读取保存的对象，没有或无法读出时返回 null
	 */
	public static Object loadObject(String key) {
		if (appContext == null) {
			return null;
		}
		String text = getPrefs().getString(key, null);
		if (text == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(text, Base64.DEFAULT)));
			// Corrupt text or a class that no longer matches the saved form makes decoding or
			// readObject throw, and the catch below turns that into null.
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			Log2.warnThrowable(e);
			return null;
		}
	}

	private static SharedPreferences getPrefs() {
		return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
