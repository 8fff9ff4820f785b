package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Overlays and gestures of the full-screen player on the detail page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayGestureTest {

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void dragsSeekAndSetTheVolumeTheLockHidesAndTheNextEpisodeIsAnnounced() throws Exception {
        Activity detail = DetailPlayTest.playing();
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        KankanControllerViewBase.PlayerControl player = view.getMediaPlayerController();
        detail.findViewById(R.id.tv_controller_fullscreen).performClick();
        AppHost.run(500);

        View controller = (View) detail.findViewById(R.id.seek_view).getParent();
        int before = player.getCurrentPosition();
        drag(controller, controller.getWidth() * 0.2f, controller.getHeight() / 2f,
                controller.getWidth() * 0.7f, controller.getHeight() / 2f);
        AppHost.run(300);
        assertTrue(player.getCurrentPosition() > before + 50000);

        AudioManager audio = (AudioManager) detail.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        View volume = detail.findViewById(R.id.seekbar_volume_progress);
        assertTrue(volume.isShown());
        drag(volume, volume.getWidth() / 2f, volume.getHeight() * 0.9f, volume.getWidth() / 2f, volume.getHeight() * 0.1f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((int) (max * 0.9f), audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);

        View lock = detail.findViewById(R.id.lock_view);
        lock.performClick();
        AppHost.run(300);
        assertTrue(lock.isShown());
        assertFalse(detail.findViewById(R.id.layout_controller_bottom).isShown());
        AppHost.run(3200);
        assertFalse(lock.isShown());
        lock.performClick();

        player.seekTo(player.getDuration() - 9000);
        View notice = detail.findViewById(R.id.notice_view);
        AppHost.runUntil(notice::isShown, 3000);
        AppHost.screenshot(detail, "player_notice");
        assertEquals("即将播放长街旧事 第2集", ((TextView) detail.findViewById(R.id.tv_notice_text)).getText().toString());
    }
}
