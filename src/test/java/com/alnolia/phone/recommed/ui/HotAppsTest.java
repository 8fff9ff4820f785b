package com.alnolia.phone.recommed.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hot apps and hot games pages and the app bridge their pages call. */
@RunWith(RobolectricTestRunner.class)
public class HotAppsTest {

    @Test
    public void hotAppsAndGamesPagesLoadAndTheirBridgeWorks() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.switchToTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.my_center_hotapp_tv).performClick();
        Intent apps = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(HotAppWebViewFragment.class.getName(), apps.getStringExtra("intent_fragment_name"));
        WebView page = (WebView) AppHost.start(apps).findViewById(R.id.webView);
        assertEquals("http://pad.video.example/android_app_recommend/index.html", shadowOf(page).getLastLoadedUrl());

        // the games page loads once the server answers for it
        FragmentActivity games = (FragmentActivity) AppHost.start(new Intent(main, FragmentActivity.class)
                .putExtra("intent_fragment_name", HotGameWebViewFragment.class.getName()));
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
