/*
 * Robolectric tests of the pay flows, driven through the UI against the AccountEndpoints and
 * CoreEndpoints stubs. The tests read the stubs' order list to check what was placed and paid.
 * Helpers sign in an account, open the pay ways page from the my tab, and open the VIP pay page
 * once its price and boxes are ready. Each test then picks packages, vouchers, balance or a pay
 * way and asserts the button price, toasts, dialogs, broadcasts and stored orders. Alipay counts
 * as missing until AlipayChecker.setInstalled(true), and WeChat results are handed in by starting
 * WXPayEntryActivity.
 */
package com.alnolia.phone.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UserActivity;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.TicketInfo;
import com.alnolia.phone.data.pay.VipProduct;
import com.alnolia.phone.pay.alipay.AlipayChecker;
import com.alnolia.phone.pay.alipay.AlipayPayer;
import com.alnolia.phone.pay.ui.KankanPayCenterActivity;
import com.alnolia.phone.pay.ui.PayExchangeFragment;
import com.alnolia.phone.pay.ui.VipPriceActivity;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.SmsPayHelperInterface;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.tab.my.MyDetailActivity;
import com.alnolia.phone.tab.my.VouchersActivity;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.AccountEndpoints;
import com.quavelio.kankan.stub.CoreEndpoints;
import com.quavelio.kankan.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;

