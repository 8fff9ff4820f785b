/*
 * Moves inline playback into a floating overlay window and follows it through its whole life. The
 * overlay is an application overlay that picks up from the inline position and follows vertical
 * drags. It pauses on screen-off and on a ringing call, and resumes after unlock and hang-up. Its
 * back button removes it and starts the detail page again, which carries on inline. Resuming the
 * detail page removes an open overlay, and the overlay's close button finishes the detail page and
 * unregisters its receiver. Overlays are found through Robolectric's window manager shadow, not
 * through the activity's views.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.mini.window.MiniNetBoradcastReceiver;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The inline player's mini window: it floats over other screens and hands back to the detail page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class MiniWindowTest {

    /**
     * Lists the views added to the application's window manager; openMini takes the last one as
     * the newest overlay.
     */
    private static List<View> windows() {
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return Shadow.<ShadowWindowManagerImpl>extract(manager).getViews();
    }

    /**
     * Sends down, move and up at x = 100 within 100 ms. The window is expected to shift by toY -
     * fromY, so a drag from 300 to 360 moves it 60 pixels down.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /**
     * A short down and up at (100, 90) shows the overlay's controller, whose buttons the test then
     * clicks; the 500 ms wait lets the controller appear.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 90, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 90, 0));
        AppHost.run(500);
    }

    /**
     * The broadcast carries no extras, so the new call state is available only through the
     * shadowed TelephonyManager, which is set first.
     */
    private static void call(Context context, int state) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AppHost.run(300);
    }

    /** Opens the mini window from the inline player and returns its player once it plays. */
    private static View openMini(Activity detail) {
        detail.findViewById(R.id.tv_controller_mini).performClick();
        AppHost.run(300);
        // The overlay is taken after a short run because it is added to the window manager only
        // after the click is handled.
        View mini = windows().get(windows().size() - 1);
        AppHost.runUntil(player(mini)::isPlaying, 20000);
        return mini;
    }

    /**
     * Returns the overlay's own player, which is separate from the inline one.
     */
    private static KankanControllerViewBase.PlayerControl player(View mini) {
        return ((KankanPlayerView) mini.findViewById(R.id.kankan_mini_player_view)).getMediaPlayerController();
    }

    @Test
    public void miniWindowPlaysOnDragsPausesForScreenOffAndCallsAndReturnsToTheDetail() throws Exception {
        // the user has let the app draw over other apps
        ShadowSettings.setCanDrawOverlays(true);
        Activity detail = DetailPlayTest.playing();
        KankanControllerViewBase.PlayerControl inline = LocalPlayTest.playerView(detail).getMediaPlayerController();
        // Two seconds of play move the inline position off zero, so the resume check below
        // compares real positions.
        AppHost.run(2000);
        int before = inline.getCurrentPosition();
        View mini = openMini(detail);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mini.getLayoutParams();
        // This window type draws over other apps, which needs the overlay permission granted
        // above.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // Opening the overlay pauses the inline player, so only one of the two plays.
        assertFalse(inline.isPlaying());
        KankanControllerViewBase.PlayerControl player = player(mini);
        // The overlay continues from at least where the inline player stopped.
        assertTrue(player.getCurrentPosition() >= before);
        AppHost.screenshot(detail, "mini_window");

        int y = params.y;
        drag(mini, 300, 360);
        // The window's y follows the 60-pixel drag, and the drag must not pause playback.
        assertEquals(y + 60, ((WindowManager.LayoutParams) mini.getLayoutParams()).y);
        assertTrue(player.isPlaying());

        // Screen-off pauses the overlay, and the user-present broadcast after unlock resumes it.
        detail.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.run(300);
        assertFalse(player.isPlaying());
        detail.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppHost.runUntil(player::isPlaying, 3000);
        // A ringing call pauses the overlay, and returning to idle resumes it.
        call(detail, TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player.isPlaying());
        call(detail, TelephonyManager.CALL_STATE_IDLE);
        AppHost.runUntil(player::isPlaying, 3000);

        // back from the mini window: the detail page comes up and plays on inline from there
        tap(mini);
        // The position is taken before handing back, so the inline player can be checked to
        // continue from it.
        int at = player.getCurrentPosition();
        mini.findViewById(R.id.tv_controller_back).performClick();
        AppHost.run(300);
        assertFalse(windows().contains(mini));
        // The detail activity is started again through an intent, not merely uncovered.
        assertEquals(DetailActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        AppHost.runUntil(inline::isPlaying, 20000);
        assertTrue(inline.getCurrentPosition() >= at);

        // the detail page shown again hides the mini window
        View again = openMini(detail);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // A pause followed by a resume simulates the detail page coming to the front, which must
        // remove the overlay.
        host.callActivityOnPause(detail);
        host.callActivityOnResume(detail);
        AppHost.run(300);
        assertFalse(windows().contains(again));

        // closing the mini window closes the detail page behind it
        View last = openMini(detail);
        // The tap reveals the controller, whose mini button now carries the close label.
        tap(last);
        TextView close = (TextView) last.findViewById(R.id.tv_controller_mini);
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        AppHost.run(300);
        assertFalse(windows().contains(last));
        // Closing the overlay also finishes the detail page behind it.
        assertTrue(detail.isFinishing());
        // and listens no more for the screen and calls
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof MiniNetBoradcastReceiver));
    }
}
