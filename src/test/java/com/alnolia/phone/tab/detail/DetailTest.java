/*
 * Robolectric tests of the detail screen. Titles are opened either by tapping their poster on the
 * home tab's recommend list or by starting DetailActivity with the extras a list item sends. The
 * tests then check the loaded texts, the labels inside the player fragment, the episode, related,
 * promotion and comment fragments, and the follow and collect records in the local DAOs. Sign-in
 * is done either by placing a User into UserManager's private field through reflection or by a
 * real login through the test account helpers. Most steps poll with AppHost.runUntil, because
 * loading goes through the local servers and posted work.
 */
package com.alnolia.phone.tab.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;

import com.alnolia.data.local.BaseInfo;
import com.alnolia.data.local.CommentRecord;
import com.alnolia.data.local.CommentRecordDao;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.data.local.VideoFollowDao;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.Comment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.tab.detail.subfragment.CommentFragment;
import com.alnolia.phone.tab.recommend.view.RecommendListItemViewChild;
import com.alnolia.phone.user.User;
import com.alnolia.phone.tab.my.RecordsTest;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.CoreEndpoints;
import com.quavelio.kankan.stub.DetailEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** The detail page, opened by tapping a title on the home tab (the VIP branches by the intent a list sends). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

    /** Taps the home tab's poster of the title and returns the detail page it opens. */
    static DetailActivity openFromHome(String title) throws Exception {
        return openFromHome(AppHost.launchToMain(), title);
    }

    /**
     * Wi-Fi is set before anything plays. The wait calls cover repeatedly, and each call that
     * misses scrolls the list one row further, so the title is eventually reached; the tap on its
     * cover then starts DetailActivity.
     */
    static DetailActivity openFromHome(MainActivity main, String title) throws Exception {
        onWifi(main);
        AppHost.runUntil(() -> cover(main, title) != null, 20000);
        cover(main, title).performClick();
        return (DetailActivity) AppHost.runUntilStarted(DetailActivity.class, 10000);
    }

    /** The device is on Wi-Fi, so playing asks no mobile-data confirmation. */
    public static void onWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadow report a connected Wi-Fi network as the active one; the subtype
        // argument is 0 and the network is available.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The intent a list item sends for a title. */
    static DetailActivity open(int id, int type, int productId) throws Exception {
        // The title extra is sent empty, so any title shown must come from the loaded data, as
        // vipTitleLoadBranches checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("id", id).putExtra("type", type).putExtra("productId", productId).putExtra("title", "");
        return (DetailActivity) AppHost.start(intent);
    }

    /** The title's poster on the home list, scrolling the list down as a user does until it shows. */
    private static View cover(Activity activity, String title) {
        View text = find(activity.getWindow().getDecorView(), title);
        // Climbs from the found text to the enclosing RecommendListItemViewChild and returns that
        // item's cover image, which is what gets tapped.
        for (ViewParent p = text == null ? null : text.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof RecommendListItemViewChild) {
                return ((View) p).findViewById(R.id.hot_list_item_item_iv_image_cover);
            }
        }
        // When the title is not found yet, the selection moves down one row and null is returned,
        // so each poll by runUntil scrolls one step further.
        ListView list = (ListView) activity.findViewById(R.id.recommend_list);
        if (list != null && list.getChildCount() > 0) {
            list.setSelection(list.getFirstVisiblePosition() + 1);
        }
        return null;
    }

    /** The first shown view whose text contains the given text. */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT collects every view in the hierarchy whose text contains the given
        // string, ignoring case.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        // When no match is shown, the first hidden match is returned instead, so null means the
        // text is absent altogether.
        return found.isEmpty() ? null : found.get(0);
    }

    static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        // Gives null for a missing view or one that is not a TextView, so waits built on it just
        // keep polling.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private static View player(DetailActivity detail) {
        // Unlike fragmentView, this does not check whether the fragment in detail_base_fragment
        // exists yet.
        return detail.getSupportFragmentManager().findFragmentById(R.id.detail_base_fragment).getView();
    }

    private static View fragmentView(DetailActivity detail, int container) {
        Fragment f = detail.getSupportFragmentManager().findFragmentById(container);
        return f == null ? null : f.getView();
    }

    /** The episode button with the label. */
    private static CompoundButton episode(View root, String label) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // Unlike find, the label must equal the button text exactly, so "1" does not pick a
            // button labelled "10".
            if (v instanceof CompoundButton && label.contentEquals(((CompoundButton) v).getText())) {
                return (CompoundButton) v;
            }
        }
        return null;
    }

    private static boolean playing(DetailActivity detail, String text) {
        // The text is searched only inside the player's view, so the same words elsewhere on the
        // page do not count as playing.
        return player(detail) != null && find(player(detail), text) != null;
    }

    static User signIn(String id, String session) {
        User user = new User();
        user.id = id;
        user.nickName = "看客" + id;
        user.sessionId = session;
        user.jumpKey = "jk" + id;
        // UserManager keeps the signed-in user in a private field named user. Setting it by
        // reflection signs in without any server call; vipTitleLoadBranches passes an empty
        // session for a signed-in user whose session is gone.
        ReflectionHelpers.setField(UserManager.getInstance(), "user", user);
        return user;
    }

    private static FollowCollectionLoader.LoadCallback answer(BaseInfo[] answers, int index) {
        // Each callback writes into its own slot of the shared array, so the test can tell which
        // request an answer belongs to. onLoadStart is ignored.
        return new FollowCollectionLoader.LoadCallback() {
            @Override
            public void onLoadStart() {
            }

            @Override
            public void onLoadFinished(BaseInfo baseInfo) {
                answers[index] = baseInfo;
            }
        };
    }

    @Test
    public void detailLoad() throws Exception {
        DetailActivity detail = openFromHome("远山的回声");
        AppHost.runUntil(() -> "远山的回声".equals(text(detail, R.id.detail_title)), 20000);
        AppHost.screenshot(detail, "detail_load");
        assertTrue(text(detail, R.id.tv_intermediatepage_director).contains("陈默"));
        assertEquals("导演：", text(detail, R.id.tv_intermediatepage_director_label));
        assertEquals("主演：林远 苏晴", text(detail, R.id.detail_artist_text));

        // a movie is collected
        detail.findViewById(R.id.detail_collectVideo_layout).performClick();
        AppHost.runUntil(() -> detail.findViewById(R.id.detail_collectVideo).isSelected(), 10000);
        // isNewRecord false means the DAO returned a stored row for 1001.
        assertFalse(new VideoCollectionDao().getVideoCollection(1001).isNewRecord());
        // two lookups in a row: each caller hears about its own title
        BaseInfo[] answers = new BaseInfo[2];
        FollowCollectionLoader.getInstance().requestCollection(1001, answer(answers, 0));
        FollowCollectionLoader.getInstance().requestCollection(1002, answer(answers, 1));
        // 1001 was just collected and 1002 was not, so the two answers must differ if each request
        // gets its own result.
        AppHost.runUntil(() -> answers[0] != null && answers[1] != null, 5000);
        assertFalse(answers[0].isNewRecord());
        assertTrue(answers[1].isNewRecord());

        detail.onBackPressed();
        // Back from a detail page opened from the home tab starts MainActivity, which is read as
        // the next started activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void vipTitleLoadBranches() throws Exception {
        AppHost.launchToMain();
        // signed out: the preview of the VIP title's episodes
        DetailActivity detail = open(1004, 1, 1004);
        // The player's label distinguishes the branches: it shows 试看 for the preview and 全集 for
        // the whole title.
        AppHost.runUntil(() -> playing(detail, "试看"), 20000);
        assertEquals("第七个夏天", text(detail, R.id.detail_title));

        // a VIP member with a session plays the whole title
        CoreEndpoints.setVip("71", "2099-12-31");
        signIn("71", "s71");
        DetailActivity vip = open(1004, 1, 1004);
        AppHost.runUntil(() -> playing(vip, "全集"), 20000);

        // a VIP member whose session is gone is asked to sign in again
        signIn("71", "");
        open(1004, 1, 1004);
        // This branch shows a dialog rather than a page, so the wait looks for the re-login text
        // in the latest dialog's window.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "重新登录") != null, 20000);

        // a title the VIP side no longer has is offline
        DetailActivity offline = open(1999, 1, 1999);
        // Polls until DetailActivity finishes itself; the toast is read only after that.
        AppHost.runUntil(offline::isFinishing, 20000);
        assertEquals("对不起，亲，该影片已经下架了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outsideTheServiceRegionTheDetailCloses() throws Exception {
        // Set before anything opens, so the detail page receives the abroad region answer. The
        // page is checked as already finishing with no wait.
        DetailEndpoints.abroad = 1;
        DetailActivity detail = openFromHome("远山的回声");
        assertTrue(detail.isFinishing());
        assertEquals("尚未在您所在的国家或地区提供点播服务！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodesAndPager() throws Exception {
        DetailActivity detail = openFromHome("长街旧事");
        // the first episode goes to the player; the episodes, related titles and promotion show
        AppHost.runUntil(() -> playing(detail, "第1集") && fragmentView(detail, R.id.detail_yunying_layout) != null
                && find(fragmentView(detail, R.id.detail_recommend_layout), "归途") != null, 20000);
        View episodes = fragmentView(detail, R.id.detail_episode_layout);
        // Selecting episode 3 takes the selection away from episode 1, so only one episode button
        // is selected at a time.
        assertTrue(episode(episodes, "1").isSelected());
        episode(episodes, "3").performClick();
        assertTrue(episode(episodes, "3").isSelected());
        assertFalse(episode(episodes, "1").isSelected());
        assertNotNull(find(fragmentView(detail, R.id.detail_yunying_layout), "星河少年"));

        // a series still being updated is followed (signed in) instead of collected
        assertEquals(View.GONE, detail.findViewById(R.id.detail_collectVideo).getVisibility());
        assertTrue(detail.findViewById(R.id.detail_followVideo).isShown());
        signIn("74", "s74");
        detail.findViewById(R.id.detail_collectVideo_layout).performClick();
        AppHost.runUntil(() -> detail.findViewById(R.id.detail_followVideo).isSelected(), 10000);
        // The follow record for 2001 is stored locally once the follow button shows as selected.
        assertFalse(new VideoFollowDao().getVideoFollow(2001).isNewRecord());
        AppHost.screenshot(detail, "detail_pager");

        // a related title opens its own detail
        GridView related = (GridView) detail.findViewById(R.id.detail_recommend_grid);
        View item = find(related, "归途");
        // performItemClick needs the grid's direct child, so the loop climbs from the text view up
        // to it. getPositionForView then gives that child's adapter position.
        while (item.getParent() != related) {
            item = (View) item.getParent();
        }
        related.performItemClick(item, related.getPositionForView(item), 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent carries the related title's id, 2003.
        assertEquals(2003, next.getIntExtra("id", 0));
    }

    @Test
    public void shortVideo() throws Exception {
        onWifi(AppHost.launchToMain());
        // as a short-video search result opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("id", 9002).putExtra("type", 104).putExtra("title", "片场电梯里的尴尬");
        DetailActivity detail = (DetailActivity) AppHost.start(intent);
        // the video plays first, the channel's other clips are its list (in the related slot)
        AppHost.runUntil(() -> playing(detail, "片场电梯里的尴尬") && fragmentView(detail, R.id.detail_recommend_layout) != null
                && episode(fragmentView(detail, R.id.detail_recommend_layout), "猫咪抢沙发") != null, 20000);
        AppHost.screenshot(detail, "detail_short");
        // The clips are CompoundButtons labelled with their titles, so episode finds them by exact
        // name.
        episode(fragmentView(detail, R.id.detail_recommend_layout), "猫咪抢沙发").performClick();
        AppHost.runUntil(() -> playing(detail, "猫咪抢沙发"), 10000);
    }

    @Test
    public void episodePicker() throws Exception {
        DetailActivity detail = openFromHome("长街旧事");
        AppHost.runUntil(() -> playing(detail, "第1集"), 20000);
        detail.findViewById(R.id.detail_juqing_more_layout).performClick();
        // The picker was started for a result. The test starts it itself from the recorded intent,
        // and later hands the picker's result back to the detail page with receiveResult.
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(EpisodeGridFragment.class.getName(), open.getStringExtra("intent_fragment_name"));
        FragmentActivity picker = (FragmentActivity) AppHost.start(open);
        AppHost.run(500);
        // Tapping 5 sets the picker's result and finishes it.
        find(picker.getWindow().getDecorView(), "5").performClick();
        assertTrue(picker.isFinishing());

        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AppHost.run(200);
        // The returned result selects episode 5 in the detail page's own episode row.
        assertTrue(episode(fragmentView(detail, R.id.detail_episode_layout), "5").isSelected());

        // the series' trailers: "more" opens their list, the picked one plays
        detail.findViewById(R.id.detail_pianhua_more_layout).performClick();
        Intent openPh = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(PHEpisodeListFragment.class.getName(), openPh.getStringExtra("intent_fragment_name"));
        FragmentActivity phPicker = (FragmentActivity) AppHost.start(openPh);
        AppHost.run(500);
        ListView trailers = (ListView) phPicker.findViewById(R.id.ph_list);
        // Picks row 1, the second trailer; the player then shows 幕后花絮.
        trailers.performItemClick(trailers.getChildAt(1), 1, 1);
        shadowOf(detail).receiveResult(openPh, Activity.RESULT_OK, shadowOf(phPicker).getResultIntent());
        AppHost.runUntil(() -> playing(detail, "幕后花絮"), 10000);

        // a variety show picks from the plain list
        DetailActivity variety = open(4001, 3, 0);
        AppHost.runUntil(() -> playing(variety, "第1集"), 20000);
        variety.findViewById(R.id.detail_juqing_more_layout).performClick();
        Intent openList = shadowOf(variety).getNextStartedActivityForResult().intent;
        assertEquals(EpisodeListFragment.class.getName(), openList.getStringExtra("intent_fragment_name"));
        FragmentActivity listPicker = (FragmentActivity) AppHost.start(openList);
        AppHost.run(500);
        ListView rows = (ListView) listPicker.findViewById(R.id.episode_list_lv);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(variety).receiveResult(openList, Activity.RESULT_OK, shadowOf(listPicker).getResultIntent());
        AppHost.run(200);
        // Row 1 of the list is the second episode, so the button labelled 2 becomes selected.
        assertTrue(episode(fragmentView(variety, R.id.detail_episode_layout), "2").isSelected());
    }

    @Test
    public void comments() throws Exception {
        DetailActivity detail = openFromHome("远山的回声");
        AppHost.runUntil(() -> find(fragmentView(detail, R.id.detail_comment_layout), "配乐太好听了") != null, 20000);
        CommentFragment comments = (CommentFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detail_comment_layout);

        // signed out: the sign-in page
        comments.getView().findViewById(R.id.view_comment).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Signed out, the comment entry opens LoginFragment in a FragmentActivity instead of the
        // popup.
        assertEquals(LoginFragment.class.getName(), login.getStringExtra("intent_fragment_name"));

        RecordsTest.account();
        RecordsTest.signIn();
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn(), 10000);
        comments.getView().findViewById(R.id.view_comment).performClick();
        // The popup is held in the private field commentPopup; its content view holds the text box
        // and the send button.
        View popup = ((PopupWindow) ReflectionHelpers.getField(comments, "commentPopup")).getContentView();
        popup.findViewById(R.id.button_comment).performClick();
        // An empty comment is refused with a toast.
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

        ((EditText) popup.findViewById(R.id.edit_comment_content)).setText("画面真美");
        popup.findViewById(R.id.button_comment).performClick();
        AppHost.runUntil(() -> find(comments.getView(), "画面真美") != null, 10000);
        AppHost.screenshot(detail, "detail_comments");
        // The first comment the server returns for 1001 must be the one just posted.
        Comment posted = DataProxy.getInstance().getMovieCommentData(1001, 1, 1).weibo[0];
        assertEquals("画面真美", posted.content);
        assertEquals(UserManager.getInstance().getUser().nickName, posted.userinfo.nickname); // the name it was posted with
    }

    @Test
    public void ownCommentsOfTheLastDayComeFirst() throws Exception {
        MainActivity main = AppHost.launchToMain();
        CommentRecordDao dao = new CommentRecordDao();
        // Two local records for title 2001. One is dated 2 * 24 * 3600 * 1000 = 172,800,000 ms
        // back, and the other has createdAt 0. Only the second appears, ahead of the server's
        // comment, and the counter reads 2.
        dao.insert(record("昨天写的", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        dao.insert(record("刚写的", 0));
        DetailActivity detail = openFromHome(main, "长街旧事");
        AppHost.runUntil(() -> find(fragmentView(detail, R.id.detail_comment_layout), "看得很有年代感") != null, 20000);
        ListView list = (ListView) fragmentView(detail, R.id.detail_comment_layout).findViewById(R.id.list);
        ArrayList<String> shown = new ArrayList<String>();
        // Only Comment items are collected; the adapter's other items are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Comment) {
                shown.add(((Comment) item).content);
            }
        }
        assertEquals(Arrays.asList("刚写的", "看得很有年代感"), shown);
        assertEquals("2条评论", text(detail, R.id.detail_commentVideo));
    }

    private static CommentRecord record(String content, long createdAt) {
        CommentRecord r = new CommentRecord();
        r.content = content;
        r.nickname = "我";
        r.userid = "00000";
        r.subject_id = 2001;
        r.subject_type = "movie";
        r.createdAt = createdAt;
        return r;
    }

    @Test
    public void webDetail() throws Exception {
        AppHost.launchToMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("intent_fragment_name", WebDetailFragment.class.getName())
                .putExtra("id", 1004).putExtra("title", "第七个夏天");
        Activity page = AppHost.start(intent);
        WebView web = (WebView) ReflectionHelpers.getField(
                ((FragmentActivity) page).getSupportFragmentManager().findFragmentById(R.id.content_frame), "webView");
        AppHost.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
        // Signed out, the web view loads the VIP play page for id 1004 directly.
        assertEquals("http://m.vip.streaming.example/play.html?movieid=1004&fref=android", shadowOf(web).getLastLoadedUrl());

        XLUserUtil.addAccount("kk73", "pw73");
        // A real login through the account helper gives a user with a jumpKey.
        UserManager.getInstance().login("kk73", "pw73");
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn(), 10000);
        Activity signedIn = AppHost.start(intent);
        WebView web2 = (WebView) ReflectionHelpers.getField(
                ((FragmentActivity) signedIn).getSupportFragmentManager().findFragmentById(R.id.content_frame), "webView");
        AppHost.runUntil(() -> shadowOf(web2).getLastLoadedUrl() != null, 10000);
        // Signed in, the same play page is wrapped in a jump URL that carries the user's jumpKey,
        // with the play page as u1.
        assertEquals("http://login.streaming.example/jump/?jump_key=" + UserManager.getInstance().getUser().jumpKey
                + "&u1=http://m.vip.streaming.example/play.html?movieid=1004&fref=android",
                shadowOf(web2).getLastLoadedUrl());
    }
}
