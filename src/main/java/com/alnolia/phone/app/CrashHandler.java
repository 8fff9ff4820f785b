/*
 * Uncaught exception handler that records the crash in the local crash table, then passes the same
 * exception to the handler that was in place when it was built, so normal crash handling still
 * runs.
 */
package com.alnolia.phone.app;

import android.content.Context;

import com.alnolia.data.local.CrashInfo;
import com.alnolia.data.local.CrashInfoDao;
import com.alnolia.phone.settings.AppUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常的处理：把堆栈、版本和时间记入崩溃表，再交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * The context is not needed: records go through the shared database helper.
	 */
	public CrashHandler(Context context) {
		// Captured at construction, so whatever handler is default at that moment is the one
		// called after recording.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			CrashInfo info = new CrashInfo();
			info.log = writer.toString();
			info.version = AppUtils.getVersionName();
			// Locale.US keeps the digits ASCII whatever the device locale.
			info.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			new CrashInfoDao().insert(info);
		} catch (Throwable t) {
			// Recording must never hide the original crash.
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
