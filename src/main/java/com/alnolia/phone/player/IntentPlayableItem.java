/*
 * Wraps the extras of a single Intent as a PlayableItem. The constructor copies the title, URL,
 * file size, movie id, part id and movie type once, and the getters hand those values back
 * unchanged. The remaining interface methods return fixed values (position 0, not downloading, not
 * offline, not cached, supported, zero duration, no download info) or do nothing, so the item
 * keeps no playback state of its own.
 */
package com.alnolia.phone.player;

import android.content.Intent;

import com.alnolia.data.local.DownloadVideoInfo;

import java.util.Set;

/**
 * intent item
 *
 */
public class IntentPlayableItem implements PlayableItem {
	private String title = null;
	private String url = null;
	private long fileSize;
	public int movieId;
	/**
	 * Set by IntentPlaylist right after construction to the item's position in its list; stays 0
	 * for a standalone item.
	 */
	public int index = 0;
	public int partId;
	public int movieType;
	
	/**
	 * A null intent leaves title and url null and the numbers at their field defaults, so
	 * movieType is then 0, whereas an intent that merely lacks the extra yields -1.
	 */
	public IntentPlayableItem(Intent intent) {
		if (intent != null) {
			title = intent.getStringExtra("TITLE");
			url = intent.getStringExtra("URL");
			fileSize = intent.getLongExtra("file_size", 0);
			movieId = intent.getIntExtra("MOVIE_ID", 0);
			partId = intent.getIntExtra("movie_part_id", 0);
			movieType = intent.getIntExtra("movie_type", -1);
		}
	}
	
	@Override
	public int getPosition() {
		return 0;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	public String getName() {
		return title;
	}

	@Override
	public boolean isDownloading() {
		return false;
	}

	@Override
	public String getUrl(int type) {
		return url;
	}
	
	@Override
	public String getStreamUrl() {
		return url;
	}

	@Override
	public void prepare() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isOffline() {
		return false;
	}

	@Override
	public DownloadVideoInfo getDownloadInfo() {
		return null;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public void setPosition(int position) {
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public Set<Integer> getPartIds() {
		return null;
	}

	@Override
	public boolean isCached() {
		return false;
	}

	@Override
	public int getMovieId() {
		return movieId;
	}

	@Override
	public int getPartId() {
		return partId;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public int getMovieType() {
		return movieType;
	}

	@Override
	public long getDuration() {
		return 0;
	}

}
