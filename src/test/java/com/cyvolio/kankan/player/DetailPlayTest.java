/*
 * Tests inline play on DetailActivity. openDetail builds the intent the ranking list sends, onWifi
 * makes the device report Wi-Fi, and playing combines them and uses pastAds to run through the
 * pre-rolls until content plays. The tests then cover full screen and back, changing episode and
 * quality, pausing and resuming through a broadcast, loading and sending danmaku, reaching the end
 * of a VIP preview, and the controller's episode picker. Player internals (controllerView,
 * videoView, the popups, the danmaku list) are read by reflection through ReflectionHelpers, so
 * these field names must match the player classes. popupEpisodes and playing are package-visible
 * for other player tests.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.danmuku.model.BaseDanmaku;
import com.alnolia.phone.data.DanmuUploadInfo;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.pay.ui.PayWaysFragment;
import com.alnolia.phone.tab.my.MyDetailActivity;
import com.alnolia.phone.settings.PlayActions;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.cyvolio.kankan.player.core.KankanVideoView;
import com.cyvolio.kankan.player.widget.KankanDanmuView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Inline play on the detail page of a catalogue title, and full screen from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailPlayTest {

    /** The detail page as the ranking list opens it. */
    static Activity openDetail(MainActivity main, int id, int type, int productId, String title) {
        Intent intent = new Intent(main, DetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("productId", productId);
        // The referer is fixed at 100, the same value CataloguePlayTest uses for plain play.
        intent.putExtra("referer", "100");
        return AppHost.start(intent);
    }

    /** Launches the app on a device on Wi-Fi. */
    private static MainActivity onWifi() throws Exception {
        MainActivity main = AppHost.launchToMain();
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the Wi-Fi network info and the active network info are set, so the app sees Wi-Fi
        // whichever of the two it reads.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        return main;
    }

    /** Opens the detail page of the teleplay on a device on Wi-Fi and lets its first episode play inline. */
    static Activity playing() throws Exception {
        return playing(2001, 2, "长街旧事");
    }

    static Activity playing(int id, int type, String title) throws Exception {
        // productId 0 is used for ordinary titles; the VIP test passes 1004 instead.
        Activity detail = openDetail(onWifi(), id, type, 0, title);
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        pastAds(view);
        return detail;
    }

    /** The pre-roll ads the ad server gives run to their end, then the content plays. */
    private static void pastAds(KankanPlayerView view) {
        // The video view sits inside the private controllerView and is reached by reflection. Its
        // duration is what each ad is seeked against.
        KankanVideoView video = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "controllerView"), "videoView");
        // Each round skips at most one ad, with no more than five rounds. The loop ends early once
        // no ad is playing and content is. For example, with two pre-rolls: round 0 seeks the
        // first near its end, round 1 the second, and round 2 finds content playing and stops.
        for (int ad = 0; ad < 5 && (view.isAdPlaying() || !view.getMediaPlayerController().isPlaying()); ad++) {
            // Waits until the current video has a known duration, or until content already plays,
            // so the seek below has a real target.
            AppHost.runUntil(() -> video.getDuration() > 0 || (!view.isAdPlaying()
                    && view.getMediaPlayerController().isPlaying()), 20000);
            if (view.isAdPlaying()) {
                // Seeking to 200 before the end lets the ad finish almost at once. The run that
                // follows gives the player time to move on to the next item.
                video.seekTo(video.getDuration() - 200);
                AppHost.run(1500);
            }
        }
        // However the rounds ended, content must be playing before the method returns.
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 20000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view showing the given text under root, as the user finds it. */
    private static View find(View root, String text) {
        // Depth-first search that returns the first shown TextView whose whole text equals the
        // argument. RecommendHomeTest.text instead matches text that merely contains the argument.
        // For example, "2" finds the episode labelled 2 but not the one labelled 12.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void firstEpisodePlaysInlineAndGoesFullScreen() throws Exception {
        Activity detail = playing();
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        AppHost.screenshot(detail, "detail_play");
        AppHost.run(1000);
        assertEquals("长街旧事 第1集", text(detail, R.id.tv_controller_title));

        // Full screen must switch to play mode 0 and hide the detail pager.
        detail.findViewById(R.id.tv_controller_fullscreen).performClick();
        AppHost.run(500);
        AppHost.screenshot(detail, "detail_fullscreen");
        assertEquals(0, view.getPlayMode());
        // The first child of the pager container is the view that full screen hides and back
        // brings back.
        View pager = ((ViewGroup) detail.findViewById(R.id.detail_pager_fragment)).getChildAt(0);
        assertEquals(View.GONE, pager.getVisibility());

        // In full screen, a back key down must return to inline mode 1 instead of leaving the
        // page.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.run(300);
        assertEquals(1, view.getPlayMode());
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    @Test
    public void episodeTapAndQualityChoiceSwitchWhatPlays() throws Exception {
        Activity detail = playing();
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        // Tapping episode 2 brings the pre-roll ads again, so they are skipped before the title is
        // checked.
        find(detail.findViewById(R.id.detail_pager_fragment), "2").performClick();
        AppHost.run(500);
        pastAds(view);
        AppHost.runUntil(() -> text(detail, R.id.tv_controller_title).endsWith("第2集")
                && view.getMediaPlayerController().isPlaying(), 20000);

        // Quality starts at 流畅. Item 2 of the quality dialog must switch it to 高清 once play
        // resumes.
        assertEquals("流畅", text(detail, R.id.tv_controller_quality));
        detail.findViewById(R.id.tv_controller_quality).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(2);
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 20000);
        assertEquals("高清", text(detail, R.id.tv_controller_quality));
    }

    @Test
    public void outsidePlayBroadcastPausesAndResumes() throws Exception {
        Activity detail = playing();
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        // The broadcast's isPlay extra decides what happens: false must pause play and true must
        // resume it.
        detail.sendBroadcast(new Intent(PlayActions.playAction).putExtra("isPlay", false));
        AppHost.run(300);
        assertFalse(view.getMediaPlayerController().isPlaying());
        detail.sendBroadcast(new Intent(PlayActions.playAction).putExtra("isPlay", true));
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 5000);
    }

    @Test
    public void danmakuSwitchLoadsThePlayingMinutesComments() throws Exception {
        Activity detail = playing();
        // Turning danmaku on must load only the comments near the current play position: the
        // opening comment is present, while the one timed a minute later is not.
        detail.findViewById(R.id.switch_controller_danmu).performClick();
        View danmaku = detail.findViewById(R.id.kankan_danmu);
        AppHost.runUntil(() -> danmaku.isShown() && comments(danmaku).contains("开场好美"), 10000);
        assertFalse(comments(danmaku).contains("这里是一分钟后"));

        // no screen of the app builds a comment to send: the test sends one as an input would
        DanmuUploadInfo sent = new DanmuUploadInfo();
        sent.userid = "1001";
        sent.sessionid = "session-1001";
        sent.movieId = "2001";
        sent.subId = "2001000";
        sent.content = "我也来一条";
        ((KankanDanmuView) danmaku.getParent()).sendDanmu(sent);
        assertTrue(comments(danmaku).contains("我也来一条"));
        AppHost.runUntil(() -> "发射成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void vipPreviewEndAsksAMemberPurchaseOrSignIn() throws Exception {
        // The user is not signed in and no ads are skipped; VIP title 1004 starts its preview
        // straight away.
        MainActivity main = onWifi();
        Activity detail = openDetail(main, 1004, 1, 1004, "第七个夏天");
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 20000);
        View cover = detail.findViewById(R.id.layout_cover);
        assertFalse(cover.isShown());
        // the signed-out user's preview runs to its end
        for (int part = 0; part < 4 && !cover.isShown(); part++) {
            // Each round seeks to 500 before the end and then runs 3000. There are at most four
            // rounds, stopping as soon as the cover shows, which covers a preview played in
            // several parts.
            view.getMediaPlayerController().seekTo(view.getMediaPlayerController().getDuration() - 500);
            AppHost.run(3000);
        }
        AppHost.screenshot(detail, "vip_preview_end");
        assertTrue(detail.findViewById(R.id.layout_complete_vip_buy).isShown());
        assertTrue(detail.findViewById(R.id.layout_complete_vip_login).isShown());

        detail.findViewById(R.id.layout_complete_vip_buy).performClick();
        // Each tap's intent is read off the detail activity's started queue in order, so these
        // three checks only pass in this order.
        Intent buy = shadowOf(detail).getNextStartedActivity();
        assertEquals(MyDetailActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(2, buy.getIntExtra("type", 0));
        detail.findViewById(R.id.layout_complete_vip_replay).performClick();
        assertEquals(PayWaysFragment.class.getName(),
                shadowOf(detail).getNextStartedActivity().getStringExtra("intent_fragment_name"));
        detail.findViewById(R.id.layout_complete_vip_login).performClick();
        assertEquals(LoginFragment.class.getName(),
                shadowOf(detail).getNextStartedActivity().getStringExtra("intent_fragment_name"));
    }

    @Test
    public void episodePickerInThePlayerMarksPlayedEpisodesAndSwitches() throws Exception {
        Activity detail = playing();
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        AppHost.run(2000);
        GridView grid = episodePicker(detail);
        // The teleplay's picker shows twelve episodes in five columns.
        assertEquals(5, grid.getNumColumns());
        assertEquals(12, grid.getAdapter().getCount());
        // Child 2 is episode 3; switching to it brings the pre-roll ads again.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        AppHost.run(500);
        pastAds(view);
        AppHost.runUntil(() -> text(detail, R.id.tv_controller_title).endsWith("第3集")
                && view.getMediaPlayerController().isPlaying(), 20000);

        GridView again = episodePicker(detail);
        // After the switch, episode 1 has been played and turns grey (0xFF999999). Episode 2 was
        // never played and stays white (0xFFFFFFFF).
        AppHost.runUntil(() -> episodeColor(again, 0) == 0xFF999999, 5000);
        AppHost.screenshot(detail, "episode_picker");
        assertEquals(0xFFFFFFFF, episodeColor(again, 1));
    }

    private static GridView episodePicker(Activity detail) {
        return popupEpisodes(detail, R.id.tv_controller_episode, "episodePopup");
    }

    /** Taps a button of the player's controller and returns the episode grid of the popup it opens. */
    static GridView popupEpisodes(Activity detail, int button, String popupField) {
        detail.findViewById(button).performClick();
        AppHost.run(300);
        // popupField names the popup object inside controllerView. Its PopupWindow is held in the
        // popupWindow field, and the grid is read from that window's content.
        Object popup = ReflectionHelpers.getField(ReflectionHelpers.getField(
                LocalPlayTest.playerView(detail), "controllerView"), popupField);
        GridView grid = (GridView) ReflectionHelpers.<PopupWindow>getField(popup, "popupWindow").getContentView()
                .findViewById(R.id.lv_episode);
        assertTrue(grid.isShown());
        return grid;
    }

    private static int episodeColor(GridView grid, int position) {
        // A short run first lets the grid redraw after a change.
        AppHost.run(100);
        return ((TextView) grid.getChildAt(position).findViewById(R.id.tv_episode)).getCurrentTextColor();
    }

    private static List<String> comments(View danmakuView) {
        List<String> texts = new ArrayList<String>();
        // The danmaku view keeps its comments in its danmakus field. String.valueOf turns each
        // text into a string, so a null text becomes "null".
        for (BaseDanmaku d : ReflectionHelpers.<List<BaseDanmaku>>getField(danmakuView, "danmakus")) {
            texts.add(String.valueOf(d.text));
        }
        return texts;
    }
}
