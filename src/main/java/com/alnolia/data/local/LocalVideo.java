/*
 * A local video row with a float size, path, name and status, all stored as required columns.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

import java.io.Serializable;

public class LocalVideo extends BaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @DbField(isNull = false, type = DataType.REAL)
    public float size;

    @DbField(isNull = false, type = DataType.TEXT)
    public String path;

    @DbField(isNull = false, type = DataType.TEXT)
    public String name;

    @DbField(isNull = false, type = DataType.INTEGER)
    public int status;//1:正常播放，其余视频不支持，非1值都表示不可以播放
    
    /**
     * status 的值为
     * 1//本地已安装
     * 2//有对应视频资源，未下载
     * 3//正在下载
     * 4//下载暂停
     * 5//下载失败
     */

    @Override
    public String toString() {
        // Status is left out of the printed form.
        return "[name=" + name + " path=" + path + " size=" + size + "]";
    }
}
