/*
 * Stores the privacy password only in its AesEncryptor form and checks input by encrypting it the
 * same way. A process-wide unlocked flag is set by a successful set or check, and openPrivacyPage
 * reads it to choose between the content page and the login page.
 */
package com.alnolia.phone.local.privacy.util;

import android.app.Activity;
import android.text.TextUtils;

import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.recommed.util.AesEncryptor;
import com.alnolia.phone.local.privacy.PrivacyFragment;
import com.alnolia.phone.local.privacy.PrivacyLoginFragment;
import com.alnolia.phone.settings.AppPrefs;

public class PrivacyPasswordUtil {
	private static boolean unlocked = false;

	/**
	 * An empty password returns false and relocks, leaving the stored value untouched.
	 */
	public static boolean setPassword(String password) {
		boolean ret = false;
		if (!TextUtils.isEmpty(password)) {
			ret = true;
			String encrypt = AesEncryptor.encrypt(password);
			AppPrefs.getInstance().setPrivacyLoginPsw(encrypt);
			unlocked = true;
		} else {
			unlocked = false;
		}
		return ret;
	}

	public static boolean checkPassword(String password) {
		boolean ret = false;
		if (!TextUtils.isEmpty(password)) {
			// This needs encrypt to give the same output for the same input every time. An empty
			// input returns false and leaves unlocked as it was.
			if (AppPrefs.getInstance().getPrivacyLoginPsw().equals(AesEncryptor.encrypt(password))) {
				unlocked = true;
				ret = true;
			} else {
				unlocked = false;
			}
		}
		return ret;
	}

	public static boolean hasPassword() {
		return !TextUtils.isEmpty(AppPrefs.getInstance().getPrivacyLoginPsw());
	}

	/**
	 * Once unlocked, the login page is skipped for the rest of the process.
	 */
	public static void openPrivacyPage(Activity activity) {
		if (unlocked) {
			FragmentActivity.startFragmentActivity(activity, PrivacyFragment.class, null);
		} else {
			FragmentActivity.startFragmentActivity(activity, PrivacyLoginFragment.class, null);
		}

	}
}
