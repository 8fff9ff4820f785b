package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.search.SearchHistory;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The search jobs, from the search box on the home tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) {
                return true;
            }
        }
        return false;
    }

    private static String shownHotWord;

    /** From the home tab: waits for the hot word, taps the search box and returns the search page. */
    static SearchActivity openSearch() throws Exception {
        return openSearch(AppHost.launchToMain());
    }

    static SearchActivity openSearch(MainActivity main) {
        TextView hotWord = (TextView) main.findViewById(R.id.hot_search_word);
        AppHost.runUntil(() -> hotWord.getText().length() > 0, 10000);
        shownHotWord = hotWord.getText().toString();
        main.findViewById(R.id.search_bar_layout).performClick();
        return (SearchActivity) AppHost.runUntilStarted(SearchActivity.class, 5000);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void searchPage() throws Exception {
        SearchActivity search = openSearch();
        GridView hots = (GridView) search.findViewById(R.id.search_hot_list);
        AppHost.runUntil(() -> hots.getAdapter().getCount() > 0, 10000);
        AppHost.screenshot(search, "search");
        assertTrue(shows(search, "星河少年"));

        TextView box = (TextView) search.findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
        // the hot word shown on the home tab is the box's hint, and an empty box searches it
        assertEquals(shownHotWord, box.getHint().toString().trim());
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.run(300);
        Intent first = nextStarted();
        assertEquals(shownHotWord.trim(), first.getStringExtra("search_keyword"));

        // typing shows the matching titles as suggestions
        box.setText("城");
        AppHost.runUntil(() -> suggested((android.widget.AutoCompleteTextView) box, "城市夜行"), 10000);
        // of a word that more than five titles hold, five are kept for its suggestions
        box.setText("的");
        AppHost.runUntil(() -> new SearchHistory().getHistoryByKey("的") != null, 10000);
        assertEquals(5, new SearchHistory().getHistoryByKey("的").getCount());
    }

    private static boolean suggested(android.widget.AutoCompleteTextView box, String title) {
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            View item = box.getAdapter().getView(i, null, new android.widget.FrameLayout(box.getContext()));
            ArrayList<View> found = new ArrayList<View>();
            item.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The page the pager has selected (the host draws no frames, so its scroll does not move). */
    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        return pager;
    }

    private static boolean holds(View view, String text) {
        ArrayList<View> found = new ArrayList<View>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Submits a word in the search box and returns the results screen it opens. */
    static SearchResultActivity searchFor(SearchActivity search, String word) {
        TextView box = (TextView) search.findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
        box.setText(word);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return (SearchResultActivity) AppHost.runUntilStarted(SearchResultActivity.class, 5000);
    }

    private static View row(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (v.getId() != R.id.search_result_root) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void searchResults() throws Exception {
        SearchResultActivity results = searchFor(openSearch(), "苏晴");
        AppHost.runUntil(() -> shows(results, "城市夜行"), 10000);
        assertTrue(shows(results, "远山的回声"));
        assertTrue(shows(results, "主演：林远 苏晴"));
        AppHost.screenshot(results, "search-results");

        // a title on the app's own site opens its detail page
        row(results, "远山的回声").findViewById(R.id.video_poster_sr).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.getIntExtra("id", 0));

        // another site, picked in the source list, opens that site's page
        View other = row(results, "城市夜行");
        other.findViewById(R.id.video_source_layout).performClick();
        android.widget.PopupWindow sites = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) sites.getContentView().findViewById(R.id.source_site_list);
        AppHost.run(200);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.run(200);
        row(results, "城市夜行").findViewById(R.id.video_poster_sr).performClick();
        Intent web = nextStarted();
        assertEquals(FragmentActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(com.alnolia.phone.tab.detail.WebDetailFragment.class.getName(),
                web.getStringExtra("intent_fragment_name"));
        assertEquals("http://www.videohost.example/play/1002.html", web.getStringExtra("search_web_url"));

        // the own site's detail page shares the title
        com.alnolia.phone.tab.hot.HotTabTest.installNotesApp();
        View share = AppHost.start(detail).findViewById(R.id.detail_shareVideo_layout);
        AppHost.runUntil(share::isEnabled, 20000);
        share.performClick();
        ListView targets = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.share_content);
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        assertTrue(nextStarted().getStringExtra(Intent.EXTRA_TEXT).startsWith("【视频：远山的回声】"));

        // the site's page loads, not the retry view
        Activity site = AppHost.start(web);
        android.webkit.WebView page = (android.webkit.WebView) site.findViewById(R.id.webView);
        View retry = site.findViewById(R.id.web_fragment_emptyView);
        AppHost.runUntil(() -> shadowOf(page).getLastLoadedUrl() != null || retry.isShown(), 10000);
        assertEquals("http://www.videohost.example/play/1002.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void shortVideoFilter() throws Exception {
        SearchActivity search = openSearch();
        SearchResultActivity results = searchFor(search, "片场");
        // no long titles: the short-video filter page takes the screen, with a tab a channel
        AppHost.runUntil(() -> shows(results, "片场探班") && shows(results, "娱乐"), 10000);
        assertTrue(shows(results, "片场电梯里的尴尬"));
        AppHost.screenshot(results, "search-short");
        ArrayList<View> tabs = new ArrayList<View>();
        results.getWindow().getDecorView().findViewsWithText(tabs, "搞笑", View.FIND_VIEWS_WITH_TEXT);
        ((View) tabs.get(0).getParent()).performClick();
        ViewPager pager = (ViewPager) results.findViewById(R.id.channel_view_pager);
        AppHost.runUntil(() -> pager.getCurrentItem() == 1 && holds(page(pager), "片场电梯里的尴尬"), 10000);
        assertFalse(holds(page(pager), "片场探班"));
        // an item opens its detail page
        GridView grid = (GridView) page(pager).findViewById(R.id.gv_channel_list);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(9002, detail.getIntExtra("id", 0));
        // the results screen closes with its tab pages added
        ReflectionHelpers.callInstanceMethod(Activity.class, results, "performDestroy");

        // a channel that no list shows has its name on its tab too
        SearchResultActivity clip = searchFor(search, "夜景");
        AppHost.runUntil(() -> shows(clip, "城市夜景延时") && shows(clip, "短片"), 10000);
        // each tab's name fits its fixed width on one line (a Chinese character is one text size wide)
        SearchResultActivity samples = searchFor(search, "床上");
        AppHost.runUntil(() -> shows(samples, "床上文化"), 10000);
        ViewGroup strip = (ViewGroup) samples.findViewById(R.id.channel_tab_raddio_group);
        assertTrue(strip.getChildCount() > 1);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i).findViewById(R.id.tab_hot_radio);
            assertTrue(tab.getText() + " fits", tab.getText().length() * tab.getTextSize()
                    <= tab.getWidth() - tab.getTotalPaddingLeft() - tab.getTotalPaddingRight());
        }

        // a word with no hits at all shows the empty page
        SearchResultActivity none = searchFor(search, "没有这部片");
        AppHost.run(2000);
        assertFalse(shows(none, "片场探班"));
        assertTrue(shows(none, "没有找到相关视频"));
        AppHost.screenshot(none, "search-none");
    }

    @Test
    public void historyNewestFirstAndCleared() throws Exception {
        MainActivity main = AppHost.launchToMain();
        SearchActivity search = openSearch(main);
        searchFor(search, "远山");
        searchFor(search, "城市");

        SearchActivity again = openSearch(main);
        android.view.ViewGroup history = (android.view.ViewGroup) again.findViewById(R.id.search_history);
        AppHost.runUntil(() -> history.getChildCount() == 2, 5000);
        assertTrue(holds(history.getChildAt(0), "城市"));
        assertTrue(holds(history.getChildAt(1), "远山"));
        // a history item searches its word again
        history.getChildAt(1).performClick();
        assertEquals("远山", nextStarted().getStringExtra("search_keyword"));

        again.findViewById(R.id.delete_all_searchrecord).performClick();
        AppHost.runUntil(() -> history.getChildCount() == 0, 5000);
        assertFalse(again.findViewById(R.id.search_history_title).isShown());
    }
}
