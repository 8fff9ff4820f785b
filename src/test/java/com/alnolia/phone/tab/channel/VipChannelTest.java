/*
 * Robolectric tests of the VIP channel that drive real screens from the main activity. The channel
 * grid's tenth cell starts a FragmentActivity hosting ChannelTabFragment for "vip", and that page
 * is then checked by its texts, tabs and grid contents. Two further tests call DataProxy and
 * PlayerDataMapper directly against the servers AppHost starts. They check how a type page's URL
 * and the chosen filters combine, and how empty server lists map to empty filter values and an
 * empty poster pager. Helpers from RecommendHomeTest and ChannelContentTest find started intents,
 * text views and the shown grid.
 */
package com.alnolia.phone.tab.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.cinema.adpter.CinemaPosterAdapter;
import com.alnolia.phone.cinema.info.InfoCinemaHomeMovie;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.VipCategory;
import com.alnolia.phone.data.VipMovieList;
import com.alnolia.phone.pay.ui.KankanPayCenterActivity;
import com.alnolia.phone.player.PlayerDataMapper;
import com.alnolia.phone.tab.channel.content.ChannelTabFragment;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The VIP channel: the cinema home with the VIP banner, one page a VIP type, and the list's rule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VipChannelTest {

    /**
     * Scans the radio group's children for the one whose tab_hot_radio label equals the title
     * exactly, and returns that child row rather than the label. It returns null when none
     * matches, so callers assert presence with a null check. Every child must contain a TextView
     * with that id, or the cast or getText fails.
     */
    private static View tab(View root, String title) {
        ViewGroup tabs = (ViewGroup) root.findViewById(R.id.channel_tab_raddio_group);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i).findViewById(R.id.tab_hot_radio)).getText().toString())) {
                return tabs.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void vipChannelShowsCinemaHomeBannerAndTypePages() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_channel).performClick();
        // Idling the main looper lets the work posted by the tab switch run before the grid is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DragGridView channels = (DragGridView) main.findViewById(R.id.channel_gridview);
        // The click below needs at least ten children, so the wait is for more than nine. The
        // following assertions confirm that position 9 opens the VIP channel, by checking its
        // extras.
        AppHost.runUntil(() -> channels.getChildCount() > 9, 10000);
        channels.performItemClick(channels.getChildAt(9), 9, 9);
        Intent page = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(ChannelTabFragment.class.getName(), page.getStringExtra("intent_fragment_name"));
        assertEquals("vip", page.getStringExtra("channel_tab_info"));

        // signed out: the cinema home (best rated VIP title first) under the VIP banner
        FragmentActivity screen = (FragmentActivity) AppHost.start(page);
        View root = screen.getWindow().getDecorView();
        AppHost.runUntil(() -> RecommendHomeTest.text(root, "开通VIP会员，海量大片免费看") != null
                && RecommendHomeTest.text(root, "冰河列车") != null, 10000);
        // Runs pending work for a further 500 ms before the screenshot.
        AppHost.run(500);
        AppHost.screenshot(screen, "vip_channel");
        // Both the 首页 tab and a type tab must be present: the tab row holds the home page plus the
        // VIP type pages.
        assertTrue(tab(root, "首页") != null && tab(root, "动作") != null);
        RecommendHomeTest.text(root, "开通VIP会员，海量大片免费看").performClick();
        Intent pay = RecommendHomeTest.started(KankanPayCenterActivity.class);
        // The banner opens the pay center at its payment-ways sub page, passed under the subType
        // extra.
        assertEquals(KankanPayCenterActivity.MyCenterOpenSub.PAY_WAYS, pay.getSerializableExtra("subType"));

        // a type's page lists that type's VIP titles, best rated first
        tab(root, "爱情").performClick();
        AppHost.run(1000);
        AppHost.screenshot(screen, "vip_channel_type"); // drawing ends the pager's scroll to the page
        // Waits for a shown grid with exactly two items. The ids then pin the order: 5002 comes
        // before 1004.
        AppHost.runUntil(() -> ChannelContentTest.shownGrid(root) != null && ChannelContentTest.shownGrid(root).getCount() == 2, 10000);
        assertEquals(5002, ((Movie) ChannelContentTest.shownGrid(root).getItemAtPosition(0)).id);
        assertEquals(1004, ((Movie) ChannelContentTest.shownGrid(root).getItemAtPosition(1)).id);
    }

    @Test
    public void typePageKeepsItsTypeWhileFilterResultsTakeTheFilters() throws Exception {
        AppHost.startServers();
        DataProxy data = DataProxy.getInstance();
        // The server's VIP category is mapped to a generic Category, whose orders and filters are
        // then selected the way the channel's controls would set them.
        Category category = PlayerDataMapper.toCategory(data.getVipCategory(DataProxy.getCategoryUrl("vip")));
        category.orders.setSelectedValue(category.orders.values[0]); // best rated, as the channel's first order
        category.filters[1].setSelectedValue(category.filters[1].values[2]); // area 美国
        // The type page URL is the channel's list URL with category=1 appended, so the type
        // travels in the URL and not in the Category.
        String lovePage = DataProxy.getCategoryMovieListUrl("vip") + "&category=1";

        // The last argument decides whether the selected filters apply. False gives the whole type
        // (2 titles); true narrows it by the area filter to the single title 5001.
        VipMovieList ofType = data.getVipMovies(lovePage, category, 1, 20, false);
        assertEquals(2, ofType.totalNum);
        VipMovieList filtered = data.getVipMovies(lovePage, category, 1, 20, true);
        assertEquals(1, filtered.totalNum);
        assertEquals(5001, filtered.movieResultList[0].movieId);
    }

    @Test
    public void emptyServerListsLeaveTheirPartsEmpty() throws Exception {
        AppHost.startServers();
        VipCategory vip = DataProxy.getInstance().getVipCategory(DataProxy.getCategoryUrl("vip"));
        // With the area list emptied, the mapped area filter has no values and no selection.
        // Filter 2 is untouched and still selects its first value.
        vip.movieAreaList = new VipCategory.VipMovieArea[0];
        Category category = PlayerDataMapper.toCategory(vip);
        assertEquals(0, category.filters[1].values.length);
        assertNull(category.filters[1].getSelectedValue());
        assertEquals(category.filters[2].values[0], category.filters[2].getSelectedValue());

        // no headline pictures: the poster pager has no poster to show
        CinemaPosterAdapter posters = new CinemaPosterAdapter(RuntimeEnvironment.getApplication());
        // With an empty poster array, getRealItem must give null for any position, here 3.
        posters.setMovies(new InfoCinemaHomeMovie[0]);
        assertNull(posters.getRealItem(3));
    }
}