/** The pay ways screen, buying VIP, the WeChat pay result, activation codes and SMS pay from the
 * my tab; buying a single movie from the player's detail screen; exchange codes. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private static MainActivity signedIn() throws Exception {
        return signedIn("payer");
    }

    /**
     * Registers the account with password pw-123, launches the app and signs in through
     * UserManager. It returns once sign-in has finished.
     */
    private static MainActivity signedIn(String account) throws Exception {
        XLUserUtil.addAccount(account, "pw-123");
        MainActivity main = AppHost.launchToMain();
        UserManager.getInstance().login(account, "pw-123");
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn() && !UserManager.getInstance().isLoggingIn(), 10000);
        return main;
    }

    /**
     * Opens the pay ways page from the my tab's not-VIP row. The 300 ms run comes between the tab
     * click and the row click.
     */
    private static Activity openPayWays(MainActivity main) {
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(300);
        main.findViewById(R.id.my_detail_lin_novip).performClick();
        return AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
    }

    /**
     * Picks the first of the four price rows. It returns the VIP pay page once the button shows
     * ￥15.00, the first package's price. The extra 500 ms lets further queued work run.
     */
    private static Activity openVipPay(Activity ways) {
        ListView prices = (ListView) ways.findViewById(R.id.list_pay_method);
        AppHost.runUntil(() -> prices.getAdapter().getCount() == 4, 10000);
        prices.performItemClick(prices.getAdapter().getView(0, null, prices), 0, 0);
        Activity pay = AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
        Button button = (Button) pay.findViewById(R.id.vip_pay_btn);
        AppHost.runUntil(() -> button.getText().toString().equals("立即付款： ￥15.00"), 10000);
        AppHost.run(500);
        return pay;
    }

    /** The open-VIP page (the Alipay way) once its prices, voucher and balance boxes are ready. */
    private static Activity openVipAlipay(MainActivity main) {
        Activity ways = openPayWays(main);
        ListView prices = (ListView) ways.findViewById(R.id.list_pay_method);
        AppHost.runUntil(() -> prices.getAdapter().getCount() == 4, 10000);
        ways.findViewById(R.id.pay_ways_alipay_rl).performClick();
        Activity pay = AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
        Button button = (Button) pay.findViewById(R.id.vip_pay_btn);
        View voucher = pay.findViewById(R.id.vip_alipay_voucher_title_cb);
        View balance = pay.findViewById(R.id.vip_alipay_leidian_title_cb);
        // The wait also requires the voucher and balance boxes to be clickable, so callers can
        // tick them at once.
        AppHost.runUntil(() -> "立即付款： ￥15.00".equals(button.getText().toString()) && voucher.isClickable()
                && balance.isClickable(), 10000);
        AppHost.run(300);
        return pay;
    }

    /**
     * Throws if no dialog has been shown. Callers that may poll before any dialog exists check
     * getLatestDialog for null first.
     */
    private static boolean latestDialogShows(String text) {
        ArrayList<View> found = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Returns the last broadcast sent with the action, or null. Callers read "result" with a
     * default opposite to the expected value, so a broadcast without the extra fails the
     * assertion.
     */
    private static Intent lastBroadcast(Activity activity, String action) {
        Intent last = null;
        for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void payWaysAskSignedOutUsersToSignIn() throws Exception {
        // A signed-out user who taps a pay way gets a toast and is sent to the sign-in page.
        MainActivity main = AppHost.launchToMain();
        Activity ways = openPayWays(main);
        ways.findViewById(R.id.pay_ways_alipay_rl).performClick();
        assertEquals("还未登录，请重新登录", ShadowToast.getTextOfLatestToast());
        AppHost.runUntilStarted(UserActivity.class, 5000);
    }

    @Test
    public void payWaysListThePricesAndWays() throws Exception {
        Activity ways = openPayWays(signedIn());
        ListView prices = (ListView) ways.findViewById(R.id.list_pay_method);
        AppHost.runUntil(() -> prices.getAdapter().getCount() == 4, 10000);
        assertEquals(View.VISIBLE, ways.findViewById(R.id.view_pay_method).getVisibility());
        assertEquals(View.VISIBLE, ways.findViewById(R.id.pay_ways_keys_rl).getVisibility());
        assertEquals(View.VISIBLE, ways.findViewById(R.id.pay_ways_sms_rl).getVisibility());
        AppHost.screenshot(ways, "pay_ways");
    }

    @Test
    public void buyVipPlacesAnUnpaidOrder() throws Exception {
        Activity pay = openVipPay(openPayWays(signedIn()));
        // another package, picked on the package page
        pay.findViewById(R.id.vip_pay_change_package).performClick();
        Activity packages = AppHost.runUntilStarted(VipPriceActivity.class, 5000);
        ListView list = (ListView) packages.findViewById(R.id.vip_price_lv);
        AppHost.runUntil(() -> list.getAdapter().getCount() == 4, 10000);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(packages.isFinishing());
        // The package page's result is delivered to the pay page by hand through the shadow.
        shadowOf(pay).receiveResult(packages.getIntent(), shadowOf(packages).getResultCode(),
                shadowOf(packages).getResultIntent());
        assertEquals("立即付款： ￥40.00", ((Button) pay.findViewById(R.id.vip_pay_btn)).getText().toString());

        pay.findViewById(R.id.vip_pay_btn).performClick();
        AppHost.runUntil(() -> "未检测到支付宝客户端，暂时无法支付".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Even with no Alipay client, one unpaid order is stored. Amounts are in hundredths, so
        // ￥40.00 is 4000, here for three months.
        assertEquals(1, AccountEndpoints.orders().size());
        AccountEndpoints.Order order = AccountEndpoints.orders().get(0);
        assertEquals(3, order.months);
        assertEquals(4000, order.amount);
        assertFalse(order.paid);

        // once the user installs Alipay the app pays the same order again; Alipay answers unpaid
        AlipayChecker.setInstalled(true);
        // The package-added broadcast makes the page pay the stored order again. The order info
        // handed to Alipay carries its id, and no second order appears.
        pay.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alipay.android.app")));
        AppHost.runUntil(() -> AlipayPayer.lastOrderInfo != null, 5000);
        assertTrue(AlipayPayer.lastOrderInfo.contains(order.orderId));
        String refused = pay.getString(R.string.alipay_check_sign_failed);
        AppHost.runUntil(() -> latestDialogShows(refused), 5000);
        assertEquals(1, AccountEndpoints.orders().size());
    }

    @Test
    public void openVipPageOrdersTheMonthsWithVoucherAndSaysUnpaidUntilPaid() throws Exception {
        MainActivity main = signedIn();
        // A voucher worth 1000, that is ￥10.00, for this user.
        AccountEndpoints.addTicket(UserManager.getInstance().getUser().id, "T-1000", 1000, 3, LocalDate.now().plusMonths(1));
        Activity pay = openVipAlipay(main);
        // a signed-in user who is no VIP brings the package chosen on the ways page (the first, 1 month)
        assertEquals(1, pay.getIntent().getIntExtra("months", 0));
        Button button = (Button) pay.findViewById(R.id.vip_pay_btn);
        View voucher = pay.findViewById(R.id.vip_alipay_voucher_title_cb);
        View balance = pay.findViewById(R.id.vip_alipay_leidian_title_cb);

        pay.findViewById(R.id.vip_alipay_rg2_rb2).performClick();
        // The second option of the second group is the three-month package at ￥40.00. Ticking the
        // voucher takes ￥10.00 off, leaving ￥30.00, which the order stores as 3000 with the
        // ticket.
        assertEquals("立即付款： ￥40.00", button.getText().toString());
        balance.performClick();
        // This account has no balance set, so ticking balance only raises a toast.
        assertEquals("没有可用的账户余额", ShadowToast.getTextOfLatestToast());
        voucher.performClick();
        assertEquals("立即付款： ￥30.00", button.getText().toString());

        // Alipay answers unpaid (its result carries no valid signature)
        AlipayChecker.setInstalled(true);
        button.performClick();
        String refused = pay.getString(R.string.alipay_check_sign_failed);
        AppHost.runUntil(() -> latestDialogShows(refused), 10000);
        AccountEndpoints.Order order = AccountEndpoints.orders().get(0);
        assertEquals(3, order.months);
        assertEquals(3000, order.amount);
        assertEquals("T-1000", order.ticket);
        assertFalse(order.paid);
        ShadowDialog.getLatestDialog().dismiss();

        // by WeChat, paid elsewhere: the page refreshes the VIP state
        pay.findViewById(R.id.vip_pay_wxpay_rl).performClick();
        button.performClick();
        AppHost.runUntil(() -> "您还没有装微信".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The WeChat attempt is the second order. Marking it paid and starting WXPayEntryActivity
        // with command type 5 and error code 0 makes the page show the renew notice.
        AccountEndpoints.markPaid(AccountEndpoints.orders().get(1));
        AppHost.start(new Intent(main, WXPayEntryActivity.class).putExtra("_wxapi_command_type", 5)
                .putExtra("_wxapi_baseresp_errcode", 0));
        TextView notice = (TextView) pay.findViewById(R.id.vip_alipay_top_notice_tv);
        AppHost.runUntil(() -> pay.getString(R.string.vip_alipay_top_renew_vip_notice).equals(notice.getText().toString()), 10000);
    }

    @Test
    public void balancePaysTheOrderAndTheDialogShowsTheNewEndDate() throws Exception {
        // the accounts outlive a test: this one is the balance test's own, a VIP who renews
        String saver = String.valueOf(XLUserUtil.addAccount("saver", "pw-123"));
        AccountEndpoints.setBalance(saver, 2000);
        LocalDate end = LocalDate.now().plusMonths(2);
        CoreEndpoints.setVip(saver, end.toString());
        // The saver is a VIP until two months from now, so buying one month moves the end to three
        // months from now.
        paysFromTheBalance(openVipAlipay(signedIn("saver")), end.plusMonths(1));
        assertTrue(AccountEndpoints.orders().get(0).paid);
    }

    /** Ticks the balance (￥20.00) on the open-VIP page, which then covers the month, and pays: the dialog shows the new end. */
    private static void paysFromTheBalance(Activity pay, LocalDate newEnd) {
        TextView balance = (TextView) pay.findViewById(R.id.vip_alipay_leidian_price_tv);
        AppHost.runUntil(() -> "￥20.00".equals(balance.getText().toString()), 10000);
        pay.findViewById(R.id.vip_alipay_leidian_title_cb).performClick();
        Button button = (Button) pay.findViewById(R.id.vip_pay_btn);
        // The ￥20.00 balance exceeds the ￥15.00 month, so nothing is left to pay.
        assertEquals("立即付款： ￥0.00", button.getText().toString());
        button.performClick();
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && latestDialogShows("看看会员有效期至：" + newEnd), 10000);
    }

    @Test
    public void anEndedVipIsToldSoAndRenewsFromToday() throws Exception {
        String lapsed = String.valueOf(XLUserUtil.addAccount("lapsed", "pw-123"));
        AccountEndpoints.setBalance(lapsed, 2000);
        // The VIP ended ten days ago. The my tab says it expired, the pay page shows the activate
        // notice, and a month bought now ends one month from today rather than from the old end.
        CoreEndpoints.setVip(lapsed, LocalDate.now().minusDays(10).toString());
        MainActivity main = signedIn("lapsed");
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.runUntil(() -> main.findViewById(R.id.my_status_logined_txt_msg) != null && "您的看看会员已经过期".equals(
                ((TextView) main.findViewById(R.id.my_status_logined_txt_msg)).getText().toString()), 10000);
        Activity pay = openVipAlipay(main);
        assertEquals(pay.getString(R.string.vip_alipay_top_activate_vip__notice),
                ((TextView) pay.findViewById(R.id.vip_alipay_top_notice_tv)).getText().toString());
        paysFromTheBalance(pay, LocalDate.now().plusMonths(1));
    }

    @Test
    public void wechatPayResultIsUnpaidAfterSixChecksAndRefreshesTheVipOnceTheOrderIsPaid() throws Exception {
        MainActivity main = signedIn();
        Activity pay = openVipPay(openPayWays(main));
        pay.findViewById(R.id.vip_pay_wxpay_rl).performClick();
        pay.findViewById(R.id.vip_pay_btn).performClick();
        AppHost.runUntil(() -> "您还没有装微信".equals(ShadowToast.getTextOfLatestToast()), 10000);
        AccountEndpoints.Order order = AccountEndpoints.orders().get(0);
        // The order placed by the WeChat way is stored with pay type "W1".
        assertEquals("W1", order.payType);
        Intent resp = new Intent(main, WXPayEntryActivity.class).putExtra("_wxapi_command_type", 5)
                .putExtra("_wxapi_baseresp_errcode", 0);

        // WeChat reports the payment done, but the order stays unpaid: six checks, then the failure
        // (this run's workers start interrupted, so the app's 1-6 s waits between checks end at once)
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            Thread.currentThread().interrupt();
            task.run();
        }).start());
        Activity unpaid = AppHost.start(resp);
        AppHost.runUntil(unpaid::isFinishing, 10000);
        // Restores the default executor so later AsyncTasks run without the interrupt.
        ShadowPausedAsyncTask.reset();
        // The stub counted six checks of the unpaid order before the app gave up. Both the VIP and
        // the movie result broadcasts carry false.
        assertEquals(6, order.verifications);
        assertFalse(lastBroadcast(main, "WX_PAY_RESULT_ACTION").getBooleanExtra("result", true));
        assertFalse(lastBroadcast(main, "WX_MOVIE_PAY_RESULT_ACTION").getBooleanExtra("result", true));
        AppHost.runUntil(() -> latestDialogShows("看看会员开通失败"), 5000);

        // paying again places a new order; it is paid elsewhere, then WeChat hands its result in
        ShadowToast.reset();
        ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> "您还没有装微信".equals(ShadowToast.getTextOfLatestToast()), 10000);
        AccountEndpoints.markPaid(AccountEndpoints.orders().get(1));
        Activity result = AppHost.start(resp);
        AppHost.runUntil(result::isFinishing, 10000);
        assertTrue(lastBroadcast(main, "WX_PAY_RESULT_ACTION").getBooleanExtra("result", false));
        User user = UserManager.getInstance().getUser();
        AppHost.runUntil(() -> VipInfoCache.getInstance().getVipInfo(user) != null
                && VipInfoCache.getInstance().getVipInfo(user).isVideoVip(), 10000);
    }

    @Test
    public void activationCodeRefusedUnlessRegistered() throws Exception {
        Activity ways = openPayWays(signedIn());
        ways.findViewById(R.id.pay_ways_keys_rl).performClick();
        Activity keys = AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
        EditText code = (EditText) keys.findViewById(R.id.activition_edit_text);
        ShadowToast.reset();
        keys.findViewById(R.id.activition_btn).performClick();
        AppHost.run(300);
        // With an empty code box the button raises no toast within 300 ms.
        assertEquals(0, ShadowToast.shownToastCount());

        code.setText("KK-0000");
        keys.findViewById(R.id.activition_btn).performClick();
        AppHost.runUntil(() -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()), 10000);

        // Only codes registered with the stub are accepted. Success closes the page, and the
        // cached VIP info turns to video VIP.
        AccountEndpoints.addActivationCode("KK-2026", 1);
        code.setText("KK-2026");
        keys.findViewById(R.id.activition_btn).performClick();
        AppHost.runUntil(() -> "激活码兑换成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(keys.isFinishing());
        User user = UserManager.getInstance().getUser();
        AppHost.runUntil(() -> VipInfoCache.getInstance().getVipInfo(user) != null
                && VipInfoCache.getInstance().getVipInfo(user).isVideoVip(), 10000);
    }

    @Test
    public void smsPayPageSendsTheOrderBySms() throws Exception {
        Activity ways = openPayWays(signedIn());
        ways.findViewById(R.id.pay_ways_sms_rl).performClick();
        Activity sms = AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
        WebView web = (WebView) sms.findViewById(R.id.webView);
        // The SMS page loads its pay page into a WebView and exposes smshelper to its script. The
        // test calls that object as the page would.
        AppHost.runUntil(() -> "http://vip.videopay.example/topics/phonePay".equals(shadowOf(web).getLastLoadedUrl()), 10000);

        // what the page's buttons call
        SmsPayHelperInterface helper = (SmsPayHelperInterface) shadowOf(web).getJavascriptInterface("smshelper");
        String user = UserManager.getInstance().getUser().id;
        assertTrue(helper.getCookies().startsWith("userid=" + user + ";"));
        helper.sendSms("10660000", "KKVIP1 " + user);
        // sendSms starts an SENDTO intent addressed to the number, with the text as sms_body.
        Intent sent = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto:10660000", sent.getDataString());
        assertEquals("KKVIP1 " + user, sent.getStringExtra("sms_body"));
    }

    @Test
    public void buySingleMoviePlacesAnUnpaidMovieOrderAndHearsTheWechatResult() throws Exception {
        MainActivity main = signedIn();
        Movie movie = new Movie();
        movie.id = 1004;
        movie.productId = 1004;
        movie.title = "第七个夏天";
        // what the player sends for a title that is sold singly
        Activity detail = AppHost.start(new Intent(main, MyDetailActivity.class).putExtra("movie", movie)
                .putExtra("submovie_id", 1004000).putExtra("type", 2));
        // The buy button is enabled once the price has loaded. Type 2 with a submovie id is the
        // single-sale hand-off.
        AppHost.runUntil(() -> detail.findViewById(R.id.my_detail_buy_movie_btn).isEnabled(), 10000);
        assertEquals("单片价格：￥5.00", ((TextView) detail.findViewById(R.id.my_detail_movie_price_tv)).getText().toString());
        detail.findViewById(R.id.my_detail_buy_movie_btn).performClick();
        Activity pay = AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
        AppHost.run(1000);
        // a single movie is paid without vouchers
        assertEquals(View.GONE, pay.findViewById(R.id.vip_alipay_voucher_ll).getVisibility());
        pay.findViewById(R.id.vip_pay_btn).performClick();
        AppHost.runUntil(() -> "未检测到支付宝客户端，暂时无法支付".equals(ShadowToast.getTextOfLatestToast()), 10000);
        AccountEndpoints.Order order = AccountEndpoints.orders().get(0);
        // The ￥5.00 price becomes an order amount of 500 for product 1004, stored as a string.
        assertEquals("1004", order.productId);
        assertEquals(500, order.amount);
        assertFalse(order.paid);

        // by WeChat, paid elsewhere: the result broadcast reaches the movie's pay page
        pay.findViewById(R.id.vip_pay_wxpay_rl).performClick();
        pay.findViewById(R.id.vip_pay_btn).performClick();
        AppHost.runUntil(() -> "您还没有装微信".equals(ShadowToast.getTextOfLatestToast()), 10000);
        AccountEndpoints.markPaid(AccountEndpoints.orders().get(1));
        AppHost.start(new Intent(main, WXPayEntryActivity.class).putExtra("_wxapi_command_type", 5)
                .putExtra("_wxapi_baseresp_errcode", 0));
        // The paid WeChat order shows the purchase-success dialog. The movie result broadcast
        // carries true.
        AppHost.runUntil(() -> latestDialogShows("购买成功！"), 10000);
        assertTrue(lastBroadcast(main, "WX_MOVIE_PAY_RESULT_ACTION").getBooleanExtra("result", false));
    }

    @Test
    public void orderRefusedShowsTheServersMessageAndAnUnknownSessionAsksToSignInAgain() throws Exception {
        MainActivity main = signedIn();
        // the detail screen's hand-off for a movie whose product the pay server does not sell
        Movie movie = new Movie();
        movie.id = 9009;
        movie.productId = 9009;
        movie.title = "未上架";
        VipProduct.ProductData product = new VipProduct.ProductData();
        product.productId = 9009;
        product.price = 500;
        product.userPrice = new VipProduct.UserPrice();
        product.userPrice.price = 500;
        // Starts the single-movie pay page directly with a product the pay stub does not sell.
        // Paying gets the server's refusal as a toast and stores no order.
        PayCenterLauncher.startSingleMoviePay(main, movie, 9009000, product);
        Activity pay = AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
        AppHost.run(1000);

        // 13: the server's message
        pay.findViewById(R.id.vip_pay_btn).performClick();
        AppHost.runUntil(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(AccountEndpoints.orders().isEmpty());

        // 11: the server no longer knows the session; the notice signs the user out to the sign-in page
        AccountEndpoints.endSession(UserManager.getInstance().getUser().sessionId);
        pay.findViewById(R.id.vip_pay_btn).performClick();
        // Once the stub drops the session, the next pay click raises the account dialog. Its
        // positive button signs out, opens sign-in and closes the pay page.
        AppHost.runUntil(() -> latestDialogShows("账号异常，是否重新登录？"), 10000);
        ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntilStarted(UserActivity.class, 5000);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void exchangeCodeRefusedUnlessRegistered() throws Exception {
        MainActivity main = signedIn();
        // Hosts PayExchangeFragment in FragmentActivity, named by its class name.
        Activity page = AppHost.start(new Intent(main, FragmentActivity.class)
                .putExtra("intent_fragment_name", PayExchangeFragment.class.getName()));
        EditText code = (EditText) page.findViewById(R.id.pay_exchange_number_ed);
        code.setText("EX-0000");
        page.findViewById(R.id.pay_exchange_submit).performClick();
        AppHost.runUntil(() -> "兑换码无效".equals(ShadowToast.getTextOfLatestToast()), 10000);

        // Registering the code with the stub turns the invalid-code toast into the success string.
        AccountEndpoints.addExchangeCode("EX-2026", "兑换成功");
        code.setText("EX-2026");
        page.findViewById(R.id.pay_exchange_submit).performClick();
        AppHost.runUntil(() -> page.getString(R.string.exchange_sucess).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void vouchersAboveTheLimitAreRefusedAndAFullVoucherPaysTheOrder() throws Exception {
        MainActivity main = signedIn();
        String user = UserManager.getInstance().getUser().id;
        AccountEndpoints.addTicket(user, "T-2000", 2000, 3, LocalDate.now().plusMonths(1));
        AccountEndpoints.addTicket(user, "T-1500", 1500, 3, LocalDate.now().plusMonths(1));
        Activity pay = openVipPay(openPayWays(main));
        String[] picks = {"T-2000", "T-1500"};
        for (String pick : picks) {
            pay.findViewById(R.id.vip_pay_voucher_rl).performClick();
            Activity vouchers = AppHost.runUntilStarted(VouchersActivity.class, 5000);
            ListView list = (ListView) vouchers.findViewById(R.id.vouchers_listview);
            AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
            // The list order is not relied on: the row is chosen by comparing the ticket id at
            // position 0.
            int row = ((TicketInfo) list.getAdapter().getItem(0)).ticketId.equals(pick) ? 0 : 1;
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            shadowOf(pay).receiveResult(vouchers.getIntent(), shadowOf(vouchers).getResultCode(),
                    shadowOf(vouchers).getResultIntent());
            AppHost.run(200);
        }
        // the 20.00 voucher was refused (the package takes at most 15.00), the 15.00 one covers it
        assertTrue(ShadowToast.showedToast("本套餐支持的代金券的最大金额是 ￥15.00"));
        // T-2000 (￥20.00) was refused against the ￥15.00 package with a toast. T-1500 covers the
        // package in full, so paying shows the new end date and the order records T-1500.
        assertEquals("立即付款： ￥0.00", ((Button) pay.findViewById(R.id.vip_pay_btn)).getText().toString());
        pay.findViewById(R.id.vip_pay_btn).performClick();
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && latestDialogShows("看看会员有效期至：" + LocalDate.now().plusMonths(1)), 10000);
        assertEquals("T-1500", AccountEndpoints.orders().get(0).ticket);
    }
}
