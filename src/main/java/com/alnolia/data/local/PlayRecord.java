/*
 * Play-progress row for one movie. It holds the name, episode index, part index, position and
 * duration, plus online/local flag, device, frame-gallery and update-marker columns. PlayRecordDao
 * finds rows by movie_id, index and part_index, and uses updatedAt to order them and to settle
 * conflicts between local and cloud copies.
 */
package com.alnolia.data.local;

/**
 * 播放记录
 *
 * <p>播放记录的Dao为{@link PlayRecordDao}
 *
 * @see BaseInfo
 */
public class PlayRecord extends BaseInfo {

    /** 视频名称 */
    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String name;

    /** 分集名称 */
    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "subname")
    public String subName;

    /** 视频电影id */
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "movie_id")
    public int movieId;

    /**
     * 视频类型
     */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int type;

    /** 最后一次播放到的集数 */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int index;

    /** 最后一次播放到的分段 */
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "part_index")
    public int partIndex;

    /** 播放位置 */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int position;

    /** 视频时长 */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int duration;

    public int bitrate;

    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "product_id")
    public int productId;

    /**
     * 该播放纪录是否为在线视频的播放纪录， 1-是，0-本地
     */
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "isonline")
    public int isOnline = 0;

    /**
     * 在线视频分集id
     */
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "subid")
    public int subid = -1;

    public String url;

    /**
     * 帧截图信息
     */
    @DbField(name = "photo_gallery", isNull = false, type = DbField.DataType.TEXT)
    public String photoGallery;

    /**
     * 播放记录的设备名
     */
    @DbField(name = "devicename", isNull = false, type = DbField.DataType.TEXT)
    public String deviceName = "手机";


    /**
     * 播放记录的设备类型
     */

    @DbField(name = "device_type", isNull = false, type = DbField.DataType.TEXT)
    public String deviceType = "phone";


    /**
     * 记录是否已经显示过推送信息
     */
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "notified")
    public int notified = 0;

    /**
     * 更新标识
     */
    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "update_str")
    public String version;


    @Override
    public String toString() {
        return "[" + "name=" + name + ", subName=" + subName + ", movieId=" + movieId + ", type="
                + type + ", index=" + index + ",　partIndex=" + partIndex + ", position=" + position
                + ", duration=" + duration + ", productId=" + productId + ", isOnline=" + isOnline
                + ", subid=" + subid + ", photoGallery=" + photoGallery + ", deviceType="
                + deviceType + ", notified=" + notified + ", version=" + version + "]";
    }


    /**
     * 是否已经播放结束
     */
    public boolean isFinished() {
        // Finished only at the exact end of a known length: duration 5400 with position 5400 gives
        // true, position 5399 gives false, and duration 0 always gives false, even when position
        // is 0.
        return duration > 0 && position == duration;
    }

    @Override
    public boolean equals(Object o) {
        // Records are equal whenever their movieId matches, so records for different episodes or
        // parts of one movie, or online and local copies of it, compare equal.
        PlayRecord record = (PlayRecord) o;
        return record != null && record.movieId == this.movieId;
    }
}
