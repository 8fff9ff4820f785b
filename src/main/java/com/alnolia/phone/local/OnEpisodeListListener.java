/*
 * Callback that receives a loaded EpisodeList through onEpisodesLoaded.
 */
package com.alnolia.phone.local;

import com.alnolia.phone.data.EpisodeList;

public interface OnEpisodeListListener {
	
	void onEpisodesLoaded(EpisodeList episodeList);

}
