/*
 * Tests the my-centre tab from the main screen. It launches signed out and waits for the VIP price
 * from the pay server. It then signs in and waits for the header to switch to the user's name, the
 * circular avatar and the non-VIP prices. Finally it clicks each menu row and checks which
 * fragment the started page is asked to host.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.setting.FeedbackFragment;
import com.alnolia.phone.setting.SettingFragment;
import com.alnolia.phone.setting.UmengFeedbackFragment;
import com.alnolia.phone.tab.my.collectionrecord.VideoCollectionFragment;
import com.alnolia.phone.tab.my.follow.FollowVideoFragment;
import com.alnolia.phone.tab.my.playrecord.PlayRecordFragment;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The my-centre tab as the user reaches it from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCenterTest {

    @Test
    public void headerFollowsSignInAndRowsOpenTheirPages() throws Exception {
        // Called before launch; its return value is not used.
        RecordsTest.account();
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_my).performClick();
        // the first VIP package's price from the pay server (https)
        AppHost.runUntil(() -> main.findViewById(R.id.my_detail_txt_vipprice) != null && "会员仅需15.00元/月".equals(
                ((TextView) main.findViewById(R.id.my_detail_txt_vipprice)).getText().toString()), 10000);
        AppHost.screenshot(main, "my_signed_out");
        // Signed out, the no-VIP panel shows and the signed-in header is absent (findViewById
        // returns null).
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_detail_lin_novip).getVisibility());
        assertTrue(main.findViewById(R.id.my_status_logined_txt_name) == null);

        // Signing in after the tab is shown checks that the header updates while the page stays
        // open.
        RecordsTest.signIn();
        AppHost.runUntil(() -> main.findViewById(R.id.my_status_logined_txt_name) != null, 10000);
        ImageView avatar = (ImageView) main.findViewById(R.id.my_status_logined_img);
        // the avatar notify.json names, drawn as a circle
        AppHost.runUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(45, 45) == 0xFFF1C40F, 5000);
        AppHost.screenshot(main, "my_signed_in");
        // The header shows the nickname of the user held by UserManager.
        assertEquals(UserManager.getInstance().getUser().nickName,
                ((TextView) main.findViewById(R.id.my_status_logined_txt_name)).getText().toString());
        assertEquals("您尚未开通看看会员", ((TextView) main.findViewById(R.id.my_status_logined_txt_msg)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_detail_lin_novip).getVisibility());
        TextView loginedPrice = (TextView) main.findViewById(R.id.my_status_logined_txt_vipprice);
        // The signed-in price text arrives separately, so it is polled too.
        AppHost.runUntil(() -> "15元/月   原价15元/月".equals(loginedPrice.getText().toString()), 10000);
        assertEquals("会员仅需15.00元/月", ((TextView) main.findViewById(R.id.my_detail_txt_vipprice2)).getText().toString());

        // rows and pages are parallel arrays: row i must open a page hosting pages[i].
        int[] rows = {R.id.my_center_play_record_tv, R.id.my_center_collection_tv, R.id.my_center_follow_tv,
                R.id.my_center_setting_tv, R.id.my_center_feedback_tv, R.id.my_ceter_umeng_fb_tv};
        Class<?>[] pages = {PlayRecordFragment.class, VideoCollectionFragment.class, FollowVideoFragment.class,
                SettingFragment.class, FeedbackFragment.class, UmengFeedbackFragment.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Each click must queue exactly one started activity; any other queued intent would
            // shift the pairs.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The started page names the fragment to host in the intent_fragment_name extra.
            assertEquals(pages[i].getName(), next.getStringExtra("intent_fragment_name"));
        }
    }
}
