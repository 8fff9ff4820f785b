/*
 * Opens the episode popup from the player controller's download button, taps the second episode
 * and waits until its file on disk reaches the expected size. It then checks that only that
 * episode's cell shows a progress bar. The expected file name must match the one the download
 * engine writes for that episode, or the wait times out after 15 s.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.AppHost;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Downloading an episode from inside the player (the controller's download button → DownloadEpisodePopup). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InPlayerDownloadTest {

    @Test
    public void tappedEpisodeIsDownloadedAndShowsItsProgress() throws Exception {
        Activity detail = DetailPlayTest.playing();
        GridView grid = DetailPlayTest.popupEpisodes(detail, R.id.tv_controller_download, "downloadPopup");
        // Twelve episodes are listed, and before any tap no cell shows progress.
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.pb_download).getVisibility());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        File file = new File(DownloadEngine.getDownloadPath(), "2001010_1_长街旧事 第2集.mp4");
        // The wait ends only when the file holds exactly 256 * 1024 = 262144 bytes, the length the
        // test takes as a finished download.
        AppHost.runUntil(() -> file.length() == 256 * 1024, 15000);
        // The extra time lets the grid redraw its progress bars before they are read.
        AppHost.run(1500);
        AppHost.screenshot(detail, "player_download");
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.pb_download).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.pb_download).getVisibility());
    }
}
