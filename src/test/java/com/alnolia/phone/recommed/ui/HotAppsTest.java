/*
 * Drives the app under Robolectric from the main screen to two web pages of recommended apps, and
 * checks how each page's links are handled. Two online parameters are turned on first. The test
 * opens the apps page from tab index 3 and feeds the first link of the page the server serves to
 * the WebView's download listener. It then reaches the games page through a titled row at the end
 * of the home list. There it checks that an off-site link leaves as a VIEW intent, and it calls
 * the JavaScript bridge the way the page's links would. links() reads the served HTML and call()
 * dispatches a link by reflection.
 */
package com.alnolia.phone.recommed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.advertisement.AdvertisementTest;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.alnolia.phone.tab.recommend.view.RecommendListItemViewTitle;
import com.quavelio.kankan.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The hot apps and hot games pages and the app bridge their pages call. */
@RunWith(RobolectricTestRunner.class)
public class HotAppsTest {

    /**
     * Runs after each test and sets both parameters back to empty, so a later test does not start
     * with the values set here.
     */
    @After
    public void clearParameters() {
        MobclickAgent.setConfigParam("Extension_1_switch", "");
        MobclickAgent.setConfigParam("Extension_1", "");
    }

    @Test
    public void hotAppsAndGamesPagesLoadAndTheirBridgeWorks() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // The switch turns the row on. The list value here is four comma-separated pairs, each an
        // image address and an APK address joined by "->".
        MobclickAgent.setConfigParam("Extension_1_switch", "1");
        MobclickAgent.setConfigParam("Extension_1", "http://images.media.example/poster/1001.png->http://pad.video.example/apk/a1.apk,"
                + "http://images.media.example/poster/1002.png->http://pad.video.example/apk/a2.apk,"
                + "http://images.media.example/poster/1003.png->http://pad.video.example/apk/a3.apk,"
                + "http://images.media.example/poster/2001.png->http://pad.video.example/apk/a4.apk");
        // Idling the main looper lets the tab's content be attached before the view with id
        // my_center_hotapp_tv is looked up and clicked.
        main.switchToTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.my_center_hotapp_tv).performClick();
        // The click is expected to launch the generic FragmentActivity, and the
        // intent_fragment_name extra names the fragment it will host.
        Intent apps = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(HotAppWebViewFragment.class.getName(), apps.getStringExtra("intent_fragment_name"));
        FragmentActivity appsPage = (FragmentActivity) AppHost.start(apps);
        WebView page = (WebView) appsPage.findViewById(R.id.webView);
        assertEquals("http://pad.video.example/android_app_recommend/index.html", shadowOf(page).getLastLoadedUrl());
        // its links are plain APK links (the page has no bridge), which its WebView hands to the download listener
        String apk = links(shadowOf(page).getLastLoadedUrl()).get(0);
        // The arguments are the URL, user agent, content disposition, MIME type and length. Here
        // the user agent and disposition are empty and the length is 0, leaving the URL and the
        // APK MIME type for the listener to act on.
        shadowOf(page).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 0);
        // The hosted fragment's deviceHelper field is read by reflection because it holds the id
        // of the download request it last enqueued.
        DeviceHelperInterface appsHelper = ReflectionHelpers.getField(
                appsPage.getSupportFragmentManager().findFragmentById(R.id.content_frame), "deviceHelper");
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is looked up by that id in the shadow DownloadManager, so the assertion
        // fails if nothing was enqueued or a different address was.
        assertEquals("http://pad.video.example/apk/xinghe.apk", shadowOf(shadowOf(downloads).getRequest(appsHelper.getCurDownloadRequetId())).getUri().toString());

        // the home page's app row (on by the online parameters): its title opens the games page
        main.findViewById(R.id.main_tab_home).performClick();
        View root = main.getWindow().getDecorView();
        // The home list fills asynchronously, so the test waits up to 15 s for a row titled 热播电影
        // before scrolling.
        AppHost.runUntil(() -> RecommendHomeTest.text(root, "热播电影") != null, 15000);
        ListView list = (ListView) main.findViewById(R.id.recommend_list);
        // Selecting the last position scrolls to the end of the list, so the bottom rows get views
        // that the text search can find.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.runUntil(() -> RecommendHomeTest.text(root, "应用推荐") != null, 5000);
        View title = RecommendHomeTest.text(root, "应用推荐");
        // The text match is a view inside the row. Walking up its parents reaches the enclosing
        // RecommendListItemViewTitle, which is the view the test clicks.
        while (!(title instanceof RecommendListItemViewTitle)) {
            title = (View) title.getParent();
        }
        title.performClick();
        Intent gamesIntent = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(HotGameWebViewFragment.class.getName(), gamesIntent.getStringExtra("intent_fragment_name"));
        // the games page loads once the server answers for it
        FragmentActivity games = (FragmentActivity) AppHost.start(gamesIntent);
        WebView gamesPage = (WebView) games.findViewById(R.id.webView);
        // Polls up to 10 s, because the games page loads only after the server replies.
        AppHost.runUntil(() -> "http://pad.video.example/android/app_recommend.html".equals(shadowOf(gamesPage).getLastLoadedUrl()), 10000);
        // a link off the site goes to the browser, not into the page that has the bridge
        shadowOf(gamesPage).getWebViewClient().shouldOverrideUrlLoading(gamesPage, "http://other.example/game.html");
        // Calling the WebViewClient directly stands in for the WebView asking about a navigation.
        // The unchanged last URL and the started ACTION_VIEW intent show that the link was handed
        // out rather than loaded.
        assertEquals("http://pad.video.example/android/app_recommend.html", shadowOf(gamesPage).getLastLoadedUrl());
        Intent browser = shadowOf(games).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/game.html", browser.getDataString());

        // the page's links call the bridge
        DeviceHelperInterface bridge = (DeviceHelperInterface) shadowOf(gamesPage).getJavascriptInterface("kankanhelper");
        // the device id reaches the page as JSON text that its script can read
        assertEquals(AppUtils.getMacAddress3(), new JSONObject(bridge.getMobileId()).getString("data"));
        // The links are read from the same served HTML as the page. The second link is expected to
        // copy a code to the clipboard, and the first to start a download.
        List<String> gameLinks = links(shadowOf(gamesPage).getLastLoadedUrl());
        call(bridge, gameLinks.get(1));
        // The clipboard's first item must be the quoted text that the second link passed.
        assertEquals("KK2026", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        call(bridge, gameLinks.get(0));
        // As on the apps page, the bridge keeps the id of the request it enqueued, and the shadow
        // DownloadManager maps that id back to the request's URI.
        assertEquals("http://pad.video.example/apk/xinghe.apk", shadowOf(shadowOf(downloads).getRequest(bridge.getCurDownloadRequetId())).getUri().toString());
        // the server has the file: its download finishes and the app opens it to install
        AdvertisementTest.assertInstallOpens(AdvertisementTest.systemDownloads(app, bridge.getCurDownloadRequetId()));
    }

    /** The links of the page the server serves at the address. */
    private static List<String> links(String url) throws Exception {
        // Fetches the address with URL.openStream and reads the whole body as UTF-8.
        // Try-with-resources closes the stream even if reading throws.
        try (InputStream in = new URL(url).openStream()) {
            // Takes each double-quoted href value in document order, so index 0 is the first link.
            // For <a href="x.apk"> the list is ["x.apk"], while single-quoted or unquoted hrefs
            // are not matched.
            Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
            List<String> links = new ArrayList<String>();
            while (m.find()) {
                links.add(m.group(1));
            }
            return links;
        }
    }

    /** A "javascript:kankanhelper.f('text', false)" link as a WebView runs it: only a @JavascriptInterface method of that name and argument count answers. */
    private static void call(Object bridge, String link) throws Exception {
        // The whole link must match. Group 1 is the method name and group 2 the text between the
        // parentheses, where the greedy .* stops at the last ')'.
        Matcher m = Pattern.compile("javascript:kankanhelper\\.(\\w+)\\((.*)\\)").matcher(link);
        assertTrue(link, m.matches());
        // Splits on a comma plus any following spaces, so "'KK2026', false" gives two arguments.
        String[] args = m.group(2).split(",\\s*");
        // getMethods lists public methods, including inherited ones. The first whose name,
        // argument count and JavascriptInterface annotation all match is invoked, and the loop
        // then returns.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(m.group(1)) && method.getParameterCount() == args.length && method.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // A quoted argument loses its first and last characters and is passed as a
                    // String, so 'KK2026' becomes KK2026. Any other argument goes through
                    // Boolean.valueOf, which gives true only for "true" in any case.
                    values[i] = args[i].startsWith("'") ? args[i].substring(1, args[i].length() - 1) : Boolean.valueOf(args[i]);
                }
                method.invoke(bridge, values);
                return;
            }
        }
        // Reached when no method matched, so a link naming a method the bridge does not expose
        // fails the test.
        throw new AssertionError("the bridge has no method for " + link);
    }
}
