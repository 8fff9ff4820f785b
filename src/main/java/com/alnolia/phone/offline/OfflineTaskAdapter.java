/*
 * Backs the offline ListView with a list of tasks, creating OfflineItemView rows and rebinding
 * recycled ones. setTasks replaces the list with the caller's list, and appendTasks adds to the
 * current one. The fragment calls notifyDataSetChanged after either.
 */
package com.alnolia.phone.offline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvolio.common.lixian.XLLixianTask;

import java.util.ArrayList;

public class OfflineTaskAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<XLLixianTask> tasks;

    private VideoUrlFetcher.PlayCallback listener;

    private String savePath;

    public OfflineTaskAdapter(Context context, VideoUrlFetcher.PlayCallback listener, String savePath) {
        this.context = context;
        this.tasks = new ArrayList<XLLixianTask>();
        this.listener = listener;
        this.savePath = savePath;
    }

    /**
     * Keeps the given list object itself, so later appendTasks calls add to that same list.
     */
    public void setTasks(ArrayList<XLLixianTask> tasks) {
        this.tasks = tasks;

        onTasksChanged(tasks);
    }

    public void appendTasks(ArrayList<XLLixianTask> tasks) {
        this.tasks.addAll(tasks);

        onTasksChanged(this.tasks);
    }

    public ArrayList<XLLixianTask> getTasks() {
        return this.tasks;
    }

    private void onTasksChanged(ArrayList<XLLixianTask> tasks) {

    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row is rebound below to the task at this position.
        if (convertView == null) {
            view = new OfflineItemView(context, listener);
        } else {
            view = convertView;
        }

        ((OfflineItemView) view).bind(tasks.get(position), savePath);

        return view;
    }
}
