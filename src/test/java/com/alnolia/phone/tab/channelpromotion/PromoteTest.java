/*
 * Checks the home tab's promotion row, which online parameters drive. With the parameters cleared,
 * no promoted app shows on the home list. Once the Extension_1 and Extension_2 switches are on and
 * the home tab is reopened, the four apps of APPS show, and a tap on one cover queues exactly one
 * DownloadManager request. The test then calls PromoteConfig directly to pin down how an item
 * string is split and which items are dropped. The @After method resets all four parameters, so no
 * later test starts with the promotion switched on.
 */
package com.alnolia.phone.tab.channelpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.quavelio.kankan.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** App promotion: the home row from the online parameters, and the download it asks for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoteTest {

    /**
     * Four comma-separated items. The third has no title, so it tests the two-part form, and the
     * row still shows all four.
     */
    private static final String APPS = "游戏一->http://images.media.example/poster/1001.png->http://pad.video.example/apk/a1.apk,"
            + "游戏二->http://images.media.example/poster/1002.png->http://pad.video.example/apk/a2.apk,"
            + "http://images.media.example/poster/1003.png->http://pad.video.example/apk/a3.apk,"
            + "游戏四->http://images.media.example/poster/2001.png->http://pad.video.example/apk/a4.apk";

    @After
    public void clearParameters() {
        // Runs after every test, so a later test that launches the home tab does not see these
        // switches and lists still set.
        for (String key : new String[] {"Extension_1", "Extension_1_switch", "Extension_2", "Extension_2_switch"}) {
            MobclickAgent.setConfigParam(key, "");
        }
    }

    /**
     * Returns every promotion view that is laid out after the home list has loaded and been
     * scrolled to its end. The list is empty when the row is absent.
     */
    private static List<ChannelPromoteListItemViewChild> homeRow(MainActivity main) {
        View root = main.getWindow().getDecorView();
        // Waits for a heading that only the loaded home list shows. Without this wait, the search
        // would run on an empty screen.
        AppHost.runUntil(() -> RecommendHomeTest.text(root, "热播电影") != null, 15000);
        ListView list = (ListView) main.findViewById(R.id.recommend_list);
        // A ListView only creates views for the positions it shows. Selecting the last position
        // lays out the rows at the bottom, so the search can reach them.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.run(500);
        return RecommendHomeTest.find(root, ChannelPromoteListItemViewChild.class);
    }

    @Test
    public void homeRowShowsOnlyWhenTheParametersSayAndAsksForTheApk() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // No parameter is set yet, so this is the "switch off" case.
        assertTrue(homeRow(main).isEmpty());

        MobclickAgent.setConfigParam("Extension_1_switch", "1");
        MobclickAgent.setConfigParam("Extension_1", APPS);
        MobclickAgent.setConfigParam("Extension_2_switch", "1");
        // Leaving the home tab and coming back rebuilds it, so it reads the parameters set above.
        // Idling the main looper runs the work that the tab switch posted.
        main.findViewById(R.id.main_tab_my).performClick();
        main.findViewById(R.id.main_tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<ChannelPromoteListItemViewChild> apps = homeRow(main);
        // Four is every item of APPS, including the untitled third one.
        assertEquals(4, apps.size());
        AppHost.screenshot(main, "home_promotion");

        // Tapping the second app's cover is what starts the download.
        apps.get(1).findViewById(R.id.hot_list_item_item_iv_image_cover).performClick();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // One tap gives exactly one queued request.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // the format of an item: [title->]image->apk
        Context context = RuntimeEnvironment.getApplication();
        // Trace of this value: "甲->img1->apk1" has three parts, so it gives a title, an image and
        // an APK. "img2->apk2" has two parts, so it gives an untitled item. "broken" (one part)
        // and "a->b->c->d" (four parts) are dropped. That leaves 2 items.
        MobclickAgent.setConfigParam("Extension_1", "甲->img1->apk1,img2->apk2,broken,a->b->c->d");
        List<ChannelPromoteItem> items = PromoteConfig.getExtension1Items(context);
        assertEquals(2, items.size());
        assertEquals("甲", items.get(0).getTitle());
        assertEquals("img1", items.get(0).getImageUrl());
        assertEquals("apk1", items.get(0).getDownloadUrl());
        // A two-part item gets an empty title rather than null.
        assertEquals("", items.get(1).getTitle());
        assertEquals("apk2", items.get(1).getDownloadUrl());

        // Extension_2 holds a single item, read with the same item format.
        MobclickAgent.setConfigParam("Extension_2", "img->apk");
        assertEquals("apk", PromoteConfig.getExtension2Item(context).getDownloadUrl());
        MobclickAgent.setConfigParam("Extension_1", "broken");
        // When no item in the list is valid, the result is null, not an empty list.
        assertNull(PromoteConfig.getExtension1Items(context));
        MobclickAgent.setConfigParam("Extension_2_switch", "0");
        // Setting "0" turns the switch off again.
        assertTrue(!PromoteConfig.isExtension2SwitchOpen(context));
    }
}
