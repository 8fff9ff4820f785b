/*
 * Tests that open OfflineFragment inside FragmentActivity by its class name, once signed out and
 * twice as a VIP on Wi-Fi, against the stub servers. vipOfflinePage prepares the state in a fixed
 * order: it starts the servers, picks the account, marks it VIP, signs it in on Wi-Fi and waits
 * for its VIP info before opening the page. shownList then polls until the list has the expected
 * rows, and title and text read TextViews from rows and pages. The static user field carries the
 * chosen account across tests in the same process. The VIP test walks from the task list into a BT
 * task, plays a file, switches its quality and downloads it.
 */
package com.alnolia.phone.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.tab.detail.DetailTest;
import com.alnolia.phone.tab.my.RecordsTest;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.kankan.player.KankanPlayerActivity;
import com.cyvolio.kankan.player.LocalPlayTest;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.CoreEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Cloud offline tasks: the page Android opens with the fragment's name (no screen of the app opens it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineFragmentTest {

    /** The process's first account (10001): the user whose cloud space the catalogue holds. */
    private static int user;

    /**
     * The caller's Intent keeps its own extras, such as taskId, because only its class and
     * fragment-name extra are set here.
     */
    private static Activity offlinePage(Intent intent) {
        return AppHost.start(intent.setClass(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("intent_fragment_name", OfflineFragment.class.getName()));
    }

    /** The page for the catalogue's cloud user, a VIP of the download service, signed in on Wi-Fi. */
    private static Activity vipOfflinePage(Intent intent) throws Exception {
        // The servers must be running before the account and VIP state are written to them.
        AppHost.startServers();
        // Only the first call creates an account; later calls in the same process reuse the one
        // kept in the static field.
        user = user == 0 ? RecordsTest.account() : user;
        // The VIP state is set before sign-in, so the VIP info fetched for the signed-in user
        // already includes it.
        CoreEndpoints.setXlVip(String.valueOf(user), 3);
        DetailTest.onWifi(RecordsTest.signedIn());
        // The page opens only after VipInfoCache holds info for the current user, waiting up to 10
        // s.
        AppHost.runUntil(() -> VipInfoCache.getInstance().getVipInfo(UserManager.getInstance().getUser()) != null, 10000);
        return offlinePage(intent);
    }

    /** The list once it shows the rows. */
    private static ListView shownList(Activity page, int rows) {
        // The list fills asynchronously, so this polls; it needs both a visible list and the exact
        // child count, so a hidden or partly filled list keeps it waiting.
        AppHost.runUntil(() -> {
            ListView l = page.findViewById(R.id.fragment_offline_lst);
            return l.getVisibility() == View.VISIBLE && l.getChildCount() == rows;
        }, 10000);
        return page.findViewById(R.id.fragment_offline_lst);
    }

    private static String title(ListView list, int row) {
        // getChildAt counts only rows that are laid out, so the row index must be one the list
        // currently shows.
        return ((TextView) list.getChildAt(row).findViewById(R.id.offline_file_title)).getText().toString();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void offlinePageOpensAndAsksASignedOutUserToSignIn() throws Exception {
        // The main screen starts without any sign-in, so the page sees a signed-out user.
        AppHost.launchToMain();
        // The same taskId of 0 that the VIP test uses to open the top-level task list.
        Activity page = offlinePage(new Intent().putExtra("taskId", 0L));
        // One second of looper time lets the page lay out before the screenshot and checks.
        AppHost.run(1000);
        AppHost.screenshot(page, "offline");
        assertFalse(page.isFinishing());
        // signed out: the cloud is a members' feature, and the page asks to sign in
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_offlint_lin_login).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_offline_lst).getVisibility());
    }

    @Test
    public void vipCloudSpaceOpensABtTaskPlaysItsFileByQualityAndDownloadsIt() throws Exception {
        // This opens the top-level list of the catalogue user's cloud tasks.
        Activity page = vipOfflinePage(new Intent().putExtra("taskId", 0L));
        // the video file and the BT task (the text file is no video)
        ListView tasks = shownList(page, 2);
        AppHost.screenshot(page, "offline_tasks");
        // Row 0 is the video file and row 1 is the BT task, in the order the list shows them.
        assertEquals("城市夜行.mp4", title(tasks, 0));
        assertEquals("长街旧事", title(tasks, 1));

        // Clicking row 1 at position 1 opens the BT task, and the same list then shows the task's
        // three files.
        tasks.performItemClick(tasks.getChildAt(1), 1, 1);
        ListView files = shownList(page, 3);
        assertEquals("长街旧事02.mp4", title(files, 1));

        // play: the player has each quality of the file, from the lowest
        files.performItemClick(files.getChildAt(1), 1, 1);
        // Tapping a file starts KankanPlayerActivity; the helper returns it once it has started.
        Activity player = AppHost.runUntilStarted(KankanPlayerActivity.class, 10000);
        KankanPlayerView view = LocalPlayTest.playerView(player);
        // Playback must have begun before the controller's title and quality labels are read.
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 20000);
        AppHost.screenshot(player, "offline_play");
        assertEquals("长街旧事02.mp4", text(player, R.id.tv_controller_title));
        assertEquals("流畅", text(player, R.id.tv_controller_quality));
        // Tapping the quality label opens an AlertDialog listing the file's qualities.
        player.findViewById(R.id.tv_controller_quality).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Without this pause the dialog's ListView has no child rows to count.
        AppHost.run(500); // the list draws, as a user sees it
        assertEquals(3, choice.getListView().getChildCount());
        // Index 2 is the third of the three entries.
        shadowOf(choice).clickOnItem(2);
        // The test waits for playback again after the switch before it reads the new label.
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 20000);
        assertEquals("高清", text(player, R.id.tv_controller_quality));

        // download: the quality picked is the file downloaded
        files.getChildAt(1).findViewById(R.id.offline_icon_download).performClick();
        // The download icon on the same file row opens a SettingDialog that lists the qualities.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog, 10000);
        ListView qualities = ShadowDialog.getLatestDialog().findViewById(R.id.setting_dialog_list);
        assertEquals(3, qualities.getAdapter().getCount());
        // This picks entry 2, the same index chosen in the player, so the download should match
        // that quality.
        qualities.performItemClick(qualities.getAdapter().getView(2, null, qualities), 2, 2);
        // Exactly one task must be queued in KankanService after the pick.
        AppHost.runUntil(() -> KankanService.getInstance().getTaskList().length == 1, 10000);
        // Only the end of the URL is checked, so the host the stub serves from does not matter.
        assertTrue(KankanService.getInstance().getTaskList()[0].url.endsWith("/media/2001/1/0_3.mp4"));
    }

    @Test
    public void aBtTaskTheCloudDoesNotKnowShowsTheLoadError() throws Exception {
        // the page as a BT task's row opens it, for a task no longer in the cloud
        Activity page = vipOfflinePage(new Intent().putExtra("taskId", 8199L).putExtra("", true));
        // The page polls until the empty view's top text equals the network-error notice string.
        AppHost.runUntil(() -> page.getString(R.string.net_error_top_empty_notice)
                .equals(text(page, R.id.common_empty_view_top_tv)), 10000);
        // The list stays hidden while the error shows.
        assertEquals(View.GONE, page.findViewById(R.id.fragment_offline_lst).getVisibility());
    }
}
