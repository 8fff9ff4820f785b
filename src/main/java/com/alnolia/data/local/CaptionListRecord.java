/*
 * Describes one subtitle choice for a video as a database row, where the annotated public fields
 * become columns and isDownloading stays in memory only. The data-access class groups these rows
 * by filename and tells them apart by scid.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

import java.io.Serializable;

/**
 *  远程播放字幕数据库表记录类
 */
public class CaptionListRecord extends BaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    @DbField(isNull = false, type = DataType.TEXT)
    public String filename;
    @DbField(type = DbField.DataType.INTEGER)
    public int isDownloaded;
    @DbField(isNull = false, type = DataType.TEXT)
    public String filepath;
    @DbField(isNull = false, type = DataType.TEXT)
    public String surl;
    @DbField(isNull = false, type = DataType.TEXT)
    public String sname;
    @DbField(isNull = false, type = DataType.TEXT)
    public String scid;
    @DbField(isNull = false, type = DataType.TEXT)
    public String language;
    
    /**
     * No column is created for this unannotated field, so it holds only in-memory download state.
     */
    public boolean isDownloading;
    /**
     * 1 marks the chosen caption, which getSelectedCaption looks for.
     */
    @DbField(type = DbField.DataType.INTEGER)
    public int isSelected;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Only the text fields are printed; isDownloaded and isSelected are left out.
        builder.append("filename=[").append(filename).append("],")
        .append("filepath=[").append(filepath).append("],")
        .append("surl=[").append(surl).append("],")
        .append("sname=[").append(sname).append("],")
        .append("scid=[").append(scid).append("],")
        .append("language=[").append(language).append("]");
        return builder.toString();
    }
}
