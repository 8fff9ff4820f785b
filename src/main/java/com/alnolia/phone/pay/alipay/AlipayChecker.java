// Stand-in for the Alipay client/plugin check (billing): Alipay is never available here.
package com.alnolia.phone.pay.alipay;

import android.app.Activity;
import android.widget.Toast;

/**
 * 检查支付宝客户端是否可用
 */
public class AlipayChecker {

    private Activity activity;

    public AlipayChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * 支付宝客户端不可用，提示用户后返回 false
     */
    public boolean isAvailable() {
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, "未检测到支付宝客户端，暂时无法支付", Toast.LENGTH_SHORT).show();
        }
        return false;
    }
}
