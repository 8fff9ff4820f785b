/*
 * Playlist over one EpisodeList that holds the current index and an EpisodeItem2 built for it. The
 * mode field picks the episodes array (0) or ph_episodes (1); any other value makes every index
 * invalid and the count 0. Moving to another episode builds a fresh item at part 0 and reapplies
 * the old item's profile through setPosition, so the nearest available profile is kept.
 */
package com.alnolia.phone.player;

import com.alnolia.phone.data.EpisodeList;

/**
 * 分集列表
 */
public class EpisodePlayer implements Playlist {
	/**
	 * The constructor always builds its first item with the initial 0; a value set later affects
	 * only the checks and items that come after it.
	 */
	public int mode = 0; //0: episodes，1: ph_episodes
	private EpisodeList episodeList;
	private boolean autoPlay;
	private boolean loop;
	private int index;
	private EpisodeItem2 currentItem;

	private static int MODE_EPISODES = 0;
	private static int MODE_PH_EPISODES = 1;
	
	@Override
	public PlayableItem getCurrent() {
		return getCurrentItem();
	}

    @Override
    public PlayableItem selectItem(int sourceIndex) {
        return moveTo(sourceIndex);
    }
    
	/**
	 * A null session leaves the list and the current item null and the index at 0.
	 */
	public EpisodePlayer(PlaybackSession session) {
		if (session != null) {
			this.index = session.getEpisodeIndex();
			this.episodeList = session.getEpisodes();
			this.autoPlay = session.autoPlay;
			this.loop = session.resumed;
			this.currentItem = createItem(this.index,session.getSourceIndex());
		}
	}
    public EpisodeItem2 getCurrentItem() {
        return currentItem;
    }
	/**
	 * Returns the current item unchanged when no previous episode exists. Otherwise the profile is
	 * read before currentItem is replaced.
	 */
	@Override
	public PlayableItem getPrevious() {
		PlayableItem result = null;
		if (hasPrevious()) {
            int pos = currentItem.getPosition();
			this.index--;
			this.currentItem = createItem(this.index,0);
			this.currentItem.setPosition(pos);
			result = this.currentItem;
		} else {
			result = this.currentItem;
		}
		return result;
	}
	
    /**
     * Same as getPrevious but forward; at the last episode the current item comes back unchanged.
     */
    @Override
    public PlayableItem getNext() {
        PlayableItem result = null;
        if (hasNext()) {
            int pos = currentItem.getPosition();
            this.index++;
            this.currentItem = createItem(this.index,0);
            this.currentItem.setPosition(pos);
            result = this.currentItem;
        } else {
            result = this.currentItem;
        }
        return result;
    }

	@Override
	public int getCurrentIndex() {
		return index;
	}

	public boolean hasPrevious() {
		return episodeList != null && index > 0;
	}

	@Override
	public boolean hasNext() {
		boolean hasNext = true;
		if (mode == MODE_EPISODES) {
			if (episodeList == null || index + 1 >= episodeList.episodes.length) {
				hasNext = false;
			}
		} else if (mode == MODE_PH_EPISODES) {
			if (episodeList == null || index + 1 >= episodeList.ph_episodes.length) {
				hasNext = false;
			}
		} else {
			hasNext = false;
		}
		return hasNext;
	}
	
	/**
	 * 
	 * @param index 第几集
	 * @param partIndex 集对应的片子的第几节
	 */
	private EpisodeItem2 createItem(int index,int partIndex) {
		return isValidIndex(index) ? new EpisodeItem2(episodeList, index,partIndex,mode) : null;
	}

	@Override
	public boolean isRepeating() {
		return autoPlay;
	}

	@Override
	public boolean isShuffling() {
		return loop;
	}

	/**
	 * An invalid index returns null and leaves index and currentItem untouched.
	 */
	public EpisodeItem2 moveTo(int newIndex) {
		EpisodeItem2 result;
		if (isValidIndex(newIndex)) {
			int pos = currentItem.getPosition();
			this.index = newIndex;
			this.currentItem = createItem(this.index,0);
			this.currentItem.setPosition(pos);
			result = this.currentItem;
		} else {
			result = null;
		}
		return result;
	}

	@Override
	public int getCount() {
		int n = 0;
		if (mode == MODE_EPISODES) {
			n = episodeList == null ? 0 : episodeList.episodes.length;
		} else if (mode == MODE_PH_EPISODES) {
			n = episodeList == null ? 0 : episodeList.ph_episodes.length;
		}
		return n;
	}

	/**
	 * Builds a detached item that carries the current profile, without changing index or
	 * currentItem.
	 */
	@Override
	public PlayableItem getItemAt(int position) {
		PlayableItem result;

		if (isValidIndex(position)) {
			int pos = currentItem.getPosition();
			result = createItem(position,0);
			result.setPosition(pos);
		} else {
			result = null;
		}

		return result;
	}

	@Override
	public boolean needsRefresh() {
		// 点播不做刷新
		return false;
	}

    @Override
    public EpisodeList getEpisodeList() {
        return episodeList;
    }
	/**
	 * The valid range is 0 to length-1 of the mode's array, so 0 to 9 for ten episodes; unknown
	 * modes reject every index.
	 */
	private boolean isValidIndex(int position) {
		boolean result = true;
		if (mode == MODE_EPISODES) {
			if (position <= -1 || position >= episodeList.episodes.length) {
				result = false;
			}
		} else if (mode == MODE_PH_EPISODES) {
			if (position <= -1 || position >= episodeList.ph_episodes.length) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

}
