/*
 * Reads the default display's width and height in pixels through the window manager of the
 * application context, filling fresh DisplayMetrics on each call so the values reflect the current
 * orientation.
 */
package com.alnolia.phone.settings;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.alnolia.phone.app.PhoneKankanApplication;

public class DisplayUtils {
    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) PhoneKankanApplication.appContext
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        // getMetrics fills the object passed in rather than returning one, which is why it is
        // created first.
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) PhoneKankanApplication.appContext
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.heightPixels;
    }
}
