/*
 * Exercises the channel tab's draggable grid under Robolectric with native graphics. openGrid
 * opens the tab and waits for cells, title reads a channel through the adapter, and tap and touch
 * imitate clicks and touches at a cell. One test checks the guide popup, a long-press drag of the
 * first channel onto the third, and that the new order survives a fresh main activity. The other
 * checks where cells lead, including a recent-channel cell built from play records and the
 * rankings screen.
 */
package com.alnolia.phone.tab.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.ranking.RankingInfo.RankList;
import com.alnolia.phone.tab.channel.content.ChannelTabFragment;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.alnolia.phone.tab.hot.HotTabFragment;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The channel tab: the grid of channels, its guide, drag to reorder and where a channel leads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelGridTest {

    /**
     * Idles the main looper so the tab's content is attached, then waits up to 10 s for more than
     * five children, because the grid fills only after its data arrives.
     */
    private static DragGridView openGrid(MainActivity main) {
        main.findViewById(R.id.main_tab_channel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DragGridView grid = (DragGridView) main.findViewById(R.id.channel_gridview);
        AppHost.runUntil(() -> grid.getChildCount() > 5, 10000);
        return grid;
    }

    private static String title(DragGridView grid, int position) {
        // Reads the adapter's item rather than the child view, so the title follows the adapter's
        // current order.
        return ((ChannelItem) ((ChannelAdapter) grid.getAdapter()).getChannelItem(position)).title;
    }

    private static void tap(DragGridView grid, int position) {
        // Passes the position as both position and id. The child at that index is the right cell
        // only while the grid is unscrolled, so that child index equals adapter position.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static void touch(View view, int action, View at) {
        long now = SystemClock.uptimeMillis();
        // Aims at the centre of the target cell in the grid's frame. A cell at left 0, top 100,
        // 200 wide and 120 high gives (100, 160). Down time and event time are both now.
        MotionEvent e = MotionEvent.obtain(now, now, action, at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        // The event came from obtain(), so it is recycled once dispatched.
        e.recycle();
    }

    @Test
    public void gridShowsGuideReordersByDragAndKeepsTheOrder() throws Exception {
        MainActivity main = AppHost.launchToMain();
        DragGridView grid = openGrid(main);
        // The guide is the latest popup the application showed. It must be showing before its
        // button dismisses it, ahead of the screenshot and the drag.
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        guide.getContentView().findViewById(R.id.index_pop_view_btn).performClick();
        AppHost.screenshot(main, "channel_grid");
        assertEquals("电视剧", title(grid, 0));

        // long press on the first channel, drag it onto the third, let go
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // Waiting 1300 ms after the down event lets the long press register before the move. The
        // later waits let the drag and the drop settle.
        AppHost.run(1300);
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        AppHost.run(300);
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        AppHost.run(500);
        // Dropping index 0 on index 2 moves 电视剧 to 2 and shifts 电影 from 1 to 0, so the dragged
        // item takes the target's place.
        assertEquals("电影", title(grid, 0));
        assertEquals("电视剧", title(grid, 2));

        // leaving the tab keeps the order; the main screen made anew shows it
        main.findViewById(R.id.main_tab_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing the old activity and starting a new MainActivity shows that the order is kept
        // outside the activity's views.
        main.finish();
        MainActivity again = (MainActivity) AppHost.start(new Intent(main, MainActivity.class));
        grid = openGrid(again);
        assertEquals("电影", title(grid, 0));
        assertEquals("电视剧", title(grid, 2));
    }

    @Test
    public void channelsLeadToTheirPages() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // the recent channel: the channel of the title watched last takes the sixth place, before 微电影
        new PlayRecordDao().save(RecommendHomeTest.record(3001, 4, "星河少年"));
        DragGridView grid = openGrid(main);
        assertEquals("动漫", title(grid, 5));
        assertEquals("微电影", title(grid, 6));
        tap(grid, 5);
        // The recent cell launches a page whose channel_tab_info is anime.
        assertEquals("anime", RecommendHomeTest.started(FragmentActivity.class).getStringExtra("channel_tab_info"));

        tap(grid, 1);
        Intent page = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(ChannelTabFragment.class.getName(), page.getStringExtra("intent_fragment_name"));
        assertEquals("movie", page.getStringExtra("channel_tab_info"));

        // rankings: one list a kind, best rated first; an item opens its detail
        tap(grid, 7);
        // Cell 7 opens the rankings fragment inside the generic FragmentActivity.
        Intent rankings = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(RankingRecommendFragment.class.getName(), rankings.getStringExtra("intent_fragment_name"));
        FragmentActivity screen = (FragmentActivity) AppHost.start(rankings);
        View root = screen.getWindow().getDecorView();
        // Rankings load asynchronously; the wait ends once the first title, 长街旧事, is on screen.
        AppHost.runUntil(() -> RecommendHomeTest.text(root, "长街旧事") != null, 10000);
        AppHost.screenshot(screen, "rankings");
        ListView list = RecommendHomeTest.find(root, ListView.class).get(0);
        // The list's items are RankList objects, and the best-rated one comes first.
        assertEquals("长街旧事", ((RankList) list.getItemAtPosition(0)).title);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = RecommendHomeTest.started(DetailActivity.class);
        // The -1 defaults make a missing id or type extra fail. The expected values are id 2001
        // and type 2.
        assertEquals(2001, detail.getIntExtra("id", -1));
        assertEquals(2, detail.getIntExtra("type", -1));
        // the rankings screen closes with its list pages added
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performDestroy");

        // Cell 8 starts no activity. After idling, the main screen's content_frame must hold
        // HotTabFragment.
        tap(grid, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HotTabFragment);
        // the kept order has each channel once: without the records the grid is the list again
        new PlayRecordDao().deleteAll();
        // openGrid builds the grid again from the kept order. With the records deleted, no recent
        // cell is inserted and 微电影 is back at index 5.
        assertEquals("微电影", title(openGrid(main), 5));
    }
}
