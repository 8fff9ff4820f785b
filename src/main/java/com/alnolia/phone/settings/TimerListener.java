/*
 * Callbacks RepeatingTimer delivers on its handler thread: onTick on every tick, and onFinish once
 * when a limited run completes.
 */
package com.alnolia.phone.settings;

public abstract interface TimerListener {
    public abstract void onTick(RepeatingTimer timer);

    public abstract void onFinish(RepeatingTimer timer);
}
