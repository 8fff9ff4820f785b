/*
 * Static entry points for the payment flow. Most methods build an Intent for
 * KankanPayCenterActivity whose "subType" extra selects the screen, plus the matching movie, price
 * or product extras. Others hand an order string to Alipay when it is available, send a WeChat pay
 * request, or compose an SMS. Payment results come back through notifyPayResult, which fans out to
 * listeners registered on the PayOrderManager singleton and then clears the VIP cache and reloads
 * account info.
 */
package com.alnolia.phone.pay.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.pay.VipPrice;
import com.alnolia.phone.data.pay.VipProduct;
import com.alnolia.phone.pay.alipay.AlipayChecker;
import com.alnolia.phone.pay.alipay.AlipayPayer;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.ui.KankanPayCenterActivity;
import com.alnolia.phone.user.UserManager;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;

public class PayCenterLauncher {

    public static void startSmsPay(Activity context) {
        Intent intent = new Intent(context, KankanPayCenterActivity.class);
        intent.putExtra("subType", KankanPayCenterActivity.MyCenterOpenSub.OPEN_SMSPAY);
        context.startActivity(intent);
    }

    public static void sendSms(Activity context, String phone, String body) {
        // Opens the system SMS composer with recipient and body filled in; the user still has to
        // send the message.
        Uri uri = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", body);
        context.startActivity(intent);
    }

    public static void startPayWays(Activity context, Movie convertedMovie) {
        Intent intent = new Intent(context, KankanPayCenterActivity.class);
        intent.putExtra("subType", KankanPayCenterActivity.MyCenterOpenSub.PAY_WAYS);
        // A null movie is left out, so the receiving activity sees no "movie" extra at all.
        if (convertedMovie != null) intent.putExtra("movie", convertedMovie);
        context.startActivity(intent);
    }

    public static void startActivationPay(Activity context, Movie movie) {
        Intent intent = new Intent(context, KankanPayCenterActivity.class);
        intent.putExtra("subType", KankanPayCenterActivity.MyCenterOpenSub.OPEN_ACTIVITION_PAY);
        if (movie != null) intent.putExtra("movie", movie);
        context.startActivity(intent);
    }

    public static void startVipPay(Activity context, VipPrice vipPrice, int position) {
        Intent intent = new Intent(context, KankanPayCenterActivity.class);
        intent.putExtra("subType", KankanPayCenterActivity.MyCenterOpenSub.OPEN_VIP_PAY);
        intent.putExtra("position", position);
        if (vipPrice != null) {
            intent.putExtra("vipPrice", vipPrice);
            // A payFromType of -1 is not forwarded, so the receiver finds the extra absent rather
            // than -1.
            if (vipPrice.payFromType != -1) {
                intent.putExtra("payFromType", vipPrice.payFromType);
            }
        }
        context.startActivity(intent);
    }

    public static void startVipAlipay(Activity context, Bundle bundle) {
        Intent intent = new Intent(context, KankanPayCenterActivity.class);
        intent.putExtra("subType", KankanPayCenterActivity.MyCenterOpenSub.OPEN_VIP_ALIPAY);
        // Bundle entries are copied after subType, so a "subType" key inside the bundle would
        // replace it.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startSingleMoviePay(Activity context, Movie convertedMovie, int subMovieId,
            VipProduct.ProductData productData) {
        Intent intent = new Intent(context, KankanPayCenterActivity.class);
        intent.putExtra("subType", KankanPayCenterActivity.MyCenterOpenSub.OPEN_SINGLE_MOVIE_ALIPAY);
        // Unlike the other launchers, these extras are put even when null.
        intent.putExtra("movie", convertedMovie);
        intent.putExtra("submovie_id", subMovieId);
        intent.putExtra("product", productData);

        context.startActivity(intent);
    }

    public static void payWithAlipay(Activity mContext, final Handler handler, int type,
            final String orderInfo) {
        // When the Alipay checker reports it unavailable, the call returns silently and the
        // handler gets no message.
        if (isAlipayAvailable(mContext)) {
            AlipayPayer alipayPayer = new AlipayPayer();
            alipayPayer.pay(orderInfo, handler, 1, mContext);
        }
    }

    public static void sendWxPayRequest(PayReq payReq) {
        // A null request is ignored; otherwise a fresh IWXAPI is created from the application
        // context on each call.
        if (payReq != null) {
            IWXAPI msgApi = WXAPIFactory.createWXAPI(PhoneKankanApplication.appContext, "YOUR_WECHAT_APP_ID",
                    false);
            if (msgApi != null) {
                msgApi.sendReq(payReq);
            }
        }
    }

    private static boolean isAlipayAvailable(Activity mContext) {
        AlipayChecker alipayChecker = new AlipayChecker(mContext);
        boolean isAvailable = alipayChecker.isAvailable();
        return isAvailable;
    }

    /**
     * 将金额除以100并格式化为两位小数
     */
    public static String formatPrice(double needAmount) {
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        // Input is in hundredths: 1999 becomes "19.99", 5 becomes "0.05", and 150000 becomes
        // "1500.00" with no grouping separator.
        String price = decimalFormat.format(needAmount / 100);
        return price;
    }

    public static void addPayListener(PayResultListener listener) {
        PayOrderManager.getInstance().addListener(listener);
    }

    public static void removePayListener(PayResultListener listener) {
        PayOrderManager.getInstance().removeListener(listener);
    }

    /**
     * Listeners run first, so they still see the old VipInfoCache contents; the cache is cleared
     * and account info reloaded only after every listener returns.
     */
    public static void notifyPayResult(AlixId.AlixPayType payType, Object obj) {
        PayOrderManager.getInstance().dispatchResult(payType, obj);

        VipInfoCache.getInstance().clearAll();
        UserManager.getInstance().loadAccountInfo();
    }
}
