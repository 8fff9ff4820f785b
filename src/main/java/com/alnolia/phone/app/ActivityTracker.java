/*
 * Keeps a process-wide record of live activities so they can all be closed at once. Activities
 * join through register and leave through unregister; finishAll walks the set, tells any
 * KankanActivity to skip its exit animation, finishes each one and then empties the map.
 */
package com.alnolia.phone.app;

import android.app.Activity;

import com.alnolia.phone.KankanActivity;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class ActivityTracker {

    private static ActivityTracker instance = null;

    private Map<Activity, Boolean> activities = null;

    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    private ActivityTracker() {
        // Keys are held weakly, so an activity that is never unregistered drops out once it is
        // collected; the Boolean values carry no meaning.
        activities = new WeakHashMap<Activity, Boolean>();
    }

    public void register(Activity activity) {
        activities.put(activity, true);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }

    public Map<Activity, Boolean> getActivities(){
        return activities;
    }

    public void finishAll() {
        Iterator<Activity> it = activities.keySet().iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            if (activity instanceof KankanActivity) {
                ((KankanActivity) activity).setSkipExitAnimation(true);
            }
            activity.finish();
        }
        activities.clear();
    }
}
