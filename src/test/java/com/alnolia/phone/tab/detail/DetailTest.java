package com.alnolia.phone.tab.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.tab.recommend.view.RecommendListItemViewChild;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** The detail page, opened by tapping a title on the home tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

    /** Taps the home tab's poster of the title and returns the detail page it opens. */
    static DetailActivity openFromHome(String title) throws Exception {
        MainActivity main = AppHost.launchToMain();
        AppHost.runUntil(() -> cover(main, title) != null, 20000);
        cover(main, title).performClick();
        return (DetailActivity) AppHost.runUntilStarted(DetailActivity.class, 10000);
    }

    private static View cover(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
                if (p instanceof RecommendListItemViewChild) {
                    return ((View) p).findViewById(R.id.hot_list_item_item_iv_image_cover);
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void detailLoad() throws Exception {
        DetailActivity detail = openFromHome("远山的回声");
        AppHost.runUntil(() -> "远山的回声".equals(text(detail, R.id.detail_title)), 20000);
        AppHost.run(2000);
        AppHost.screenshot(detail, "detail_load");
        assertTrue(text(detail, R.id.tv_intermediatepage_director).contains("陈默"));
        assertNotNull(detail.getSupportFragmentManager().findFragmentById(R.id.detail_base_fragment));

        detail.onBackPressed();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
