/*
 * Loads the search history Cursor off the main thread and delivers it to the loader's client. A
 * load that runs after setDeleteAll first calls delRecord on the history and then reads the
 * records back. deliverResult keeps the latest Cursor and closes the one it replaces.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Async task for Search history
 */
public class SearchRecordLoader extends AsyncTaskLoader<Cursor> {

    private SearchHistory mSearchHistory;
    /**
     * Data from db
     */
    private Cursor mCursor;
     
    /**
     * Static, so one request covers every loader instance; the next background load consumes it.
     */
    static boolean mDeleteAll = false;
    
    public SearchRecordLoader(Context context, SearchHistory searchHistory) {
        super(context);
        mSearchHistory = searchHistory;
    }

    public static void setDeleteAll() {
        mDeleteAll = true;
    }
    /**
     * Load all search records from db
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        
        // Reloads on every start, even when a Cursor is already held.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }

    @Override
    public Cursor loadInBackground() {
        if(mDeleteAll){
            mSearchHistory.delRecord();
            mDeleteAll = false;
        }
        return mSearchHistory.getAllRecords();
    }

    @Override
    public void deliverResult(Cursor data) {
        // After a reset no client is listening, so an incoming Cursor is closed here.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }

        Cursor oldData = mCursor;
        mCursor = data;

        if (isStarted()) {
            // send results
            super.deliverResult(data);
        }

        // The old Cursor is closed only after the new one is delivered, and never when both are
        // the same object.
        if (oldData != null && oldData != data && !oldData.isClosed()) {
            oldData.close();
        }
    }

}
