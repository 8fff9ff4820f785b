/*
 * Checks the EventBus singleton: a listener registered for one event name receives the source and
 * name of matching posts only, is skipped when it posts itself, and hears nothing once
 * unregistered.
 */
package com.alnolia.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventBusTest {

    @Test
    public void registeredListenerGetsEventsUntilUnregistered() {
        final List<Object> received = new ArrayList<Object>();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(Object source, String event) {
                received.add(source);
                received.add(event);
            }
        };
        Object source = new Object();
        EventBus bus = EventBus.getInstance();
        bus.register(listener, "sync_data_finish");

        bus.post(source, "sync_data_finish");
        // A post under a different event name must not reach the listener.
        bus.post(source, "sdcard_change");
        // a listener never hears its own events
        bus.post(listener, "sync_data_finish");
        // Two entries mean exactly one delivery, that of the first post.
        assertEquals(2, received.size());
        assertEquals(source, received.get(0));
        assertEquals("sync_data_finish", received.get(1));

        bus.unregister(listener, "sync_data_finish");
        bus.post(source, "sync_data_finish");
        assertEquals(2, received.size());
    }
}
