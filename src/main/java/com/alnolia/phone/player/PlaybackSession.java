/*
 * Holds one process-wide playback context: an episode list, the chosen episode and source indices,
 * and resumed and autoPlay flags. Each static start method creates the shared instance on first
 * use and then resets every field, so a later start overwrites the earlier session rather than
 * adding another. The flags stay false unless the chosen start variant sets them. getInstance
 * returns null until some start method has run, and unlike the start methods it is not
 * synchronized.
 */
package com.alnolia.phone.player;

import com.alnolia.phone.data.EpisodeList;

public class PlaybackSession {
	private EpisodeList episodes;
	private int episodeIndex;
	private int sourceIndex;
	
	public boolean resumed;
	public boolean autoPlay;

	private static PlaybackSession instance = null;
	
	public static synchronized void start(EpisodeList episodes, int episodeIndex,
			int sourceIndex) {
		if (instance == null) {
			instance = new PlaybackSession();
		}
		
		instance.init(episodes, episodeIndex, sourceIndex);
	}
	
	public static synchronized void startAutoPlay(EpisodeList episodes, int episodeIndex,
			int sourceIndex, boolean autoPlay) {
		if (instance == null) {
			instance = new PlaybackSession();
		}
		
		instance.initAutoPlay(episodes, episodeIndex, sourceIndex, autoPlay);
	}
	
	public static synchronized void startWithOptions(EpisodeList episodes, int episodeIndex,
			int sourceIndex, boolean autoPlay, boolean resumed) {
		if (instance == null) {
			instance = new PlaybackSession();
		}
		
		instance.initWithOptions(episodes, episodeIndex, sourceIndex, autoPlay, resumed);
	}
	
	public static PlaybackSession getInstance() {
		return instance;
	}
	
	public EpisodeList getEpisodes() {
		return episodes;
	}
	
	public int getEpisodeIndex() {
		return episodeIndex;
	}

	public int getSourceIndex() {
		return sourceIndex;
	}
	
	/**
	 * Clears both flags so values from a previous session do not carry into the new one; the other
	 * init variants call this first and then set their flags.
	 */
	private void init(EpisodeList episodes, int episodeIndex, int sourceIndex) {
		this.episodes = episodes;
		this.episodeIndex = episodeIndex;
		this.sourceIndex = sourceIndex;

		autoPlay = false;
		resumed = false;
	}
	
	private void initAutoPlay(EpisodeList episodes, int episodeIndex,
			int sourceIndex, boolean autoPlay) {
		init(episodes, episodeIndex, sourceIndex);
		
		this.autoPlay = autoPlay;
	}
	
	private void initWithOptions(EpisodeList episodes, int episodeIndex,
			int sourceIndex, boolean autoPlay, boolean resumed) {
		init(episodes, episodeIndex, sourceIndex);
		
		this.resumed = resumed;
		this.autoPlay = autoPlay;
	}
}
