/*
 * Drives registration on Robolectric, from the my tab's sign-in panel to the register screen and
 * through both forms. The phone test checks that the terms page loads the agreement from app
 * assets, asks for an SMS code, and submits with the code the stub recorded. The mail test first
 * submits a wrong captcha and expects a refusal, then submits the stub's current answer. Each test
 * ends only when the user is logged in and the register screen is finishing.
 */
package com.alnolia.phone.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.RegisterActivity;
import com.alnolia.phone.UserActivity;
import com.alnolia.phone.tab.my.MyNoLoginView;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.register.XLRegisterUtil;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Registration from the sign-in screen, by phone (SMS code) and by e-mail (captcha), then signed in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Shared path to the register screen: the my tab, then the not-signed-in panel, then the
     * sign-in screen's register link.
     */
    private static Activity openRegister() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(200);
        View panel = main.findViewById(R.id.my_status_nologin_txt_title);
        // The title sits inside the panel that takes the click, so the loop climbs parents until
        // it reaches the MyNoLoginView. It assumes one exists, since past the root the cast to
        // View fails.
        while (!(panel instanceof MyNoLoginView)) {
            panel = (View) panel.getParent();
        }
        panel.performClick();
        Activity login = AppHost.runUntilStarted(UserActivity.class, 5000);
        login.findViewById(R.id.login_register).performClick();
        return AppHost.runUntilStarted(RegisterActivity.class, 5000);
    }

    @Test
    public void registerByPhoneAndSignIn() throws Exception {
        Activity register = openRegister();
        // the terms link shows the agreement the app ships
        register.findViewById(R.id.sms_register_tv_protocol).performClick();
        Activity terms = AppHost.runUntilStarted(FragmentActivity.class, 5000);
        String url = shadowOf((WebView) terms.findViewById(R.id.base_web_view)).getLastLoadedUrl();
        try (InputStream page = terms.getAssets().open(url.replace("file:///android_asset/", ""))) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h1>用户协议</h1>"));
        }
        String phone = "13800138000";
        ((EditText) register.findViewById(R.id.sms_register_account)).setText(phone);
        register.findViewById(R.id.sms_time_tips).performClick();
        // A success toast marks the code as sent, and right after it the send link must be
        // disabled.
        AppHost.runUntil(() -> "发送短信验证码成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(!register.findViewById(R.id.sms_time_tips).isEnabled());

        ((EditText) register.findViewById(R.id.sms_register_password)).setText("secret-9");
        ((EditText) register.findViewById(R.id.sms_register_verify_text)).setText(XLRegisterUtil.getSentCode(phone));
        // The code typed above is the one the stub recorded for this number, so this submit is
        // expected to succeed.
        register.findViewById(R.id.sms_register_submit).performClick();
        // Both must hold: the session exists and the register screen has closed itself.
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn() && register.isFinishing(), 10000);
        assertEquals(phone, UserManager.getInstance().getUser().username);
    }

    @Test
    public void registerByMailWithCaptchaAndSignIn() throws Exception {
        Activity register = openRegister();
        // After menu item 4096 is clicked, the wait needs the captcha container to exist and be
        // visible before the mail form is filled.
        shadowOf(register).clickMenuItem(4096);
        AppHost.runUntil(() -> register.findViewById(R.id.register_verify_container) != null
                && register.findViewById(R.id.register_verify_container).getVisibility() == View.VISIBLE, 5000);
        ((EditText) register.findViewById(R.id.register_account)).setText("new@mail.example");
        ((EditText) register.findViewById(R.id.register_password)).setText("secret-7");
        ((EditText) register.findViewById(R.id.register_verify_text)).setText("wrong");
        register.findViewById(R.id.register_submit).performClick();
        // A refused captcha re-enables the verify field and shows a toast. Waiting on both makes
        // sure the reply has arrived before the test checks that nobody is signed in.
        AppHost.runUntil(() -> register.findViewById(R.id.register_verify_text).isEnabled()
                && ShadowToast.getTextOfLatestToast() != null, 5000);
        assertFalse(UserManager.getInstance().isLoggedIn());

        // a new captcha came after the refusal; the user reads it off the image
        AppHost.run(300);
        ((EditText) register.findViewById(R.id.register_verify_text)).setText(XLRegisterUtil.getCaptchaAnswer());
        // The 300 ms run lets the replacement captcha arrive, so getCaptchaAnswer gives the answer
        // to the captcha now shown.
        register.findViewById(R.id.register_submit).performClick();
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn() && register.isFinishing(), 10000);
        assertEquals("new@mail.example", UserManager.getInstance().getUser().username);
    }
}
