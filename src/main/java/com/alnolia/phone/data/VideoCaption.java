/*
 * Serializable caption entry with its server fields (ids, URL, name, file, path, language,
 * status), plus download and selection flags that are set locally.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class VideoCaption implements Serializable {
    private static final long serialVersionUID = 1L;

    public String scid;
    
    public String surl;
    
    public String sname;
    
    public String filename;
    
    public String path;
    
    public String language;
    
    public int status;
    
    //已下载标记
    public boolean isDownloaded;
    
    //下载中 标记
    public boolean isDownloading;
    
    //选中标记
    public boolean isSelected;

    @Override
    public String toString() {
        // Reports only sname and two of the flags, which keeps log lines short.
        return "sname=" + sname + ",isSelected=" + isSelected + ",isDownloaeded=" + isDownloaded;
    }
}
