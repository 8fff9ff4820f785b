/*
 * Tests the my tab's play history, favourites and follows against record clouds that are reached
 * over HTTP. Each test makes a fresh account with account(), seeds that user's cloud through
 * cloud() as another device would, then signs in with signedIn() and waits for the local DAOs to
 * fill before opening a page with openRow. The static accounts counter is shared by account() and
 * signIn(), so signIn must come after account(). Cloud contents are read back through the same
 * helper to show that local edits reached the server.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.data.local.VideoFollowDao;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.tab.my.playrecord.cloud.CloudPlayRecordClient;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.MyEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/** Play history, favourites and follows with their clouds, reached from the my tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {

    /** What another device of the same user sends to a record cloud. */
    static String cloud(int port, String request, int userId, String params) throws Exception {
        // Picks the host by port: 8080 and 8082 each have their own host, and any other port, 8083
        // in these tests, gets a third. The port is also added to the base.
        return cloud("http://" + (port == 8080 ? "records.service.example" : port == 8082
                ? "history.cloudsync.example" : "history.cloud.example") + ":" + port, request, userId, params);
    }

    static String cloud(String base, String request, int userId, String params) throws Exception {
        // Params is joined after a trailing ampersand, so it must not start with a question mark.
        // The user id selects whose records the cloud reads or changes.
        URL url = new URL(base + request + "?userid=" + userId + "&sessionid=pad&devicetype=pad&" + params);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            // The whole body is read as UTF-8. On an error status getInputStream throws, which the
            // polling lambdas rethrow as AssertionError so the test fails at once rather than
            // timing out.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** A new account of the sign-in stand-in (the clouds keep records by user id across tests). */
    public static int account() {
        // Pre-increments the counter, so the first account is reader1 and each call returns a new
        // user id.
        return XLUserUtil.addAccount("reader" + (++accounts), "secret");
    }

    /**
     * Static, so it keeps counting across tests in one run. This keeps each test's cloud records
     * under a new user id.
     */
    private static int accounts;

    /** Signs in with the last new account, as the sign-in page does. */
    public static void signIn() {
        // Uses the counter's current value, so it signs in as the account most recently made by
        // account().
        UserManager.getInstance().login("reader" + accounts, "secret");
    }

    public static MainActivity signedIn() throws Exception {
        MainActivity main = AppHost.launchToMain();
        signIn();
        // Returns only once the user manager reports a login, so callers can rely on sign-in being
        // finished.
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn(), 10000);
        return main;
    }

    static FragmentActivity openRow(MainActivity main, int row) {
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(300);
        // Fails early if the row is hidden, for example when the tab failed to switch.
        assertEquals(View.VISIBLE, main.findViewById(row).getVisibility()); // a row the user sees
        main.findViewById(row).performClick();
        return (FragmentActivity) AppHost.runUntilStarted(FragmentActivity.class, 5000);
    }

    @Test
    public void playHistoryComesFromTheCloudByDayAndOpensTheDetail() throws Exception {
        AppHost.startServers();
        int user = account();
        // Playtimes are in seconds. One record is a day old and the other eight days old, so they
        // land in the yesterday group and the more group, and the today group stays gone.
        long yesterday = System.currentTimeMillis() / 1000 - 86400;
        cloud(8080, "/report", user, "action=report&type=online&movieid=2001&subid=7&charge=0&movietiming=600&playtime="
                + yesterday);
        cloud(8080, "/report", user, "action=report&type=online&movieid=1002&subid=3&charge=0&movietiming=60&playtime="
                + (yesterday - 7 * 86400));
        MainActivity main = signedIn();
        AppHost.runUntil(() -> new PlayRecordDao().findAllOrderByUpdatedAt().size() == 2, 10000);

        FragmentActivity page = openRow(main, R.id.my_center_play_record_tv);
        AppHost.run(1500);
        AppHost.screenshot(page, "play_history");
        View yesterdayGroup = page.findViewById(R.id.view_yestoday_grid);
        View moreGroup = page.findViewById(R.id.view_more_grid);
        assertEquals(View.GONE, page.findViewById(R.id.view_today_grid).getVisibility());
        assertEquals(View.VISIBLE, yesterdayGroup.getVisibility());
        assertEquals(View.VISIBLE, moreGroup.getVisibility());

        // The more group holds only the older record, so child 0 is movie 1002.
        GridView grid = (GridView) moreGroup.findViewById(R.id.gv_playrecord);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1002, detail.getIntExtra("id", 0));
        // The reported movietiming of 60 is stored locally as position 60000, a factor of 1000.
        assertEquals(60000, new PlayRecordDao().findByMovieId(1002).get(0).position);

        // edit: a long press picks the older one, delete removes it here and in the cloud
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        page.findViewById(R.id.my_center_playrecord_bottom_tv_deleteSome_ll).performClick();
        AppHost.runUntil(() -> {
            try {
                return !cloud(8080, "/query", user, "size=40").contains("1002");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        // With 1002 deleted the more group is empty and hides, and only the yesterday record is
        // left locally.
        AppHost.runUntil(() -> moreGroup.getVisibility() == View.GONE, 5000);
        assertEquals(1, new PlayRecordDao().findAllOrderByUpdatedAt().size());

        // another device plays 3001 and deletes 2001: after a refresh, "all" picks the one record shown
        cloud(8080, "/report", user, "action=report&type=online&movieid=3001&subid=1&charge=0&movietiming=30");
        cloud(8080, "/delete", user, "movieid=2001");
        // Menu item 102 reloads from the cloud. Because 2001 was deleted remotely, the yesterday
        // group empties and 3001, reported without a playtime, is the only record shown.
        shadowOf(page).clickMenuItem(102);
        AppHost.runUntil(() -> yesterdayGroup.getVisibility() == View.GONE, 5000);
        GridView today = (GridView) page.findViewById(R.id.view_today_grid).findViewById(R.id.gv_playrecord);
        today.getOnItemLongClickListener().onItemLongClick(today, today.getChildAt(0), 0, 0);
        page.findViewById(R.id.my_center_playrecord_bottom_tv_deleteAll_ll).performClick();
        // Select all picks every shown record, so the delete label counts 1.
        assertEquals("删除(1)", ((TextView) page.findViewById(R.id.my_center_playrecord_bottom_tv_deleteSome)).getText().toString());
    }

    @Test
    public void playHistoryDeletesSeveralThenAllOnTheBaseItsConfNames() throws Exception {
        AppHost.startServers();
        int user = account();
        long now = System.currentTimeMillis() / 1000;
        int[] ids = {2001, 1002, 1001, 1003}; // the most recent first
        for (int i = 0; i < ids.length; i++) {
            // Playtimes step back 60 seconds per index, so the order of the ids array is also the
            // display order from newest to oldest.
            cloud(8080, "/report", user, "action=report&type=online&subid=1&charge=0&movietiming=60&movieid=" + ids[i]
                    + "&playtime=" + (now - 60 * (i + 1)));
        }
        // the service moves: its conf names the new base, the old one answers only the conf
        String base = "http://records2.service.example:8080";
        // Clearing configRequested makes the client fetch the conf again. It then sends every
        // later call to the new base, where the cloud queries below also go.
        MyEndpoints.movePlayRecords(base);
        ReflectionHelpers.setStaticField(CloudPlayRecordClient.class, "configRequested", false); // a new process
        MainActivity main = signedIn();
        AppHost.runUntil(() -> new PlayRecordDao().findAllOrderByUpdatedAt().size() == 4, 10000);

        FragmentActivity page = openRow(main, R.id.my_center_play_record_tv);
        GridView grid = (GridView) page.findViewById(R.id.view_today_grid).findViewById(R.id.gv_playrecord);
        AppHost.runUntil(() -> grid.getChildCount() == 4, 5000);
        // several: a long press picks one, a tap another, delete removes both here and in the cloud
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // In edit mode a tap adds a second selection, so children 0 and 1, movies 2001 and 1002,
        // are both deleted.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        page.findViewById(R.id.my_center_playrecord_bottom_tv_deleteSome_ll).performClick();
        AppHost.runUntil(() -> grid.getChildCount() == 2, 5000);
        AppHost.runUntil(() -> {
            try {
                String left = cloud(base, "/query", user, "size=40");
                // The checks are plain substring tests on the JSON body, so the key spelling and
                // quoting must match exactly.
                return left.contains("\"size\":2") && !left.contains("\"movieid\":2001") && !left.contains("\"movieid\":1002");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);

        // all: in edit mode "all" picks every record, delete empties the history and the cloud
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // Select all, then delete, empties both the local list and the cloud, and the empty view
        // replaces the grid.
        page.findViewById(R.id.my_center_playrecord_bottom_tv_deleteAll_ll).performClick();
        page.findViewById(R.id.my_center_playrecord_bottom_tv_deleteSome_ll).performClick();
        AppHost.runUntil(() -> {
            try {
                return cloud(base, "/query", user, "size=40").contains("\"size\":0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        AppHost.runUntil(() -> page.findViewById(R.id.play_record_empty_view).getVisibility() == View.VISIBLE, 5000);
        AppHost.screenshot(page, "play_history_cleared");
        assertEquals(0, new PlayRecordDao().findAllOrderByUpdatedAt().size());
    }

    @Test
    public void favouritesSyncOpenAndDelete() throws Exception {
        AppHost.startServers();
        int user = account();
        // Port 8082 is the favourites cloud, and storetime marks when the item was stored.
        cloud(8082, "/report", user, "action=report&type=online&movieid=1001&subid=1&charge=0&storetime=1000000000");
        MainActivity main = signedIn();
        AppHost.runUntil(() -> new VideoCollectionDao().findAllOrderByUpdatedAt().size() == 1, 10000);

        FragmentActivity page = openRow(main, R.id.my_center_collection_tv);
        GridView grid = (GridView) page.findViewById(R.id.collection_grid_view);
        AppHost.runUntil(() -> grid.getChildCount() == 1, 5000);
        AppHost.screenshot(page, "favourites");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.getIntExtra("id", 0));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // The favourites page uses the same bottom delete button id as the play history page.
        page.findViewById(R.id.my_center_playrecord_bottom_tv_deleteSome_ll).performClick();
        AppHost.runUntil(() -> grid.getChildCount() == 0, 5000);
        AppHost.runUntil(() -> {
            try {
                return !cloud(8082, "/query", user, "size=40").contains("1001");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    @Test
    public void followsShowTheUpdatedBadgeUntilOpened() throws Exception {
        AppHost.startServers();
        int user = account();
        // 2001 gained an episode after it was followed; 2002 did not
        cloud(8083, "/report", user, "action=report&type=online&movieid=2001&subid=1&charge=0&storetime=1000000000");
        cloud(8083, "/report", user, "action=report&type=online&movieid=2002&subid=1&charge=0&storetime=1000000001");
        MainActivity main = signedIn();
        AppHost.runUntil(() -> new VideoFollowDao().findAllOrderByUpdatedAt().size() == 2, 10000);

        FragmentActivity page = openRow(main, R.id.my_center_follow_tv);
        GridView grid = (GridView) page.findViewById(R.id.follow_video_grid_view);
        AppHost.runUntil(() -> grid.getChildCount() == 2, 5000);
        AppHost.screenshot(page, "follows");
        // The grid order is not fixed, so the index of the badged child is found first. It is 0 if
        // child 0 has badge text, otherwise 1.
        int updated = ((TextView) grid.getChildAt(0).findViewById(R.id.updateNotifyView)).getText().length() > 0 ? 0 : 1;
        assertEquals("有更新", ((TextView) grid.getChildAt(updated).findViewById(R.id.updateNotifyView)).getText().toString());
        assertEquals("", ((TextView) grid.getChildAt(1 - updated).findViewById(R.id.updateNotifyView)).getText().toString());

        grid.performItemClick(grid.getChildAt(updated), updated, 0);
        assertEquals(2001, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("id", 0));
        AppHost.runUntil(() -> {
            try {
                // Opening the updated item must clear its notified flag in the cloud.
                return !cloud(8083, "/query", user, "size=40").contains("\"notified\":1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    @Test
    public void signInSyncsAllRecordsIntoTheOpenList() throws Exception {
        AppHost.startServers();
        int user = account();
        // Seeds one record in each of the three clouds before the app starts, so sign-in has to
        // sync all of them.
        cloud(8080, "/report", user, "action=report&type=online&movieid=3001&subid=1&charge=0&movietiming=30");
        cloud(8082, "/report", user, "action=report&type=online&movieid=1003&subid=1&charge=0&storetime=1000000000");
        cloud(8083, "/report", user, "action=report&type=online&movieid=2004&subid=1&charge=0&storetime=1000000000");
        MainActivity main = AppHost.launchToMain();
        // a record played here before signing in stays beside the cloud's
        PlayRecord local = new PlayRecord();
        local.movieId = 1001;
        local.name = "远山的回声";
        // A local play record made before sign-in must survive the sync, which brings the play
        // history to two records.
        new PlayRecordDao().save(local);
        // the play history and follows pages are open too
        FragmentActivity history = openRow(main, R.id.my_center_play_record_tv);
        // Each openRow clicks the my tab on main again, so the three pages stay open one on top of
        // another.
        FragmentActivity follows = openRow(main, R.id.my_center_follow_tv);
        FragmentActivity page = openRow(main, R.id.my_center_collection_tv);
        GridView grid = (GridView) page.findViewById(R.id.collection_grid_view);
        AppHost.run(500);
        assertEquals(0, grid.getChildCount());
        // the page's sign-in banner marks favourites to be synced first (tapped last, after the other pages')
        history.findViewById(R.id.play_recorde_login_tv).performClick();
        follows.findViewById(R.id.collection_login_tv).performClick();
        page.findViewById(R.id.collection_login_tv).performClick();
        // All three banners have been tapped, and the user manager must be in state 2 before
        // sign-in.
        assertEquals(2, UserManager.getInstance().getState());

        // a fresh process has fetched no cloud config yet
        com.alnolia.phone.tab.my.collectionrecord.cloudsync.CloudRecordApi.configFetched = false;
        // Both cloud clients must fetch their config again during this sign-in, which stores the
        // intervals checked at the end.
        com.alnolia.phone.tab.my.follow.cloud.CloudRecordApi.configFetched = false;
        signIn();
        // Favourites reach the open grid, play history reaches two records (cloud plus local), and
        // follows reach one, each page refreshing without being reopened.
        AppHost.runUntil(() -> grid.getChildCount() == 1, 10000);
        AppHost.runUntil(() -> new PlayRecordDao().findAllOrderByUpdatedAt().size() == 2
                && new VideoFollowDao().findAllOrderByUpdatedAt().size() == 1, 10000);
        GridView played = (GridView) history.findViewById(R.id.view_today_grid).findViewById(R.id.gv_playrecord);
        AppHost.runUntil(() -> played.getChildCount() == 2
                && ((GridView) follows.findViewById(R.id.follow_video_grid_view)).getChildCount() == 1, 5000);
        // each cloud keeps its own sync config
        // (read from the preferences AppPrefs holds: it keeps those of the first application of the run)
        Field held = AppPrefs.class.getDeclaredField("prefs");
        held.setAccessible(true);
        // Reads AppPrefs' private prefs field by reflection, since the intervals are checked
        // straight in those preferences.
        SharedPreferences prefs = (SharedPreferences) held.get(AppPrefs.getInstance());
        assertEquals(600, prefs.getInt("collection_interval", 0));
        // The two different values show that each cloud stored its own config under its own key.
        assertEquals(900, prefs.getInt("follow_interval", 0));
    }
}
