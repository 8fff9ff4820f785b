/*
 * Callbacks reporting an item moved between positions, or an item removed.
 */
package com.alnolia.phone.tab.channel;

public interface ChannelMoveListener {
    public void onItemMove(int from, int to);

    public void onItemRemove(int which);
}
