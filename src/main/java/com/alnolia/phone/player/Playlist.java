package com.alnolia.phone.player;

import com.alnolia.phone.data.EpisodeList;

/**
 * play list
 *
 */
public interface Playlist {
	/**
	 * get current playable item.
	 * 
	 * returns null if there isn't any item
	 * 
	 * @return current playable item or null
	 */
	public PlayableItem getCurrent();
	
	/**
	 * select specific play item.
	 * 
	 * @param index selected item index
	 * @return selected item or null
	 */
	public PlayableItem selectItem(int index);
	
	/**
	 * @param index play item index
	 * @return playable item or null
	 */
	public PlayableItem getItemAt(int index);
	
	/**
	 * get previous playable item
	 * 
	 * returns null if there isn't any item
	 * 
	 * @return previous playable item or null
	 */
	public PlayableItem getPrevious();
	
	/**
	 * get next playable item
	 * 
	 * returns null if there is no next item.
	 * 
	 * @return next playable item or null
	 */
	public PlayableItem getNext();
	
	/**
	 * get current item index
	 */
	public int getCurrentIndex();
	
	/**
	 * @return true if there is unwatched playable items
	 */
	public boolean hasNext();
	
	/**
	 * @return true if repeating all items or false if not
	 */
	public boolean isRepeating();
	
	/**
	 * @return true if the order of items is shuffled or false
	 * if in order
	 */
	public boolean isShuffling();

	/**
	 * @return get playable items count
	 */
	public int getCount();

	/**
	 * Episode metadata behind this playlist, used by callers for type and display info.
	 */
	EpisodeList getEpisodeList();
	
	/**
	 * @return playlist needs to be refreshed.
	 */
	public boolean needsRefresh();
}
