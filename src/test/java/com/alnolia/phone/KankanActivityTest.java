package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.VipExtra;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What every screen does for the account: the user-info broadcast and the re-login prompt. */
@RunWith(RobolectricTestRunner.class)
public class KankanActivityTest {

    /** A signed-in user whose VIP info carries a notice. */
    private static User signIn() {
        User user = new User();
        VipInfo info = new VipInfo();
        info.data = new VipInfo.Data();
        info.data.extra = new VipExtra();
        info.data.extra.extraType = VipExtra.TYPE_SHOWMSG;
        info.data.extra.extraMsg = "会员活动开始了";
        VipInfoCache.getInstance().putVipInfo(user, info);
        ReflectionHelpers.setField(UserManager.getInstance(), "user", user);
        return user;
    }

    @Test
    public void userInfoBroadcastShowsTheNoticeOnTheResumedScreen() throws Exception {
        MainActivity main = AppHost.launchToMain();
        signIn();
        main.sendBroadcast(new Intent("com.alnolia.phone.UserDialogBroadcast"));
        shadowOf(Looper.getMainLooper()).idle();

        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("会员活动开始了", ((TextView) dialog.findViewById(R.id.update_message)).getText().toString());
    }

    @Test
    public void reloginPromptSignsOutAndOpensLogin() throws Exception {
        MainActivity main = AppHost.launchToMain();
        signIn();
        KankanFragment page = (KankanFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        page.showReloadDialog();
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(UserManager.getInstance().getUser());
        assertEquals(UserActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
