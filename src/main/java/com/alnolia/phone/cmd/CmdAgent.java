/*
 * Singleton that posts commands to the main looper, so callers on any thread get them run on the
 * UI thread one at a time in posting order.
 */
package com.alnolia.phone.cmd;

import android.os.Handler;
import android.os.Looper;

/**
 * 命令队列：命令按加入的顺序在主线程上执行
 */
public class CmdAgent {

	private static CmdAgent instance;

	private Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized CmdAgent getInstance() {
		if (instance == null) {
			instance = new CmdAgent();
		}
		return instance;
	}

	public void addCmd(Runnable cmd) {
		handler.post(cmd);
	}
}
