/*
 * Receives the in-app broadcast with the result of a wxpay payment for a pay fragment and shows a
 * success or failure dialog. On failure the dialog's button places the order again through
 * requestOrderInfo. The receiver is registered against the fragment's activity, so register and
 * unregister need the fragment to be attached.
 */
package com.alnolia.phone.pay.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.alnolia.phone.pay.util.PayDialogHelper;

/**
 * 开通会员页的微信支付结果广播：成功时提示（可再刷新会员信息），失败时可重新下单。
 * 页面在 onActivityCreated 里 register，在 onDestroy 里 unregister。
 */
class VipWxPayResultReceiver extends BroadcastReceiver {

    /**
     * The fragment supplies the activity for dialogs and registration, payType for the dialogs,
     * and the vip info and order requests.
     */
    private final BasePayInterface fragment;
    /** 支付成功后是否重新读取会员信息 */
    private final boolean reloadVipInfo;

    VipWxPayResultReceiver(BasePayInterface fragment, boolean reloadVipInfo) {
        this.fragment = fragment;
        this.reloadVipInfo = reloadVipInfo;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A detached fragment has no activity to show dialogs on, so the broadcast is ignored.
        if (fragment.getActivity() == null) {
            return;
        }
        // A missing "result" extra counts as a failure.
        if (intent.getBooleanExtra("result", false)) {
            PayDialogHelper.showPaySuccessDialog(fragment.getActivity(), null, fragment.payType);
            if (reloadVipInfo) {
                fragment.requestVipInfo();
            }
        } else {
            PayDialogHelper.showPayFailedDialog(fragment.getActivity(), "您的支付失败", null, fragment.payType,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Places a fresh order using the fragment's current amounts.
                            fragment.requestOrderInfo();
                        }
                    });
        }
    }

    /**
     * Listens only for the "WX_PAY_RESULT_ACTION" action. Any exception, such as a null activity,
     * is swallowed and leaves the receiver unregistered.
     */
    void register() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("WX_PAY_RESULT_ACTION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the receiver is registered as not exported, so broadcasts
                // from other apps are not delivered to it.
                fragment.getActivity().registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                fragment.getActivity().registerReceiver(this, intentFilter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and that exception is swallowed
     * here.
     */
    void unregister() {
        try {
            fragment.getActivity().unregisterReceiver(this);
        } catch (Exception e) {
        }
    }
}
