/*
 * Sends opendetail links to the app the way a browser would and checks OpenDetailActivity. A full
 * link must open the detail page for its title, with Back leading to MainActivity, and the numbers
 * in the path must land in the intent's extras. view resolves each link through the package
 * manager, so the manifest's intent filter decides which activity receives it.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A detail link from outside the app: the VIEW intent Android sends for it. */
@RunWith(RobolectricTestRunner.class)
public class OpenDetailActivityTest {

    private static OpenDetailActivity view(String uri) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity matches on the action, the browsable category and the URI, so found is
        // null when no activity declares a filter for the link.
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        // Sets the class from the resolved activity, so AppHost.start gets an explicit component.
        intent.setClassName(app, found.activityInfo.name);
        return (OpenDetailActivity) AppHost.start(intent);
    }

    @Test
    public void deepLinkOpensTheDetail() throws Exception {
        AppHost.launchToMain();
        OpenDetailActivity page = view("opendetail://movies/2/2001/0/长街旧事?source=push");
        AppHost.runUntil(() -> page.findViewById(R.id.detail_title) != null
                && "长街旧事".equals(((TextView) page.findViewById(R.id.detail_title)).getText().toString()), 20000);

        page.onBackPressed();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void linkParsing() throws Exception {
        AppHost.launchToMain();
        // The path movies/1/1001/0/<title>/7 is read segment by segment: type 1, id 1001,
        // productId 0, the title, and subDetailId 7.
        Intent withSub = view("opendetail://movies/1/1001/0/远山的回声/7?source=web").getIntent();
        assertEquals(1, withSub.getIntExtra("type", 0));
        assertEquals(1001, withSub.getIntExtra("id", 0));
        // The default of -2 differs from the expected 0, so a missing extra fails instead of
        // passing by accident.
        assertEquals(0, withSub.getIntExtra("productId", -2));
        assertEquals("远山的回声", withSub.getStringExtra("title"));
        assertEquals(7, withSub.getIntExtra("subDetailId", 0));
        // Without the trailing segment, subDetailId is set to -1.
        assertEquals(-1, view("opendetail://movies/4/3001/0/星河少年?source=").getIntent().getIntExtra("subDetailId", 0));

        // a link without the title's numbers opens nothing
        assertTrue(view("opendetail://movies/anime/星河少年?source=").isFinishing());
    }
}
