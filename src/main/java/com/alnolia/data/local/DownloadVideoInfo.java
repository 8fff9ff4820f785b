/*
 * Describes one downloaded video part as a database row: its part and series ids, title, type,
 * episode and part positions and counts, score, poster and whether it sits on the external card.
 * label has no annotation, so no column is made for it and it lives only in memory. The full
 * constructor copies each argument and converts the card flag to the stored integer. getIndex
 * folds the episode and part positions into a single number.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class DownloadVideoInfo extends BaseInfo {

    /** 分集Id */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int partId;

    /** 剧集Id */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int videoId;

    /** 截图url */
    @DbField(isNull = false, type = DataType.TEXT)
    public String snap;

    /** 影片名 */
    @DbField(isNull = false, type = DataType.TEXT)
    public String title;

    /** 影片类型 */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int type;

    /** 影片显示类型 */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int displayType;

    /** 产品ID */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int productId;

    /** 剧集序号 */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int episodeIndex;

    /** 分集序号 */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int partIndex;

    /** 剧集名 */
    @DbField(isNull = false, type = DataType.TEXT)
    public String episodeName;

    /** 剧集中的分集数量 */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int episodeSize;

    /** 剧集中的分集数量 */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int partSize;

    /** 影片评分 */
    @DbField(isNull = false, type = DataType.REAL)
    public float score;

    /** 是否存储在外置SD卡上 : 1:表示存储在外置SD卡中; 0:表示存储在内置SD卡中 */
    @DbField(isNull = false, type = DataType.INTEGER)
    public int isOnSdCard;
    
	/** 视频标签(如"TV标清"，"TV高清")*/
    public String label;

    /**
     * Used where records are built field by field; numbers start at zero and strings at null.
     */
    public DownloadVideoInfo() {
      	
    }

    
    public DownloadVideoInfo(int partId, int videoId, String snap, String title, int type,
            int displayType, int productId, int episodeIndex, int partIndex,
            String episodeName, int episodeSize, int partSize, float score, boolean isOnSdCard, String label) {

        this.partId = partId;
        this.videoId = videoId;
        this.snap = snap;
        this.title = title;
        this.type = type;
        this.displayType = displayType;
        this.productId = productId;
        this.episodeIndex = episodeIndex;
        this.partIndex = partIndex;
        this.episodeName = episodeName;
        this.episodeSize = episodeSize;
        this.partSize = partSize;
        this.score = score;
        // The boolean is stored as the 1 or 0 integer that the isOnSdCard column expects.
        this.isOnSdCard = isOnSdCard ? 1 : 0;
        this.label = label;
    }

    @Override
    public String toString() {
        // Prints poster, which is declared below the methods but is still stored as a column.
        return title + ":" + partId + "," + videoId + "," + snap + "," + poster;
    }

    public int getIndex() {
        // Example: episodeIndex 3 and partIndex 5 give 305; the results stay distinct only while
        // partIndex is below 100.
        return episodeIndex * 100 + partIndex;
    }

    @DbField(isNull = false, type = DataType.TEXT)
    public String poster;
}
