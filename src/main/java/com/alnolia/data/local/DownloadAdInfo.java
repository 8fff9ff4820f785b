/*
 * An ad download row linking a download id to its URLs and send type, with equality decided by
 * downloadId alone.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class DownloadAdInfo extends BaseInfo{	
    
	@DbField(isNull = false, name = "download_url", type = DataType.TEXT)
	public String downloadUrl;
	@DbField(isNull = false, name = "download_id", type = DataType.TEXT)
	public String downloadId;
	/**
	 * An empty name makes the column take the field name, sendType.
	 */
	@DbField(isNull = false, name = "", type = DataType.INTEGER)
	public int sendType;
	@DbField(name = "dl_link", type = DataType.TEXT)
	public String dlLink;
	@DbField(name = "cm_dl_link", type = DataType.TEXT)
	public String cmDlLink;
	
    @Override
    public String toString(){
    	return String.format("downloadUrl = %s, downloadId = %s, sendType = %s, dlLink = %s, cmDlLink = %s", downloadUrl, downloadId,sendType, dlLink, cmDlLink);
    }
    
    /**
     * Two records are equal when their downloadId strings match; all other fields are ignored.
     */
    @Override
    public boolean equals(Object o){	
    	DownloadAdInfo info = (DownloadAdInfo)o;
    	return (info != null &&  info.downloadId.equals(this.downloadId));
    }
}
