package com.alnolia.phone.recommed.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.alnolia.phone.tab.recommend.view.RecommendListItemViewTitle;
import com.quavelio.kankan.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hot apps and hot games pages and the app bridge their pages call. */
@RunWith(RobolectricTestRunner.class)
public class HotAppsTest {

    @After
    public void clearParameters() {
        MobclickAgent.setConfigParam("Extension_1_switch", "");
        MobclickAgent.setConfigParam("Extension_1", "");
    }

    @Test
    public void hotAppsAndGamesPagesLoadAndTheirBridgeWorks() throws Exception {
        MainActivity main = AppHost.launchToMain();
        MobclickAgent.setConfigParam("Extension_1_switch", "1");
        MobclickAgent.setConfigParam("Extension_1", "http://images.media.example/poster/1001.png->http://pad.video.example/apk/a1.apk,"
                + "http://images.media.example/poster/1002.png->http://pad.video.example/apk/a2.apk,"
                + "http://images.media.example/poster/1003.png->http://pad.video.example/apk/a3.apk,"
                + "http://images.media.example/poster/2001.png->http://pad.video.example/apk/a4.apk");
        main.switchToTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.my_center_hotapp_tv).performClick();
        Intent apps = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(HotAppWebViewFragment.class.getName(), apps.getStringExtra("intent_fragment_name"));
        WebView page = (WebView) AppHost.start(apps).findViewById(R.id.webView);
        assertEquals("http://pad.video.example/android_app_recommend/index.html", shadowOf(page).getLastLoadedUrl());

        // the home page's app row (on by the online parameters): its title opens the games page
        main.findViewById(R.id.main_tab_home).performClick();
        View root = main.getWindow().getDecorView();
        AppHost.runUntil(() -> RecommendHomeTest.text(root, "热播电影") != null, 15000);
        ListView list = (ListView) main.findViewById(R.id.recommend_list);
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.runUntil(() -> RecommendHomeTest.text(root, "应用推荐") != null, 5000);
        View title = RecommendHomeTest.text(root, "应用推荐");
        while (!(title instanceof RecommendListItemViewTitle)) {
            title = (View) title.getParent();
        }
        title.performClick();
        Intent gamesIntent = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(HotGameWebViewFragment.class.getName(), gamesIntent.getStringExtra("intent_fragment_name"));
        // the games page loads once the server answers for it
        FragmentActivity games = (FragmentActivity) AppHost.start(gamesIntent);
        WebView gamesPage = (WebView) games.findViewById(R.id.webView);
        AppHost.runUntil(() -> "http://pad.video.example/android/app_recommend.html".equals(shadowOf(gamesPage).getLastLoadedUrl()), 10000);

        // the page's links call the bridge
        DeviceHelperInterface bridge = (DeviceHelperInterface) shadowOf(gamesPage).getJavascriptInterface("kankanhelper");
        bridge.copyTxt("KK2026");
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("KK2026", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        bridge.downApp("http://pad.video.example/apk/xinghe.apk");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://pad.video.example/apk/xinghe.apk", shadowOf(shadowOf(downloads).getRequest(bridge.getCurDownloadRequetId())).getUri().toString());
    }
}
