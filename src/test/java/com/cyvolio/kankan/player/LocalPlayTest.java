/*
 * Plays downloaded episodes from the local tab in KankanPlayerActivity and checks that playback
 * starts at the chosen episode and carries that episode's part id and movie type. The static
 * helpers videoFile and playerView are also used by the other player tests in this package, so
 * changing them affects those tests as well.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.Playlist;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Local and downloaded files played from the local tab (KankanPlayerActivity, PLAY_MODE 1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlayTest {

    /**
     * Writes a file of 4096 zero bytes into the Movies folder of external storage, creating the
     * folder if needed, and returns it. A file already there under that name is overwritten.
     */
    static File videoFile(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        return file;
    }

    /**
     * The same player_view_kankan id is looked up both on the detail page and in the player
     * activity.
     */
    public static KankanPlayerView playerView(Activity activity) {
        return (KankanPlayerView) activity.findViewById(R.id.player_view_kankan);
    }

    @Test
    public void downloadedEpisodesPlayFromTheChosenOneWithTheirPartIds() throws Exception {
        MainActivity main = AppHost.launchToMain();
        File first = videoFile("ep1.flv");
        File second = videoFile("ep2.flv");
        // The arrays and lists run in parallel, one entry per episode: titles, paths, part ids 11
        // and 12, and movie types 2 and 2. The final 1 picks index 1, which is why the title must
        // read the second episode and the part id must be 12.
        LocalFragment.startPlayer(main, new String[] {"第1集", "第2集"},
                new String[] {first.getPath(), second.getPath()}, 2001,
                new ArrayList<Integer>(Arrays.asList(11, 12)), new ArrayList<Integer>(Arrays.asList(2, 2)), "110", 1);
        Activity player = AppHost.runUntilStarted(KankanPlayerActivity.class, 10000);
        KankanPlayerView view = playerView(player);
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 10000);
        AppHost.run(1500);
        AppHost.screenshot(player, "local_play");

        assertEquals("第2集", ((TextView) player.findViewById(R.id.tv_controller_title)).getText().toString());
        // A position past 500 ms shows that playback actually advanced, not merely started.
        assertTrue(view.getMediaPlayerController().getCurrentPosition() > 500);
        // The playlist is a private field of the activity, so it is read by reflection through
        // playList.
        PlayableItem item = ((Playlist) ReflectionHelpers.getField(player, "playList")).getCurrent();
        assertEquals(12, item.getPartId());
        assertEquals(2, item.getMovieType());
    }
}
