package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.AppHost;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Downloading an episode from inside the player (the controller's download button → DownloadEpisodePopup). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InPlayerDownloadTest {

    @Test
    public void tappedEpisodeIsDownloadedAndShowsItsProgress() throws Exception {
        Activity detail = DetailPlayTest.playing();
        detail.findViewById(R.id.tv_controller_download).performClick();
        AppHost.run(300);
        Object popup = ReflectionHelpers.getField(ReflectionHelpers.getField(
                LocalPlayTest.playerView(detail), "controllerView"), "downloadPopup");
        GridView grid = (GridView) ReflectionHelpers.<PopupWindow>getField(popup, "popupWindow").getContentView()
                .findViewById(R.id.lv_episode);
        assertTrue(grid.isShown());
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.pb_download).getVisibility());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        File file = new File(DownloadEngine.getDownloadPath(), "2001010_1_长街旧事 第2集.mp4");
        AppHost.runUntil(() -> file.length() == 256 * 1024, 15000);
        AppHost.run(1500);
        AppHost.screenshot(detail, "player_download");
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.pb_download).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.pb_download).getVisibility());
    }
}
