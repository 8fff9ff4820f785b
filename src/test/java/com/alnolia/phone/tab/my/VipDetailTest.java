/*
 * Gives a fresh account VIP status with an expiry, signs in as that account, and waits for the VIP
 * row on the my tab. It then opens the detail page from the header arrow, checks the state and
 * expiry text, and checks that the open-VIP button starts the pay center.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.pay.ui.KankanPayCenterActivity;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.CoreEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VIP account detail, from the signed-in header's arrow. */
@RunWith(RobolectricTestRunner.class)
public class VipDetailTest {

    @Test
    public void vipDetailShowsStateAndExpiryAndOpensThePayWays() throws Exception {
        AppHost.startServers();
        // The user id from account() is passed as a string, and signedIn then signs in as that
        // same account, so the order of these calls matters.
        CoreEndpoints.setVip(String.valueOf(RecordsTest.account()), "2027-06-30");
        MainActivity main = RecordsTest.signedIn();
        main.findViewById(R.id.main_tab_my).performClick();
        // The row may be missing until the signed-in header inflates, so the wait checks for null
        // first.
        AppHost.runUntil(() -> main.findViewById(R.id.my_detail_lin_vip) != null
                && main.findViewById(R.id.my_detail_lin_vip).getVisibility() == View.VISIBLE, 10000);

        main.findViewById(R.id.my_status_logined_img_arrow).performClick();
        MyDetailActivity detail = (MyDetailActivity) AppHost.runUntilStarted(MyDetailActivity.class, 5000);
        AppHost.run(300);
        assertEquals("看看会员", ((TextView) detail.findViewById(R.id.my_detail_status_tv)).getText().toString());
        // The expiry line shows the date given to setVip after a fixed prefix.
        assertEquals("有效期至：2027-06-30", ((TextView) detail.findViewById(R.id.my_detail_expire_tv)).getText().toString());

        detail.findViewById(R.id.my_detail_open_vip_btn).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KankanPayCenterActivity.class.getName(), next.getComponent().getClassName());
    }
}
