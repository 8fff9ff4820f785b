/*
 * Opens a channel from the channel grid and walks its content page. The first test checks the
 * list's first item, a poster tap opening its detail, and the filter popup starting a result page.
 * It also checks that the result page's re-filter reopens the popup, and that the title popup
 * switches to another channel. The second test drags the list up until the next page of items
 * loads. Every step waits with AppHost.runUntil, because lists fill asynchronously. shownGrid is
 * shared with other tests, because several pages can be laid out at once.
 */
package com.alnolia.phone.tab.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.tab.channel.filter.ChannelFilterResultFragment;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A channel's content page: its orders as tabs, the list, the filter popup and its results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelContentTest {

    /** The list of the page in view (a channel page keeps its neighbour pages laid out beside it). */
    static GridView shownGrid(View root) {
        // Every laid-out page has a list with this id. getGlobalVisibleRect is true only for the
        // one with area on screen, so the first match is the current page. The result is null
        // until that page is drawn.
        for (GridView grid : RecommendHomeTest.find(root, GridView.class)) {
            if (grid.getId() == R.id.gv_channel_list && grid.getGlobalVisibleRect(new Rect())) {
                return grid;
            }
        }
        return null;
    }

    @Test
    public void channelPageListsOrdersFiltersAndOpensDetails() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_channel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DragGridView channels = (DragGridView) main.findViewById(R.id.channel_gridview);
        AppHost.runUntil(() -> channels.getChildCount() > 5, 10000);
        // Position 1 is the channel whose absence from the "other channels" popup is checked
        // further down. Its started FragmentActivity intent is then launched explicitly.
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        FragmentActivity screen = (FragmentActivity) AppHost.start(RecommendHomeTest.started(FragmentActivity.class));
        View root = screen.getWindow().getDecorView();
        // Waits for exactly four laid-out posters before the screenshot and the item checks.
        AppHost.runUntil(() -> shownGrid(root) != null && shownGrid(root).getChildCount() == 4, 10000);
        AppHost.screenshot(screen, "channel_movie");
        GridView grid = shownGrid(root);
        assertEquals(1001, ((Movie) grid.getItemAtPosition(0)).id);

        // a tap on the second poster
        View poster = grid.getChildAt(1);
        // Synthesises a real tap, DOWN then UP 50 ms later, so the grid's own touch handling is
        // exercised. The point is the poster's horizontal centre at one third of its height, in
        // grid coordinates, since getLeft and getTop are relative to the grid.
        long t = SystemClock.uptimeMillis();
        float x = poster.getLeft() + poster.getWidth() / 2f;
        float y = poster.getTop() + poster.getHeight() / 3f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Item 0 is 1001, and the second poster is movie 1003, so the detail screen opens with
        // that id.
        assertEquals(1003, RecommendHomeTest.started(DetailActivity.class).getIntExtra("id", -1));

        // the filter popup: pick a year, confirm; the results page; its re-filter reopens the popup
        shadowOf(screen).clickMenuItem(105);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecommendHomeTest.text(popup.getContentView(), "2014").performClick();
        popup.getContentView().findViewById(R.id.confirm_view).performClick();
        // Confirming starts the result page for a result, so the intent is read from the
        // for-result record, not the plain started list.
        Intent filter = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChannelFilterResultFragment.class.getName(), filter.getStringExtra("intent_fragment_name"));
        FragmentActivity results = (FragmentActivity) AppHost.start(filter);
        View resultRoot = results.getWindow().getDecorView();
        AppHost.runUntil(() -> shownGrid(resultRoot) != null && shownGrid(resultRoot).getChildCount() > 0, 10000);
        AppHost.screenshot(results, "channel_filter_result");
        GridView found = shownGrid(resultRoot);
        // Checks every item of the result list, not just the visible ones, for the picked year.
        for (int i = 0; i < found.getCount(); i++) {
            assertEquals("2014", ((Movie) found.getItemAtPosition(i)).year);
        }
        results.findViewById(R.id.channel_filter_result_refilter_tv).performClick();
        // Re-filter finishes the result page with code 10001. Delivering that code back to the
        // channel screen must show a new filter popup, not the earlier instance.
        assertEquals(10001, shadowOf(results).getResultCode());
        shadowOf(screen).receiveResult(filter, 10001, null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != popup);

        // the title opens the channel popup: the other channels; one opens its page in place of this one
        screen.findViewById(R.id.action_bar_title).performClick();
        PopupWindow channelPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(channelPopup.isShowing());
        GridView others = (GridView) channelPopup.getContentView().findViewById(R.id.channel_top_gridview);
        AppHost.runUntil(() -> others.getCount() > 5, 10000);
        AppHost.screenshot(screen, "channel_popup");
        int teleplay = -1;
        // Walks all the other channels. The current one must not be among them, and the index of
        // "电视剧" is remembered for the tap.
        for (int i = 0; i < others.getCount(); i++) {
            String title = ((ChannelItem) others.getItemAtPosition(i)).title;
            assertTrue(!"电影".equals(title));
            teleplay = "电视剧".equals(title) ? i : teleplay;
        }
        others.performItemClick(others.getChildAt(teleplay), teleplay, teleplay);
        assertEquals("teleplay", RecommendHomeTest.started(FragmentActivity.class).getStringExtra("channel_tab_info"));
        // Opening the other channel finishes this screen, so the new page replaces it rather than
        // stacking on it.
        assertTrue(screen.isFinishing());
    }

    /**
     * Drags a finger from 10 px above the bottom to 10 px from the top in ten moves 10 ms apart,
     * then lifts at 110 ms. For a height of 1010, from is 1000 and each move rises 99 px, reaching
     * 10 at the tenth. Each event is recycled before the next is obtained.
     */
    private static void dragUp(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float from = view.getHeight() - 10f;
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0);
        view.dispatchTouchEvent(e);
        for (int i = 1; i <= 10; i++) {
            e.recycle();
            e = MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from - i * (from - 10f) / 10, 0);
            view.dispatchTouchEvent(e);
        }
        e.recycle();
        e = MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 10f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        MainActivity main = AppHost.launchToMain();
        View root = main.getWindow().getDecorView();
        AppHost.runUntil(() -> RecommendHomeTest.tab(main, "微电影") != null, 15000);
        RecommendHomeTest.tab(main, "微电影").performClick();
        // the page's list (by id: the pager's page scroll advances only while it is drawn)
        AppHost.runUntil(() -> root.findViewById(R.id.gv_channel_list) != null
                && ((GridView) root.findViewById(R.id.gv_channel_list)).getCount() > 0, 20000);
        GridView grid = (GridView) root.findViewById(R.id.gv_channel_list);
        // The first page holds 12 items. "回家的路" comes only with the next page, which makes 13.
        assertEquals(12, grid.getCount());
        // Makes at most five drags, one second apart, and stops as soon as the next page's title
        // appears.
        for (int i = 0; i < 5 && RecommendHomeTest.text(root, "回家的路") == null; i++) {
            dragUp(grid);
            AppHost.run(1000);
        }
        AppHost.screenshot(main, "channel_page_two");
        assertEquals(13, grid.getCount());
        assertTrue(RecommendHomeTest.text(root, "回家的路") != null);
    }
}
