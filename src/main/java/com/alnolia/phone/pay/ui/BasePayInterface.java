/*
 * Base fragment for the pay screens. It loads VIP info, tickets, VIP prices and a thunder count
 * with AsyncTasks, then hands each result to an abstract callback or a notice based on its
 * returnCode. Every finished load bumps a counter that isAllLoaded checks against requiredCount.
 * requestOrderInfo builds an order in the background, then shows a success dialog, starts WeChat
 * Pay or starts Alipay, depending on payMode and payChannel. Alipay results come back through
 * payHandler, whose retry button places a new order. A package receiver is registered on resume
 * and removed in onDestroyView, and onDestroy cancels every task.
 */
package com.alnolia.phone.pay.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alnolia.logging.Log2;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.cache.ThunderNumCache;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.TicketList;
import com.alnolia.phone.data.UserThunderNum;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.pay.OrderInfo;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.PayDialogHelper;
import com.alnolia.phone.pay.util.PayOrderManager;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.commons.lang3.StringUtils;

public abstract class BasePayInterface extends CustomActionBarFragment {

    /**
     * handleOrderResult treats 0 as nothing left to pay and shows the success dialog. Any other
     * value sends the order to WeChat or Alipay.
     */
    protected int payMode;
    /**
     * Number of finished loads isAllLoaded waits for. At the default of 0, isAllLoaded is true
     * before any task finishes.
     */
    protected int requiredCount = 0;

    /**
     * Set from each order result before it is checked, so a null or cancelled result also
     * overwrites it.
     */
    private OrderInfo orderInfo;
    private VipPriceListTask vipPriceTask;
    private ThunderNumTask thunderNumTask;
    private TicketListTask ticketListTask;
    private OrderInfoTask orderInfoTask;
    private VipInfoTask vipInfoTask;
    /**
     * Bumped by the VIP info, ticket list, thunder count and price list handlers whether or not
     * the result was usable, and reset to 0 on every resume.
     */
    private int loadedCount = 0;
    /**
     * Built the first time it is needed and reused for every later order request.
     */
    private Dialog loadingDialog;
    /**
     * Passed to the success and result dialogs. Subclasses may replace the default.
     */
    public AlixId.AlixPayType payType = AlixId.AlixPayType.PAY_TYPE_VIP;
    /**
     * "W1" sends a successful order to WeChat Pay. Any other value, this default included, goes to
     * Alipay.
     */
    protected String payChannel = "N1";

    /**
     * Called by payHandler just before the Alipay result dialog is shown.
     */
    public abstract void onPayPrepared();

    /**
     * Called at the start of every requestOrderInfo, on the calling thread, before buildOrderInfo
     * runs in the background.
     */
    public abstract void resetPayParams();

    /**
     * Runs on the OrderInfoTask background thread, and only when UserManager has a user. Returning
     * null makes handleOrderResult show the network-timeout toast.
     */
    public abstract OrderInfo buildOrderInfo();

    /**
     * Counts finished loads, not successful ones. For example, with requiredCount 2, one finished
     * task gives 1 <= 2 is false, and a second gives true even if both returned null.
     */
    public boolean isAllLoaded() {
        return requiredCount <= loadedCount;
    }

    /**
     * Synchronized on the fragment instance so two increments can't overwrite each other.
     */
    private synchronized void markLoaded() {
        loadedCount += 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the count again so loads from an earlier visible period don't satisfy
        // isAllLoaded. A task still running from before will still add to the new count when it
        // finishes.
        loadedCount = 0;
        // Registered on every resume, but only onDestroyView removes it.
        registerPackageReceiver();
    }

