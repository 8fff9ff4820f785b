/*
 * Mutable holder for one video shown in the floating player: a video id to look details up by,
 * plus the play URL, display level, movie ids, title and type, which FloatVideoManager fills in
 * once details load. Accessors store and return values without checks.
 */
package com.cyvolio.kankan.player.floatview;

public class FloatVideoData {
	public enum VideoStream {
		NETWORK, LOCAL
	}

	private String videoId;
	/**
	 * An empty play URL makes FloatVideoManager.resolve fetch details by video id; a non-empty one
	 * is reported ready as it is.
	 */
	private String playUrl;
	private int displayLevel;
	private String movieId;
	private String subMovieId;
	private String title;
	private int movieType;

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public int getDisplayLevel() {
		return displayLevel;
	}

	public void setDisplayLevel(int displayLevel) {
		this.displayLevel = displayLevel;
	}

	public String getMovieId() {
		return movieId;
	}

	public void setMovieId(String movieId) {
		this.movieId = movieId;
	}

	public String getSubMovieId() {
		return subMovieId;
	}

	public void setSubMovieId(String subMovieId) {
		this.subMovieId = subMovieId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getMovieType() {
		return movieType;
	}

	public void setMovieType(int movieType) {
		this.movieType = movieType;
	}

}
