/*
 * Opens two my-tab activities straight from intents instead of through the tab. In pick mode, the
 * voucher list filters a seeded account's vouchers by tab. Tapping a row sets or clears the
 * activity result, and the test reads that result through the activity's shadow. The VIP
 * privileges page is started with no extras and must still show its images and its open button.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.data.TicketInfo;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.AccountEndpoints;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The voucher list in pick mode and the VIP privileges page, each from the intent Android sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VouchersTest {

    @Test
    public void voucherTabsListTheUsersVouchersAndAPickReturnsIt() throws Exception {
        AppHost.startServers();
        String user = String.valueOf(RecordsTest.account());
        // Seeds two vouchers that are still valid, ending in a month and in a day, and one that
        // ended yesterday. All three are type 3, matching the ticket_type the page is given below.
        AccountEndpoints.addTicket(user, "T-500", 500, 3, LocalDate.now().plusMonths(1));
        AccountEndpoints.addTicket(user, "T-800", 800, 3, LocalDate.now().plusDays(1));
        AccountEndpoints.addTicket(user, "T-300", 300, 3, LocalDate.now().minusDays(1));
        RecordsTest.signedIn();

        // isShowCheckBox set to true puts the list in pick mode, where a tap sets the activity
        // result instead of only showing the row.
        Activity page = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), VouchersActivity.class)
                .putExtra("ticket_type", 3).putExtra("isShowCheckBox", true));
        ListView list = (ListView) page.findViewById(R.id.vouchers_listview);
        // The valid tab is selected on opening, so only the two unexpired vouchers appear.
        AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2, 10000);
        assertTrue(page.findViewById(R.id.tab_valid_tv).isSelected());
        // Row 0 is the one-month voucher, and its end date is printed as yyyy.MM.dd after the
        // prefix.
        assertEquals("有效期至：" + LocalDate.now().plusMonths(1).format(DateTimeFormatter.ofPattern("yyyy.MM.dd")),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.vouchers_valid_time)).getText().toString());

        // The picked TicketInfo travels in the result intent as a Serializable under ticketInfo,
        // and its id must match the adapter's item at that row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        TicketInfo picked = (TicketInfo) shadowOf(page).getResultIntent().getSerializableExtra("ticketInfo");
        assertEquals(((TicketInfo) list.getAdapter().getItem(1)).ticketId, picked.ticketId);
        // a second tap lets it go, a third picks it again
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // nothing used yet: the used tab shows the empty panel, the expired tab the one past its day, the all tab all three
        page.findViewById(R.id.tab_used_tv).performClick();
        AppHost.runUntil(() -> page.findViewById(R.id.vouchers_result_empty).getVisibility() == View.VISIBLE, 10000);
        page.findViewById(R.id.tab_expired_tv).performClick();
        AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1, 10000);
        // The expired tab lists only the voucher that ended yesterday.
        assertEquals("T-300", ((TicketInfo) list.getAdapter().getItem(0)).ticketId);
        page.findViewById(R.id.tab_all_tv).performClick();
        AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3, 10000);
    }

    @Test
    public void vipPrivilegesPageShowsItsPlaceholdersWithoutArguments() throws Exception {
        AppHost.startServers();
        Activity page = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), VipPrivilegeslActivity.class));
        AppHost.run(200);
        AppHost.screenshot(page, "vip_privileges");
        // Without arguments the page still sets drawables on both images, so neither is left
        // empty.
        assertTrue(((ImageView) page.findViewById(R.id.vip_privileges_title_img)).getDrawable() != null);
        assertTrue(((ImageView) page.findViewById(R.id.vip_privileges_show_img)).getDrawable() != null);
        assertEquals("开通会员", ((TextView) page.findViewById(R.id.vip_privileges_open_Vip_bt)).getText().toString());
    }
}
