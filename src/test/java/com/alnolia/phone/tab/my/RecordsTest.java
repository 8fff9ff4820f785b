package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.user.UserManager;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Play history, favourites and follows with their clouds, reached from the my tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {

    /** What another device of the same user sends to a record cloud. */
    static String cloud(int port, String request, int userId, String params) throws Exception {
        URL url = new URL("http://" + (port == 8080 ? "records.service.example" : port == 8082
                ? "history.cloudsync.example" : "history.cloud.example") + ":" + port + request
                + "?userid=" + userId + "&sessionid=pad&devicetype=pad&" + params);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static MainActivity signedIn(int userId) throws Exception {
        MainActivity main = AppHost.launchToMain();
        UserManager.getInstance().login("reader", "secret");
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn(), 10000);
        return main;
    }

    static FragmentActivity openRow(MainActivity main, int row) {
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(300);
        main.findViewById(row).performClick();
        return (FragmentActivity) AppHost.runUntilStarted(FragmentActivity.class, 5000);
    }

    @Test
    public void playHistoryComesFromTheCloudByDayAndOpensTheDetail() throws Exception {
        AppHost.startServers();
        int user = XLUserUtil.addAccount("reader", "secret");
        long yesterday = System.currentTimeMillis() / 1000 - 86400;
        cloud(8080, "/report", user, "action=report&type=online&movieid=2001&subid=7&charge=0&movietiming=600&playtime="
                + yesterday);
        cloud(8080, "/report", user, "action=report&type=online&movieid=1002&subid=3&charge=0&movietiming=60&playtime="
                + (yesterday - 7 * 86400));
        MainActivity main = signedIn(user);
        AppHost.runUntil(() -> new PlayRecordDao().findAllOrderByUpdatedAt().size() == 2, 10000);

        FragmentActivity page = openRow(main, R.id.my_center_play_record_tv);
        AppHost.run(1500);
        AppHost.screenshot(page, "play_history");
        View yesterdayGroup = page.findViewById(R.id.view_yestoday_grid);
        View moreGroup = page.findViewById(R.id.view_more_grid);
        assertEquals(View.GONE, page.findViewById(R.id.view_today_grid).getVisibility());
        assertEquals(View.VISIBLE, yesterdayGroup.getVisibility());
        assertEquals(View.VISIBLE, moreGroup.getVisibility());

        GridView grid = (GridView) moreGroup.findViewById(R.id.gv_playrecord);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1002, detail.getIntExtra("id", 0));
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
        AppHost.runUntil(() -> moreGroup.getVisibility() == View.GONE, 5000);
        assertEquals(1, new PlayRecordDao().findAllOrderByUpdatedAt().size());
    }
}
