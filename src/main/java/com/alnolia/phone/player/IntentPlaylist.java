/*
 * Builds a fixed, in-order list of IntentPlayableItems from the parallel array extras of one
 * Intent and tracks which item is current. The constructor packs each title/url pair into its own
 * Intent, so IntentPlayableItem parses it the same way as a single-item launch. selectItem,
 * getPrevious and getNext then move the index and current fields together. Repeat and shuffle are
 * never on, and needsRefresh reports a pending refresh while part ids were supplied and no network
 * has been seen.
 */
package com.alnolia.phone.player;

import android.content.Intent;

import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.network.NetworkStateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * intent play list
 *
 */
public class IntentPlaylist implements Playlist {
	private List<IntentPlayableItem> items = new ArrayList<IntentPlayableItem>();
	
	private IntentPlayableItem current;
	private int count;
	private int index;
	/**
	 * True only while part ids were supplied and needsRefresh has not yet seen a network; once
	 * cleared it never turns true again.
	 */
	private boolean pending = false;
	
	@Override
	public PlayableItem getCurrent() {
		return getCurrentItem();
	}

	public IntentPlaylist(Intent intent) {
		String[] titles = intent.getStringArrayExtra("TITLE");
		String[] urls = intent.getStringArrayExtra("URL");
		int index = intent.getIntExtra("index", 0);
		int movieId = intent.getIntExtra("MOVIE_ID", 0);
		List<Integer> partIdArray = intent.getIntegerArrayListExtra("movie_part_id");
		List<Integer> movieTypeArray = intent.getIntegerArrayListExtra("movie_type");
		
		pending = (partIdArray != null && partIdArray.size() > 0);
		
		// The titles array sets the loop length, so urls needs at least as many entries. The part
		// id and type lists may be shorter, and items past their end fall back to
		// IntentPlayableItem's defaults (0 and -1).
		for (int i = 0; i < titles.length; i++) {
			Intent i2 = new Intent();
			
			i2.putExtra("TITLE", titles[i]);
			i2.putExtra("URL", urls[i]);
			i2.putExtra("MOVIE_ID", movieId);
			
			if (partIdArray != null && partIdArray.size() > i) {
				i2.putExtra("movie_part_id", (int) partIdArray.get(i));
			}
			
			if (movieTypeArray != null && movieTypeArray.size() > i) {
				i2.putExtra("movie_type", (int) movieTypeArray.get(i));
			}
			
			IntentPlayableItem i3 = new IntentPlayableItem(i2);
			i3.index = i;
			items.add(i3);
		}
		count = items.size();
		// An out-of-range start index leaves current null but is still stored: with 3 items and
		// index 5, getCurrent() returns null and hasNext() is false.
		if (count > 0 && index < count) {
			current = items.get(index);
		}
		this.index = index;
	}
	
	public IntentPlayableItem getCurrentItem() {
		return current;
	}
	
	@Override
	public PlayableItem getPrevious() {
		return hasPrevious() ? selectItem(index - 1) : null;
	}
	
	@Override
	public PlayableItem getNext() {
		return hasNext() ? selectItem(index + 1) : null;
	}
	
	@Override
	public int getCurrentIndex() {
		return index;
	}
	
	public boolean hasPrevious() {
		return count > 1 && index > 0;
	}
	
	@Override
	public boolean hasNext() {
		return count > 1 && index < (count - 1);
	}

	@Override
	public boolean isRepeating() {
		return false;
	}

	@Override
	public boolean isShuffling() {
		return false;
	}

	@Override
	public PlayableItem selectItem(int index) {
		if (index >= 0 && index < count) {
			// Carries the old item's position over to the new one, which requires current to be
			// non-null. With IntentPlayableItem the read is always 0 and the write does nothing.
			int position = current.getPosition();
			this.index = index;
			current = (IntentPlayableItem)getItemAt(index);
			current.setPosition(position);
			return current;
		}
		return null;
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public PlayableItem getItemAt(int index) {
		return (index >= 0 && index < count) ? items.get(index) : null;
	}

	@Override
	public EpisodeList getEpisodeList() {
		EpisodeList list = new EpisodeList();
		list.type = -1;
		list.displayType2 = 0;
		list.label = "";
		return list;
	}
	
	@Override
	public boolean needsRefresh() {
		// Network state is queried only while still pending, so once a call sees a network, every
		// later call returns false without querying again.
		if (pending) {
			pending = !NetworkStateManager.getInstance().isNetworkAvailable();
		}
		
		return pending;
	}
	
}
