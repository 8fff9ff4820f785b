/*
 * Robolectric tests of the hot tab, a short-video feed in HotVideoFragment pages. Each page's
 * ListView wraps a HotVideoListAdapter behind its header views. The tests open the tab from
 * MainActivity and then check paging and play links, the share text for each video type, and
 * inline play in a FloatPlayerView inside a row. They also cover the hand-off to
 * KankanPlayerActivity and back, collecting with its report to the favourites cloud, an empty
 * comment page and the album flow. Playback time passes by idling the main looper, and the static
 * SoftwarePlaybackEngine.defaultDuration is put back by the @After method after each test.
 */
package com.alnolia.phone.tab.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.alnolia.phone.data.Movie;
import com.alnolia.phone.region.RegionChecker;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.kankan.player.KankanPlayerActivity;
import com.cyvolio.kankan.player.media.SoftwarePlaybackEngine;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;
import com.cyvolio.kankan.player.floatview.FloatPlayerView;
import com.alnolia.phone.share.ShareInfo2ThirdManager;
import com.alnolia.phone.settings.PlayActions;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.DetailEndpoints;
import com.quavelio.kankan.stub.natives.ShadowVodTaskManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;

/** The hot tab: its feed pages and play links, inline play, full screen, item actions, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotTabTest {

    /** This device has a hardware H.264 decoder, so the first play asks which decoder to use. */
    @Before
    public void hardwareDecoder() {
        // Adds one AVC decoder to the shadow codec list, supporting 1280x720 with a flexible YUV
        // color format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.host.video.decoder.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
    }

    /** Opens the hot tab and waits for its first category's first page. */
    static HotVideoFragment openHotTab(MainActivity main) {
        main.findViewById(R.id.main_tab_hot).performClick();
        // Idling lets the tab switch's fragment transaction commit before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        HotTabFragment hot = (HotTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The wait needs both a current page and its videoBean, which shows that the first page's
        // data has arrived.
        AppHost.runUntil(() -> hot.getCurrentVideoFragment() != null
                && ((HotVideoFragment) hot.getCurrentVideoFragment()).videoBean != null, 15000);
        return (HotVideoFragment) hot.getCurrentVideoFragment();
    }

    /**
     * Read when the test instance is created, before any test changes the static, so
     * restoreVideoLength can put the value back.
     */
    private final int videoLength = SoftwarePlaybackEngine.defaultDuration;

    @After
    public void restoreVideoLength() {
        SoftwarePlaybackEngine.defaultDuration = videoLength;
    }

    static HotVideoListAdapter adapter(HotVideoFragment page) {
        // The list has header views, so its adapter is a HeaderViewListAdapter; the feed's own
        // adapter is unwrapped from it.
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
        // The first page holds 20 videos.
        assertEquals(20, adapter.getCount());
        // The list's children begin with its headers, so the first video row is the child at
        // getHeaderViewsCount.
        TextView firstTitle = (TextView) list(page).getChildAt(list(page).getHeaderViewsCount())
                .findViewById(R.id.hot_list_item_item_tv_title);
        assertEquals("猫咪抢沙发", firstTitle.getText().toString());
        // Play links arrive after the page itself, so the last video's url_play is polled for.
        AppHost.runUntil(() -> adapter.getVideo(19).url_play != null, 5000);
        AppHost.screenshot(main, "hot_feed");

        // at the end of the list the footer loads page 2 (hot_video_joke_02.json) and its play links
        ListView list = list(page);
        AppHost.run(600);
        // Selecting the last position brings the footer into view. Its view is then taken from the
        // adapter and clicked to request the next page.
        list.setSelection(list.getCount() - 1);
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        // Page 2 adds 3 videos, 20 + 3 = 23, so index 22 is its last video and must also have its
        // play link.
        AppHost.runUntil(() -> adapter.getCount() == 23 && adapter.getVideo(22).url_play != null, 10000);
        assertEquals("搬家那天", adapter.getVideo(22).title);
        assertEquals(104, adapter.getVideo(22).playType);

        // leaving the tab takes its video pages with it
        main.findViewById(R.id.main_tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tab switch the video page fragment is no longer added.
        assertFalse(page.isAdded());
    }

    /** The device has one app besides this one that takes ACTION_SEND text; WeChat is not installed. */
    public static void installNotesApp() {
        // One ResolveInfo for a text/plain ACTION_SEND intent, with a package, an activity and a
        // label; the share sheet lists it as its only target.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.ShareActivity";
        notes.activityInfo.applicationInfo = new ApplicationInfo();
        notes.activityInfo.applicationInfo.packageName = "com.example.notes";
        notes.activityInfo.applicationInfo.nonLocalizedLabel = "便签";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
    }

    @Test
    public void shareSendsTitleAndLink() throws Exception {
        installNotesApp();
        MainActivity main = AppHost.launchToMain();
        HotVideoFragment page = openHotTab(main);
        // Waiting for a playType other than -1 makes sure the first video's details are in before
        // sharing.
        AppHost.runUntil(() -> adapter(page).getVideo(0).playType != -1, 5000);
        View row = list(page).getChildAt(list(page).getHeaderViewsCount());
        row.findViewById(R.id.detail_shareVideo_layout).performClick();
        AppHost.run(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView targets = (ListView) sheet.findViewById(R.id.share_content);
        // Only the notes app is offered, so the sheet has a single row.
        assertEquals(1, targets.getAdapter().getCount());
        AppHost.screenshot(main, "hot_share");
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.notes", sent.getComponent().getPackageName());
        assertEquals("【视频：猫咪抢沙发】http://vod.videoapp.example/v/9/9001.shtml （来自于影视通）",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // Picking a target sends the intent and closes the sheet.
        assertFalse(sheet.isShowing());
    }

    /** The shared link: a VIP product's play page, else by short-video type, else the id's page. */
    @Test
    public void shareLinkPerVideoType() throws Exception {
        installNotesApp();
        Activity activity = AppHost.launchToMain();
        // Each case is movie_type, productId and the expected link. Types 101 to 104 with
        // productId 0 give per-type links built from the id 520001, and type 1 with productId 7
        // gives the VIP play page.
        Object[][] cases = {
                {101, 0, "http://yule.videoapp.example/vod/520/520001.shtml"},
                {102, 0, "http://video.videoapp.example/news/vod/520/520001.shtml"},
                {103, 0, "http://yinyue.videoapp.example/vod/520/520001.shtml"},
                {104, 0, "http://vod.videoapp.example/v/520/520001.shtml"},
                {1, 7, "http://m.vip.videoapp.example/play.html?movieid=520001&fref=android"}};
        for (Object[] c : cases) {
            Movie movie = new Movie();
            movie.id = 520001;
            movie.movie_id = "520001";
            movie.title = "电影节红毯";
            movie.movie_type = (Integer) c[0];
            movie.productId = (Integer) c[1];
            Bundle bundle = new Bundle();
            bundle.putInt("id", movie.id);
            bundle.putString("title", movie.title);
            // The lambda passed second returns null, and the bundle carries only the id and the
            // title.
            ShareInfo2ThirdManager share = new ShareInfo2ThirdManager(activity, () -> null,
                    activity.getWindow().getDecorView(), bundle);
            // updateMovieDetailInfo gives the manager the movie whose type and product decide the
            // link.
            share.updateMovieDetailInfo(movie);
            share.showSharePopWindow();
            ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.share_content);
            // Row 0 is the notes app, so the text of the next started intent is the one checked.
            targets.performItemClick(targets.getChildAt(0), 0, 0);
            assertEquals("【视频：电影节红毯】" + c[2] + " （来自于影视通）",
                    shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    static void onWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static FloatPlayerView player(HotVideoFragment page, int index) {
        // On-screen rows are children offset by the first visible position, so the child index is
        // headers + index - getFirstVisiblePosition. For example, with 1 header and nothing
        // scrolled, index 0 is child 1. The method returns null for a row off screen or one
        // without a player.
        View row = list(page).getChildAt(list(page).getHeaderViewsCount() + index - list(page).getFirstVisiblePosition());
        ViewGroup container = row == null ? null : (ViewGroup) row.findViewById(R.id.player_container);
        return container == null || container.getChildCount() == 0 ? null : (FloatPlayerView) container.getChildAt(0);
    }

    /** The VOD tasks the app created: the device's VOD library keeps their URLs by id. */
    static Map<Integer, String> vodTasks() {
        // Reads the shadow's static tasks map by reflection.
        return ReflectionHelpers.getStaticField(ShadowVodTaskManager.class, "tasks");
    }

    static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds and runs the work due in that
        // time; this is how playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void inlinePlay() throws Exception {
        MainActivity main = AppHost.launchToMain();
        onWifi(main);
        HotVideoFragment page = openHotTab(main);
        // 40000 ms is 40 s of video.
        SoftwarePlaybackEngine.defaultDuration = 40000; // the videos' length the server states here
        ListView list = list(page);
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.button_play).performClick();
        AppHost.runUntil(() -> player(page, 0) != null && player(page, 0).isPlaying(), 10000);
        FloatPlayerView player = player(page, 0);
        PowerManager power = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        // Inline play holds a wake lock.
        assertTrue(shadowOf(power).getLatestWakeLock().isHeld());
        ProgressBar progress = (ProgressBar) player.findViewById(R.id.pb_video_progress);
        // Two seconds of looper time must move the progress bar forward.
        int before = progress.getProgress();
        idle(2);
        assertTrue(progress.getProgress() > before);
        AppHost.screenshot(main, "hot_inline");

        // the row's controller pauses and goes on
        ((View) player.getParent()).performClick();
        TextView play = (TextView) player.findViewById(R.id.tv_float_controller_play);
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals("播放", play.getText().toString());
        play.performClick();
        assertTrue(player.isPlaying());
        // an outside play/pause broadcast (PlayActions.playAction) pauses and resumes it
        main.sendBroadcast(new Intent(PlayActions.playAction).putExtra("isPlay", false));
        AppHost.run(200);
        assertFalse(player.isPlaying());
        main.sendBroadcast(new Intent(PlayActions.playAction).putExtra("isPlay", true));
        AppHost.run(200);
        assertTrue(player.isPlaying());

        // the next video's VOD task is made in the last 15 s of the video, not before
        idle((player.playerControl.getDuration() - player.playerControl.getCurrentPosition()) / 1000 - 17);
        assertTrue(vodTasks().isEmpty());
        idle(4);
        assertTrue(vodTasks().values().iterator().next().contains("/media/9002/"));
        // at the end the next row plays
        idle(15);
        AppHost.runUntil(() -> page.getPlayingIndex() == 1 && player.isPlaying(), 10000);

        // leaving the tab stops it and lets the screen go off
        main.findViewById(R.id.main_tab_home).performClick();
        AppHost.run(300);
        assertFalse(player.isPlaying());
        // The wake lock taken for playback is released.
        assertFalse(shadowOf(power).getLatestWakeLock().isHeld());
    }

    /** Outside the service region (the region answer at start-up) a tap on play is refused and nothing plays. */
    @Test
    public void outsideTheServiceRegionPlayIsRefused() throws Exception {
        DetailEndpoints.abroad = 1;
        MainActivity main = AppHost.launchToMain();
        onWifi(main);
        HotVideoFragment page = openHotTab(main);
        // The test polls until the checker reports out of region, and only then taps play.
        AppHost.runUntil(RegionChecker.getInstance()::isOutOfServiceRegion, 5000);
        list(page).getChildAt(list(page).getHeaderViewsCount()).findViewById(R.id.button_play).performClick();
        assertEquals("尚未在您所在的国家或地区提供点播服务！", ShadowToast.getTextOfLatestToast());
        // After two more seconds the row has still been given no player.
        AppHost.run(2000);
        assertNull(player(page, 0));
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        MainActivity main = AppHost.launchToMain();
        onWifi(main);
        HotVideoFragment page = openHotTab(main);
        AppPrefs.getInstance().checkDeviceVideoDecoderTip();
        ListView list = list(page);
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.button_play).performClick();
        AppHost.runUntil(() -> player(page, 0) != null && player(page, 0).isPlaying(), 10000);
        FloatPlayerView player = player(page, 0);
        // After ten seconds of play, the inline position is noted for comparison with the
        // full-screen one.
        idle(10);
        int inline = player.playerControl.getCurrentPosition();
        ((View) player.getParent()).performClick();
        player.findViewById(R.id.tv_float_controller_fullscreen).performClick();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Main is paused through Instrumentation, as happens when the full-screen activity covers
        // it, and it is resumed below after the result.
        host.callActivityOnPause(main);
        Activity full = AppHost.runUntilStarted(KankanPlayerActivity.class, 5000);
        assertNull(full.getActionBar()); // the video has the whole screen
        // the full-screen player goes on from the same place
        KankanControllerViewBase.PlayerControl fullPlayer = ((KankanPlayerView) full.findViewById(R.id.player_view_kankan)).getMediaPlayerController();
        AppHost.runUntil(fullPlayer::isPlaying, 5000);
        // The full-screen position must be within 1000 ms of the inline one.
        assertTrue(Math.abs(fullPlayer.getCurrentPosition() - inline) < 1000);
        idle(5);
        // Back finishes the player with RESULT_OK. The result holds row index 0 and a position at
        // least 5000 ms past the inline one, because 5 more seconds were played.
        full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        Intent result = shadowOf(full).getResultIntent();
        assertEquals(0, result.getIntExtra("index", -1));
        assertTrue(result.getIntExtra("position", 0) >= inline + 5000);
        // back in the feed the row goes on, from the returned place once it has buffered
        shadowOf(main).receiveResult(full.getIntent(), Activity.RESULT_OK, result);
        host.callActivityOnResume(main);
        AppHost.run(500);
        assertEquals(0, page.getPlayingIndex());
        assertTrue(player.isPlaying());
        // The returned position is held exactly as the row player's bufferSeekPosition.
        assertEquals(result.getIntExtra("position", 0), player.bufferSeekPosition);
    }

    @Test
    public void collectMarksTheVideo() throws Exception {
        // addAccount returns the user id that the cloud query uses.
        int user = XLUserUtil.addAccount("hotfan", "secret");
        MainActivity main = AppHost.launchToMain();
        UserManager.getInstance().login("hotfan", "secret");
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn(), 10000);
        HotVideoFragment page = openHotTab(main);
        AppHost.runUntil(() -> adapter(page).getVideo(0).playType != -1, 5000);
        ListView list = list(page);
        View collect = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.detail_collectVideo_layout);
        collect.performClick();
        // Each tap's outcome is read from its toast: first collected, later cancelled.
        AppHost.runUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.detail_collectVideo_layout).isSelected());
        // The local row keeps the video's id 9001 and its title.
        VideoCollection saved = new VideoCollectionDao().getVideoCollection(9001);
        assertFalse(saved.isNewRecord());
        assertEquals("猫咪抢沙发", saved.name);
        // signed in, it is reported to the favourites cloud
        AppHost.runUntil(() -> favourites(user).contains("9001"), 5000);
        // a second tap takes it out again
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.detail_collectVideo_layout).performClick();
        AppHost.runUntil(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // isNewRecord true means no stored row remains for 9001.
        assertTrue(new VideoCollectionDao().getVideoCollection(9001).isNewRecord());
        AppHost.runUntil(() -> !favourites(user).contains("9001"), 5000);
    }

    @Test
    public void commentsOfAVideoWithNoneShowTheNotice() throws Exception {
        MainActivity main = AppHost.launchToMain();
        HotVideoFragment page = openHotTab(main);
        list(page).getChildAt(list(page).getHeaderViewsCount()).findViewById(R.id.detail_commentVideo_layout).performClick();
        Activity comments = AppHost.runUntilStarted(FragmentActivity.class, 5000);
        // the list is empty: the notice shows in place of the spinner
        TextView notice = (TextView) comments.findViewById(R.id.common_empty_view_top_tv);
        AppHost.runUntil(() -> notice.isShown(), 5000);
        assertEquals("暂无评论", notice.getText().toString());
        assertFalse(comments.findViewById(R.id.common_empty_view_loading_pb).isShown());
        AppHost.screenshot(comments, "hot_no_comments");
    }

    /** The user's records in the favourites cloud, as another device of theirs would query them. */
    static String favourites(int user) {
        // The response body is searched as plain text, so any occurrence of the video id, such as
        // 9001, counts as present.
        try (InputStream in = new URL("http://history.cloudsync.example:8082/query?sessionid=pad&devicetype=pad&size=40&userid="
                + user).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            // An I/O failure becomes an AssertionError, so callers, including runUntil lambdas,
            // need not handle a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void albumOpensTheShortVideoFlow() throws Exception {
        MainActivity main = AppHost.launchToMain();
        onWifi(main);
        HotVideoFragment page = openHotTab(main);
        AppPrefs.getInstance().checkDeviceVideoDecoderTip();
        ListView list = list(page);
        // the row of 办公室午休趣事 (4th) belongs to an album; its album title opens the flow
        list.setSelection(list.getHeaderViewsCount() + 3);
        AppHost.run(500);
        View row = list.getChildAt(list.getHeaderViewsCount() + 3 - list.getFirstVisiblePosition());
        TextView album = (TextView) row.findViewById(R.id.album_title);
        assertEquals("爆笑合集", album.getText().toString());
        album.performClick();
        Activity flow = AppHost.runUntilStarted(FragmentActivity.class, 5000);
        // the album's videos (album.php) first, then the video's related ones (api.php mod=relate)
        ListView flowList = (ListView) flow.findViewById(R.id.lv_hot);
        AppHost.runUntil(() -> flowList.getAdapter() != null && flowList.getAdapter().getCount() > 3, 10000);
        HotVideoListAdapter flowAdapter = (HotVideoListAdapter) ((android.widget.HeaderViewListAdapter) flowList.getAdapter()).getWrappedAdapter();
        // Three album videos followed by 23 related ones make 26.
        assertEquals(3 + 23, flowAdapter.getCount());
        assertEquals("办公室午休趣事", flowAdapter.getVideo(0).title);
        assertEquals("爷爷学用手机", flowAdapter.getVideo(2).title);
        // the related list starts with the video itself
        assertEquals("办公室午休趣事", flowAdapter.getVideo(3).title);
        assertEquals("猫咪抢沙发", flowAdapter.getVideo(4).title);
        ArrayList<View> titled = new ArrayList<View>();
        flow.getWindow().getDecorView().findViewsWithText(titled, "爆笑合集", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(titled.isEmpty());
        // the chosen video plays in place
        AppHost.runUntil(() -> {
            // The first video row is the child at the header count minus the first visible
            // position.
            View first = flowList.getChildAt(flowList.getHeaderViewsCount() - flowList.getFirstVisiblePosition());
            ViewGroup box = first == null ? null : (ViewGroup) first.findViewById(R.id.player_container);
            return box != null && box.getChildCount() > 0 && ((FloatPlayerView) box.getChildAt(0)).isPlaying();
        }, 10000);
        AppHost.screenshot(flow, "hot_flow");
    }
}
