package com.alnolia.phone.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter for search history items
 */
public class SearchRecordAdapter extends SimpleCursorAdapter {

    /**
     * Constructor
     * 
     * @param context The context where the ListView associated with this adapter is
     *        running
     * @param layout resource identifier of a layout file that defines the views for this list
     *        item. The layout file should include at least those named views defined in "to"
     * @param c The database cursor. Can be null if the cursor is not available yet.
     * @param from A list of column names representing the data to bind to the UI.
     * @param to The views that should display column in the "from" parameter. These should all be
     *        TextViews. The first N views in this list are given the values of the first N columns
     *        in the from parameter.
     */
    public SearchRecordAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    public SearchRecordAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
            int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Adds nothing to SimpleCursorAdapter; binding follows the from/to column mapping.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
