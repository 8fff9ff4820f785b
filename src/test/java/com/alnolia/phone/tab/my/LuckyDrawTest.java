/*
 * Tests the lucky draw reached from the my tab's price row, which shows only once the app's
 * configuration turns it on. The test draws once and expects the prize the stub server picks. It
 * checks that the prize form needs a contact before it closes, then that the submitted phone and
 * number reach the stub. A second draw on the same day is expected to be refused.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.MyEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

/** The lucky draw from the my tab's price row. */
@RunWith(RobolectricTestRunner.class)
public class LuckyDrawTest {

    @Test
    public void drawWinsThePrizeTheServerPicksAndReportsTheForm() throws Exception {
        // No sign-in happens here; the draw runs with the app as launched.
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_my).performClick();
        // the conf turns the price row on
        AppHost.runUntil(() -> main.findViewById(R.id.my_center_price_tv_container) != null
                && main.findViewById(R.id.my_center_price_tv_container).getVisibility() == View.VISIBLE, 10000);
        main.findViewById(R.id.my_center_price_tv_container).performClick();
        // The price row opens a FragmentActivity that hosts the draw page.
        FragmentActivity page = (FragmentActivity) AppHost.runUntilStarted(FragmentActivity.class, 5000);

        page.findViewById(R.id.price_detail_lottery_btn).performClick();
        // Waits for the prize form dialog, identified by its award text view.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.price_report_award) != null, 10000);
        SettingDialog form = (SettingDialog) ShadowDialog.getLatestDialog();
        assertEquals("恭喜您获得：会员一个月",
                ((TextView) form.findViewById(R.id.price_report_award)).getText().toString());

        // no contact given: the form stays open
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without a phone number the positive button leaves the form open.
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.price_report_phone)).setText("13800000000");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast appears only after the form has been posted, so it marks the request as done.
        AppHost.runUntil(() -> "信息已提交，请等待工作人员联系".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The first recorded form is the one just sent.
        Map<String, String> sent = MyEndpoints.prizeForms().get(0);
        assertEquals("13800000000", sent.get("phone"));
        // The form reports the number field as "1".
        assertEquals("1", sent.get("number"));

        // the conf allows one draw a day: the second is refused
        page.findViewById(R.id.price_detail_lottery_btn).performClick();
        // findViewsWithText appends to this list on every poll, so any match at all ends the wait.
        ArrayList<View> refused = new ArrayList<View>();
        AppHost.runUntil(() -> {
            // The latest dialog is never null here because the prize form was shown earlier; the
            // refusal is searched for by its text in whichever dialog is newest.
            ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewsWithText(refused, "今天的抽奖次数已用完", View.FIND_VIEWS_WITH_TEXT);
            return !refused.isEmpty();
        }, 10000);
    }
}
