/*
 * Walks the sign-in screen's third-party buttons on Robolectric: QQ leaves the user signed out,
 * Weibo ends with its cancel toast, and WeChat reports that it is not installed. The WeChat path
 * is then replayed from its far end. WXEntryActivity is started with an auth response whose code
 * the stub maps to a new account, and the test waits until that account is the signed-in user.
 */
package com.alnolia.phone.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UserActivity;
import com.alnolia.phone.tab.my.MyNoLoginView;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.AccountEndpoints;
import com.quavelio.kankan.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in with QQ, Weibo and WeChat: each ends as its SDK answers; a WeChat code hands off to a session. */
@RunWith(RobolectricTestRunner.class)
public class ThirdSignInTest {

    @Test
    public void thirdPartySignIn() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(200);
        View panel = main.findViewById(R.id.my_status_nologin_txt_title);
        // Climbs from the title up to the MyNoLoginView that takes the click.
        while (!(panel instanceof MyNoLoginView)) {
            panel = (View) panel.getParent();
        }
        panel.performClick();
        Activity login = AppHost.runUntilStarted(UserActivity.class, 5000);

        login.findViewById(R.id.login_qq).performClick();
        // QQ gives no toast to wait on, so the test runs for 500 ms and checks only that nobody
        // got signed in.
        AppHost.run(500);
        assertFalse(UserManager.getInstance().isLoggedIn());
        login.findViewById(R.id.login_weibo).performClick();
        AppHost.runUntil(() -> "Weibo_onCancel".equals(ShadowToast.getTextOfLatestToast()), 5000);
        login.findViewById(R.id.login_weixin).performClick();
        // The not-installed toast is read at once, so that check has to happen within the click.
        assertEquals("您还没有装微信", ShadowToast.getTextOfLatestToast());

        // WeChat answers a sign-in request with a code, which the app trades for a session
        int userId = XLUserUtil.addAccount("wx_user", "unused-pw");
        AccountEndpoints.addThirdToken("weixin", "wx-code-1", String.valueOf(userId));
        // Set before the response comes in, so the entry activity finds a sign-in already pending.
        UserManager.getInstance().wxLoginPending = true;
        AppHost.start(new Intent(main, WXEntryActivity.class).putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0).putExtra("_wxapi_sendauth_resp_token", "wx-code-1"));
        // The extras mimic a successful auth response carrying wx-code-1, the code mapped to the
        // new account above. The account id is expected as the signed-in user.
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn(), 10000);
        assertEquals(String.valueOf(userId), UserManager.getInstance().getUser().id);
    }
}