    private void showLoadingDialog() {
        // Skips dialog work once the activity is finishing, so no window is shown or dismissed for
        // an activity on its way out.
        if (!getActivity().isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = PayDialogHelper.showLoadingDialog(getActivity(), "提示", "正在下单，请稍后...", false);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    private void dismissLoadingDialog() {
        if (!getActivity().isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @TargetApi(11)
    protected void requestOrderInfo() {
        // The dialog goes up before resetPayParams and the task, and handleOrderResult dismisses
        // it on every outcome.
        showLoadingDialog();
        resetPayParams();
        orderInfoTask = new OrderInfoTask();
        // From API 11, plain execute runs tasks one at a time on a shared serial executor, so
        // THREAD_POOL_EXECUTOR lets this request run alongside the other loads. executeOnExecutor
        // does not exist below API 11.
        if (Build.VERSION.SDK_INT < 11) {
            orderInfoTask.execute();
        } else {
            orderInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    private final int payKind = 1;

    @TargetApi(11)
    protected void requestVipPrices() {
        // A new task on each call. Only the latest is kept for cancelTasks.
        vipPriceTask = new VipPriceListTask();
        if (Build.VERSION.SDK_INT < 11) {
            vipPriceTask.execute();
        } else {
            vipPriceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called on the UI thread only when the price list's returnCode is 0.
     */
    public abstract void onVipPriceListLoaded(VipPriceList data);

    @TargetApi(11)
    protected void requestTicketList() {
        ticketListTask = new TicketListTask();
        if (Build.VERSION.SDK_INT < 11) {
            ticketListTask.execute();
        } else {
            ticketListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called on the UI thread only when the ticket list's returnCode is 0.
     */
    public abstract void onTicketListLoaded(TicketList data);

    @TargetApi(11)
    protected void requestVipInfo() {
        vipInfoTask = new VipInfoTask();
        if (Build.VERSION.SDK_INT < 11) {
            vipInfoTask.execute();
        } else {
            vipInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called on the UI thread only when the VIP info's returnCode is 0.
     */
    public abstract void onVipInfoLoaded(VipInfo data);

    /**
     * Called on the UI thread only when the thunder count's returnCode is 0.
     */
    public abstract void onUserThunderNumLoaded(UserThunderNum data);

    /**
     * Shared by every task for returnCode 11, and by the price list task for a null result. It
     * only logs and shows the reload dialog.
     */
    private void showNoLoginNotice() {
        Log2.debug("BasePayInterface", "showNoLoginNoticeDialog");
        showReloadDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels after the fragment is destroyed, so handlers can't run against a dead view.
        cancelTasks();
    }

    /**
     * cancel(true) may interrupt the background thread. AsyncTask then calls onCancelled instead
     * of onPostExecute, so the handlers below don't run for a cancelled task. Clearing each field
     * drops the reference.
     */
    private void cancelTasks() {
        if (vipPriceTask != null) {
            vipPriceTask.cancel(true);
            vipPriceTask = null;
        }
        if (orderInfoTask != null) {
            orderInfoTask.cancel(true);
            orderInfoTask = null;
        }
        if (thunderNumTask != null) {
            thunderNumTask.cancel(true);
            thunderNumTask = null;
        }
        if (ticketListTask != null) {
            ticketListTask.cancel(true);
            ticketListTask = null;
        }
        if (vipInfoTask != null) {
            vipInfoTask.cancel(true);
            vipInfoTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed with the view, not in onPause, so the receiver stays active between pause and
        // view destruction.
        unregisterPackageReceiver();
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a "package:" data URI. Without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        // From API 33, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts the system or this
        // app may send to an unexported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(payResultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(payResultReceiver, intentFilter);
        }
    }

    private void unregisterPackageReceiver() {
        if (payResultReceiver != null) {
            getActivity().unregisterReceiver(payResultReceiver);
        }
    }

    /**
     * Built without a Looper, so it is bound to the thread that constructs the fragment.
     * PayCenterLauncher.payWithAlipay is given what code 1, and the result string is expected in
     * obj.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                String result = (String) msg.obj;
                switch (msg.what) {
                    case 1:
                        onPayPrepared();
                        // The dialog's button closes it and places a fresh order through
                        // requestOrderInfo.
                        PayDialogHelper.handlePayResult(getActivity(), payType, result, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestOrderInfo();
                            }
                        });
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
            }

        }
    };
    /**
     * ext from the latest successful Alipay order, kept so the package receiver can start the same
     * payment again. It stays "" until such an order arrives.
     */
    private String payExt = "";
    // Restarts the Alipay payment once the Alipay app has been installed or updated
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // The data URI is compared without case against the Alipay package. Any other
                // installed app is ignored.
                if (intent.getDataString().equalsIgnoreCase("package:com.alipay.android.app")) {
                    PayCenterLauncher.payWithAlipay(getActivity(), payHandler, 1, payExt);
                }
            }
        }
    };

    private class OrderInfoTask extends AsyncTask<Void, Void, OrderInfo> {

        @Override
        protected OrderInfo doInBackground(Void... params) {
            // Runs off the UI thread, so buildOrderInfo must not touch views.
            return loadOrderInfo(params);
        }

        protected OrderInfo loadOrderInfo(Void[] params) {
            OrderInfo orderInfo = null;
            // With no user, no order is built and the null result leads to the timeout toast.
            User user = UserManager.getInstance().getUser();
            if (user != null) {
                if (orderInfo == null) {
                    orderInfo = buildOrderInfo();
                }
            }
            return orderInfo;
        }

        @Override
        protected void onPostExecute(OrderInfo orderInfo) {
            handleOrderResult(orderInfo);
        }

        protected void handleOrderResult(OrderInfo orderInfo) {
            // Stored before the checks, so a failed request clears any earlier order.
            BasePayInterface.this.orderInfo = orderInfo;
            dismissLoadingDialog();
            // A null result comes from having no user or from buildOrderInfo returning null. Both
            // are reported as a connection timeout.
            if (isCancelled() || orderInfo == null) {
                Toast.makeText(getActivity(), "网络连接超时，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only 0, 11 and 13 are handled. Any other code dismisses the dialog and does nothing
            // more.
            switch (orderInfo.returnCode) {
                case 0:
                    if (payMode == 0) {
                        PayDialogHelper.showPaySuccessDialog(getActivity(), orderInfo, payType);
                    } else {
                        if ("W1".equals(payChannel)) {
                            // The WeChat API object is created for each order from the application
                            // context, so it does not hold the activity.
                            IWXAPI api = WXAPIFactory.createWXAPI(PhoneKankanApplication.appContext,
                                    "YOUR_WECHAT_APP_ID", false);
                            // Stops before building the request. The loading dialog is already
                            // gone, so the toast is the only feedback.
                            if (!api.isWXAppInstalled()) {
                                Toast.makeText(getActivity(), "您还没有装微信", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Each field is copied from the server's order data as-is. The request
                            // is sent without further checks.
                            PayReq req = new PayReq();
                            req.appId = orderInfo.data.appId;
                            req.partnerId = orderInfo.data.partnerId;
                            req.prepayId = orderInfo.data.prepayId;
                            req.packageValue = orderInfo.data.packageValue;
                            req.nonceStr = orderInfo.data.nonceStr;
                            req.timeStamp = orderInfo.data.timeStamp;
                            req.sign = orderInfo.data.sign;
                            PayCenterLauncher.sendWxPayRequest(req);
                        } else {
                            // Saved before launching, so a reinstall of Alipay during payment can
                            // restart with the same ext.
                            payExt = orderInfo.data.ext;
                            PayCenterLauncher.payWithAlipay(getActivity(), payHandler, 1, payExt);
                        }
                    }
                    break;
                case 11:
                    showNoLoginNotice();
                    break;
                case 13:
                    // A blank message shows nothing for this code.
                    if (StringUtils.isNotBlank(orderInfo.data.msg)) {
                        Toast.makeText(getActivity(), orderInfo.data.msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    private class VipInfoTask extends AsyncTask<Void, Void, VipInfo> {

        @Override
        protected VipInfo doInBackground(Void... params) {
            return loadVipInfo(params);
        }

        @Override
        protected void onPostExecute(VipInfo vipInfo) {
            handleVipInfoResult(vipInfo);
        }

        /**
         * Checks the per-user cache first and only calls DataProxy on a miss. A non-null network
         * result is cached for that user.
         */
        protected VipInfo loadVipInfo(Void[] params) {
            VipInfo vipInfo = null;
            User user = UserManager.getInstance().getUser();
            if (user != null) {
                vipInfo = VipInfoCache.getInstance().getVipInfo(user);
                if (vipInfo == null) {
                    Log2.debug("BasePayInterface", "LoadAccountInfoTask, call getVipInfo");
                    vipInfo = DataProxy.getInstance().getVipInfo(AppUtils.getImei(), AppUtils.getAppVersionName(), user);
                    if (vipInfo != null) {
                        VipInfoCache.getInstance().putVipInfo(user, vipInfo);
                    }
                }
            }
            return vipInfo;
        }

        protected void handleVipInfoResult(VipInfo vipInfo) {
            // Counted before the null and cancel check, so a failed load still moves isAllLoaded
            // forward.
            markLoaded();
            if (isCancelled() || vipInfo == null) {
                return;
            }
            switch (vipInfo.returnCode) {
                case 0:
                    onVipInfoLoaded(vipInfo);
                    break;
                case 11:
                    showNoLoginNotice();
                    break;
                case 13:
                    if (StringUtils.isNotBlank(vipInfo.data.msg)) {
                        Toast.makeText(getActivity(), vipInfo.data.msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    private class TicketListTask extends AsyncTask<Void, Void, TicketList> {

        @Override
        protected TicketList doInBackground(Void... params) {
            return loadTicketList(params);
        }

        @Override
        protected void onPostExecute(TicketList ticketList) {
            handleTicketListResult(ticketList);
        }

        protected TicketList loadTicketList(Void[] params) {
            TicketList ticketList = null;
            User user = UserManager.getInstance().getUser();
            // The query arguments are fixed. The list is fetched only for a logged-in user and is
            // not cached.
            if (user != null && ticketList == null) {
                ticketList = DataProxy.getInstance().getTicketList(1, 3, 1, 100, user);
            }
            return ticketList;
        }

        protected void handleTicketListResult(TicketList ticketList) {
            // Counted whether or not the list arrived.
            markLoaded();
            if (isCancelled() || ticketList == null) {
                return;
            }
            switch (ticketList.returnCode) {
                case 0:
                    onTicketListLoaded(ticketList);
                    break;
                case 11:
                    showNoLoginNotice();
                    break;
                case 13:
                    if (StringUtils.isNotBlank(ticketList.data.msg)) {
                        Toast.makeText(getActivity(), ticketList.data.msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    private class ThunderNumTask extends AsyncTask<Void, Void, UserThunderNum> {

        BasePayInterface owner;

        @Override
        protected UserThunderNum doInBackground(Void... params) {
            return loadThunderNum(params);
        }

        @Override
        protected void onPostExecute(UserThunderNum userThunderNum) {
            handleThunderNumResult(userThunderNum);
        }

        protected UserThunderNum loadThunderNum(Void[] params) {
            UserThunderNum userThunderNum = null;
            User user = UserManager.getInstance().getUser();
            if (user != null) {
                if (userThunderNum == null) {
                    // A non-null result is also stored in the ThunderNumCache singleton's
                    // thunderNum field. A null result leaves the cache untouched.
                    userThunderNum = DataProxy.getInstance().getThunderNum(user);
                    if (userThunderNum != null) {
                        ThunderNumCache.getInstance().thunderNum = userThunderNum;
                    }
                }
            }
            return userThunderNum;
        }

        protected void handleThunderNumResult(UserThunderNum userThunderNum) {
            // Calls go through the owner field rather than the enclosing instance.
            owner.markLoaded();
            if (isCancelled() || userThunderNum == null) {
                return;
            }
            switch (userThunderNum.returnCode) {
                case 0:
                    owner.onUserThunderNumLoaded(userThunderNum);
                    break;
                case 11:
                    owner.showNoLoginNotice();
                    break;
                case 13:
                    if (StringUtils.isNotBlank(userThunderNum.data.msg)) {
                        Toast.makeText(owner.getActivity(), userThunderNum.data.msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    private class VipPriceListTask extends AsyncTask<Void, Void, VipPriceList> {

        @Override
        protected VipPriceList doInBackground(Void... params) {
            return loadVipPriceList(params);
        }

        @Override
        protected void onPostExecute(VipPriceList vipPriceList) {
            handleVipPriceListResult(vipPriceList);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UserManager.getInstance();
        }

        protected VipPriceList loadVipPriceList(Void[] params) {
            VipPriceList vipPriceList = null;
            // Without a login, no request is made, and the null result triggers the reload notice
            // below.
            if (UserManager.getInstance().isLoggedIn() && vipPriceList == null) {
                vipPriceList = PayOrderManager.getInstance().loadVipPriceList();
            }
            return vipPriceList;
        }

        protected void handleVipPriceListResult(VipPriceList vipPriceList) {
            markLoaded();
            if (isCancelled() || vipPriceList == null) {
                // A null list, whether from no login or a failed load, shows the reload notice. A
                // cancelled task that still has a list returns quietly.
                if (vipPriceList == null) {
                    showNoLoginNotice();
                }
                return;
            }
            switch (vipPriceList.returnCode) {
                case 0:
                    onVipPriceListLoaded(vipPriceList);
                    break;
                case 11:
                    showNoLoginNotice();
                    break;
                case 13:
                    if (StringUtils.isNotBlank(vipPriceList.data.msg)) {
                        Toast.makeText(getActivity(), vipPriceList.data.msg, Toast.LENGTH_SHORT).show();
                        // With a non-blank message, the toast is shown and the hosting activity is
                        // closed. A blank message leaves the screen open.
                        getActivity().finish();
                    }
                    break;
            }
        }
    }
}
