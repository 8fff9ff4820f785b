/*
 * Process-wide singleton that talks to the pay server and relays payment results. createVipOrder
 * or createMovieOrder sets vipMode and vipMonth, then createOrder submits the order, logs a
 * MobclickAgent count and remembers the request time, and for WeChat ("W1") orders also keeps the
 * returned OrderInfo; verifyOrder later reuses both to check that order. Every request carries a
 * session cookie built from the current User. Listeners sit in a list notified by dispatchResult,
 * with removals made during a dispatch deferred until it ends.
 */
package com.alnolia.phone.pay.util;

import android.text.TextUtils;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.data.URLRequest;
import com.alnolia.phone.data.pay.OrderInfo;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.data.pay.VipProduct;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PayOrderManager {

    /**
     * Kept in insertion order; addListener skips null and duplicates.
     */
    private List<PayResultListener> listeners = new ArrayList<PayResultListener>();

    /**
     * Listeners removed while dispatchResult is iterating, applied once the loop finishes.
     */
    private List<PayResultListener> pendingRemovals = new ArrayList<PayResultListener>();

    /**
     * Starts true and is false while dispatchResult loops; removeListener checks it so the list is
     * not changed mid-iteration, which could throw ConcurrentModificationException.
     */
    private boolean dispatching = true;

    /**
     * Milliseconds of the last createOrder call, sent as "rand" both there and in verifyOrder;
     * stays 0 until an order is created.
     */
    private long requestTime = 0;

    /**
     * Set for "W1" orders and reset to null for any other type, so verifyOrder has an orderId only
     * after a WeChat order.
     */
    private OrderInfo currentOrder;

    /**
     * True after createVipOrder, false after createMovieOrder; picks which analytics event name
     * createOrder logs.
     */
    public boolean vipMode = true;

    /**
     * Month count of the last VIP order; 0 after a movie order.
     */
    public int vipMonth = 0;

    public void addListener(PayResultListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(PayResultListener listener) {
        if (listener != null) {
            if (listeners.contains(listener)) {
                // Outside a dispatch the listener is removed at once; during one it is queued in
                // pendingRemovals.
                if (dispatching) {
                    listeners.remove(listener);
                } else {
                    pendingRemovals.add(listener);
                }
            }
        }
    }

    public void dispatchResult(AlixId.AlixPayType payType, Object obj) {
        dispatching = false;
        for (PayResultListener listener : listeners) {
            if (listener != null) {
                listener.onPayResult(payType, obj);
            }
        }
        dispatching = true;
        // Applies removals that listeners requested from inside onPayResult.
        listeners.removeAll(pendingRemovals);
        pendingRemovals.clear();
    }

    private static PayOrderManager instance;

    private PayOrderManager() {

    }

    public static synchronized PayOrderManager getInstance() {
        if (instance == null) {
            instance = new PayOrderManager();
        }
        return instance;
    }

    public VipPriceList loadVipPriceList() {
        URLRequest request = new URLRequest("https://pay.example/mobile/verifyVipForAndroid");
        request.appendQueryParameter("kkuser", 1);
        request.appendQueryParameter("respType", "json");

        URLLoader urlLoader = new URLLoader();
        UserManager userManager = UserManager.getInstance();
        // Here a missing user just means the request goes out without a cookie.
        if (userManager != null) {
            User user = userManager.getUser();
            if (user != null) {
                urlLoader.setCookie("userid=" + user.id + ";sessionid=" + user.sessionId
                        + DataProxy.CLIENT_OPERATION_ID + user.jumpKey);
            }
        }
        return urlLoader.loadObject(request, VipPriceList.class);
    }

    private OrderInfo createOrder(int subMovieId, String movieId, String bizNoCode,
            String productId, int month, int ticketFlag, String ticketNo, int needAmount,
            String from, String payType) {
        // A null or empty payType falls back to "N1", which takes the non-WeChat branch below.
        if (TextUtils.isEmpty(payType)) {
            payType = "N1";
        }
        URLRequest request = new URLRequest("https://pay.example/pay/submit");
        request.appendQueryParameter("kkuser", 1);
        request.appendQueryParameter("payType", payType);
        if ("W1".equals(payType)) {
            request.appendQueryParameter("appType", "1");
        }
        request.appendQueryParameter("bankNo", "");

        // 业务代码
        request.appendQueryParameter("bizNo", bizNoCode);

        // 产品ID（product.id）
        request.appendQueryParameter("productId", productId);

        // 月会员个数，0代表开通单片，1以上代表开通月会员
        request.appendQueryParameter("month", month);

        request.appendQueryParameter("password", "");

        // 是否使用代金券
        request.appendQueryParameter("balance", ticketFlag);

        // 代金券id
        request.appendQueryParameter("ticket", ticketNo);

        request.appendQueryParameter("inviter", "0");

        request.appendQueryParameter("needAmount", needAmount);

        request.appendQueryParameter("giftId", "0");

        request.appendQueryParameter("cinemaId", "");

        // 引用渠道表示信息("fref_android,;或者节目id或者vod_(节目id)_(剧集id)"+';'+来源入口值)
        // 如：refId=fref_android,;32073;111 节目id为32073
        if (subMovieId == 0) {
            request.appendQueryParameter("refId", "fref_android,;" + movieId + ";" + from);
        } else {
            // With an episode, e.g. movieId "32073", subMovieId 5 and from "111", refId becomes
            // "fref_android,;vod_32073_5;111".
            request.appendQueryParameter("refId", "fref_android,;vod_" + movieId + "_" + subMovieId
                    + ";" + from);
        }

        // Stored so verifyOrder can send the same "rand" value.
        requestTime = currentTime();
        request.appendQueryParameter("rand", Long.toString(requestTime));
        request.appendQueryParameter("respType", "json");

        URLLoader urlLoader = new URLLoader();
        UserManager userManager = UserManager.getInstance();
        // getUser() must return a user here, since its fields are read without a null check.
        User user = userManager.getUser();
        urlLoader.setCookie("userid=" + user.id + ";sessionid=" + user.sessionId
                + DataProxy.CLIENT_OPERATION_ID + user.jumpKey);
        if ("W1".equals(payType)) {
            // The WeChat order is kept so verifyOrder can send its orderId; the analytics event is
            // logged after the load.
            currentOrder = urlLoader.loadObject(request, OrderInfo.class);
            if (vipMode) {
                MobclickAgent.onEvent(PhoneKankanApplication.appContext,
                        "wxCreateVipOrderCount");
            } else {
                MobclickAgent.onEvent(PhoneKankanApplication.appContext,
                        "wxCreateMovieOrderCount");
            }
            return currentOrder;
        } else {
            if (vipMode) {
                MobclickAgent.onEvent(PhoneKankanApplication.appContext,
                        "zfbCreateVipOrderCount");
            } else {
                MobclickAgent.onEvent(PhoneKankanApplication.appContext,
                        "zfbCreateMovieOrderCount");
            }
            // Clearing it makes a later verifyOrder send no orderId; in this branch the event is
            // logged before the request.
            currentOrder = null;
            return urlLoader.loadObject(request, OrderInfo.class);
        }
    }

    public OrderInfo verifyOrder() {
        URLRequest verifyOrderRequest = new URLRequest("https://pay.example/pay/verifyOrder");
        // Without a stored WeChat order the request goes out with only rand and respType.
        if (currentOrder != null && currentOrder.data != null && currentOrder.data.orderId != null) {
            verifyOrderRequest.appendQueryParameter("orderId", currentOrder.data.orderId);
        }
        verifyOrderRequest.appendQueryParameter("rand", requestTime + "");

        verifyOrderRequest.appendQueryParameter("respType", "json");

        URLLoader urlLoader = new URLLoader();
        UserManager userManager = UserManager.getInstance();
        User user = userManager.getUser();
        urlLoader.setCookie("userid=" + user.id + ";sessionid=" + user.sessionId
                + DataProxy.CLIENT_OPERATION_ID + user.jumpKey);
        OrderInfo orderInfo = urlLoader.loadObject(verifyOrderRequest, OrderInfo.class);
        return orderInfo;
    }

    public OrderInfo createVipOrder(int month, int ticketFlag, String ticketNo, int needAmount,
            String from, String payType) {
        vipMode = true;
        vipMonth = month;
        // VIP orders carry no movie: subMovieId 0 and movieId "" give refId "fref_android,;;"
        // followed by from.
        return createOrder(0, "", OrderInfo.BizNoCode.VIP_SERVER.code, "", month, ticketFlag, ticketNo,
                needAmount, from, payType);
    }

    public OrderInfo createMovieOrder(int subMovieId, int movieId, String productId,
            int ticketFlag, String ticketNo, int needAmount, String from, String payType) {
        vipMode = false;
        // Movie orders always send month 0, the single-title case in createOrder.
        vipMonth = 0;
        return createOrder(subMovieId, String.valueOf(movieId), OrderInfo.BizNoCode.MOVIE_PRODUCT.code,
                productId, 0, ticketFlag, ticketNo, needAmount, from, payType);
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    public VipProduct loadProduct(String productId) {
        URLRequest request = new URLRequest("https://pay.example/pay/verifyProduct");
        request.appendQueryParameter("productId", productId);
        URLLoader urlLoader = new URLLoader();
        UserManager userManager = UserManager.getInstance();
        User user = userManager.getUser();
        urlLoader.setCookie("userid=" + user.id + ";sessionid=" + user.sessionId
                + DataProxy.CLIENT_OPERATION_ID + user.jumpKey);
        // Returns whatever URLLoader parses for the product; unlike the other calls this one sends
        // no respType parameter.
        return urlLoader.loadObject(request, VipProduct.class);
    }
}
