/*
 * Declares what the player needs from one playable entry: title and name, stream or typed URL,
 * movie and part ids and type, download and cache state, a playback position, and a prepare/stop
 * lifecycle.
 */
package com.alnolia.phone.player;

import com.alnolia.data.local.DownloadVideoInfo;

import java.util.Set;

public interface PlayableItem {
	public int getPosition();
	public void setPosition(int position);
	public int getIndex();
	public String getTitle();
	public String getName();
	
	public boolean isDownloading();
	public String getUrl(int type);
	public String getStreamUrl();
	public void prepare();
	public void stop();

	public boolean isOffline();
	public DownloadVideoInfo getDownloadInfo();
	public Set<Integer> getPartIds();
	public boolean isCached();

	public int getMovieId();
	public int getPartId();
	public boolean isSupported();
	public int getMovieType();
	
	public long getDuration();
}
