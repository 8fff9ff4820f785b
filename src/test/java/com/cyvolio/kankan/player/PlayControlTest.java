/*
 * Checks the inline player's own controls in landscape. The play button pauses and resumes, taps
 * on the seek bar seek, and reaching the end of an episode or of a movie part moves on to the
 * next. The second test uses movie 1001, whose current part is tracked in the controller's private
 * currentItem field, and it ends at the replay panel, which restarts the movie from its first
 * part.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.player.EpisodeItem2;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The inline player's own controls on a phone held sideways: pause, resume, seek, and the next episode after the last. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlayControlTest {

    /**
     * A tap at x on the vertical middle of the view. A tap rather than a drag makes the seek bar
     * jump to that point.
     */
    private static void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void pauseResumeSeekAndTheNextEpisodePlaysAfterTheEnd() throws Exception {
        Activity detail = DetailPlayTest.playing();
        KankanControllerViewBase.PlayerControl player = LocalPlayTest.playerView(detail).getMediaPlayerController();
        View play = detail.findViewById(R.id.tv_controller_play);
        play.performClick();
        AppHost.run(300);
        assertFalse(player.isPlaying());
        int paused = player.getCurrentPosition();
        // After a second in pause the position must not have moved.
        AppHost.run(1000);
        assertEquals(paused, player.getCurrentPosition());
        play.performClick();
        AppHost.runUntil(player::isPlaying, 3000);

        View bar = detail.findViewById(R.id.seekbar_controller_progress);
        assertTrue(bar.getWidth() > 0);
        // The seek from a tap at the middle must pass 250 s, which means the episode under test is
        // longer than 500 s.
        tap(bar, bar.getWidth() / 2f);
        AppHost.run(500);
        assertTrue(player.getCurrentPosition() > 250000);

        // A tap on the last pixel seeks to the end. Completion then starts the second episode, so
        // the title ends with its number and the position is back under 10 s.
        tap(bar, bar.getWidth() - 1);
        AppHost.runUntil(() -> ((TextView) detail.findViewById(R.id.tv_controller_title)).getText().toString()
                .endsWith("第2集") && player.isPlaying(), 20000);
        assertTrue(player.getCurrentPosition() < 10000);
    }

    @Test
    public void aMoviePlaysOnIntoItsSecondPart() throws Exception {
        // This detail page plays a movie whose title ends with the marker for its first part.
        Activity detail = DetailPlayTest.playing(1001, 1, "远山的回声");
        KankanControllerViewBase.PlayerControl player = LocalPlayTest.playerView(detail).getMediaPlayerController();
        View controller = (View) detail.findViewById(R.id.seek_view).getParent();
        String title = ((TextView) detail.findViewById(R.id.tv_controller_title)).getText().toString();
        assertTrue(title, title.endsWith(" 上"));
        // currentItem is private in the controller and is read by reflection; part index 0 is the
        // first part.
        assertEquals(0, ReflectionHelpers.<EpisodeItem2>getField(controller, "currentItem").getPartIndex());

        // Half a second before the end lets completion fire almost at once.
        player.seekTo(player.getDuration() - 500);
        AppHost.runUntil(() -> ReflectionHelpers.<EpisodeItem2>getField(controller, "currentItem").getPartIndex() == 1
                && player.isPlaying(), 20000);
        // The new URL points at part 1 of movie 1001, and the title swaps its part marker.
        assertTrue(ReflectionHelpers.<EpisodeItem2>getField(controller, "currentItem").getCurrentUrl().contains("/media/1001/0/1_"));
        assertEquals(title.replace("上", "下"), ((TextView) detail.findViewById(R.id.tv_controller_title)).getText().toString());

        // at the movie's end the replay panel, whose replay plays it again from its first part
        player.seekTo(player.getDuration() - 500);
        View replay = detail.findViewById(R.id.layout_complete_normal_replay);
        AppHost.runUntil(replay::isShown, 20000);
        // Replay returns to the first part: the title is the original one and the position is
        // under 10 s.
        replay.performClick();
        AppHost.runUntil(player::isPlaying, 20000);
        assertEquals(title, ((TextView) detail.findViewById(R.id.tv_controller_title)).getText().toString());
        assertTrue(player.getCurrentPosition() < 10000);
    }
}
