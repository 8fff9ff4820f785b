/*
 * These tests run the app under Robolectric with native graphics, so screens can be captured, and
 * check how episodes of one teleplay are downloaded. The shared helper downloadTwoEpisodes goes
 * from the detail page through the mobile-network prompts to a two-episode download. The tests
 * then watch the files, the progress notification, the local tab's grouped folder, pausing,
 * resuming, deletion and remote-box tasks. insertCard and removeCard change the storage volumes
 * the shadowed StorageManager reports, and the last two tests follow the download path as storage
 * goes away or appears after start. ShadowTaskManager.bytesPerSecond is a static that sets how
 * fast the files grow, so each test sets it before its download starts.
 */
package com.alnolia.phone.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.event.EventBus;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.remote.TasksListResponse;
import com.alnolia.phone.local.LocalEpisodeListAdapter;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.tab.detail.DownloadFragment;
import com.cyvolio.kankan.player.KankanPlayerActivity;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.RemoteEndpoints;
import com.quavelio.kankan.stub.natives.ShadowTaskManager;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.settings.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Downloads: adding them, the download path as storage comes and goes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

    /**
     * Opens the download page from the teleplay's detail page, picks the first two episodes, taps
     * download and goes on past the mobile-network questions.
     */
    private static Activity downloadTwoEpisodes() throws Exception {
        // The detail page is started on top of the main activity, and the intent extras pick the
        // title with id 2001 that every file name below is built from.
        MainActivity main = AppHost.launchToMain();
        Activity detail = AppHost.start(new Intent(main, DetailActivity.class).putExtra("id", 2001)
                .putExtra("type", 2).putExtra("title", "长街旧事").putExtra("referer", "100"));
        View download = detail.findViewById(R.id.detail_downloadVideo_layout);
        // The download entry stays disabled until the detail page has loaded its data, so clicking
        // earlier would do nothing; the wait is capped at 10000 ms.
        AppHost.runUntil(download::isEnabled, 10000);
        // The short runs after each tap give the dialogs and started activities time to appear
        // before ShadowDialog.getLatestDialog or getNextStartedActivity reads them.
        download.performClick();
        AppHost.run(200);
        SettingDialog gate = (SettingDialog) ShadowDialog.getLatestDialog(); // on a mobile network
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        // Confirming the prompt only asks for the download page, so that page is started by hand
        // from the detail activity's next started intent.
        Activity page = AppHost.start(shadowOf(detail).getNextStartedActivity());
        List<View> buttons = new ArrayList<View>();
        // The buttons are collected in layout order, so index 0 and 1 are the first and second
        // episodes, which the file names with _0_ and _1_ match.
        episodeButtons(page.findViewById(R.id.list), buttons);
        buttons.get(0).performClick();
        buttons.get(1).performClick();
        // The first two taps only select episodes; this button starts their download.
        page.findViewById(R.id.select_all_btn_layout).performClick();
        AppHost.run(200);
        gate = (SettingDialog) ShadowDialog.getLatestDialog(); // the download page asks too
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return page;
    }

    /** The device gets an SD card besides its own storage; returns the card's folder. */
    public static File insertCard() {
        // The card's folder sits under the app's cache directory, so the files written to it are
        // real files the tests can measure.
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard1");
        card.mkdirs();
        // The volume is built mounted and removable, which sets it apart from the device's own
        // storage; the app sees it only when it reads the volume list after this call.
        shadowOf(storageManager()).addStorageVolume(new StorageVolumeBuilder("sdcard1", card, "SD卡",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        return card;
    }

    /** The SD card is taken out. */
    public static void removeCard() {
        // Resetting the shadow's list drops every volume added through it, not just the card, and
        // the app is not told; a test sends its own eject broadcast for that.
        shadowOf(storageManager()).resetStorageVolumeList();
    }

    private static StorageManager storageManager() {
        return (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
    }

    /** The episode buttons of the download page's list. */
    public static void episodeButtons(View view, List<View> out) {
        // A view counts as an episode button only when it carries a tag_first tag and is
        // clickable. A match is added and its children are not searched, so nested views of one
        // button are never counted twice.
        if (view.getTag(R.id.tag_first) != null && view.isClickable()) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            // Other groups are searched depth first, so the output keeps the order the views
            // appear in the list; leaf views without the tag add nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                episodeButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void addDownloadsAsksOnMobileThenFetchesTheEpisodes() throws Exception {
        // Each episode file is done at 256 * 1024 = 262144 bytes, and the wait ends only once both
        // files have that exact length.
        Activity page = downloadTwoEpisodes();
        File dir = new File(DownloadEngine.getDownloadPath());
        File first = new File(dir, "2001000_0_长街旧事 第1集.mp4");
        File second = new File(dir, "2001010_1_长街旧事 第2集.mp4");
        AppHost.runUntil(() -> first.length() == 256 * 1024 && second.length() == 256 * 1024, 15000);
        AppHost.screenshot(page, "download_added");
        // Only the two episode files may be in the folder, so no extra file is left behind by the
        // download.
        assertEquals(2, dir.list().length);
    }

    /** What the download notification's row shows in one of its text views. */
    private static String shown(Notification n, int id) {
        // The notification's RemoteViews are inflated into a real view with no parent, so its text
        // views can be read like any layout's.
        View row = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void progressNotificationFollowsTheDownloadsAndItsTapOpensTheirFolder() throws Exception {
        // At 16 * 1024 bytes a second a 262144-byte episode takes 16 s, which leaves time to see
        // the progress text change more than once.
        ShadowTaskManager.bytesPerSecond = 16 * 1024; // sixteen seconds an episode
        downloadTwoEpisodes();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> progress = new ArrayList<String>();
        // Each round keeps a progress text only while the notification is ongoing and only if it
        // is new, so the wait ends after two different texts, within 30000 ms.
        AppHost.runUntil(() -> {
            // The app posts its download notification under the layout's resource id, so that id
            // is the key for looking it up in the shadow manager.
            Notification n = shadowOf(manager).getNotification(R.layout.download_notification);
            if (n != null && (n.flags & Notification.FLAG_ONGOING_EVENT) != 0
                    && !progress.contains(shown(n, R.id.tv_progress))) {
                progress.add(shown(n, R.id.tv_progress));
            }
            return progress.size() >= 2;
        }, 30000);
        Notification running = shadowOf(manager).getNotification(R.layout.download_notification);
        // While downloads run, the title names the current episode of the title, so only its start
        // is fixed.
        assertTrue(shown(running, R.id.tv_title).startsWith("长街旧事 第"));

        // both done: the running notice goes, a finished one (not ongoing) takes its place
        String finished = RuntimeEnvironment.getApplication().getString(R.string.download_finish);
        // The finished state is found by the text of tv_status matching the app's download_finish
        // string, under the same notification id.
        AppHost.runUntil(() -> {
            Notification n = shadowOf(manager).getNotification(R.layout.download_notification);
            return n != null && finished.equals(shown(n, R.id.tv_status));
        }, 30000);
        Notification done = shadowOf(manager).getNotification(R.layout.download_notification);
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);

        PendingIntent tap = done.contentIntent;
        // The tap's PendingIntent must be immutable.
        assertTrue(shadowOf(tap).isImmutable());
        AppHost.start(shadowOf(tap).getSavedIntent()); // the local tab, which opens the task's folder
        // Starting the saved intent should lead on to a FragmentActivity within 5000 ms, and its
        // extra names the group whose folder it opens.
        Activity folder = AppHost.runUntilStarted(FragmentActivity.class, 5000);
        assertEquals("长街旧事", folder.getIntent().getStringExtra("task_group_name"));
    }

    @Test
    public void downloadedEpisodesShowAsOneGroupOnTheLocalTab() throws Exception {
        downloadTwoEpisodes();
        File dir = new File(DownloadEngine.getDownloadPath());
        // dir.list() is null until the folder exists, so that check comes first in the wait.
        AppHost.runUntil(() -> dir.list() != null && dir.list().length == 2, 15000);
        Intent localTab = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "local_fragment").putExtra("local", true);
        AppHost.start(localTab); // the tab's first opening; its second still has the downloaded page
        MainActivity main = (MainActivity) AppHost.start(new Intent(localTab));
        ListView list = (ListView) main.findViewById(R.id.local_download_list);
        // Both episodes of one title make one row, so the list holds exactly one child.
        AppHost.runUntil(() -> list.getChildCount() == 1, 5000);
        AppHost.screenshot(main, "downloaded_list");
        View group = list.getChildAt(0);
        assertEquals("长街旧事", ((TextView) group.findViewById(R.id.download_video_title)).getText().toString());
        list.performItemClick(group, 0, 0);
        // The row's click asks for the folder activity, which the test then starts from the
        // application's next started intent.
        Activity folder = AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        android.widget.AbsListView episodes = (android.widget.AbsListView) folder.findViewById(R.id.local_grid_view);
        AppHost.runUntil(() -> episodes.getChildCount() == 3, 10000); // the two episodes and "add more"
        AppHost.screenshot(folder, "downloaded_folder");
        // Clicking a finished cell should start the player and not a pause, since both episodes
        // are already downloaded.
        episodes.performItemClick(episodes.getChildAt(0), 0, 0); // finished: plays, the group as the play list
        AppHost.run(300);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KankanPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The URL extra holds both episodes of the group, so its length is 2.
        assertEquals(2, play.getStringArrayExtra("URL").length);
    }

    /** The state line of the folder's episode cell at that position. */
    private static String stateOf(android.widget.AbsListView episodes, int position) {
        // The cell's tv_downloaded_state text tells downloading, paused and done apart in the
        // tests below.
        return ((TextView) episodes.getChildAt(position).findViewById(R.id.tv_downloaded_state)).getText().toString();
    }

    /** The local tab's downloaded group opened to its folder, once its first episode is downloading. */
    private static Activity downloadingFolder() {
        // The local tab is opened straight to its local fragment, which here is the page with the
        // downloaded list.
        MainActivity main = (MainActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "local_fragment").putExtra("local", true));
        ListView list = (ListView) main.findViewById(R.id.local_download_list);
        AppHost.runUntil(() -> list.getChildCount() == 1, 5000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity folder = AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        android.widget.AbsListView episodes = (android.widget.AbsListView) folder.findViewById(R.id.local_grid_view);
        // A state text ending in "/s" is taken as the sign the first episode is downloading; the
        // grid must also hold both episodes and the "add more" cell.
        AppHost.runUntil(() -> episodes.getChildCount() == 3 && stateOf(episodes, 0).endsWith("/s"), 10000);
        return folder;
    }

    @Test
    public void folderEpisodesPauseResumeAndGoWithTheirFilesWhenDeleted() throws Exception {
        // At 8 * 1024 bytes a second one 262144-byte episode takes 32 s, so the pause lands well
        // before the file is whole.
        ShadowTaskManager.bytesPerSecond = 8 * 1024; // half a minute an episode
        downloadTwoEpisodes();
        Activity folder = downloadingFolder();
        android.widget.AbsListView episodes = (android.widget.AbsListView) folder.findViewById(R.id.local_grid_view);

        // a downloading episode's tap pauses it: its file stops growing
        File dir = new File(DownloadEngine.getDownloadPath());
        File first = new File(dir, "2001000_0_长街旧事 第1集.mp4");
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        AppHost.runUntil(() -> "已暂停".equals(stateOf(episodes, 0)), 5000);
        // The length is read once the cell shows the paused text, and after 1000 ms more it must
        // be unchanged.
        long paused = first.length();
        AppHost.run(1000);
        assertEquals(paused, first.length());
        // A paused file shorter than 262144 bytes shows that the pause cut the download short.
        assertTrue(paused < 256 * 1024);

        // a paused one's tap resumes it from where it stopped
        ShadowTaskManager.bytesPerSecond = 0;
        // At the 8 KB/s pace set before, each file would need 32 s, more than the 10000 ms wait
        // below, so the rate is changed before this tap resumes it.
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        AppHost.run(200);
        SettingDialog gate = (SettingDialog) ShadowDialog.getLatestDialog(); // on a mobile network, asked again
        // Resuming raises the mobile-network prompt again, and the download goes on only after its
        // positive button.
        assertTrue(gate.isShowing());
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> first.length() == 256 * 1024 && new File(dir, "2001010_1_长街旧事 第2集.mp4").length() == 256 * 1024, 10000);
        AppHost.screenshot(folder, "downloaded_folder_resumed");

        // long press, pick the other, delete: both tasks and both files go
        AppHost.runUntil(() -> stateOf(episodes, 1).length() > 0 && !stateOf(episodes, 1).endsWith("/s"), 5000);
        // The long press is sent through the grid's listener directly, and it also marks the first
        // cell, so one tap on the second picks both.
        episodes.getOnItemLongClickListener().onItemLongClick(episodes, episodes.getChildAt(0), 0, 0);
        episodes.performItemClick(episodes.getChildAt(1), 1, 1);
        folder.findViewById(R.id.delete_btn_layout).performClick();
        ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting also removes the files, so the folder ends empty within 5000 ms.
        AppHost.runUntil(() -> dir.list().length == 0, 5000);
        // Besides the files, the service must hold no task for either episode.
        assertEquals(0, com.alnolia.phone.service.KankanService.getInstance().getTaskList().length);
    }

    @Test
    public void remoteBoxGetsATaskForEachPartOfEachEpisode() throws Exception {
        // The servers are started before anything is bound or fetched, since the episode list and
        // the box's task list come from them.
        AppHost.startServers();
        RemoteEndpoints.bind("", "box1", "客厅盒子", "/media/sda1/downloads");
        EpisodeList movie = DataProxy.getInstance().getMovieEpisodes(1, 1001, false); // one episode, two parts
        List<Message> results = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Android recycles a Message once handleMessage returns, so a copy is kept to read
                // its what field later.
                results.add(Message.obtain(msg));
            }
        };
        // The parts are sent to box1 for its downloads folder, and each result arrives at the
        // handler on the main looper.
        DownloadHelper.createRemoteTasks(movie, Arrays.asList(movie.episodes), 2, "box1", "/media/sda1/downloads",
                RuntimeEnvironment.getApplication(), handler);
        TasksListResponse box = DataProxy.getInstance().getDeviceTasksList("box1", 4);
        assertEquals(2, box.tasks.length);
        // One task is made per part, in part order, and the two URLs differ only in the part
        // index.
        assertTrue(box.tasks[0].url.contains("/1001/0/0_2.mp4"));
        assertTrue(box.tasks[1].url.contains("/1001/0/1_2.mp4"));
        // The handler's messages are delivered only when the main looper runs, so results is read
        // after this run.
        AppHost.run(100);
        assertEquals(2, results.size());
        // A successful send marks the episode as on the remote box.
        assertTrue(movie.episodes[0].isRemoteDownloaded);

        // sent again: the box already has them
        DownloadHelper.createRemoteTasks(movie, Arrays.asList(movie.episodes), 2, "box1", "/media/sda1/downloads",
                RuntimeEnvironment.getApplication(), handler);
        AppHost.run(100);
        // Sending again posts a third message with what set to 3, and the box still holds two
        // tasks, so no part is added twice.
        assertEquals(3, results.get(2).what);
        assertEquals(2, DataProxy.getInstance().getDeviceTasksList("box1", 4).tasks.length);
    }


    @Test
    public void pausedEpisodeOnAGoneCardMovesToThePhoneWhenTheUserSaysYes() throws Exception {
        // the device has an SD card besides its own storage before the app starts: downloads go to the card
        File card = insertCard();
        // The rate is set before the download starts so the first episode is still running when it
        // is paused.
        ShadowTaskManager.bytesPerSecond = 8 * 1024;
        downloadTwoEpisodes();
        // With the card present before the first download, the stored download-path setting reads
        // 77.
        assertEquals(77, AppPrefs.getInstance().getDownloadPath());
        Activity folder = downloadingFolder();
        android.widget.AbsListView episodes = (android.widget.AbsListView) folder.findViewById(R.id.local_grid_view);
        // Clicking a downloading cell pauses it, so the file is left part-written on the card.
        episodes.performItemClick(episodes.getChildAt(0), 0, 0); // paused on the card
        AppHost.runUntil(() -> "已暂停".equals(stateOf(episodes, 0)), 5000);

        // the card is taken out; the paused episode's tap offers to move it to the phone: "是"
        removeCard();
        // The app hears of the removal only through this broadcast, which carries the card's
        // folder as its data URI.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card)));
        // Without a limit the moved episode can reach its full size within the 10000 ms wait
        // below.
        ShadowTaskManager.bytesPerSecond = 0;
        // Tapping the paused episode now brings the mobile-network prompt first and then the move
        // question.
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        AppHost.run(200);
        ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // mobile network
        AppHost.run(200);
        // The move dialog is the one whose message is local_no_sd_download_tip; its positive
        // button agrees to the move.
        SettingDialog move = (SettingDialog) ShadowDialog.getLatestDialog();
        assertEquals(folder.getString(R.string.local_no_sd_download_tip),
                ((TextView) move.findViewById(R.id.setting_dialog_message)).getText().toString());
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The new place is the device's external storage directory joined with the app's download
        // subpath, the same join the last test checks for DownloadEngine.getDownloadPath.
        File moved = new File(Environment.getExternalStorageDirectory().getPath() + PhoneKankanApplication.downloadPath,
                "2001000_0_长街旧事 第1集.mp4");
        // The episode must finish there at 262144 bytes, so it was downloaded again on the phone
        // and not left on the card.
        AppHost.runUntil(() -> moved.length() == 256 * 1024, 10000);
        // After the move the setting reads 47, the same value the last test finds once the
        // device's own storage becomes the path.
        assertEquals(47, AppPrefs.getInstance().getDownloadPath());
        // "新下载" is the cell's state once the moved episode is done.
        AppHost.runUntil(() -> "新下载".equals(stateOf(episodes, 0)), 5000); // the folder shows it downloaded
        AppHost.screenshot(folder, "downloaded_folder_moved");
        // The first cell's entry gives the task URL, and the task manager finds the task by that
        // URL.
        VideoDownloadGroup.DownloadEntry entry = ((LocalEpisodeListAdapter) episodes.getAdapter()).getItemAt(0);
        TaskInfo task = MediaServerManager.getInstance().getTaskManager().getTaskByUrl(entry.task.url);
        // The task's file name, joined to the current download path, must be the moved file, so
        // the task now points at the phone.
        assertEquals(moved, new File(DownloadEngine.getDownloadPath(), task.fileName));
        // The entry's isOnSdCard reads 0 once the episode lives on the phone.
        assertEquals(0, entry.info.isOnSdCard);
    }

    @Test
    public void storageMountedAfterTheStartBecomesTheDownloadPath() throws Exception {
        // the app starts before the device's storage is there: no download path is chosen
        File storage = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "storage0");
        // The external storage directory points at a folder that does not exist yet, so at start
        // there is no storage to download to.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        AppHost.launchToMain();
        // The app sets downloadPathReady once it has chosen, and with no storage it stores 0 as
        // the download-path setting.
        AppHost.runUntil(() -> PhoneKankanApplication.downloadPathReady, 10000);
        assertEquals(0, AppPrefs.getInstance().getDownloadPath());

        List<String> events = new ArrayList<String>();
        // The listener is registered before the mount so the event it records is the one caused by
        // the broadcast below.
        EventBus.getInstance().register((source, event) -> events.add(event), "sdcard_change");
        // The folder is made before the broadcast so it exists when the app checks it.
        storage.mkdirs();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
        AppHost.run(200);
        // After the mount the setting reads 47 and the download path is the new storage joined
        // with the app's download subpath.
        assertEquals(47, AppPrefs.getInstance().getDownloadPath());
        assertEquals(storage.getPath() + PhoneKankanApplication.downloadPath, DownloadEngine.getDownloadPath());
        // One mount gives exactly one sdcard_change event.
        assertEquals(1, events.size());
    }
}
