/*
 * Static helpers that build the payment flow's dialogs and interpret the Alipay result string. All
 * dialogs go through one shared static slot. Each show method first dismisses whatever dialog the
 * slot holds, then stores its own, so only one of these dialogs is open at a time. handlePayResult
 * is the main entry: it parses the key="value" result, checks the signature, and picks a message,
 * success or failure dialog. The success and failure dialogs cannot be cancelled, so the user must
 * choose a button.
 */
package com.alnolia.phone.pay.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.phone.data.pay.OrderInfo;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.alipay.AlixSignVerifier;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDialogHelper {
    private static final Logger logger =
            Logger.getLogger(PayDialogHelper.class);

    /**
     * Holds only the most recently shown dialog; dialogs shown by other code are never tracked
     * here.
     */
    private static Dialog currentDialog = null;

    private static void dismissCurrentDialog() {
        // Clearing the slot after dismissing keeps a later call from dismissing the same dialog
        // twice.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    private static void setCurrentDialog(Dialog dialog) {
        currentDialog = dialog;
    }

    public static void showMessageDialog(Activity activity, String title, String message) {
        dismissCurrentDialog();
        SettingDialog.Builder builder = new SettingDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.alipay_btn_ensure, null);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        setCurrentDialog(dialog);
    }

    public static void setFilePermission(String permission, String file) {
        try {
            // Runs the chmod command through Runtime.exec without waiting for the process to
            // finish. An IOException from starting it is only printed.
            String command = "chmod " + permission + " " + file;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the dialog so the caller can dismiss it when loading ends; a null title is passed on
     * as null.
     */
    public static Dialog showLoadingDialog(Context context,
            final CharSequence title,
            final CharSequence message,
            final boolean cancelable) {
        dismissCurrentDialog();
        View messageView = LayoutInflater.from(context).inflate(R.layout.update_loading_dialog_layout, null);
        final TextView messageTxt = (TextView) messageView.findViewById(R.id.message);
        messageTxt.setText(message);
        SettingDialog.Builder builder = new SettingDialog.Builder(context);
        builder.setTitle(title == null ? null : title.toString());
        builder.setContentView(messageView);
        Dialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        setCurrentDialog(dialog);
        return dialog;
    }


    /**
     * 把形如 key="value";key2="value2" 的字符串转换为键值对
     */
    public static JSONObject parseKeyValues(String orderDetails) {
        JSONObject orderInfo = new JSONObject();
        try {
            String[] pairs = orderDetails.split(";");
            for (int i = 0; i < pairs.length; i++) {
                // The value is cut from the whole pair, not from pair[1], so an '=' inside the
                // value does not truncate it.
                String[] pair = pairs[i].split("=");
                String key = pair[0];
                // Skips the key, the '=' and the opening quote, then drops the closing quote. For
                // key="abc" (length 9, key length 3) this is substring(5, 8), giving abc. Any
                // exception, such as null input, ends the loop and keeps the pairs parsed so far.
                String value = pairs[i].substring(key.length() + 2, pairs[i].length() - 1);
                orderInfo.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderInfo;
    }

    public static void showPayFailedDialog(final Activity activity,
            String title, final String message, final AlixId.AlixPayType type,
            DialogInterface.OnClickListener payAgainOnclickListener) {
        dismissCurrentDialog();
        // The shared slot is cleared even when the activity is finishing and no new dialog is
        // shown.
        if (!activity.isFinishing()) {
            String msg = "";
            switch (type) {
                case PAY_TYPE_VIP:
                    msg = "<b>看看会员开通失败</b>";
                    break;
                case PAY_TYPE_MOVIE:
                    msg = "<b>购买影片失败</b>";
                    break;
                default:
                    break;
            }
            // The caller's text follows the type heading on a new line; with a null message, only
            // the heading is shown.
            if (message != null) {
                msg += "<br />" + message;
            }
            SettingDialog.Builder builder = new SettingDialog.Builder(activity);
            builder.setTitle(title);
            builder.setSpannedMessage(Html.fromHtml(msg));
            builder.setPositiveButton(R.string.alipay_btn_pay_again, payAgainOnclickListener);
            builder.setNegativeButton(R.string.alipay_btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            });

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            setCurrentDialog(dialog);
        }
    }

    public static void showPaySuccessDialog(final Activity activity,
            final OrderInfo orderInfo, final AlixId.AlixPayType type) {
        dismissCurrentDialog();
        if (!activity.isFinishing()) {
            String msg = "";
            switch (type) {
                case PAY_TYPE_VIP:
                    msg = "";
                    // With no order details, a plain success sentence is shown; otherwise the
                    // membership expiry date from orderInfo.data follows a bold label.
                    msg += (orderInfo == null ? "开通看看会员成功！"
                            : "<b>看看会员有效期至：</b><font color='#13bce4'>"
                                    + orderInfo.data.expireDate) + "</font>";
                    break;
                case PAY_TYPE_MOVIE:
                    msg = "<b>购买成功！</b>";
                    break;
                default:
                    break;
            }

            msg = msg
                    + "<br /><br />订单一般在1-30分钟内生效，如果订单长时间未生效，可以尝试重新登录<br />或者咨询看看客服：400-0000-000";
            SettingDialog.Builder builder = new SettingDialog.Builder(activity);
            builder.setTitle("支付成功");
            builder.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            builder.setSpannedMessage(Html.fromHtml(msg));
            builder.setPositiveButton(R.string.sms_pay_dialog_btn_text, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity is finished before PayCenterLauncher is told the result for
                    // this type and order.
                    dialog.dismiss();
                    activity.finish();
                    PayCenterLauncher.notifyPayResult(type, orderInfo);
                }
            });

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            setCurrentDialog(dialog);
        }
    }

    /**
     * Builds the same success message as showPaySuccessDialog, but the OK button runs the caller's
     * listener. The caller then decides whether to finish the activity or report the result.
     */
    public static void showPaySuccessWithAction(final Activity activity,
            final OrderInfo orderInfo, final AlixId.AlixPayType type,
            DialogInterface.OnClickListener paySuccessOnclickListener) {
        dismissCurrentDialog();
        if (!activity.isFinishing()) {
            String msg = "";
            switch (type) {
                case PAY_TYPE_VIP:
                    msg = "";
                    msg += (orderInfo == null ? "开通看看会员成功！"
                            : "<b>看看会员有效期至：</b><font color='#13bce4'>"
                                    + orderInfo.data.expireDate) + "</font>";
                    break;
                case PAY_TYPE_MOVIE:
                    msg = "<b>购买成功！</b>";
                    break;
                default:
                    break;
            }

            msg = msg
                    + "<br /><br />订单一般在1-30分钟内生效，如果订单长时间未生效，可以尝试重新登录<br />或者咨询看看客服：400-0000-000";
            SettingDialog.Builder builder = new SettingDialog.Builder(activity);
            builder.setTitle("支付成功");
            builder.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            builder.setSpannedMessage(Html.fromHtml(msg));
            builder.setPositiveButton(R.string.sms_pay_dialog_btn_text, paySuccessOnclickListener);

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            setCurrentDialog(dialog);
        }
    }

    /**
     * 在result中取出指定key的value，取不到时返回空字符串
     */
    private static String getJsonString(JSONObject result, String key) {
        String value = "";
        try {
            value = result.getString(key);
        } catch (JSONException e) {
        }
        return value;
    }

    public static void handlePayResult(Activity activity, AlixId.AlixPayType payType, String json,
            DialogInterface.OnClickListener payAgainOnclickListener) {
        // Fields are read before the signature check so the catch block can still show the memo
        // when verification throws.
        JSONObject resultJson = parseKeyValues(json);

        Log.d("KankanPayBaseHelper", "handerPayResult,result:" + json);

        String resultStatus = getJsonString(resultJson, "resultStatus");
        String memo = getJsonString(resultJson, "memo");
        try {
            // 0. verify sign
            AlixSignVerifier verifier = new AlixSignVerifier(json);
            // A verify result of 1 shows the sign-check-failed message and the status is not
            // looked at.
            if (verifier.verify() == 1) {
                showMessageDialog(activity, "提示",
                        activity.getResources()
                                .getString(R.string.alipay_check_sign_failed));
            } else {
                // Only status 9000 counts as success. Any other status, including an empty one,
                // gets a failure dialog titled with the message AlixId returns for that status.
                if ("9000".equals(resultStatus)) {
                    showPaySuccessDialog(activity, null, payType);

                    try {
                        String param = "total_fee=";
                        int spIndex = json.indexOf(param);
                        // The extra +1 skips the opening quote, and the integer part before '.' is
                        // sent to analytics. For total_fee="12.00" the value sent is 12. Any
                        // exception here is caught so the success dialog already shown is not
                        // affected.
                        String orderTotalFee = json.substring(spIndex + param.length() + 1);
                        MobclickAgent.onEventValue(activity,
                                "zhifubaofee",
                                null,
                                Integer.parseInt(orderTotalFee.substring(0, orderTotalFee.indexOf('.'))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showPayFailedDialog(activity,
                            AlixId.ResultStatus.getMessage(resultStatus),
                            null, payType, payAgainOnclickListener);
                }
            }
        } catch (Exception e) {
            // An exception during verification or dialog display falls back to the memo, or to a
            // generic failure text when the memo is empty.
            if ("".equals(memo)) {
                memo = "支付失败！";
            }
            showMessageDialog(activity, "提示", memo);
        }
    }

}
