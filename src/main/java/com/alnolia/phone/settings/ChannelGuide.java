/*
 * Reports whether the channel guide should be shown. It returns true once per app version code and
 * false after that, keeping its state in private shared preferences.
 */
package com.alnolia.phone.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnolia.device.AppConfig;

public class ChannelGuide {

    public static boolean checkFirstLaunch(Context context) {
        Context sharedPreferenceContext;
        sharedPreferenceContext = context;
        SharedPreferences sharedPreferences = sharedPreferenceContext
                .getSharedPreferences("com.cyvolio.kankan.channel.pref",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A missing entry reads as -1, and any stored code that differs from AppConfig.versionCode
        // counts as a first launch, so an upgrade shows the guide again.
        int version_code = sharedPreferences.getInt(
                "key_channel_guide_first_launch_version_code", -1);
        boolean isFirst = true;
        if (version_code == AppConfig.versionCode) {
            isFirst = sharedPreferences.getBoolean(
                    "key_channel_guide_first_launch", true);
        }
        // Both keys are written together and committed synchronously, so the next call under the
        // same version code reads false.
        if (isFirst) {
            editor.putInt("key_channel_guide_first_launch_version_code",
                    AppConfig.versionCode);
            editor.putBoolean("key_channel_guide_first_launch", false);
            editor.commit();
        }
        return isFirst;
    }
}
