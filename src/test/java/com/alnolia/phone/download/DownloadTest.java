package com.alnolia.phone.download;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.event.EventBus;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.tab.detail.DownloadFragment;
import com.quavelio.kankan.R;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.settings.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Downloads: adding them, their notification, the download path as storage comes and goes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

    /**
     * Opens the download page as the detail page does (its episode list from the server), picks
     * the first two episodes and taps download.
     */
    private static Activity downloadTwoEpisodes() throws Exception {
        MainActivity main = AppHost.launchToMain();
        EpisodeList episodes = DataProxy.getInstance().getMovieEpisodes(2, 2001, false);
        Intent intent = new Intent(main, FragmentActivity.class).putExtra("local_video", true)
                .putExtra("fresh", true).putExtra("episode_detail", episodes).putExtra("movie_type", 2)
                .putExtra("intent_fragment_name", DownloadFragment.class.getName());
        Activity page = AppHost.start(intent);
        List<View> buttons = new ArrayList<View>();
        episodeButtons(page.findViewById(R.id.list), buttons);
        buttons.get(0).performClick();
        buttons.get(1).performClick();
        page.findViewById(R.id.select_all_btn_layout).performClick();
        return page;
    }

    private static void episodeButtons(View view, List<View> out) {
        if (view.getTag(R.id.tag_first) != null && view.isClickable()) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                episodeButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void addDownloadsAsksOnMobileThenFetchesTheEpisodes() throws Exception {
        Activity page = downloadTwoEpisodes();
        AppHost.run(200);
        SettingDialog gate = (SettingDialog) ShadowDialog.getLatestDialog(); // on a mobile network
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dir = new File(DownloadEngine.getDownloadPath());
        File first = new File(dir, "2001000_0_长街旧事 第1集.mp4");
        File second = new File(dir, "2001010_1_长街旧事 第2集.mp4");
        AppHost.runUntil(() -> first.length() == 256 * 1024 && second.length() == 256 * 1024, 15000);
        AppHost.screenshot(page, "download_added");
        assertEquals(2, dir.list().length);
    }

    @Test
    public void storageMountedAfterTheStartBecomesTheDownloadPath() throws Exception {
        // the app starts before the device's storage is there: no download path is chosen
        File storage = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "storage0");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        AppHost.launchToMain();
        AppHost.runUntil(() -> PhoneKankanApplication.downloadPathReady, 10000);
        assertEquals(0, AppPrefs.getInstance().getDownloadPath());

        List<String> events = new ArrayList<String>();
        EventBus.getInstance().register((source, event) -> events.add(event), "sdcard_change");
        storage.mkdirs();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
        AppHost.run(200);
        assertEquals(47, AppPrefs.getInstance().getDownloadPath());
        assertEquals(storage.getPath() + PhoneKankanApplication.downloadPath, DownloadEngine.getDownloadPath());
        assertEquals(1, events.size());
    }
}
