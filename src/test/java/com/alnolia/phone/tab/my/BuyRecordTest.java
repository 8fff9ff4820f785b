/*
 * Checks the purchase history page opened from the pay-record row of the signed-in my tab. Each
 * test starts the stub servers and seeds purchases for the current account through the stub
 * endpoints. The first test reads each row's validity text and follows a tap into the detail page.
 * The second gives the account a VIP end date, which swaps the list for the VIP panel. It then
 * reopens the page and destroys it while that panel's background load is held back, so the load
 * finishes with the page already gone.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.CoreEndpoints;
import com.quavelio.kankan.stub.MyEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The purchase history from the my tab's pay-record row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyRecordTest {

    /**
     * Builds the row anew from the adapter with no recycled view, so the text comes from the
     * adapter's data rather than from a row the list has laid out.
     */
    private static String validity(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_movie_validity)).getText().toString();
    }

    @Test
    public void purchaseHistoryListsWhatTheUserBoughtAndOpensWhatIsStillValid() throws Exception {
        AppHost.startServers();
        String user = String.valueOf(RecordsTest.account());
        // The test expects this purchase, whose last argument is two days and 1800 seconds, to
        // read as two days and one hour, and the next one, at minus 3600, to read as expired.
        MyEndpoints.addPurchase(user, 1004, 86400 * 3, 86400 * 2 + 1800);
        MyEndpoints.addPurchase(user, 1002, 86400 * 3, -3600);
        FragmentActivity page = RecordsTest.openRow(RecordsTest.signedIn(), R.id.my_center_pay_record_tv);
        ListView list = (ListView) page.findViewById(R.id.lv_buy_record);
        // The adapter may still be null while the first request is in flight, so it is checked
        // before its count; the extra 500 ms lets pending work settle before the screenshot.
        AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        AppHost.run(500);
        AppHost.screenshot(page, "buy_record");
        assertEquals("剩余2天1小时", validity(list, 0));
        assertEquals("已过期", validity(list, 1));

        // Row 0 holds the valid purchase 1004, so the click must start DetailActivity with that id
        // as its int extra.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1004, detail.getIntExtra("id", 0));
    }

    @Test
    public void aVipSeesTheVipPanelWithItsEndInsteadOfTheList() throws Exception {
        AppHost.startServers();
        String user = String.valueOf(RecordsTest.account());
        // LocalDate.toString gives yyyy-MM-dd, so the panel has to show the end date in exactly
        // that form after its prefix.
        String end = LocalDate.now().plusDays(40).toString();
        CoreEndpoints.setVip(user, end);
        MyEndpoints.addPurchase(user, 1004, 86400 * 3, 86400 * 2);
        MainActivity main = RecordsTest.signedIn();
        FragmentActivity page = RecordsTest.openRow(main, R.id.my_center_pay_record_tv);
        TextView period = (TextView) page.findViewById(R.id.iv_vip_tips_tv_period);
        AppHost.runUntil(() -> period.getVisibility() == View.VISIBLE && period.getText().length() > 0, 10000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_vip_tips).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.lv_buy_record).getVisibility());
        assertEquals("会员有效期：" + end, period.getText().toString());

        // the page is opened again and closed while its VIP end is still loading
        List<Runnable> held = new ArrayList<Runnable>();
        // From here on, every AsyncTask runnable is parked in the held list instead of running, so
        // the test decides when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        FragmentActivity again = RecordsTest.openRow(main, R.id.my_center_pay_record_tv);
        Fragment records = again.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Runs the held runnables until the fragment has stored its VIP task, so that the task
        // exists but its own work stays in the list.
        AppHost.runUntil(() -> {
            if (ReflectionHelpers.getField(records, "vipInfoTask") != null) {
                return true;
            }
            while (!held.isEmpty()) {
                held.remove(0).run();
            }
            return false;
        }, 10000);
        // Destroys the second page directly, then restores the normal executor and runs the parked
        // work. The load completes only after the page is gone, and the test passes if nothing
        // throws up to the final idle of the main looper.
        ReflectionHelpers.callInstanceMethod(Activity.class, again, "performDestroy");
        ShadowPausedAsyncTask.reset();
        for (Runnable task : held) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
