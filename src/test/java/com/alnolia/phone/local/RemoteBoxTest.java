/*
 * Drives the remote-box feature end to end on Robolectric. One helper signs a fresh account in on
 * Wi-Fi with box "box1" bound to it, and another acts as a second client posting tasks straight to
 * the box's createTask endpoint. One test picks episodes on the download page, switches the target
 * to the box, checks the box's task list, then follows the count badge to the local tab. The other
 * lists the box's tasks with its free space, pauses and restarts one, and deletes another. Both
 * read the box back through DataProxy, so what the screen shows is checked against the box itself.
 */
package com.alnolia.phone.local;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.download.DownloadTest;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.RemoteEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The user's remote download box: downloads sent to it and its task list on the local tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteBoxTest {

    /**
     * Counts helper calls so each one signs up a distinct name (boxowner1, boxowner2, and so on)
     * and addAccount never sees a repeat.
     */
    private static int accounts;

    /** Signs a new account in on Wi-Fi, with its box "box1" bound (as binding it by QR scan does). */
    private static MainActivity signedInWithBox() throws Exception {
        AppHost.startServers();
        String name = "boxowner" + (++accounts);
        int user = XLUserUtil.addAccount(name, "secret");
        // The download path bound here is the one both tests expect back on the box, both in
        // boxTask's JSON and in the task path asserted on the download test.
        RemoteEndpoints.bind(String.valueOf(user), "box1", "客厅盒子", "/media/sda1/downloads");
        MainActivity main = AppHost.launchToMain();
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as the active network before sign-in, so everything after runs as if
        // on Wi-Fi.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UserManager.getInstance().login(name, "secret");
        // Sign-in is asynchronous, so the helper waits up to 10000 ms for the session before
        // handing back the screen.
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn(), 10000);
        return main;
    }

    /** What another client of the box sends it: a download task of the given size. */
    private static void boxTask(String name, long size) throws Exception {
        // Each task carries the bound download path. Its URL uses the name's hash code, so
        // different names normally get different URLs and two episodes become two separate .mp4
        // links.
        String json = "{\"path\":\"/media/sda1/downloads\",\"tasks\":[{\"name\":\"" + name
                + "\",\"url\":\"http://vod.example/" + name.hashCode() + ".mp4\",\"filesize\":" + size + "}]}";
        HttpURLConnection c = (HttpURLConnection) new URL("http://remote.example/createTask?pid=box1&v=2&ct=6").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The JSON is sent URL-encoded as the form field json, in UTF-8, so the Chinese names
            // survive the trip.
            out.write(("json=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
        }
        // Opening the input stream sends the request and waits for the reply. HttpURLConnection
        // throws here on an error status, so a refused task fails the test instead of passing
        // silently.
        c.getInputStream().close();
    }

    @Test
    public void downloadPageSendsThePickedEpisodesToTheBox() throws Exception {
        MainActivity main = signedInWithBox();
        // the download page from the detail page's download button
        Activity detail = AppHost.start(new Intent(main, DetailActivity.class).putExtra("id", 2001)
                .putExtra("type", 2).putExtra("title", "长街旧事").putExtra("referer", "100"));
        View download = detail.findViewById(R.id.detail_downloadVideo_layout);
        AppHost.runUntil(download::isEnabled, 10000);
        download.performClick();
        // The click starts the download page as a FragmentActivity, which runUntilStarted returns
        // once it is up.
        Activity page = AppHost.runUntilStarted(FragmentActivity.class, 5000);
        View spinner = page.findViewById(R.id.downloader_choose);
        // The chooser is waited for until it is visible. Its click opens an AlertDialog that
        // getLatestDialog returns.
        AppHost.runUntil(() -> spinner.getVisibility() == View.VISIBLE, 5000);
        spinner.performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second entry of the chooser. The following wait for 500.00GB free is what
        // shows the target moved to the box.
        choose.getListView().performItemClick(choose.getListView().getChildAt(1), 1, 1);
        TextView space = (TextView) page.findViewById(R.id.storage_usage);
        AppHost.runUntil(() -> "剩余空间：500.00GB".equals(space.getText().toString()), 5000);

        List<View> buttons = new ArrayList<View>();
        // episodeButtons fills the list in list order, so indexes 0 and 1 are episodes 1 and 2, as
        // the names read back from the box confirm.
        DownloadTest.episodeButtons(page.findViewById(R.id.list), buttons);
        buttons.get(0).performClick();
        buttons.get(1).performClick();
        page.findViewById(R.id.select_all_btn_layout).performClick();
        TextView badge = (TextView) page.findViewById(R.id.local_video_num);
        // The badge reaching 2 counts the two picked episodes, and waiting for it gives the box
        // time to take them before they are read back.
        AppHost.runUntil(() -> "2".equals(badge.getText().toString()), 5000);
        AppHost.screenshot(page, "download_to_box");
        // getDeviceTasksList asks the box itself, not the screen, and the tasks come back in the
        // order they were sent.
        Task[] onBox = DataProxy.getInstance().getDeviceTasksList("box1", 4).tasks;
        assertEquals("长街旧事 第1集.mp4", onBox[0].name);
        assertEquals("长街旧事 第2集.mp4", onBox[1].name);
        assertEquals("/media/sda1/downloads", onBox[0].path);

        // the count view opens the local tab on the box's tasks
        ((View) badge.getParent()).performClick();
        // MainActivity is singleTask: the running screen takes the intent
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, RecommendHomeTest.started(MainActivity.class)));
        // The remote task list may not exist until the local tab builds it, so the wait checks for
        // null before counting the two rows sent above.
        AppHost.runUntil(() -> main.findViewById(R.id.remote_task_list) != null
                && ((ListView) main.findViewById(R.id.remote_task_list)).getChildCount() == 2, 5000);
    }

    @Test
    public void boxTasksShowWithTheSpaceAndArePausedStartedAndDeleted() throws Exception {
        MainActivity main = signedInWithBox();
        // Posts tasks of 1L << 30 and 2L << 30 bytes, that is 1 GB and 2 GB. The free space
        // expected below is the 500.00GB an empty box shows in the other test less these 3 GB,
        // giving 497.00GB.
        boxTask("远山的回声.mp4", 1L << 30);
        boxTask("长街旧事 第1集.mp4", 2L << 30);
        main.findViewById(R.id.main_tab_local).performClick();
        AppHost.run(300);
        // The remote-device entry is waited for until visible, then opened.
        View tab = main.findViewById(R.id.remote_device);
        AppHost.runUntil(() -> tab.getVisibility() == View.VISIBLE, 5000);
        tab.performClick();
        AppHost.run(300);
        ListView list = (ListView) main.findViewById(R.id.remote_task_list);
        TextView device = (TextView) main.findViewById(R.id.remote_device_name);
        // Two rows, one per posted task. The device line joins the box's bound name with its free
        // space.
        AppHost.runUntil(() -> list.getChildCount() == 2, 5000);
        AppHost.runUntil(() -> "客厅盒子  剩余空间：497.00GB".equals(device.getText().toString()), 5000);
        AppHost.screenshot(main, "remote_box_tasks");

        // a tap pauses a running task, a second starts it again
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The first tap must turn row 0's status to the pause label, and the second must turn it
        // away from it.
        AppHost.runUntil(() -> status(list, 0).equals("暂停中"), 5000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.runUntil(() -> !status(list, 0).equals("暂停中"), 5000);

        // edit: the second is picked and deleted on the box
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ((View) list.getParent().getParent()).findViewById(R.id.delete_btn_layout).performClick();
        ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm, the picked row leaves both the list and the box, and the first-posted
        // task is the one left.
        AppHost.runUntil(() -> list.getChildCount() == 1, 5000);
        assertEquals(1, DataProxy.getInstance().getDeviceTasksList("box1", 4).tasks.length);
        assertEquals("远山的回声.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.tv_left_top)).getText().toString());
    }

    /**
     * Finds the row by its index among the list's visible children, so it only works for a row
     * that is on screen.
     */
    private static String status(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_right)).getText().toString();
    }
}
