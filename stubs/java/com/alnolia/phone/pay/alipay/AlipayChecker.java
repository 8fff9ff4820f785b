// Stand-in for the Alipay client/plugin check (billing): Alipay is not installed unless a test's own call installs it.
package com.alnolia.phone.pay.alipay;

import android.app.Activity;
import android.widget.Toast;

/**
 * 检查支付宝客户端是否可用
 */
public class AlipayChecker {

    private static boolean installed;

    private Activity activity;

    /** Test hook: the Alipay app is installed (the app hears PACKAGE_ADDED from the test too). */
    public static void setInstalled(boolean value) {
        installed = value;
    }

    public AlipayChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * 支付宝客户端不可用时，提示用户后返回 false
     */
    public boolean isAvailable() {
        if (installed) {
            return true;
        }
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, "未检测到支付宝客户端，暂时无法支付", Toast.LENGTH_SHORT).show();
        }
        return false;
    }
}
