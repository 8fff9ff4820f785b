/*
 * A video row holding realSize as a nullable integer column, displaySize as a required real, and
 * path, name, status, progress and isSending as required columns; the status codes are listed in
 * the comment near the end.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

import java.io.Serializable;

public class KuaiChuanVideo extends BaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * The only column here allowed to be NULL, because isNull keeps its default of true.
     */
    @DbField(type = DataType.INTEGER)
    public long  realSize;

    @DbField(isNull = false, type = DataType.REAL)
    public float displaySize;

    @DbField(isNull = false, type = DataType.TEXT)
    public String path;

    @DbField(isNull = false, type = DataType.TEXT)
    public String name;

    @DbField(isNull = false, type = DataType.INTEGER)
    public int status;
    
    @DbField(isNull = false, type = DataType.INTEGER)
    public int progress;//进度百分比
    
    @DbField(isNull = false, type = DataType.INTEGER)
    public int isSending;//1正在排队等待发送或者正在发送  0，之前发送失败或者发送成功的记录
    
    
    
   /**
    * status 的值为
    * -1//发送失败
    * 1//本地已安装
    * 2//有对应视频资源，未下载
    * 3//正在下载
    * 4//下载暂停
    * 5//下载失败
    */

    @Override
    public String toString() {
        return "[name=" + name + " path=" + path + " displaySize=" + displaySize + " realSize" + realSize + "]";
    }
}
