// Stand-in for the Miaozhen ad-exposure monitor SDK (obfuscated names as called): records the monitor URLs in memory; no network.
package com.miaozhen.mzmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class e {
    private static final List<String> urls = new ArrayList<String>();

    /** Reports one exposure URL. */
    public static void a(Context context, String url) {
        synchronized (urls) {
            urls.add(url);
        }
    }

    /** Test hook: the URLs reported so far, oldest first. */
    public static List<String> getUrls() {
        synchronized (urls) {
            return Collections.unmodifiableList(new ArrayList<String>(urls));
        }
    }
}
