/*
 * Holds one followed video as a table row, with DbField annotations giving each stored field its
 * column name, SQL type and non-null flag. The url, bitrate, lastPlayTime and position fields
 * carry no annotation. VideoFollowDao fills lastPlayTime and position from a matching play record
 * after loading. Equality depends on movieId alone.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class VideoFollow extends BaseInfo {
	/**
	 * The movie_id column is the key that VideoFollowDao uses to find and delete rows.
	 */
	@DbField(isNull = false, name = "movie_id", type = DataType.INTEGER)
	public int				movieId;
	@DbField(isNull = false, type = DataType.TEXT)
	public String			name;
	@DbField(isNull = false, type = DataType.INTEGER)
	public int				type;
	@DbField(isNull = false, name = "product_id", type = DataType.INTEGER)
	public int				productId;
	@DbField(isNull = false, name = "poster", type = DataType.TEXT)
	public String			poster;
	/**
	 * lastPlayTime and position are set by VideoFollowDao from a matching play record's updatedAt
	 * and position.
	 */
	public String			url;
	public int	            bitrate;
	public long				lastPlayTime;
	public int              position;
	@DbField(isNull = false, type = DataType.INTEGER)
	public int              index;
	/**
	 * Defaults to 0. The dao treats 1 as online (deleteAllOnline) and 0 as offline
	 * (getOfflineRecordCount).
	 */
	@DbField(isNull = false, name = "isonline", type = DataType.INTEGER)
	public int              isOnline                    = 0;
	@DbField(isNull = false, name = "subid", type = DataType.INTEGER)
	public int              subid;
	@DbField(isNull = false, name = "subname", type = DataType.TEXT)
	public String           subName;
	/**
	 * The device defaults to a phone, with the display name in Chinese and the type as phone.
	 */
	@DbField(isNull = false, name = "devicename", type = DataType.TEXT)
	public String           deviceName                  = "手机";
	@DbField(isNull = false, name = "device_type", type = DataType.TEXT)
	public String           deviceType                  = "phone";
	@DbField(isNull = false, name = "photo_gallery", type = DataType.TEXT)
	public String           photoGallery;
	@DbField(isNull = false, name = "viewtype", type = DataType.TEXT)
	public String           viewType                    = "";
	@DbField(isNull = false, name = "notified", type = DataType.INTEGER)
	public int              notified                    = 0;
	/**
	 * Kept in the update_str column despite the field name.
	 */
	@DbField(isNull = false, name = "update_str", type = DataType.TEXT)
	public String           version;

	@Override
	public String toString() {
		return "VideoCollection [id=" + id + ", name=" + name + ", movieId=" + movieId + ", type=" + type
		        + ", productId=" + productId + ", poster=" + poster + ", url=" + url + ", bitrate=" + bitrate
		        + ", lastPlayTime=" + lastPlayTime + ", index=" + index + ", isOnline=" + isOnline + ", subid="
		        + subid + ", subName=" + subName + ", devicename=" + deviceName + ", deviceType=" + deviceType
		        + ", photoGallery=" + photoGallery + ", viewType=" + viewType + ", notified=" + notified
		        + ", version=" + version + "]";
	}

	/**
	 * Two follows are equal when the argument is non-null and has the same movieId, whatever id,
	 * name or any other field holds. So a stored row and a fresh object from getVideoFollow with
	 * the same movieId compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		VideoFollow videoCollection = (VideoFollow) o;
		if (videoCollection != null && videoCollection.movieId == movieId) {
			return true;
		}
		return false;
	}
}
