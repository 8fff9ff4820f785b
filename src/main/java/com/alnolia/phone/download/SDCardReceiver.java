/*
 * On a media-mounted broadcast, points the download engine at the mounted volume's download
 * folder. It does this only while the stored download location is 0, and only if the volume is
 * exactly the primary or secondary storage root. Every broadcast, whatever its action, then posts
 * "sdcard_change" on the EventBus.
 */
package com.alnolia.phone.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alnolia.event.EventBus;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.StoragePaths;
import com.quavelio.kankan.R;

import java.io.File;

public class SDCardReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Expects the intent to carry a data URI, whose path is compared with the storage roots.
		String path = intent.getData().getPath();
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			int downloadPath = AppPrefs.getInstance().getDownloadPath();
			// 47: internal storage, 77: external storage
			if(downloadPath==0 && isInternalPath(path)){
				setDownloadDir(context, path, 47);				
			}
			else if(downloadPath==0 && isExternalPath(path)){
				setDownloadDir(context, path, 77);
			}
			
		}else if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)){

		}
		EventBus.getInstance().post(this, "sdcard_change");
	}
	
	/**
	 * The pref and toast change only when DownloadEngine.setDownloadPath returns 0; any other
	 * result just logs.
	 */
	private void setDownloadDir(Context context,String root,int pathType){
		String sd = root + PhoneKankanApplication.downloadPath;
		File file = new File(sd);
		// mkdirs is false for a folder that already exists, so isDirectory accepts that case.
		if(file!=null && (file.mkdirs() || file.isDirectory())){
			if(DownloadEngine.setDownloadPath(sd)==0){
				AppPrefs.getInstance().setDownloadPath(pathType);
				Toast.makeText(context, pathType==47 ?   
							context.getString(R.string.local_internal_Path_receiver_set) :
								context.getString(R.string.local_external_Path_receiver_set), Toast.LENGTH_SHORT).show();
			}
			else{
				Log.i("pop", "receiver set download path fail");
			}
		}
		else{
			Log.i("pop", "receiver set download path fail");
		}
	}
	
	private boolean isExternalPath(String path){
		String second =  StoragePaths.getSecondaryStoragePath();
		
		// An exact string match, so a path that differs only by a trailing slash counts as no
		// match.
		return (!TextUtils.isEmpty(second) && second.equals(path));
	}
	
	private boolean isInternalPath(String path){
		String primary =  StoragePaths.getPrimaryStoragePath();		
		return (!TextUtils.isEmpty(primary) && primary.equals(path));
	}

}
