// Stand-in for the Alipay payment client (billing): every payment comes back unpaid (cancelled by the user), unsigned.
package com.alnolia.phone.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * 调用支付宝支付，结果字符串以 Message(what, result) 发回 handler
 */
public class AlipayPayer {

    /** The order string of the last payment asked for (test hook). */
    public static volatile String lastOrderInfo;

    public void pay(final String orderInfo, final Handler handler, final int what, Activity activity) {
        lastOrderInfo = orderInfo;
        new Thread() {
            @Override
            public void run() {
                String result = "resultStatus={6001};memo={用户中途取消};result={" + orderInfo + "}";
                Message msg = handler.obtainMessage(what, result);
                handler.sendMessage(msg);
            }
        }.start();
    }
}
