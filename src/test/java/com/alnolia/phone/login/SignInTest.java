/*
 * Robolectric tests of sign-in. They drive the UserActivity form from the my tab, check the
 * automatic re-sign-in after the account stub expires the session, and check sign-out from the
 * re-login prompt. Each test registers kk_user with XLUserUtil before launching the app through
 * AppHost. Each then waits on UserManager state or on toasts with AppHost.runUntil.
 */
package com.alnolia.phone.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.KankanFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UserActivity;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.tab.my.MyNoLoginView;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.AccountEndpoints;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in with account and password from the my tab's "not signed in" panel, the keep-alive and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The toast record is reset before the click. Afterwards getTextOfLatestToast reflects only
     * this submit, or null until a new toast appears.
     */
    private static void submit(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ShadowToast.reset();
        login.findViewById(R.id.login_submit).performClick();
    }

    @Test
    public void signInWithAccountAndPassword() throws Exception {
        XLUserUtil.addAccount("kk_user", "secret-1");
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(200);
        View panel = main.findViewById(R.id.my_status_nologin_txt_title);
        // Climbs from the title text to its enclosing MyNoLoginView, the view whose click opens
        // sign-in.
        while (!(panel instanceof MyNoLoginView)) {
            panel = (View) panel.getParent();
        }
        panel.performClick();
        Activity login = AppHost.runUntilStarted(UserActivity.class, 5000);

        submit(login, "kk_user", "");
        // Checked with no wait: the empty-password toast comes straight from the click.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        // Each wrong submit waits for its own toast, which submit cleared, so the three attempts
        // are handled one after another.
        for (int i = 0; i < 3; i++) {
            submit(login, "kk_user", "wrong");
            AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        }
        assertTrue(!UserManager.getInstance().isLoggedIn());

        // after three wrong passwords the service asks for a captcha
        View captcha = login.findViewById(R.id.login_verify_container);
        // After three failures the right password alone does not sign in; the captcha box appears
        // instead.
        submit(login, "kk_user", "secret-1");
        AppHost.runUntil(() -> captcha.getVisibility() == View.VISIBLE, 5000);
        assertTrue(!UserManager.getInstance().isLoggedIn());
        submit(login, "kk_user", "secret-1");
        // With the captcha box visible but empty, the form refuses at once with a toast.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.login_verify_text)).setText(XLUserUtil.getInstance().getCaptchaAnswer());
        submit(login, "kk_user", "secret-1");
        AppHost.runUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(login.isFinishing());
        AppHost.runUntil(() -> main.findViewById(R.id.my_status_logined_txt_name) != null
                && "kk_user".equals(((TextView) main.findViewById(R.id.my_status_logined_txt_name)).getText().toString()), 5000);
        AppHost.screenshot(main, "sign_in");
        // The signed-in name is also kept in the shared preferences file named after the package.
        assertEquals("kk_user", main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE)
                .getString("username", null));
    }

    @Test
    public void sessionTimeoutSignsInAgainWithTheSavedCredentials() throws Exception {
        XLUserUtil.addAccount("kk_user", "secret-1");
        AppHost.launchToMain();
        UserManager users = UserManager.getInstance();
        // Signs in through UserManager directly, skipping the form. The wait needs both logged in
        // and no longer logging in.
        users.login("kk_user", "secret-1");
        AppHost.runUntil(() -> users.isLoggedIn() && !users.isLoggingIn(), 10000);
        String session = users.getUser().sessionId;
        // a screen's listener, registered before the session runs out, hears the new sign-in
        List<User> signedIn = new ArrayList<User>();
        users.addUserStateListener(new UserManager.UserListener() {
            public void onLoginStart() {}
            public void onLoginSuccess(User user) { signedIn.add(user); }
            public void onLoginFailed(int error, String errorDesc) {}
            public void onLogout() {}
        });

        // After the stub ends the session, the wait passes only once a different session id is in
        // place for the same user. The listener added before that point must hear the new sign-in.
        XLUserUtil.getInstance().expireSession();
        AppHost.runUntil(() -> users.isLoggedIn() && !users.isLoggingIn()
                && !session.equals(users.getUser().sessionId), 10000);
        assertEquals("kk_user", users.getUser().username);
        AppHost.runUntil(() -> !signedIn.isEmpty(), 5000);
    }

    @Test
    public void signInReportsTheDeviceAndSignOutClearsTheUserAndThePushAlias() throws Exception {
        XLUserUtil.addAccount("kk_user", "secret-1");
        MainActivity main = AppHost.launchToMain();
        UserManager users = UserManager.getInstance();
        users.login("kk_user", "secret-1");
        AppHost.runUntil(() -> users.isLoggedIn() && !users.isLoggingIn(), 10000);
        User user = users.getUser();
        // Sign-in sets the push alias to the user id and sends a cross-device report whose query
        // carries that id as ext1.
        AppHost.runUntil(() -> user.id.equals(JPushInterface.getAlias()) && !AccountEndpoints.crossDeviceClicks().isEmpty(), 10000);
        assertTrue(AccountEndpoints.crossDeviceClicks().get(0).contains("&ext1=" + user.id + "&"));
        AppHost.runUntil(() -> VipInfoCache.getInstance().getVipInfo(user) != null, 10000);

        // the re-login prompt's answer signs out
        KankanFragment page = (KankanFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The positive button of the re-login dialog signs out. The user, its cached VIP info and
        // the push alias are all cleared.
        page.showReloadDialog();
        ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(users.getUser());
        assertNull(VipInfoCache.getInstance().getVipInfo(user));
        assertEquals("", JPushInterface.getAlias());
    }
}
