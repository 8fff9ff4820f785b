/*
 * Object bridged into a WebView's JavaScript under the name smshelper, so an SMS payment page can
 * send a text, show a dialog and read the user's session identifiers. Each @JavascriptInterface
 * method works through the activity given to the constructor. That activity supplies string
 * resources, hosts the dialogs and is finished on request.
 */
package com.alnolia.phone.pay.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.webkit.JavascriptInterface;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

public class SmsPayHelperInterface {
    public static final String HELPER_INTERFACE_NAME = "smshelper";
    private Activity mContext;

    public SmsPayHelperInterface(Activity context) {
        mContext = context;
    }

    @JavascriptInterface
    public void sendSms(String phoneNumber, String sms) {
        // Sending is left to PayCenterLauncher; the notice dialog that follows is shown with
        // finishActivity false, so the page stays open.
        PayCenterLauncher.sendSms(mContext, phoneNumber, sms);
        showDialog(mContext.getString(R.string.tip), mContext.getString(R.string.sms_pay_send_message_notice), false);
    }

    @JavascriptInterface
    public void showDialog(String title, String message, final boolean finishActivity) {
        SettingDialog.Builder builder = new SettingDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        builder.setPositiveButton(R.string.sms_pay_dialog_btn_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taps are ignored once the activity is finishing. Otherwise the dialog is closed,
                // and the activity also ends when the page asked for that.
                if (!mContext.isFinishing()) {
                    dialog.dismiss();
                    if (finishActivity) {
                        mContext.finish();
                    }
                }
            }
        });
        builder.create().show();
    }

    @JavascriptInterface
    public String getCookies() {
        User user = UserManager.getInstance().getUser();
        // With no logged-in user an empty string is returned. Otherwise the user id and session id
        // are joined as name=value pairs, followed directly by DataProxy.CLIENT_OPERATION_ID and
        // the jump key.
        if (user == null) {
            return "";
        } else {
            return "userid" + "=" + user.id + ";" +
                    "sessionid" + "=" + user.sessionId + DataProxy.CLIENT_OPERATION_ID + user.jumpKey;
        }
    }
}
