/*
 * Handles the WeChat SDK result of a payment request and, on success, confirms the order with the
 * server before telling the rest of the app. onResp branches on the SDK error code. A denial shows
 * a toast. A communication error or a user cancel broadcasts a false result on both the pay and
 * the movie-pay actions. Success shows WXPayEntryFragment and starts OrderResultTask. That task
 * waits, calls PayOrderManager.verifyOrder in the background, and in onPostExecute either
 * broadcasts success or reschedules itself with a longer wait while the order is still unpaid.
 * retryCount and orderResultTask carry state between these rounds, and each terminal branch
 * finishes the activity.
 */
package com.quavelio.kankan.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.pay.OrderInfo;
import com.alnolia.phone.pay.util.PayOrderManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WXPayEntryActivity extends KankanActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    /**
     * retryCount is both the round number and the delay in seconds. An order that stays unpaid is
     * checked after waits of 1, 2, 3, 4, 5 and 6 seconds, 21 seconds in all, before a false result
     * is broadcast.
     */
    private int retryCount = 1;
    private OrderResultTask orderResultTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("WXPayEntryActivity onCreate()");
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(PhoneKankanApplication.appContext, "YOUR_WX_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("WXPayEntryActivity onNewIntent()");
        super.onNewIntent(intent);
        setIntent(intent);
        // If no api instance exists yet, it is created here so handleIntent always has one to use.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(PhoneKankanApplication.appContext, "YOUR_WX_APP_ID", false);
        }
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        System.out.println("WXPayEntryActivity onReq() req.getType = " + req.getType());
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("WXPayEntryActivity onResp() resp.errCode = " + resp.errCode);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(WXPayEntryActivity.this, "微信授权失败", Toast.LENGTH_LONG).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_COMM:
                // Both actions are broadcast so that receivers of either one learn of the failure;
                // ERR_COMM and ERR_USER_CANCEL behave the same way.
                Intent movieIntent1 = new Intent("WX_MOVIE_PAY_RESULT_ACTION");
                Intent payIntent1 = new Intent("WX_PAY_RESULT_ACTION");
                movieIntent1.putExtra("result", false);
                payIntent1.putExtra("result", false);
                sendBroadcast(payIntent1);
                sendBroadcast(movieIntent1);
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Intent movieIntent2 = new Intent("WX_MOVIE_PAY_RESULT_ACTION");
                Intent payIntent2 = new Intent("WX_PAY_RESULT_ACTION");
                movieIntent2.putExtra("result", false);
                payIntent2.putExtra("result", false);
                sendBroadcast(payIntent2);
                sendBroadcast(movieIntent2);
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // The fragment is added on the UI thread and stays on screen while the order is
                // polled. Unlike the other branches, this one does not finish the activity.
                // commitAllowingStateLoss lets the commit go ahead even after the activity's state
                // has been saved.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = Fragment.instantiate(WXPayEntryActivity.this, WXPayEntryFragment.class.getName());
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.content_frame, fragment);
                        transaction.commitAllowingStateLoss();
                        startOrderResultTask();
                    }
                });
                break;
            default:
                finish();
                break;
        }
    }

    protected void startOrderResultTask() {
        System.out.println("WXPayEntryActivity startRequestOrderResultTask()");
        // Only one task is kept at a time. When this is called from a finished task's
        // onPostExecute, cancelling that task has no further effect.
        if (orderResultTask != null) {
            orderResultTask.cancel(true);
            orderResultTask = null;
        }
        orderResultTask = new OrderResultTask();
        // On Honeycomb and later, plain execute() runs tasks one after another on a serial
        // executor, so the thread pool is named explicitly there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            orderResultTask.execute();
        } else {
            orderResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class OrderResultTask extends AsyncTask<Void, Void, OrderInfo> {
        /**
         * The user is read on the UI thread in onPreExecute. Verification runs only when a user
         * exists; without one, the result stays null and the timeout toast is shown.
         */
        User user;

        @Override
        protected void onPreExecute() {
            System.out.println("WXPayEntryActivity LoadOrderResultTask onPreExecute()");
            super.onPreExecute();
            user = UserManager.getInstance().getUser();
        }

        @Override
        protected OrderInfo doInBackground(Void... voids) {
            System.out.println("WXPayEntryActivity LoadOrderResultTask doInBackground()");
            OrderInfo result = null;
            try {
                // retryCount is read here on the background thread, but it is changed only in
                // onPostExecute, before the next task is created.
                Thread.sleep(retryCount * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (user != null) {
                result = PayOrderManager.getInstance().verifyOrder();
            }
            return result;
        }

        @Override
        protected void onPostExecute(OrderInfo result) {
            System.out.println("WXPayEntryActivity LoadOrderResultTask onPostExecute()");
            // A cancelled task, a null result or a reply without data all show the timeout toast
            // and finish without broadcasting any result.
            if (isCancelled() || result == null || result.data == null) {
                Toast.makeText(WXPayEntryActivity.this, "网络连接超时，请检查网络后重试！", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            System.out.println("WXPayEntryActivity LoadOrderResultTask onPostExecute() result.returnCode = " + result.returnCode);
            Intent movieResultIntent = new Intent("WX_MOVIE_PAY_RESULT_ACTION");
            Intent payResultIntent = new Intent("WX_PAY_RESULT_ACTION");
            switch (result.returnCode) {
                case 0:
                    System.out.println("WXPayEntryActivity LoadOrderResultTask onPostExecute() result.data.paid = " + result.data.paid);
                    if (result.data.paid == 1) {
                        // vipMode decides which purchase event is counted; for a VIP order,
                        // vipMonth is sent as the months value.
                        if (PayOrderManager.getInstance().vipMode) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("months", String.valueOf(PayOrderManager.getInstance().vipMonth));
                            MobclickAgent.onEvent(PhoneKankanApplication.appContext, "wxPayVipOrderCount", map);
                        } else {
                            MobclickAgent.onEvent(PhoneKankanApplication.appContext, "wxPayMovieOrderCount");
                        }
                        movieResultIntent.putExtra("result", true);
                        payResultIntent.putExtra("result", true);
                        sendBroadcast(new Intent("WX_PAY_SUCESS_REFRESH_ACTION"));
                        sendBroadcast(payResultIntent);
                        sendBroadcast(movieResultIntent);

                        VipInfoCache.getInstance().clearAll(); // 清空vip信息缓存
                        // Cached VIP information is cleared before the account is reloaded, so the
                        // next reads reflect the new purchase.
                        UserManager.getInstance().loadAccountInfo();
                        finish();
                    } else if (result.data.paid == 0) {
                        // For example, at retryCount 5 an unpaid reply raises it to 6 and waits 6
                        // seconds. At retryCount 6 the check fails and a false result is
                        // broadcast.
                        if (retryCount < 6) {
                            retryCount += 1;
                            startOrderResultTask();
                        } else {
                            movieResultIntent.putExtra("result", false);
                            payResultIntent.putExtra("result", false);
                            sendBroadcast(payResultIntent);
                            sendBroadcast(movieResultIntent);
                            finish();
                        }
                    }
                    break;
                case 11:
                    Toast.makeText(WXPayEntryActivity.this, "支付查询失败", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 13:
                    // The server's message is shown only when it is not blank; the activity
                    // finishes either way.
                    if (StringUtils.isNotBlank(result.data.msg)) {
                        Toast.makeText(WXPayEntryActivity.this, result.data.msg, Toast.LENGTH_LONG).show();
                    }
                    finish();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }
}
