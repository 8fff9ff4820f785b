// Stand-in for the maker's SDK logger: writes to android.util.Log.
package com.cyvolio.common.base;

import android.util.Log;

public class XLLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
