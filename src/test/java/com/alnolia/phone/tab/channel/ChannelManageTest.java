/*
 * Opens the subscription screen twice from the main screen and reads the subscriptions back from
 * DefineChannelDao after each step. The first pass ticks cells 0 and 2 and confirms with OK. The
 * second pass sees those ticks restored, and unticking one updates the database at once.
 */
package com.alnolia.phone.tab.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;

import com.alnolia.data.local.DefineChannelDao;
import com.alnolia.data.local.DefineChannelInfo;
import com.alnolia.phone.AppHost;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Channel subscription: the subscribable channels, subscribe and unsubscribe kept in the database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelManageTest {

    private static GridView open(android.app.Activity from) {
        ChannelManage screen = (ChannelManage) AppHost.start(new Intent(from, ChannelManage.class));
        GridView grid = (GridView) screen.findViewById(R.id.channel_manage_gridview);
        // More than two cells must be laid out, because cells up to index 2 are tapped.
        AppHost.runUntil(() -> grid.getChildCount() > 2, 10000);
        return grid;
    }

    private static boolean checked(GridView grid, int position) {
        // The index is a child index, which matches the position only while the grid is
        // unscrolled.
        return ((CheckBox) grid.getChildAt(position).findViewById(R.id.channel_check)).isChecked();
    }

    private static List<String> saved() {
        List<String> titles = new ArrayList<String>();
        for (DefineChannelInfo info : new DefineChannelDao().find()) {
            titles.add(info.title);
        }
        return titles;
    }

    @Test
    public void subscribeAndUnsubscribeAreKept() throws Exception {
        android.app.Activity main = AppHost.launchToMain();
        GridView grid = open(main);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        AppHost.run(200);
        // The OK button lies outside the grid, so it is found from the root view.
        grid.getRootView().findViewById(R.id.text_ok).performClick();
        // The saved titles follow the order of the ticked cells.
        assertEquals(List.of("电视剧", "综艺"), saved());

        grid = open(main);
        assertTrue(checked(grid, 0) && !checked(grid, 1) && checked(grid, 2));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The untick is stored at once, without OK.
        assertEquals(List.of("综艺"), saved());
    }
}
