/*
 * Plays a downloaded title in the Kankan player and switches its captions on and then off. The
 * test builds a bundle with a display title, two local video files (320p and 720p) and a content
 * id, and launches the player through KankanPlayerLauncher. It waits until playback runs and the
 * caption button is visible. The pick helper then opens the caption popup and taps row 1. The test
 * checks the row's name, the cue shown on screen and the selection stored under the title. Tapping
 * row 0 must then clear the caption text.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.data.local.CaptionListRecordDao;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.cyvolio.kankan.player.common.KankanPlayerLauncher;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Cloud (offline) play of a downloaded title, with its captions from the caption server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptionTest {

    /**
     * Fixed content id passed to the player under the "gcid" key.
     */
    private static final String GCID = "5f1c0e9a7b3d2c4e6f8091a2b3c4d5e6f7a8b9c0";

    @Test
    public void offlinePlayShowsTheChosenCaptionThenNone() throws Exception {
        MainActivity main = AppHost.launchToMain();
        File smooth = LocalPlayTest.videoFile("cloud_320.flv");
        File high = LocalPlayTest.videoFile("cloud_720.flv");
        Bundle bundle = new Bundle();
        bundle.putString("video_display_title", "远山的回声");
        bundle.putString("video_url_quality_smooth_320p", smooth.getPath());
        bundle.putString("video_url_quality_high_720p", high.getPath());
        bundle.putString("gcid", GCID);
        bundle.putString("", "");
        KankanPlayerLauncher.getInstance().launch(main, bundle);
        Activity player = AppHost.runUntilStarted(KankanPlayerActivity.class, 10000);
        KankanPlayerView view = LocalPlayTest.playerView(player);
        TextView button = (TextView) player.findViewById(R.id.tv_controller_caption);
        // Both conditions are needed: the caption button must be visible before pick clicks it.
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying() && button.getVisibility() == View.VISIBLE, 10000);

        ListView list = pick(button, 1);
        assertEquals("简体中文.srt", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        TextView caption = (TextView) player.findViewById(R.id.tv_caption);
        AppHost.runUntil(() -> caption.getText().length() > 0, 10000);
        AppHost.screenshot(player, "caption");
        String shown = caption.getText().toString();
        // Either of two cue lines is accepted because the current cue depends on the play position
        // when the text is read; passing shown reports the actual text on failure.
        assertTrue(shown, shown.equals("我们出发吧") || shown.equals("山那边有什么？"));
        // the chosen caption is stored as the video's selected one
        assertEquals("简体中文.srt", new CaptionListRecordDao().getSelectedCaption("远山的回声").sname);

        pick(button, 0);
        // Row 0 is expected to turn captions off, so the view must end up empty.
        AppHost.runUntil(() -> caption.getText().length() == 0, 10000);
    }

    /** Opens the caption list from its button and taps the row. */
    private static ListView pick(TextView button, int row) {
        button.performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_caption);
        // A ListView creates its child rows only during layout, so without measure and layout
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        list.performItemClick(list.getChildAt(row), row, row);
        return list;
    }
}
