/*
 * Plays an episode to its end and checks that the analytics events reach MobclickAgent. The play
 * count must carry the movie id, the play statistics an end status, and the pause event a count.
 * The events only have to exist once the next episode has started, which is what the test waits
 * for.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;
import com.quavelio.kankan.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Playback statistics (VideoStatistic from the player core) reaching the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayStatisticsTest {

    /**
     * Returns the first recorded event with that id, or null if none was recorded; the wait below
     * polls this until it is not null.
     */
    private static MobclickAgent.Event event(String id) {
        for (MobclickAgent.Event e : MobclickAgent.getEvents()) {
            if (id.equals(e.eventId)) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void anEpisodesPlayAndPausesAreReportedWhenTheNextOneStarts() throws Exception {
        Activity detail = DetailPlayTest.playing();
        // Events recorded while the page opened are cleared, so only the ones produced below are
        // counted.
        MobclickAgent.clearEvents();
        KankanControllerViewBase.PlayerControl player = LocalPlayTest.playerView(detail).getMediaPlayerController();
        View play = detail.findViewById(R.id.tv_controller_play);
        // Exactly one pause and one resume make the pause count 1.
        play.performClick();
        AppHost.run(300);
        play.performClick();
        AppHost.runUntil(player::isPlaying, 3000);

        // Seeking near the end lets the episode finish and the next one start.
        player.seekTo(player.getDuration() - 500);
        AppHost.runUntil(() -> ((TextView) detail.findViewById(R.id.tv_controller_title)).getText().toString()
                .endsWith("第2集") && event("VideoPlayCount") != null, 20000);
        // Attributes hold strings, so the movie id is compared as "2001".
        assertEquals("2001", event("VideoPlayCount").attributes.get("movieId"));
        assertEquals("0", event("videoPlayStatistics").attributes.get("endStatus"));
        assertEquals(1, event("videoPlayStatPauseCount").value);
    }
}
