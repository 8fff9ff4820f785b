/*
 * Turns the cinema home response into list rows of up to three movies each, for a ListView.
 * setHome walks the new-release list, the hot ranking and every extra module in that order, and
 * addMovieRows cuts each one into rows, flagging the first row of each group so it shows a title.
 * getView then hands each row's movies to a reused CinemaHomeItemView slot by slot, sized once
 * from the three-column dimensions worked out in the constructor.
 */
package com.alnolia.phone.cinema.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnolia.phone.cinema.info.InfoCinemaHome;
import com.alnolia.phone.cinema.info.InfoCinemaHomeExtra;
import com.alnolia.phone.cinema.info.InfoCinemaHomeMovie;
import com.alnolia.phone.cinema.view.CinemaHomeItemView;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class CinemaHomeListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Flat list of rows across all groups, in the order setHome adds them; a ListView position
     * indexes straight into it.
     */
    private List<MovieRow> rows;

    private int itemWidth;
    private int itemHeight;

    public CinemaHomeListAdapter(Context context) {
        this.context = context;
        this.rows = new ArrayList<>();

        // The slot size is worked out once here and applied to every item view the adapter
        // creates, so all rows share one column width and height.
        ImageSizer sizer = new ImageSizer(context);
        int[] sizes = sizer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_3_width,
                R.dimen.tab_hot_listview_child_grid_3_height, 3);
        itemWidth = sizes[0];
        itemHeight = sizes[1];
    }

    /**
     * Appends to any rows already held, so calling it twice lists the same movies twice; notifying
     * the list of the change is left to the caller.
     */
    public void setHome(InfoCinemaHome data) {
        addMovieRows(data.data.newRelease, "");
        addMovieRows(data.data.hotVodRank, "");
        // modules may be missing or empty, unlike the two fixed lists, which are used as they
        // stand.
        if (null != data.data.modules
                && data.data.modules.length > 0) {
            for (InfoCinemaHomeExtra extra : data.data.modules) {
                addMovieRows(extra.movies, extra.moduleName);
            }
        }
    }

    /** 每三部影片一行，组内第一行显示组标题 */
    private void addMovieRows(InfoCinemaHomeMovie[] array, String groupTitle) {
        int idx = 0;
        MovieRow row = null;
        // Local to each call, so every group flags its own first row rather than only the first
        // group in the list.
        boolean first = false;
        for (InfoCinemaHomeMovie movie : array) {
            if (idx >= 3) {
                idx = 0;
            }
            if (idx == 0) {
                row = new MovieRow();
                row.movies = new ArrayList<>();
                if (!first) {
                    row.isGroupStart = true;
                    first = true;
                }
                rows.add(row);
            }
            // Each movie carries its group's title so the row view can read the heading from the
            // first movie of a group-start row.
            movie.groupTitle = groupTitle;
            row.movies.add(movie);
            idx++;
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Views are created with the slot size only once; a recycled view already has it and is just
     * rebound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CinemaHomeItemView view;
        if (convertView == null) {
            view = new CinemaHomeItemView(context);
            view.setChildSize(itemWidth, itemHeight);
            convertView = view;
        } else {
            view = (CinemaHomeItemView)convertView;
        }
        MovieRow row = rows.get(position);
        // Slots with no movie get null, which hides them, so a short last row (for example 1
        // movie) leaves two empty gaps instead of showing stale movies from a recycled view.
        if (row.movies.size() > 2) {
            view.bindItem(row.movies.get(0), 0, row.isGroupStart);
            view.bindItem(row.movies.get(1), 1, row.isGroupStart);
            view.bindItem(row.movies.get(2), 2, row.isGroupStart);
        } else if(row.movies.size() > 1) {
            view.bindItem(row.movies.get(0), 0, row.isGroupStart);
            view.bindItem(row.movies.get(1), 1, row.isGroupStart);
            view.bindItem(null, 2, row.isGroupStart);
        } else if(row.movies.size() > 0) {
            view.bindItem(row.movies.get(0), 0, row.isGroupStart);
            view.bindItem(null, 1, row.isGroupStart);
            view.bindItem(null, 2, row.isGroupStart);
        }  else {
            view.bindItem(null, 0, row.isGroupStart);
            view.bindItem(null, 1, row.isGroupStart);
            view.bindItem(null, 2, row.isGroupStart);
        }
        return convertView;
    }

    /**
     * One list row: up to three movies, plus whether the group title should show above it.
     */
    class MovieRow {

        ArrayList<InfoCinemaHomeMovie> movies;
        boolean isGroupStart;

    }
}
