package com.alnolia.phone.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UserActivity;
import com.alnolia.phone.pay.ui.KankanPayCenterActivity;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.AccountEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The pay ways screen and buying VIP from the my tab. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private static MainActivity signedIn() throws Exception {
        XLUserUtil.addAccount("payer", "pw-123");
        MainActivity main = AppHost.launchToMain();
        UserManager.getInstance().login("payer", "pw-123");
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn() && !UserManager.getInstance().isLoggingIn(), 10000);
        return main;
    }

    private static Activity openPayWays(MainActivity main) {
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(300);
        main.findViewById(R.id.my_detail_lin_novip).performClick();
        return AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
    }

    @Test
    public void payWaysAskSignedOutUsersToSignIn() throws Exception {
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
        AppHost.runUntil(() -> prices.getAdapter().getCount() == 3, 10000);
        assertEquals(View.VISIBLE, ways.findViewById(R.id.view_pay_method).getVisibility());
        assertEquals(View.VISIBLE, ways.findViewById(R.id.pay_ways_keys_rl).getVisibility());
        assertEquals(View.VISIBLE, ways.findViewById(R.id.pay_ways_sms_rl).getVisibility());
        AppHost.screenshot(ways, "pay_ways");
    }

    @Test
    public void buyVipPlacesAnUnpaidOrder() throws Exception {
        Activity ways = openPayWays(signedIn());
        ListView prices = (ListView) ways.findViewById(R.id.list_pay_method);
        AppHost.runUntil(() -> prices.getAdapter().getCount() == 3, 10000);
        prices.performItemClick(prices.getAdapter().getView(0, null, prices), 0, 0);
        Activity pay = AppHost.runUntilStarted(KankanPayCenterActivity.class, 5000);
        Button button = (Button) pay.findViewById(R.id.vip_pay_btn);
        AppHost.runUntil(() -> button.getText().toString().equals("立即付款： ￥15.00"), 10000);
        AppHost.run(500);
        button.performClick();
        AppHost.runUntil(() -> "未检测到支付宝客户端，暂时无法支付".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(1, AccountEndpoints.orders().size());
        AccountEndpoints.Order order = AccountEndpoints.orders().get(0);
        assertEquals(1, order.months);
        assertEquals(1500, order.amount);
        assertFalse(order.paid);
        AppHost.screenshot(pay, "vip_pay");
    }
}
