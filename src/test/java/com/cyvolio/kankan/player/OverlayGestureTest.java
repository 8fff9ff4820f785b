/*
 * Exercises the full-screen player on the playing detail page. The first test uses horizontal
 * drags to seek, a vertical drag on the volume bar, the lock that hides the controls and then
 * itself, and the notice shown before the next episode. The second feeds system broadcasts and
 * decoder callbacks into the player and checks the clock, the watermark, the battery and Wi-Fi
 * icons, and the buffering, error and loading panels. Both tests switch to full screen first.
 * decoder() reaches Robolectric's MediaPlayer through private fields, so renaming those fields
 * breaks it.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Overlays and gestures of the full-screen player on the detail page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayGestureTest {

    /**
     * Sends a down, five evenly spaced moves 20 ms apart, and an up at 120 ms, so the touch
     * handling sees one continuous drag. For example, from x 200 to 700 the moves land at 300,
     * 400, 500, 600 and 700.
     */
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

        // The parent of seek_view is the controller surface that receives the gestures.
        View controller = (View) detail.findViewById(R.id.seek_view).getParent();
        int before = player.getCurrentPosition();
        // A drag across half the width, from 20 % to 70 %, must move playback forward by more than
        // 50 s.
        drag(controller, controller.getWidth() * 0.2f, controller.getHeight() / 2f,
                controller.getWidth() * 0.7f, controller.getHeight() / 2f);
        AppHost.run(300);
        assertTrue(player.getCurrentPosition() > before + 50000);

        AudioManager audio = (AudioManager) detail.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 1, so the upward drag has room to raise it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        View volume = detail.findViewById(R.id.seekbar_volume_progress);
        assertTrue(volume.isShown());
        // Drags from 90 % to 10 % of the bar's height, that is upward. The volume must end within
        // one step of 90 % of the maximum; with a maximum of 15 that is (int) 13.5 = 13, so 12 to
        // 14 pass.
        drag(volume, volume.getWidth() / 2f, volume.getHeight() * 0.9f, volume.getWidth() / 2f, volume.getHeight() * 0.1f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((int) (max * 0.9f), audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);

        View lock = detail.findViewById(R.id.lock_view);
        // Locking hides the bottom controls but keeps the lock shown. After about 3 s without a
        // touch the lock hides too, and the last click unlocks again.
        lock.performClick();
        AppHost.run(300);
        assertTrue(lock.isShown());
        assertFalse(detail.findViewById(R.id.layout_controller_bottom).isShown());
        AppHost.run(3200);
        assertFalse(lock.isShown());
        lock.performClick();

        // Nine seconds before the end falls inside the window in which the next-episode notice
        // appears.
        player.seekTo(player.getDuration() - 9000);
        View notice = detail.findViewById(R.id.notice_view);
        AppHost.runUntil(notice::isShown, 3000);
        AppHost.screenshot(detail, "player_notice");
        assertEquals("即将播放长街旧事 第2集", ((TextView) detail.findViewById(R.id.tv_notice_text)).getText().toString());
    }

    /** The device's decoder behind the playing view (Robolectric's MediaPlayer). */
    private static ShadowMediaPlayer decoder(KankanPlayerView view) {
        // Walks the private fields controllerView, videoView, engine and player, which lead from
        // the view to its MediaPlayer.
        Object video = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "controllerView"), "videoView");
        return shadowOf(ReflectionHelpers.<MediaPlayer>getField(ReflectionHelpers.getField(video, "engine"), "player"));
    }

    /**
     * Status icons encode their state as a drawable level, so the tests compare levels.
     */
    private static int level(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable().getLevel();
    }

    @Test
    public void statusIconsWatermarkAndTheBufferingErrorAndLoadingPanels() throws Exception {
        Activity detail = DetailPlayTest.playing();
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        detail.findViewById(R.id.tv_controller_fullscreen).performClick();
        AppHost.run(500);
        assertTrue(detail.findViewById(R.id.iv_watermark).isShown());
        assertNotNull(((ImageView) detail.findViewById(R.id.iv_watermark)).getDrawable());
        // the clock shows the minute of its last tick, which may be the one before now
        SimpleDateFormat minute = new SimpleDateFormat("HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        String clock = ((TextView) detail.findViewById(R.id.tv_timer)).getText().toString();
        assertTrue(clock, clock.equals(minute.format(new Date(now))) || clock.equals(minute.format(new Date(now - 60000))));

        // the battery at 30 % and charging, then unplugged
        detail.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        AppHost.run(200);
        // A battery at 30 of 100 gives level 2, and charging shows the charging mark.
        assertEquals(2, level(detail, R.id.iv_power_status));
        assertTrue(detail.findViewById(R.id.iv_power_charging).isShown());
        // The unplug broadcast alone hides the charging mark; no new battery level is sent with
        // it.
        detail.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        AppHost.run(200);
        assertFalse(detail.findViewById(R.id.iv_power_charging).isShown());

        // a strong Wi-Fi signal, then Wi-Fi turned off
        WifiManager wifi = (WifiManager) detail.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The BSSID marks the connection as present, and -50 dBm must give the top level, 4.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        detail.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        AppHost.run(200);
        assertEquals(4, level(detail, R.id.iv_wifi_status));
        // Clearing the BSSID and reporting Wi-Fi disabled must drop the icon to level 0.
        shadowOf(info).setBSSID(null);
        detail.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        AppHost.run(200);
        assertEquals(0, level(detail, R.id.iv_wifi_status));

        // the decoder stalls, then goes on
        decoder(view).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        AppHost.run(200);
        assertTrue(detail.findViewById(R.id.tv_buffering).isShown());
        decoder(view).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        AppHost.run(200);
        assertFalse(detail.findViewById(R.id.tv_buffering).isShown());

        // the decoder fails: the error panel, whose replay loads the episode again
        decoder(view).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AppHost.run(300);
        AppHost.screenshot(detail, "player_error");
        assertTrue(detail.findViewById(R.id.layout_error).isShown());
        assertTrue(((TextView) detail.findViewById(R.id.tv_error_info_primary_title)).getText().toString()
                .startsWith("播放出错了"));
        // Replay hides the error panel at once and shows the loading panel with the first
        // episode's title.
        detail.findViewById(R.id.layout_error_replay).performClick();
        assertFalse(detail.findViewById(R.id.layout_error).isShown());
        assertTrue(detail.findViewById(R.id.tv_loading_title).isShown());
        assertEquals("长街旧事 第1集", ((TextView) detail.findViewById(R.id.tv_loading_title)).getText().toString());
    }
}
