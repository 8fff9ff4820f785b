package com.alnolia.phone.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.cyvolio.kankan.player.KankanPlayerActivity;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The local tab's pages: local videos (scan, list, play). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalTabTest {

    private static final int MENU_SCAN = 102;

    @Test
    public void localVideosAreScannedListedAndPlayed() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        File video = new File(movies, "holiday.mp4");
        Files.write(video.toPath(), new byte[3 * 1024 * 1024]);
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_local).performClick();
        AppHost.run(300);
        main.findViewById(R.id.local_video).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().dismiss(); // the first visit's "tap Scan" tip
        main.findViewById(MENU_SCAN).performClick();
        ListView list = (ListView) main.findViewById(R.id.local_video_list);
        AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1, 10000);
        AppHost.screenshot(main, "local_videos");
        View row = list.getChildAt(0);
        assertEquals("holiday.mp4", ((TextView) row.findViewById(R.id.tv_local_video_title)).getText().toString());
        assertEquals("3M", ((TextView) row.findViewById(R.id.tv_local_video_size)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KankanPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertArrayEquals(new String[] {video.getAbsolutePath()}, play.getStringArrayExtra("URL"));
    }
}
