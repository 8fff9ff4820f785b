package com.alnolia.device;

import android.content.Context;

/**
 * Start-up hook for the maker's SDK. Its member, register and cloud parts are set up by their own
 * managers (UserManager, RegisterManager, OfflineManager) with the user's data, so nothing is left
 * to do here.
 */
public class SdkInitializer {

    public static void init(Context context) {
    }
}
