/*
 * Routes named string events to listeners registered for that name, through a lazily created
 * shared instance. register and unregister change the name-to-list map under its lock. post copies
 * the matching list under the lock and calls the listeners outside it, so a listener can register
 * or unregister during delivery without affecting the current round.
 */
package com.alnolia.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventBus {

    private static EventBus instance;
    protected Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void post(Object source, String event) {
        new StringBuilder().append(source.toString()).
                append(" fires event: ").append(event);

        List<EventListener> currentListeners;

        synchronized (listeners) {
            List<EventListener> toListeners = listeners.get(event);
            if (toListeners == null) {
                return;
            } else {
                // make copy of el list
                currentListeners = new ArrayList<EventListener>(toListeners);
            }
        }

        for (EventListener listener : currentListeners)
            if (listener != source)
                listener.onEvent(source, event);
    }

    public void register(EventListener listener, String event) {
        synchronized (listeners) {
            List<EventListener> toListeners = listeners.get(event);
            if (toListeners == null) {
                toListeners = new LinkedList<EventListener>();
                listeners.put(event, toListeners);
            }
            // Duplicates are ignored, so each listener gets at most one call for each post of an
            // event.
            if (!toListeners.contains(listener)) {
                toListeners.add(listener);
            }
        }
    }

    public void unregister(EventListener listener, String event) {
        synchronized (listeners) {
            List<EventListener> toListeners = listeners.get(event);
            if (toListeners != null) {
                toListeners.remove(listener);
                // Empty lists are dropped so that post returns early for names that have no
                // listeners.
                if (toListeners.size() == 0) {
                    listeners.remove(event);
                }
            }
        }
    }
}
