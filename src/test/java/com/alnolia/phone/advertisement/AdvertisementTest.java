/*
 * Exercises each ad placement end to end against AdEndpoints and CoreEndpoints: splash,
 * front-of-video, pause, offline, home carousel posters, an APK download poster and the quit
 * dialog. Each test launches the app, drives the UI with clicks and polls with AppHost.runUntil
 * until an image, a started activity or a report URL appears, since fetching, countdowns and
 * reporting all run asynchronously. An ad is identified twice over: by the order id in its data,
 * and by sampling a pixel of the drawn bitmap against the colour expected for that order, which
 * needs the native graphics mode. The helpers match report URLs by substring, walk view trees, set
 * Wi-Fi, open the detail page and play the system download manager's part.
 */
package com.alnolia.phone.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.local.DownloadAdInfoDao;
import com.alnolia.data.local.OfflineAdInfoDao;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.StartupActivity;
import com.alnolia.phone.advertisement.util.AdHttpSender;
import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.advertisement.util.AdPreferences;
import com.alnolia.phone.advertisement.util.AdStorage;
import com.alnolia.phone.advertisement.view.AdWebViewActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.player.PlaybackSession;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.pay.ui.PayWaysFragment;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.tab.detail.DownloadFragment;
import com.alnolia.phone.tab.recommend.adapter.RecommendPosterViewPagerAdapter;
import com.cyvolio.kankan.player.KankanPlayerActivity;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.cyvolio.common.member.XLUserUtil;
import com.miaozhen.mzmonitor.e;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.AdEndpoints;
import com.quavelio.kankan.stub.CoreEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The ad jobs: splash, player, home poster and quit ads, clicks and their reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementTest {

    /**
     * Matches by substring rather than equality, so a path with its order id such as
     * /report/start?o=s2497 is found whatever else the URL carries; it returns false while nothing
     * matching has arrived, which is why callers poll it inside runUntil.
     */
    private static boolean received(String report) {
        for (String url : AdEndpoints.reports()) {
            if (url.contains(report)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void splashAdFetchedOnStartShowsOnNextStartReportsAndOpensLandingPage() throws Exception {
        AppHost.launchToMain();
        // The first launch fetches the splash ad in the background and it is only shown on a later
        // start, so the test waits until AdStorage holds a valid ad before launching again.
        AppHost.runUntil(() -> AdStorage.getInstance().hasValidAd(), 10000);

        StartupActivity startup = (StartupActivity) AppHost.launch();
        View ad = startup.findViewById(R.id.relalay_ad_main);
        // The ad container becomes visible only once the stored ad is loaded, hence the wait
        // before the image is read.
        AppHost.runUntil(() -> ad.getVisibility() == View.VISIBLE, 10000);
        ImageView image = (ImageView) startup.findViewById(R.id.img_ad);
        // Pixel (10, 10) of the decoded bitmap must equal the colour expected for order s2497,
        // which tells the splash ad's image apart from any other bitmap.
        assertEquals(Color.rgb(0xE6, 0x7E, 0x22), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10));
        AppHost.screenshot(startup, "splash_ad");
        AppHost.runUntil(() -> received("/report/start?o=s2497"), 5000);

        // Clicking the ad must open AdWebViewActivity on the landing page for s2497, with a
        // JavaScript interface registered under PlayCallback.
        image.performClick();
        AdWebViewActivity page = (AdWebViewActivity) AppHost.runUntilStarted(AdWebViewActivity.class, 5000);
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/landing/s2497"));
        assertNotNull(shadowOf(web).getJavascriptInterface("PlayCallback"));
        // Robolectric's WebView loads no page and fires no client callbacks by itself, so
        // onPageStarted is called by hand; the test then waits for the click report, up to 20000
        // ms for MainActivity to start, and last for the end report.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        AppHost.runUntil(() -> received("/report/click?o=s2497"), 5000);
        AppHost.runUntilStarted(MainActivity.class, 20000);
        AppHost.runUntil(() -> received("/report/end?o=s2497"), 5000);
    }

    /** The device is on Wi-Fi, so no mobile-network prompt stands before a play. */
    private static void onWifi() {
        // Registers one connected Wi-Fi NetworkInfo both for the Wi-Fi type and as the active
        // network, so code that asks either way sees Wi-Fi.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(network).setActiveNetworkInfo(wifi);
    }

    /** The teleplay's detail page, which plays its first episode inline. */
    private static Activity detail() {
        // Each call starts a new DetailActivity for title 2001 of type 2 with product id 0, so a
        // test that needs a fresh page, as after a login, simply calls it again.
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("id", 2001).putExtra("type", 2).putExtra("productId", 0).putExtra("title", "长街旧事"));
    }

    @Test
    public void frontAdStartsBeforeTheFirstEpisodeCountsDownKeepsMuteAndCloses() throws Exception {
        AppHost.launchToMain();
        onWifi();
        // what a channel page's play does: the title's episodes, then the player with its referer
        PlaybackSession.start(DataProxy.getInstance().getMovieEpisodes(2, 2001, false), 0, 0);
        Activity player = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), KankanPlayerActivity.class)
                .putExtra("PLAY_MODE", 0).putExtra("referer", "104").putExtra("inner_launch_player", true));
        AppHost.runUntil(() -> received("/report/start?o=f2308a"), 10000);
        // A flash count of 2 is expected here: the video ad f2308a, whose startpv report carries
        // ps=0, and the image ad f2308b that follows it with ps=1.
        assertEquals(2, AdManager.getInstance().getFlashCount());
        assertTrue(received("/report/startpv?o=f2308a&areano=1&ps=0"));

        // the countdown runs; the mute switch is kept in the settings
        View ad = player.findViewById(R.id.layout_advertisement);
        TextView timer = (TextView) ad.findViewById(R.id.tv_timer);
        AppHost.runUntil(() -> timer.isShown() && !timer.getText().toString().isEmpty(), 5000);
        // The timer text is a whole number; reading it once and then waiting for a smaller value
        // shows the countdown is actually running.
        int left = Integer.parseInt(timer.getText().toString());
        AppHost.runUntil(() -> Integer.parseInt(timer.getText().toString()) < left, 5000);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // The stream volume is first set to 5 so the mute click has something to drop; afterwards
        // both the saved preference and a music volume of 0 must show the mute.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ad.findViewById(R.id.layout_mute).performClick();
        assertTrue(AppPrefs.getInstance().isAdvertisementMute());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppHost.screenshot(player, "front_ad");

        // the video ad runs its five seconds (the ad server's length) and the image ad follows with
        // its close; a second into its own countdown (an end within 100 ms of the last counts as
        // a repeat) the user closes it, which ends it
        View close = ad.findViewById(R.id.layout_ad_close);
        AppHost.runUntil(close::isShown, 15000);
        String shown = timer.getText().toString();
        AppHost.runUntil(() -> !timer.getText().toString().equals(shown), 5000);
        close.performClick();
        // Closing hides the whole ad layout at once, while the video ad's end report and the image
        // ad's start and endpv reports may arrive later, so all three are polled together.
        assertFalse(ad.isShown());
        AppHost.runUntil(() -> received("/report/end?o=f2308a") && received("/report/start?o=f2308b")
                && received("/report/endpv?o=f2308b&areano=1&ps=1"), 10000); // its send type has no end link
    }

    @Test
    public void frontAdSkipAsksOthersToPayAndVipMembersPlayWithoutTheAd() throws Exception {
        AppHost.launchToMain();
        onWifi();
        Activity page = detail();
        // tv_vip is the control that skips the front ad; for a user who is not signed in as VIP
        // its click must start an activity whose intent names PayWaysFragment.
        View skip = page.findViewById(R.id.tv_vip);
        AppHost.runUntil(skip::isShown, 20000);
        skip.performClick();
        // getNextStartedActivity takes the intent queued by the click off the queue, so the
        // assertion reads the pay screen's intent itself.
        Intent pay = shadowOf(page).getNextStartedActivity();
        assertEquals(PayWaysFragment.class.getName(), pay.getStringExtra("intent_fragment_name"));

        // a signed-in VIP member's detail page plays the episode with no front ad
        CoreEndpoints.setVip(String.valueOf(XLUserUtil.addAccount("ad_vip", "secret")), "2099-12-31");
        UserManager users = UserManager.getInstance();
        users.login("ad_vip", "secret");
        AppHost.runUntil(() -> users.isLoggedIn() && !users.isLoggingIn(), 10000);
        Activity vipPage = detail();
        KankanPlayerView vip = (KankanPlayerView) vipPage.findViewById(R.id.player_view_kankan);
        AppHost.runUntil(() -> vip.getMediaPlayerController().isPlaying(), 20000);
        assertFalse(vip.isAdPlaying());
        // A flash count of 0 confirms that no front ad was queued for the VIP member at all.
        assertEquals(0, AdManager.getInstance().getFlashCount());
    }

    @Test
    public void pausingTheDetailPlayerShowsThePauseAdAndReportsIt() throws Exception {
        AppHost.launchToMain();
        onWifi();
        Activity page = detail();
        KankanPlayerView view = (KankanPlayerView) page.findViewById(R.id.player_view_kankan);
        // The wait covers the front ad as well, so the click below pauses the episode and not the
        // ad.
        AppHost.runUntil(() -> !view.isAdPlaying() && view.getMediaPlayerController().isPlaying(), 30000);

        View play = page.findViewById(R.id.tv_controller_play);
        play.performClick();
        View pauseAd = page.findViewById(R.id.pause_ad_view);
        AppHost.runUntil(pauseAd::isShown, 10000);
        // The pause ad's image is set as the background of dailog_img_show, not as its drawable,
        // so the background is cast to BitmapDrawable to sample its pixel.
        Bitmap image = ((BitmapDrawable) pauseAd.findViewById(R.id.dailog_img_show).getBackground()).getBitmap();
        assertEquals(Color.rgb(0x8E, 0x44, 0xAD), image.getPixel(10, 10));
        AppHost.screenshot(page, "pause_ad");
        AppHost.runUntil(() -> received("/report/start?o=p2496"), 5000);

        // A second click on the same control resumes playback, which must hide the pause ad at
        // once and later send its end report.
        play.performClick();
        assertFalse(pauseAd.isShown());
        assertTrue(view.getMediaPlayerController().isPlaying());
        AppHost.runUntil(() -> received("/report/end?o=p2496"), 5000);
    }

    @Test
    public void episodeDownloadKeepsTheOfflineAdThatPlaysBeforeItOffline() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // the download page as the detail page opens it: the first episode, past the mobile-network question
        Activity page = AppHost.start(new Intent(main, FragmentActivity.class).putExtra("local_video", true)
                .putExtra("fresh", true).putExtra("episode_detail", DataProxy.getInstance().getMovieEpisodes(2, 2001, false))
                .putExtra("movie_type", 2).putExtra("intent_fragment_name", DownloadFragment.class.getName()));
        // firstEpisode finds the clickable view tagged tag_first; select-all is clicked next, and
        // after 200 ms of run time the newest dialog's positive button answers the mobile-network
        // question.
        firstEpisode(page.findViewById(R.id.list)).performClick();
        page.findViewById(R.id.select_all_btn_layout).performClick();
        AppHost.run(200);
        ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected name joins episode id 2001000, a zero, the title and the episode label; the
        // wait needs the whole 256 × 1024 = 262144-byte file and a non-empty offline ad record for
        // title 2001 and episode 2001000.
        File file = new File(DownloadEngine.getDownloadPath(), "2001000_0_长街旧事 第1集.mp4");
        AppHost.runUntil(() -> file.length() == 256 * 1024 && !new OfflineAdInfoDao().get("2001", 2001000).isEmpty(), 15000);

        // offline, the downloaded episode plays as its folder starts it, after the kept ad
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network takes the device offline, so the player can only use the kept ad
        // and the local file.
        shadowOf(network).setActiveNetworkInfo(null);
        LocalFragment.startPlayer(main, new String[] {"长街旧事 第1集"}, new String[] {file.getPath()}, 2001,
                new ArrayList<Integer>(Arrays.asList(2001000)), new ArrayList<Integer>(Arrays.asList(2)), "104", 0);
        Activity player = AppHost.runUntilStarted(KankanPlayerActivity.class, 10000);
        View image = player.findViewById(R.id.layout_image_ad_view);
        // The image ad view can be shown before its background is loaded, so both conditions are
        // polled; the pixel must then match the kept offline ad's colour, and playback of the file
        // must follow.
        AppHost.runUntil(() -> image.isShown() && image.getBackground() instanceof BitmapDrawable, 10000);
        assertEquals(Color.rgb(0x34, 0x49, 0x5E), ((BitmapDrawable) image.getBackground()).getBitmap().getPixel(10, 10));
        AppHost.screenshot(player, "offline_ad");
        KankanPlayerView view = (KankanPlayerView) player.findViewById(R.id.player_view_kankan);
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 15000);
    }

    @Test
    public void homePosterAdsJoinTheCarouselAtTheirPlacesAndOpenTheirLandingPage() throws Exception {
        MainActivity main = AppHost.launchToMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.hot_carousel_pager);
        // getRealCount is the number of distinct carousel items, expected to be 10 once the poster
        // ads are merged in, with h2801 at real index 5 and h2802 at real index 9.
        AppHost.runUntil(() -> pager.getAdapter() != null
                && ((RecommendPosterViewPagerAdapter) pager.getAdapter()).getRealCount() == 10, 15000);
        RecommendPosterViewPagerAdapter posters = (RecommendPosterViewPagerAdapter) pager.getAdapter();
        assertEquals("h2801", ((Advertisement) posters.getRealItem(5)).items[0].orderId);
        assertEquals("h2802", ((Advertisement) posters.getRealItem(9)).items[0].orderId);

        // The real index of a page is its position modulo 10, so adding 5 minus that remainder
        // lands on a page whose real index is 5; for example, position 1003 gives 1003 + 5 − 3 =
        // 1005.
        pager.setCurrentItem(pager.getCurrentItem() + 5 - pager.getCurrentItem() % 10, false);
        // shownPoster waits for a page whose centre pixel has h2801's colour, because the image
        // loads after the page is selected.
        View shown = shownPoster(pager, Color.rgb(0xF1, 0xC4, 0x0F));
        AppHost.screenshot(main, "home_poster_ad");
        shown.performClick();
        AdWebViewActivity page = (AdWebViewActivity) AppHost.runUntilStarted(AdWebViewActivity.class, 5000);
        assertEquals("h2801", ((Advertisement) page.getIntent().getSerializableExtra("advertisment")).items[0].orderId);
    }

    @Test
    public void apkAdGoesToTheSystemDownloadManagerAndItsCompletionIsReported() throws Exception {
        MainActivity main = AppHost.launchToMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.hot_carousel_pager);
        AppHost.runUntil(() -> pager.getAdapter() != null
                && ((RecommendPosterViewPagerAdapter) pager.getAdapter()).getRealCount() == 10, 15000);
        // The same modulo step as above, with 9 as the target, lands on a page showing the h2802
        // APK ad.
        pager.setCurrentItem(pager.getCurrentItem() + 9 - pager.getCurrentItem() % 10, false);
        shownPoster(pager, Color.rgb(0x1A, 0xBC, 0x9C)).performClick();
        AppHost.runUntil(() -> received("/report/click?o=h2802"), 5000);

        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Download ids can begin at 0 or 1, so the id is 0 when a request is stored there and 1
        // otherwise; with exactly one request, that is the only id in use.
        long id = shadowOf(downloads).getRequest(0) != null ? 0 : 1;
        // The app keeps the download in DownloadAdInfoDao under the system download id; the wait
        // makes sure that record exists before completion is announced for the id.
        AppHost.runUntil(() -> new DownloadAdInfoDao().get(id) != null, 5000);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertTrue(request.getUri().toString().endsWith("/media/h2802.apk"));

        File apk = systemDownloads(main, id);
        AppHost.runUntil(() -> received("/report/download?o=h2802"), 5000);
        assertInstallOpens(apk);

        // a tap on the system's download notice opens its downloads list
        main.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(main.getPackageName()));
        AppHost.run(100);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, lastStarted().getAction());
    }

    /** What the system does with a request of the app's: downloads the file from the server and announces it. */
    public static File systemDownloads(Context app, long id) throws Exception {
        // Plays the system's part: copies the requested URL into the request's destination, marks
        // the request successful, broadcasts ACTION_DOWNLOAD_COMPLETE with the id to the app's
        // package, then runs for 100 ms so the receiver can act. Files.copy throws if the
        // destination already exists, so each id can be completed once per test.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(
                (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        File apk = new File(request.getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.run(100);
        return apk;
    }

    /** The app has opened the downloaded APK to install it. */
    public static void assertInstallOpens(File apk) {
        // Only the last started intent counts, so any earlier queued intents are skipped; it must
        // be a VIEW of the APK MIME type pointing at the downloaded file's path.
        Intent install = lastStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    /**
     * Drains the queue of started activity intents and returns the newest, or null when none was
     * started; draining also leaves the queue empty for later checks.
     */
    private static Intent lastStarted() {
        Intent last = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void quitAdShowsInTheExitDialogOnceLoadedAndReportsShownClickedAndDismissed() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // The first back press comes before the quit ad is loaded, so the plain exit dialog shows
        // its background-download checkbox; cancelling keeps the app open while the ad loads.
        main.onBackPressed();
        SettingDialog plain = (SettingDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, plain.findViewById(R.id.cb_download_bkg).getVisibility());
        plain.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.runUntil(() -> AdManager.getInstance().isAdAvailable(), 10000);

        // The second back press builds a new dialog, taken again from getLatestDialog, which must
        // now show the ad image and be showing.
        main.onBackPressed();
        SettingDialog withAd = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(withAd.isShowing());
        View gif = withAd.findViewById(R.id.quit_dialog_ad_iv);
        assertEquals(View.VISIBLE, gif.getVisibility());
        // The quit ad's start link for q2804 is looked for among e.getUrls(), not through
        // received.
        AppHost.runUntil(() -> e.getUrls().contains("http://monitor.example/start?o=q2804"), 5000);
        assertTrue(((ImageView) gif).getBackground() instanceof BitmapDrawable);

        gif.performClick();
        AppHost.runUntilStarted(AdWebViewActivity.class, 5000);
        // Cancelling after the ad click dismisses the dialog without finishing MainActivity, and
        // the end link for q2804 must follow.
        withAd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());
        AppHost.runUntil(() -> e.getUrls().contains("http://monitor.example/end?o=q2804"), 5000);
    }

    @Test
    public void eachPositionAsksTheDaysAdHostForItsOwnAds() throws Exception {
        // Only the servers are started, with no activity, and each DataProxy getter is called
        // directly; every placement must return its own first order id, and the offline ad must
        // also carry the OFFLINE_AD type.
        AppHost.startServers();
        DataProxy proxy = DataProxy.getInstance();
        assertEquals("s2497", proxy.getStartupAdvertisement().items[0].orderId);
        assertEquals("f2308a", proxy.getFrontPlayVideoAdvertisement("2001", "teleplay", "2").items[0].orderId);
        assertEquals("p2496", proxy.getPauseVideoAdvertisement("2001", "teleplay", "2").items[0].orderId);
        Advertisement offline = proxy.getOfflineAd("2001", "teleplay", "2");
        assertEquals("o2803", offline.items[0].orderId);
        assertEquals(Advertisement.AdType.OFFLINE_AD, offline.mAdType);
        assertEquals("h2801", proxy.getPoster6Ad().items[0].orderId);
        assertEquals("h2802", proxy.getPoster10Ad().items[0].orderId);
        assertEquals("q2804", proxy.getQuitAd().items[0].orderId);
    }

    @Test
    public void reportUrlMacrosAreReplaced() {
        // A fixed Android ID makes the expected URL computable: %5BOS%5D becomes Build.MODEL,
        // %5BAndroidID%5D the ID, [dc_muid] AppUtils.md5 of the ID, and [timestamp] a 13-digit
        // number that the regex strips before the comparison and the last assertion checks.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String url = AdHttpSender.replaceStaticMacros(
                "http://m.example/r?os=%5BOS%5D&aid=%5BAndroidID%5D&u=[dc_muid]&t=[timestamp]");
        assertEquals("http://m.example/r?os=" + Build.MODEL + "&aid=" + AppUtils.getAndroidId()
                + "&u=" + AppUtils.md5(AppUtils.getAndroidId()) + "&t=", url.replaceAll("\\d+$", ""));
        assertTrue(url.matches(".*&t=\\d{13}"));
    }

    @Test
    public void failedReportIsKeptAndRetriedUntilItsFifthAttempt() throws Exception {
        AppHost.startServers();
        AdPreferences store = AdPreferences.getInstance();
        // This send does not succeed, so it is kept in AdPreferences under its URL with a pid
        // parameter appended and a count of 1; each flushPending retries it and raises the count
        // through 2, 3, 4 and 5, and the next flush after the fifth attempt drops the key.
        AdHttpSender.sendPidRequest("http://count.ads.example:81/UClick?gs=cmGeneral");
        assertEquals(1, store.getAllKeys().size());
        String kept = store.getAllKeys().iterator().next();
        assertTrue(kept.startsWith("http://count.ads.example:81/UClick?gs=cmGeneral&pid="));
        assertEquals(1, store.getIntValue(kept));
        for (int attempt = 2; attempt <= 5; attempt++) {
            AdHttpSender.flushPending();
            assertEquals(attempt, store.getIntValue(kept));
        }
        AdHttpSender.flushPending();
        assertTrue(store.getAllKeys().isEmpty());
    }

    /** The download page's first episode button. */
    private static View firstEpisode(View view) {
        // Depth-first search returning the first clickable view with a tag_first tag, or null when
        // none exists; the loop condition ends at once for views that are not ViewGroups.
        if (view.getTag(R.id.tag_first) != null && view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstEpisode(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The carousel page whose image shows the given colour, once the image has loaded. */
    private static View shownPoster(ViewPager pager, int color) {
        // A one-element array carries the match out of the lambda, which can only capture
        // effectively final locals; found[0] stays null if no page ever matched.
        View[] found = new View[1];
        AppHost.runUntil(() -> {
            // Only pages the ViewPager currently holds as children are checked, so the target has
            // to be the selected page or one kept near it.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (showsColor(pager.getChildAt(i), color)) {
                    found[0] = pager.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    private static boolean showsColor(View view, int color) {
        // Samples the bitmap's centre pixel, such as (200, 100) for a 400 × 200 image, and
        // otherwise recurses into child views; a view without a bitmap drawable yet never matches.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == color;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsColor(((ViewGroup) view).getChildAt(i), color)) {
                    return true;
                }
            }
        }
        return false;
    }
}
