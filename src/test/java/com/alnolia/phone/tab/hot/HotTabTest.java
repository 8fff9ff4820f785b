package com.alnolia.phone.tab.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.quavelio.kankan.R;

import org.junit.Test;
import java.util.ArrayList;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The hot tab: its feed pages and play links, inline play, full screen, item actions, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotTabTest {

    /** Opens the hot tab and waits for its first category's first page. */
    static HotVideoFragment openHotTab(MainActivity main) {
        main.findViewById(R.id.main_tab_hot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HotTabFragment hot = (HotTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        AppHost.runUntil(() -> hot.getCurrentVideoFragment() != null
                && ((HotVideoFragment) hot.getCurrentVideoFragment()).videoBean != null, 15000);
        return (HotVideoFragment) hot.getCurrentVideoFragment();
    }

    static HotVideoListAdapter adapter(HotVideoFragment page) {
        return (HotVideoListAdapter) ((android.widget.HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter();
    }

    static ListView list(HotVideoFragment page) {
        return (ListView) page.getView().findViewById(R.id.lv_hot);
    }

    @Test
    public void feedPagesAndPlayLinks() throws Exception {
        MainActivity main = AppHost.launchToMain();
        HotVideoFragment page = openHotTab(main);
        HotVideoListAdapter adapter = adapter(page);
        // the categories of the tab config, the first one's first page of 20
        ArrayList<View> tabs = new ArrayList<View>();
        main.findViewById(R.id.hot_tab_layout).findViewsWithText(tabs, "娱乐", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, tabs.size());
        assertEquals(20, adapter.getCount());
        TextView firstTitle = (TextView) list(page).getChildAt(list(page).getHeaderViewsCount())
                .findViewById(R.id.hot_list_item_item_tv_title);
        assertEquals("猫咪抢沙发", firstTitle.getText().toString());
        AppHost.runUntil(() -> adapter.getVideo(19).url_play != null, 5000);
        AppHost.screenshot(main, "hot_feed");

        // at the end of the list the footer loads page 2 (hot_video_joke_02.json) and its play links
        ListView list = list(page);
        AppHost.run(600);
        list.setSelection(list.getCount() - 1);
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        AppHost.runUntil(() -> adapter.getCount() == 23 && adapter.getVideo(22).url_play != null, 10000);
        assertEquals("搬家那天", adapter.getVideo(22).title);
        assertEquals(104, adapter.getVideo(22).playType);
    }
}
