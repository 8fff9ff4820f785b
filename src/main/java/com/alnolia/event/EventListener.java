/*
 * EventBus calls this callback with the posting source and the event name.
 */
package com.alnolia.event;

public interface EventListener {

    public void onEvent(Object object, String event);
}
