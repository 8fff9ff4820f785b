/*
 * These tests check the local tab's pages: the local video list built by a scan, the privacy
 * folder behind a PIN, the random videos downloaded on Wi-Fi, and sending a video to a peer over
 * Wi-Fi Direct. scanLocalVideos writes one 3 MB video to external storage, opens the local videos
 * page and runs a scan, and three tests start from it and read the video field it sets. next
 * starts the activity the app last asked for, because Robolectric only records requested
 * activities. The random-videos test sets up a connected Wi-Fi network before launch so the
 * downloads can begin.
 */
package com.alnolia.phone.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.data.local.KuaiChuanVideo;
import com.alnolia.data.local.KuaiChuanVideoDao;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.settings.SettingDialog;
import com.cyvolio.kankan.player.KankanPlayerActivity;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.natives.ShadowWifiDirectRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The local tab's pages: local videos (scan, list, play), the privacy folder, random videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalTabTest {

    /**
     * The Scan button is found by this view id.
     */
    private static final int MENU_SCAN = 102;

    /**
     * Set by scanLocalVideos; read by later tests to check whether the file was moved and how long
     * it is.
     */
    private File video;

    /** Puts a video on the device's storage, opens the local videos page and taps Scan. */
    private MainActivity scanLocalVideos() throws Exception {
        // The video goes under the external storage's Movies folder before the app starts, so the
        // first scan finds it.
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        video = new File(movies, "holiday.mp4");
        // The file is 3 * 1024 * 1024 = 3145728 bytes of zeros, which the list shows as "3M".
        Files.write(video.toPath(), new byte[3 * 1024 * 1024]);
        // The app is launched only after the file exists.
        MainActivity main = AppHost.launchToMain();
        // The tab and page switches each need a short run before their views can be found.
        main.findViewById(R.id.main_tab_local).performClick();
        AppHost.run(300);
        main.findViewById(R.id.local_video).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().dismiss(); // the first visit's "tap Scan" tip
        // The scan's result shows once the list is visible with one row, within 10000 ms.
        main.findViewById(MENU_SCAN).performClick();
        ListView list = (ListView) main.findViewById(R.id.local_video_list);
        AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1, 10000);
        return main;
    }

    /**
     * The recorded intent is popped and started, so each call gets the activity asked for since
     * the last call.
     */
    private static Activity next() {
        return AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void localVideosAreScannedListedAndPlayed() throws Exception {
        // The scan leaves exactly one row, the holiday video.
        MainActivity main = scanLocalVideos();
        ListView list = (ListView) main.findViewById(R.id.local_video_list);
        AppHost.screenshot(main, "local_videos");
        View row = list.getChildAt(0);
        assertEquals("holiday.mp4", ((TextView) row.findViewById(R.id.tv_local_video_title)).getText().toString());
        // 3145728 bytes are shown as "3M".
        assertEquals("3M", ((TextView) row.findViewById(R.id.tv_local_video_size)).getText().toString());

        // Clicking the row asks for the player.
        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KankanPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the file's absolute path as the single entry of its URL extra.
        assertArrayEquals(new String[] {video.getAbsolutePath()}, play.getStringArrayExtra("URL"));

        // a camera clip, a minute long as the device's decoder reads it, is listed on the next scan
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_0001.3gp");
        // The clip's folders are made first because the DCIM path does not exist yet on the
        // shadowed storage.
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[2 * 1024 * 1024]);
        // The shadow returns 60000 ms as the clip's duration.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // A second scan should add the clip, giving two rows.
        main.findViewById(MENU_SCAN).performClick();
        AppHost.runUntil(() -> list.getChildCount() == 2, 10000);
        ArrayList<View> shown = new ArrayList<View>();
        // Exactly one view shows the clip's file name.
        list.findViewsWithText(shown, "VID_0001.3gp", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void privacyFolderSetsAPinHidesAndRestoresAVideo() throws Exception {
        // Opening the privacy folder with no PIN set leads to its sign-in page.
        MainActivity main = scanLocalVideos();
        main.findViewById(R.id.local_video_privacy).performClick();
        Activity login = next();
        // The PIN field is the first EditText child of the sign-in view.
        EditText pin = pinField((ViewGroup) login.findViewById(R.id.local_privacy_login_view));
        // The same field takes the PIN twice, first to set it and then to confirm it.
        pin.setText("2580");
        pin.setText("2580"); // the PIN a second time
        // Each step of this flow asks for a new activity, which next starts in turn.
        Activity privacy = next();
        // The empty folder offers to add a video, which opens the chooser grid.
        privacy.findViewById(R.id.privacy_empty_view_add).performClick();
        Activity add = next();
        AppHost.run(300);
        GridView grid = (GridView) add.findViewById(R.id.privacy_add_gridview);
        // The first grid cell is the scanned video.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        add.findViewById(R.id.privacy_add_confirm).performClick();
        // The move is done once a SettingDialog shows.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog, 10000);
        // The hidden folder sits at the root of external storage.
        File hidden = new File(Environment.getExternalStorageDirectory(), ".xunleikankansimi");
        assertFalse(video.exists());
        // The folder holds the moved file and its info file.
        assertEquals(2, hidden.list().length); // the moved file and its info file
        ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog closes the add page.
        assertTrue(add.isFinishing());

        // unlocked in this process: the folder opens without the PIN; its video plays
        main.findViewById(R.id.local_video_privacy).performClick();
        // Once unlocked, the folder opens straight to its list with no PIN asked.
        privacy = next();
        ListView list = (ListView) privacy.findViewById(R.id.privacy_listview);
        // The wait needs more than one child in the list, not an exact count.
        AppHost.runUntil(() -> list.getChildCount() > 1, 10000);
        AppHost.screenshot(privacy, "privacy_folder");
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The player's first URL lies inside the hidden folder, so the video plays from where it
        // was moved.
        assertTrue(play.getStringArrayExtra("URL")[0].startsWith(hidden.getPath()));

        // restore it: long press, then "move out"
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // This removes the chosen video from the folder and puts it back.
        privacy.findViewById(R.id.privacy_bottom_tv_removeSome_ll).performClick();
        // Once restored, the hidden folder is empty and the original path exists again.
        AppHost.runUntil(() -> hidden.list().length == 0, 10000);
        assertTrue(video.exists());
    }

    @Test
    public void randomVideosDownloadOnWifiAndPlay() throws Exception {
        // The network is set to a connected Wi-Fi before launch, since the random videos download
        // on Wi-Fi only.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The NetworkInfo is connected, of type Wi-Fi, with subtype 0 and available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The network is set both by type and as the active one, so either kind of lookup sees
        // Wi-Fi.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(network).setActiveNetworkInfo(wifi);
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_local).performClick();
        AppHost.run(300);
        main.findViewById(R.id.local_random_video).performClick();
        AppHost.run(300);
        GridView grid = (GridView) main.findViewById(R.id.random_video_grid);
        // The grid must be visible and have at least one cell within 20000 ms.
        AppHost.runUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0, 20000);
        // The first cell is done once it shows the "下载成功" text.
        AppHost.runUntil(() -> {
            ArrayList<View> done = new ArrayList<View>();
            grid.getChildAt(0).findViewsWithText(done, "下载成功", View.FIND_VIEWS_WITH_TEXT);
            return !done.isEmpty();
        }, 20000);
        AppHost.screenshot(main, "random_videos");
        // the joke list has more than four; four are picked, no more
        assertEquals(4, grid.getAdapter().getCount());
        // One download task is made for each of the four videos.
        assertEquals(4, KankanService.getInstance().getTaskList().length);
        // A downloaded cell's click starts the player.
        grid.performItemClick(grid.getChildAt(0), 0, 0); // downloaded: plays
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KankanPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player is given the downloaded .mp4 file.
        assertTrue(play.getStringArrayExtra("URL")[0].endsWith(".mp4"));
    }

    @Test
    public void wifiDirectSendsTheChosenVideoToThePeersReceivePage() throws Exception {
        // The peer is added to the radio's shadow before the app starts, so the sender finds it
        // when it scans.
        ShadowWifiDirectRadio.addPeer("对面的手机", "02:00:00:00:00:01");
        MainActivity main = scanLocalVideos();
        // The receive page runs in the same process and stands in for the other phone.
        main.findViewById(R.id.local_video_receive).performClick(); // the peer's side, on this machine
        Activity receiver = next();
        main.findViewById(R.id.local_video_send).performClick();
        Activity sender = next();
        // The grid may not exist at first, so the check tests for null before reading its cells.
        AppHost.runUntil(() -> sender.findViewById(R.id.wifi_direct_select_file_gridview) != null
                && ((GridView) sender.findViewById(R.id.wifi_direct_select_file_gridview)).getChildCount() == 1, 10000);
        GridView grid = (GridView) sender.findViewById(R.id.wifi_direct_select_file_gridview);
        // The scanned video is the grid's only cell.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Confirming the choice sends the file to the peer.
        sender.findViewById(R.id.wifi_direct_select_file_confirm).performClick();

        // The received copy goes into the kuaichuan folder on external storage, under the same
        // file name.
        File received = new File(Environment.getExternalStorageDirectory(), "kuaichuan/holiday.mp4");
        // The receive is done once the DAO's record for that path has status 3.
        AppHost.runUntil(() -> {
            KuaiChuanVideo video = new KuaiChuanVideoDao().findByPath(received.getAbsolutePath());
            return video != null && video.status == 3;
        }, 15000);
        // The copy must be as long as the file that was sent.
        assertEquals(video.length(), received.length());
        TextView sent = (TextView) sender.findViewById(R.id.wifi_direct_list_status);
        // The sender shows wifi_direct_send_finished once the transfer is over.
        AppHost.runUntil(() -> sent.getText().toString().equals(sender.getString(R.string.wifi_direct_send_finished)), 5000);
        ListView list = (ListView) receiver.findViewById(R.id.wifi_direct_list);
        // The receiver lists one received file.
        AppHost.runUntil(() -> list.getChildCount() == 1, 5000);
        AppHost.screenshot(receiver, "wifi_direct_received");
    }

    /**
     * Only direct children are searched, and the first EditText found is returned.
     */
    private static EditText pinField(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof EditText) {
                return (EditText) view.getChildAt(i);
            }
        }
        // With no EditText among the children the test fails here rather than with a null.
        throw new AssertionError("no PIN field");
    }
}
