/*
 * Exercises account handling that every screen shares. After a sign-in, a notice extra that the
 * server holds for that user must end up as a dialog on the main screen. The re-login prompt must
 * sign the user out, open UserActivity and finish the current screen. Each test builds its account
 * state itself, either through a registered account and a real login or by placing a User straight
 * into UserManager.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.alnolia.phone.data.VipExtra;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.CoreEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What every screen does for the account: the user-info broadcast after sign-in and the re-login prompt. */
@RunWith(RobolectricTestRunner.class)
public class KankanActivityTest {

    @Test
    public void userInfoAfterSignInShowsTheServersNoticeOnTheResumedScreen() throws Exception {
        // The account is registered first because its returned id is the key for the extra the
        // server sends back for this user.
        String id = String.valueOf(XLUserUtil.addAccount("kk_user", "secret-1"));
        CoreEndpoints.setExtra(id, VipExtra.TYPE_SHOWMSG, "会员活动开始了");
        AppHost.launchToMain();
        UserManager.getInstance().login("kk_user", "secret-1");
        // Waits until the latest dialog is one that holds update_message, not just any dialog,
        // with a 10000 limit.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_message) != null, 10000);

        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("会员活动开始了", ((TextView) dialog.findViewById(R.id.update_message)).getText().toString());
    }

    @Test
    public void reloginPromptSignsOutAndOpensLogin() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // Sets the user field directly, so the screen counts as signed in without a login round
        // trip.
        ReflectionHelpers.setField(UserManager.getInstance(), "user", new User());
        KankanFragment page = (KankanFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        page.showReloadDialog();
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The prompt must not be dismissable, so the user has to answer it.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(UserManager.getInstance().getUser());
        assertEquals(UserActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
