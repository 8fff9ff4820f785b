/*
 * Asks DataProxy on a background thread for the newest package info, sending this app's version
 * name, the Android release and the type, then posts the result to the handler on the main thread.
 */
package com.alnolia.phone.task;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.UpdateInfo;
import com.alnolia.phone.util.AppVersionUtils;

/**
 * 查询最新安装包；type 0 为手机版，其他为电视版。结果以消息 1 发给 handler，obj 为 UpdateInfo，
 * 查询失败时为 null。
 */
public class InstallTask extends AsyncTask<Void, Void, UpdateInfo> {

	private static final int MSG_UPDATE_INFO = 1;

	private Handler handler;
	private int type;

	public InstallTask(Handler handler, int type) {
		this.handler = handler;
		this.type = type;
	}

	@Override
	protected UpdateInfo doInBackground(Void... params) {
		// The current version name and Android release let the proxy compare against the installed
		// build.
		return DataProxy.getInstance().getUpdateInfo(AppVersionUtils.getVersionName(),
				Build.VERSION.RELEASE, type);
	}

	@Override
	protected void onPostExecute(UpdateInfo result) {
		// Nothing is posted after cancel or without a handler, so callers get no message at all in
		// those cases.
		if (!isCancelled() && handler != null) {
			handler.sendMessage(handler.obtainMessage(MSG_UPDATE_INFO, result));
		}
	}
}
