/*
 * Robolectric tests of NetworkStateManager. They cover the check before a download or play, which
 * asks for consent on a mobile network, and the app's response to a connectivity broadcast that
 * moves a running download onto mobile. The network type is faked through the ConnectivityManager
 * shadow. The paused main looper is idled so posted work and dialogs run.
 */
package com.alnolia.phone.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.settings.SettingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The mobile-network gate before play, and the app's reaction to a network change. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateManagerTest {

    /**
     * Only the shadow's active network info changes. When the app must notice the change, the
     * caller still sends the connectivity broadcast itself.
     */
    private static void connect(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Lets the device run: the main looper and its clock. */
    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds, running posts that fall due. With
        // 0, only work already due runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void mobilePlayWaitsForConsentAndWifiPlaysAtOnce() throws Exception {
        MainActivity main = AppHost.launchToMain();
        List<String> done = new ArrayList<String>();
        NetworkStateManager gate = NetworkStateManager.getInstance();

        connect(main, ConnectivityManager.TYPE_MOBILE);
        // On mobile the download check shows a dialog and holds both callbacks until the user
        // answers. The negative button runs only the exit callback.
        gate.checkNetworkForDownload(main, NetworkStateManager.PRIORITY_PRIMARY, () -> done.add("play"), () -> done.add("exit"));
        idle(0);
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && done.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(List.of("exit"), done);

        connect(main, ConnectivityManager.TYPE_WIFI);
        gate.checkNetworkForDownload(main, NetworkStateManager.PRIORITY_PRIMARY, () -> done.add("play"), () -> done.add("exit"));
        idle(0);
        assertEquals(List.of("exit", "play"), done);
        // The same dialog is still the latest, so Wi-Fi raised no prompt; the play callback ran
        // straight away.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // the play check on Wi-Fi plays at once too
        gate.checkNetworkForPlay(main, NetworkStateManager.PRIORITY_PRIMARY, () -> done.add("play"), () -> done.add("exit"));
        idle(0);
        assertEquals(List.of("exit", "play", "play"), done);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void switchToMobilePausesDownloadsUntilTheUserContinues() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // an origin that never answers: the download stays under way
        try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + origin.getLocalPort() + "/clip.mp4";
            // the device runs a while (the task list cache reads the device clock, which starts near 0)
            idle(1);
            ITaskManager tasks = MediaServerManager.getInstance().getTaskManager();
            tasks.createTask(url, "clip", true);
            long id = tasks.getTaskIdByUrl(url);

            connect(main, ConnectivityManager.TYPE_MOBILE);
            // The app learns of the network change only from this broadcast.
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(1);
            assertEquals("您现在处于3G网络，建议在wifi下使用", ShadowToast.getTextOfLatestToast());
            // After the switch the task is in state 2. Pressing the dialog's positive button moves
            // it out of that state.
            assertEquals(2, tasks.getTaskById(id).state);

            // raised from the receiver, without an Activity: an overlay window, as Android 8+ requires
            SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(1);
            assertNotEquals(2, tasks.getTaskById(id).state);
        }
    }
}
