/*
 * Row entity for a favourited video: name, episode name, movie id, type, product, poster, episode
 * index, online flag, device, view type, gallery and update-marker columns. The url, bitrate,
 * lastPlayTime, position and duration fields carry no @DbField annotation.
 * VideoCollectionDao.findAllWithPlayRecord fills the last three from the movie's PlayRecord, so
 * they only hold progress after that join.
 */
package com.alnolia.data.local;

/**
 * 视频收藏
 */
public class VideoCollection extends BaseInfo {

    /** 视频名称 */
    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String name;

    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "subname")
    public String subName;

    /** 视频电影id */
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "movie_id")
    public int movieId;

    /** 视频类型 */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int type;

    /** 产品id */
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "product_id")
    public int productId;

    /** 视频封面 */
    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "poster")
    public String poster;

    /** 视频url */
    public String url;

    /** 码率 */
    public int bitrate;

    /** 最后播放时间 */
    public long lastPlayTime;

    /** 上次播放剧集 */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int index;

    /** 上次播放位置 */
    public int position;

    /** 视频时长 */
    public int duration;

    /** 该收藏记录是否为在线视频的记录， 1-是，0-本地 */
    @DbField(name = "isonline", isNull = false, type = DbField.DataType.INTEGER)
    public int isOnline = 0;

    /** 在线视频分集id */
    @DbField(isNull = false, name = "subid", type = DbField.DataType.INTEGER)
    public int subid;

    /**
     * Device name and type default to "手机" and "phone", so new records already have text for these
     * non-null columns.
     */
    @DbField(name = "devicename", isNull = false, type = DbField.DataType.TEXT)
    public String deviceName = "手机";

    @DbField(name = "device_type", isNull = false, type = DbField.DataType.TEXT)
    public String deviceType = "phone";

    /**
     * Required text column that defaults to an empty string.
     */
    @DbField(name = "viewtype", isNull = false, type = DbField.DataType.TEXT)
    public String viewType = "";
    // 视频截图信息
    @DbField(name = "photo_gallery", isNull = false, type = DbField.DataType.TEXT)
    public String photoGallery;

    // 是否已经显示过推送信息
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "notified")
    public int notified = 0;

    // 更新标识
    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "update_str")
    public String version;

    @Override
    public boolean equals(Object o) {
        // Collections are equal when movieId matches, regardless of episode, online flag or
        // device.
        VideoCollection vc = (VideoCollection) o;
        return vc != null && vc.movieId == this.movieId;
    }

    @Override
    public String toString() {
        // Prints id and every field except position and duration.
        return "VideoCollection [id=" + id + ", name=" + name + ", movieId=" + movieId + ", type="
                + type + ", productId=" + productId + ", poster=" + poster + ", url=" + url
                + ", bitrate=" + bitrate + ", lastPlayTime=" + lastPlayTime + ", index=" + index
                + ", isOnline=" + isOnline + ", subid=" + subid + ", subName=" + subName
                + ", devicename=" + deviceName + ", deviceType=" + deviceType + ", photoGallery="
                + photoGallery + ", viewType=" + viewType + ", notified=" + notified + ", version="
                + version + "]";
    }
}
