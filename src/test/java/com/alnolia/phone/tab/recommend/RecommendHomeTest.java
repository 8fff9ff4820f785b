/*
 * Tests the home tab of MainActivity: the poster carousel and list blocks, the tab strip over a
 * ViewPager of channel pages, the hot search word, the channel button and the play-record strip.
 * Each test launches to the main screen and polls until a known text or view is shown. It then
 * taps items and checks either the intent the app starts or the fragment it puts in content_frame.
 * The static helpers find, text and started are also used by TopicTest, so changing what they
 * match affects those tests too.
 */
package com.alnolia.phone.tab.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.SearchActivity;
import com.alnolia.phone.local.LocalDownloadedFragment;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.tab.channel.ChannelGridFragment;
import com.alnolia.phone.tab.channel.content.ChannelTabFragment;
import com.alnolia.phone.tab.my.playrecord.PlayRecordFragment;
import com.alnolia.phone.tab.recommend.view.CustomClickViewPager;
import com.alnolia.phone.tab.recommend.view.RecommendListItemViewChild;
import com.alnolia.phone.tab.recommend.view.RecommendPosterViewPagerItemView;
import com.alnolia.phone.widget.RecommendPlayRecordView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home tab: carousel and blocks, the tab strip with its channel pages, the hot word. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendHomeTest {

    /**
     * Walks the view tree depth-first, parent before children, and collects every view of the type
     * that isShown. get(0) is therefore the first shown match in layout order. Children of a
     * hidden parent are still visited, but they fail isShown too, because isShown requires every
     * ancestor to be visible.
     */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the string,
     * ignoring case. The method returns the first shown match, or null when none is shown. The
     * runUntil conditions read that null as "not loaded yet".
     */
    public static View text(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Each poll takes the next intent off the application's started-activity queue, so intents for
     * other classes that come before the wanted one are consumed and dropped. The single-slot
     * array exists only so the lambda can write the intent it polled.
     */
    public static Intent started(Class<?> type) {
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && type.getName().equals(next[0].getComponent().getClassName());
        }, 5000);
        return next[0];
    }

    @Test
    public void homePageShowsCarouselAndBlocksAndOpensDetails() throws Exception {
        MainActivity main = AppHost.launchToMain();
        View root = main.getWindow().getDecorView();
        // The block title text is taken as the sign that the home data has loaded. The extra run
        // then lets images and layout settle before the screenshot.
        AppHost.runUntil(() -> text(root, "热播电影") != null, 15000);
        AppHost.run(1000);
        AppHost.screenshot(main, "home");

        CustomClickViewPager carousel = find(root, CustomClickViewPager.class).get(0);
        // The current carousel page is saved so the test can later check that the carousel moved
        // by itself.
        int first = carousel.getCurrentItem();
        find(root, RecommendPosterViewPagerItemView.class).get(0).performClick();
        // The first carousel poster must open DetailActivity for title 1001.
        assertEquals(1001, started(DetailActivity.class).getIntExtra("id", -1));
        // A wait of 4500 with no touch must change the carousel page, so the carousel advances on
        // a timer shorter than that.
        AppHost.run(4500);
        assertTrue(carousel.getCurrentItem() != first);

        // The second list child, index 1, is the title 1002. The tap goes to its cover image view,
        // not to the item view itself.
        RecommendListItemViewChild poster = find(root, RecommendListItemViewChild.class).get(1);
        poster.findViewById(R.id.hot_list_item_item_iv_image_cover).performClick();
        assertEquals(1002, started(DetailActivity.class).getIntExtra("id", -1));

        // The block's "more" link must open ChannelTabFragment inside FragmentActivity, with
        // channel_tab_info set to movie.
        text(root, "更多电影").performClick();
        Intent more = started(FragmentActivity.class);
        assertEquals(ChannelTabFragment.class.getName(), more.getStringExtra("intent_fragment_name"));
        assertEquals("movie", more.getStringExtra("channel_tab_info"));
    }

    /**
     * Returns the strip child whose tab_hot_radio label equals the title exactly. It returns null
     * until the strip is built, and the test polls on that.
     */
    public static View tab(MainActivity main, String title) {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.recommend_tab_raddio_group);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i).findViewById(R.id.tab_hot_radio)).getText().toString())) {
                return tabs.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void tabStripPagesHotWordAndChannelButton() throws Exception {
        MainActivity main = AppHost.launchToMain();
        View root = main.getWindow().getDecorView();
        // A late tab being present is taken to mean the strip has all its channels.
        AppHost.runUntil(() -> tab(main, "微电影") != null, 15000);
        ViewPager pager = (ViewPager) main.findViewById(R.id.recommend_home_view_pager);

        tab(main, "电影").performClick();
        // The strip and the pager share indices: tapping the 电影 tab moves the pager to page 2 at
        // once, with no wait.
        assertEquals(2, pager.getCurrentItem());
        AppHost.runUntil(() -> text(root, "精选电影") != null, 10000);
        tab(main, "微电影").performClick();
        // The 微电影 tab hosts the fragment tagged ChannelMixFragment, and its view must be on screen
        // after the tap.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("ChannelMixFragment").getView().isShown());
        // This checks the reverse direction: moving the pager to page 3 must check the matching
        // radio button in the strip.
        pager.setCurrentItem(3);
        AppHost.run(300);
        assertTrue(((RadioButton) tab(main, "综艺").findViewById(R.id.tab_hot_radio)).isChecked());
        AppHost.screenshot(main, "home_tabs");

        String word = ((TextView) main.findViewById(R.id.hot_search_word)).getText().toString();
        // The hot word is one of five, so any of them passes. The search bar must then pass that
        // same word on as hotWord.
        assertTrue(Arrays.asList("星河少年", "长街旧事", "远山的回声", "森林里的信", "风起时").contains(word));
        main.findViewById(R.id.search_bar_layout).performClick();
        assertEquals(word, started(SearchActivity.class).getStringExtra("hotWord"));

        main.findViewById(R.id.recommend_channel_btn_layout).performClick();
        // Idling the main looper runs the pending fragment transaction, so content_frame holds the
        // channel grid when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChannelGridFragment);
    }

    /**
     * Builds a record for an online title in episode 1, stopped at 60 out of 2700, with a poster
     * address built from the id.
     */
    public static PlayRecord record(int id, int type, String name) {
        PlayRecord r = new PlayRecord();
        r.movieId = id;
        r.type = type;
        r.name = name;
        r.photoGallery = "http://images.media.example/poster/" + id + ".png";
        r.isOnline = 1;
        r.index = 1;
        r.position = 60;
        r.duration = 2700;
        return r;
    }

    @Test
    public void playRecordStripShowsTheLatestTwoAndOpensThem() throws Exception {
        MainActivity main = AppHost.launchToMain();
        PlayRecordDao records = new PlayRecordDao();
        // The records are saved oldest first (3001, then 2001, then 1001). The strip must show
        // only the latest two, 1001 and 2001, and not 3001.
        records.save(record(3001, 4, "星河少年"));
        records.save(record(2001, 2, "长街旧事"));
        records.save(record(1001, 1, "远山的回声"));
        // the user watched, went to another tab and came back home
        main.findViewById(R.id.main_tab_my).performClick();
        main.findViewById(R.id.main_tab_home).performClick();
        View root = main.getWindow().getDecorView();
        AppHost.runUntil(() -> !find(root, RecommendPlayRecordView.class).isEmpty(), 15000);
        RecommendPlayRecordView strip = find(root, RecommendPlayRecordView.class).get(0);
        assertTrue(text(strip, "远山的回声") != null && text(strip, "长街旧事") != null && text(strip, "星河少年") == null);
        AppHost.screenshot(main, "home_play_records");

        // play_record2 is the second slot, which holds 2001, the older of the two shown.
        strip.findViewById(R.id.play_record2).performClick();
        assertEquals(2001, started(DetailActivity.class).getIntExtra("id", -1));
        // Tapping the strip's title must open the full play-record list.
        strip.findViewById(R.id.home_video_gridview_title_tv_title).performClick();
        assertEquals(PlayRecordFragment.class.getName(), started(FragmentActivity.class).getStringExtra("intent_fragment_name"));

        // the action bar's 记录 opens the records too, its 下载 the local tab's downloaded page
        shadowOf(main).clickMenuItem(1);
        assertEquals(PlayRecordFragment.class.getName(), started(FragmentActivity.class).getStringExtra("intent_fragment_name"));
        shadowOf(main).clickMenuItem(7);
        // The downloads entry swaps fragments in place instead of starting an activity, so the
        // looper is idled before content_frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((LocalFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getCurrentFragment() instanceof LocalDownloadedFragment);
    }
}
