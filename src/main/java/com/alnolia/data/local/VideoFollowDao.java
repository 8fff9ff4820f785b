/*
 * Reads and writes followed videos through the BaseDao helpers, keyed by the movie_id column and
 * split by isonline into online (1) and offline (0) rows. Saving inserts the record when it is new
 * and updates it otherwise; an insert stores the returned id on the object. The list queries load
 * every follow ordered by update time. They then enrich each one from PlayRecordDao with one
 * lookup per follow.
 */
package com.alnolia.data.local;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class VideoFollowDao extends BaseDao<VideoFollow> {

	/**
	 * Passed to the BaseDao constructor as its second argument.
	 */
	private static final int		MAX_ROW_COUNT				= 20;
	public static int				OfflineCollectionRecordCount = 0;
	private PlayRecordDao playRecordDao = new PlayRecordDao();

	public VideoFollowDao() {
		super(VideoFollow.class, MAX_ROW_COUNT);
	}
	
	
	/**
	 * Never returns null. When no row matches, it returns a fresh object with only movieId set.
	 */
	public VideoFollow getVideoFollow(int movieId) {
		VideoFollow videoFollow = findByMovieId(movieId);
		if (videoFollow == null) {
			videoFollow = new VideoFollow();
			videoFollow.movieId= movieId;
		}
		return videoFollow;
	}

	public VideoFollow save(VideoFollow videoCollection) {
		return save(videoCollection, null);
	}

	public void deleteByMovieId(long movieId) {
		deleteBy("movie_id", String.valueOf(movieId));
	}

	public VideoFollow findByMovieId(int movieId) {
		return findBy("movie_id", Integer.toString(movieId));
	}

	public void deleteAllOnline() {
		deleteBy("isonline", String.valueOf(1));
	}

	/**
	 * Overwrites lastPlayTime with the play record's updatedAt and position with its position.
	 * Follows without a play record keep their existing values.
	 */
	public List<VideoFollow> findAllWithPlayRecord() {
		List<VideoFollow> result = findAllOrderByUpdatedAt();
		PlayRecord playRecord = null;
		for (VideoFollow videoFollow : result) {
			playRecord = playRecordDao.findBy("movie_id", Integer.toString(videoFollow.movieId));
			if (playRecord != null) {
				videoFollow.lastPlayTime = playRecord.updatedAt;
				videoFollow.position = playRecord.position;
			}
		}
		return result;
	}
	
	/**
	 * Works like the overload above but matches play records on both movie id and the given
	 * isOnline value. newArgs is reused, and only slot 0 changes for each follow.
	 */
	public List<VideoFollow> findAllWithPlayRecord(int isOnline) {
		List<VideoFollow> result = findAllOrderByUpdatedAt();
		PlayRecord playRecord = null;
		String[] newArgs = new String[2];
		newArgs[1] = String.valueOf(isOnline);
		for (VideoFollow videoFollow : result) {
			newArgs[0] = Integer.toString(videoFollow.movieId);
			playRecord = playRecordDao.findBy(new String[] {"movie_id", "isOnline"}, newArgs); 
			if (playRecord != null) {
				videoFollow.lastPlayTime = playRecord.updatedAt;
				videoFollow.position = playRecord.position;
			}
		}
		return result;

	}

	/**
	 * A null sqLiteDatabase, as passed by save(VideoFollow), goes straight on to insert. The
	 * update path never receives it.
	 */
	public VideoFollow save(VideoFollow videoCollection, SQLiteDatabase sqLiteDatabase) {
		if (videoCollection.isNewRecord()) {
			videoCollection.id = insert(videoCollection, sqLiteDatabase);
		} else {
			update(videoCollection);
		}
		return videoCollection;
	}

	/**
	 * Loads every row whose isonline is 0 just to count them, and returns 0 when the query yields
	 * null.
	 */
	public int getOfflineRecordCount() {
		List<VideoFollow> videoFollows = findListBy("isonline", "0");
		int count = 0;
		if (null !=videoFollows) {
			count = videoFollows.size();
		}
		return count;
	}
	
	/**
	 * Calls setUpdateInsertTime(false) before saving and does not restore it, so the setting stays
	 * on this dao instance for later saves.
	 */
	public VideoFollow saveCloudFollowRecord(VideoFollow videoFollow) {
		setUpdateInsertTime(false);
		VideoFollow result = save(videoFollow);
		return result;
	}

}
