/*
 * Drives the app from a cold launch through AppHost and checks what start-up leaves behind: the
 * application flagged as initialised, the analytics app name, a stored version string, an open
 * writable database, the download directory, a media server port, and a home tab that ends up
 * showing server titles. A second launch inside the same test proves the startup image was fetched
 * and cached, because the splash view already holds an 800-pixel-high bitmap. The other test
 * plants a hidden marker file before launch and checks that the start activity deletes it,
 * finishes, ends the process and starts nothing else.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.alnolia.data.local.KankanDatabaseHelper;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.tab.recommend.RecommendHomeFragment;
import com.comscore.analytics.comScore;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.natives.ShadowKankanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** App launch, splash and initialisation; the silent-install guard. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void launchCachesStartupImageAndShowsHomeTabWithServerData() throws Exception {
        MainActivity main = AppHost.launchToMain();

        // initialisation: settings, database, analytics, download path, media server
        assertTrue(PhoneKankanApplication.instance.isInited());
        assertEquals("Kankan Android Mobile", comScore.getAppName());
        assertFalse(AppPrefs.getInstance().getKankanVersion().isEmpty());
        assertTrue(KankanDatabaseHelper.getInstance().getWritableDatabase().isOpen());
        assertTrue(new File(Environment.getExternalStorageDirectory(), PhoneKankanApplication.downloadPath).isDirectory());
        assertTrue(MediaServerManager.getInstance().getHttpPort() > 0);

        // the home tab shows the server's titles
        assertTrue(((RadioButton) main.findViewById(R.id.main_tab_home)).isChecked());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecommendHomeFragment);
        // Server data arrives asynchronously, so the whole view tree is polled for the title text
        // for up to 10000 ms instead of being checked at once; findViewsWithText fills the list
        // with every view whose text contains it.
        AppHost.runUntil(() -> {
            ArrayList<View> found = new ArrayList<View>();
            main.getWindow().getDecorView().findViewsWithText(found, "远山的回声", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }, 10000);

        // the startup image was saved and cached: the next launch shows it at once
        assertEquals("http://images.media.example/startup.png", AppPrefs.getInstance().getStartUpImageUrl());
        // AppHost.launch() starts the start activity again in the same process, so the image saved
        // by the first launch is what is read here; the casts fail unless the view holds a decoded
        // bitmap, and its height must be 800.
        ImageView splash = (ImageView) AppHost.launch().findViewById(R.id.iv_start_up_bg);
        assertEquals(800, ((BitmapDrawable) splash.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void silentInstallMarkerQuitsOnce() throws Exception {
        File marker = new File(Environment.getExternalStorageDirectory(), ".kankan_silent");
        // mkdirs makes sure the storage root exists, because createNewFile throws when the parent
        // directory is missing and returns false when the file already exists, which would fail
        // the assertion.
        marker.getParentFile().mkdirs();
        assertTrue(marker.createNewFile());

        Activity startup = AppHost.launch();
        // All four checks run straight after launch: the marker is consumed, the activity is
        // finishing, ShadowKankanApplication records that the process ended, and no further
        // activity intent was queued, so the main screen is never reached.
        assertFalse(marker.exists());
        assertTrue(startup.isFinishing());
        assertTrue(ShadowKankanApplication.processEnded);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // with the marker gone, the next launch (a new process) starts normally
    }
}
