/*
 * Loads a channel's category data off the main thread and keeps that channel's filter state in one
 * shared instance. loadFilterInfo records the channel type and listener, cancels any running load,
 * and starts a LoadFilterInfoTask. That task fetches the category, sets defaults through
 * prepareCategory, picks the selected values through applyFilterValues, and reports through
 * ChannelDataListener on the main thread unless it was cancelled. selectFilter later runs a
 * background task that marks an index on the matching filter of the stored currentCategory.
 * prepareCategory and applyFilterValues call equals on channelType, so loadFilterInfo must have
 * run first.
 */
package com.alnolia.phone.tab.channel;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.data.Filter.NamedValue;
import com.alnolia.phone.player.PlayerDataMapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChannelDataManager {

    private Category currentCategory;
    private ChannelDataListener loadCallback;
    private NamedValue[] selectedValues;
    private LoadFilterInfoTask loadTask;
    private String channelType;

    // thread pooling Executor
    ExecutorService executor = Executors.newFixedThreadPool(5);

    public static ChannelDataManager instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ChannelDataManager getInstance() {
        if (instance == null) {
            instance = new ChannelDataManager();
        }
        return instance;
    }

    /**
     * onLoadStart comes from onPreExecute and onLoadFinished from onPostExecute, so both run on
     * the main thread; the result passed in is null when the fetch threw.
     */
    public interface ChannelDataListener {
        public void onLoadFinished(Category result);

        public void onLoadStart();
    }

    /**
     * The running task reads the channelType and loadCallback fields when it uses them, not copies
     * taken at start, so a new call here also changes what an older task still in flight sees.
     */
    public void loadFilterInfo(String channel, ChannelDataListener callback) {
        this.channelType = channel;
        this.loadCallback = callback;
        String categoryUrl = DataProxy.getCategoryUrl(channel);
        if (loadTask != null) {
            Log.d("ChannelDataManager", "loadFilterInfo stop task first");
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadFilterInfoTask();
        // On HONEYCOMB and later, a new cached thread pool is created for each call, so the load
        // does not wait behind other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTask.execute(categoryUrl);
        } else {
            // execute the task using the specific executor.
            System.out.println("Executors.newCachedThreadPool()");
            loadTask.executeOnExecutor(Executors.newCachedThreadPool(),
                    categoryUrl);
        }
    }

    public class LoadFilterInfoTask extends
            AsyncTask<String, Void, Category> {

        @Override
        protected void onPreExecute() {
            Log.d("AsyncLoadFilterInfo", "AsyncLoadFilterInfo");
            super.onPreExecute();
            if (loadCallback != null) {
                loadCallback.onLoadStart();
            }
        }

        @Override
        protected Category doInBackground(String... params) {
            Category result = loadCategory(params);
            return result;
        }

        @Override
        protected void onPostExecute(Category result) {
            deliverResult(result);
        }

        protected Category loadCategory(String... params) {
            Log.d("AsyncLoadFilterInfo", "doInBackground");
            Category category = null;
            try {
                // Only the "vip" channel goes through PlayerDataMapper.toCategory; every other
                // channel gets its Category straight from DataProxy.
                if ("vip".equals(channelType)) {
                    category = PlayerDataMapper.toCategory(DataProxy.getInstance()
                            .getVipCategory(params[0]));
                } else {
                    category = DataProxy.getInstance().getCategory(params[0]);
                }
                // A task cancelled during the fetch returns its category without touching
                // currentCategory or selectedValues.
                if (!isCancelled()) {
                    prepareCategory(category);
                    applyFilterValues(category);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return category;
        }

        protected void deliverResult(Category result) {
            Log.d("AsyncLoadFilterInfo", "onPostExecute");
            
            // The listener is read at delivery time, so it is the one passed to the most recent
            // loadFilterInfo call.
            if (!isCancelled()) {
                if (loadCallback != null) {
                    loadCallback.onLoadFinished(result);
                } else {
                    Log.d("onPostExecute", "mLoadCallBack == null");
                }

            } else {
                Log.d("onPostExecute", "isCancelled");
            }

        }
    }

    /**
     * Takes the values of the first filter named "category" for vip, "content" for 1080, or
     * "genre" for any other channel. If no filter matches, selectedValues keeps the values from an
     * earlier load.
     */
    public void applyFilterValues(Category category) {
        if (category != null) {
            for (Filter filter : category.filters) {
                if (channelType.equals("vip")) {
                    if (filter.name.equals("category")) {
                        setSelectedValues(filter.values);
                        return;
                    }
                } else if (channelType.equals("1080")) {
                    if (filter.name.equals("content")) {
                        setSelectedValues(filter.values);
                        return;
                    }
                } else {
                    if (filter.name.equals("genre")) {
                        setSelectedValues(filter.values);
                        return;
                    }
                }
            }
        }
    }

    public NamedValue[] getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(NamedValue[] values) {
        this.selectedValues = values;
    }

    public Category getCurrentCategory() {
        return currentCategory;
    }

    /**
     * Stores the category as current even when it is null. For vip, the first order value becomes
     * the default, so orders.values must not be empty. For movie, inside the first "status" filter
     * only the value "zp" is marked default and every other value is cleared.
     */
    public void prepareCategory(Category category) {
        this.currentCategory = category;
        if (this.currentCategory != null) {
            if (channelType.equals("vip")) {
                if (this.currentCategory.orders != null) {
                    this.currentCategory.orders.values[0].defaults = true;
                }
            } else if (channelType.equals("movie")) {
                if (this.currentCategory.filters != null) {
                    for (Filter filter : this.currentCategory.filters) {
                        if (filter.name.equals("status")) {
                            for (NamedValue value : filter.values) {
                                if (value.value.equals("zp")) {
                                    value.defaults = true;
                                } else {
                                    value.defaults = false;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The index is passed as a String because the task's parameters are Strings; applySelection
     * parses it back.
     */
    public void selectFilter(String itemType, int selectedIndex) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new SetSelectedFilterTask().execute(itemType,
                    String.valueOf(selectedIndex));
        } else {
            new SetSelectedFilterTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, itemType,
                    String.valueOf(selectedIndex));
        }
    }

    public class SetSelectedFilterTask extends
            AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            return applySelection(params);
        }

        protected Void applySelection(String... params) {
            String type = params[0];
            // params[1] always comes from String.valueOf(int) in selectFilter, so parsing it
            // succeeds.
            int index = Integer.valueOf(params[1]);
            applySelectedFilter(type, index);
            return null;
        }
    }

    /**
     * Runs on a background thread and changes the shared currentCategory. Filters are checked in
     * array order and the first match wins. The "genre" test has no type condition, so with type
     * "1080" and filters [genre, content] the genre filter receives the index.
     */
    private void applySelectedFilter(String type, int index) {
        if (currentCategory != null) {
            if (currentCategory.filters != null) {
                for (int i = 0; i < currentCategory.filters.length; i++) {
                    Filter filter = currentCategory.filters[i];
                    if (type.equals("1080") && filter.name.equals("content")) {
                        filter.setSelectedValue(index);
                        return;
                    }
                    // the vip index is shifted by one entry
                    if (type.equals("vip") && filter.name.equals("category")) {
                        filter.setSelectedValue(index - 1);
                        return;
                    }
                    if (filter.name.equals("genre")) {
                        filter.setSelectedValue(index);

                        return;
                    }

                }
            }
        }
    }

}
