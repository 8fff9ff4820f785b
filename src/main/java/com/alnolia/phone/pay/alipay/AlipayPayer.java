// Stand-in for the Alipay payment client (billing): every payment comes back unpaid.
package com.alnolia.phone.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * 调用支付宝支付，结果字符串以 Message(what, result) 发回 handler
 */
public class AlipayPayer {

    public void pay(final String orderInfo, final Handler handler, final int what, Activity activity) {
        new Thread() {
            @Override
            public void run() {
                String result = "resultStatus={4000};memo={支付宝客户端不可用};result={}";
                Message msg = handler.obtainMessage(what, result);
                handler.sendMessage(msg);
            }
        }.start();
    }
}
