/*
 * Mirrors messages to logcat and appends them to a text file on external storage. Each level
 * method writes to logcat at once. writeRecord then formats a timestamped line and posts it to one
 * shared Handler, whose handleMessage does the file I/O on the thread that owns that Handler's
 * Looper. The handler picks its file on a background thread started at construction, so records
 * handled before a file is chosen are not written. The handler, date format and file index are
 * static and shared by every caller.
 */
package com.alnolia.logging;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogInitializer {
	
	private static FileWriterHandler handler = null;
	private static SimpleDateFormat format = null;
	
	/**
	 * 初始化日志模块：在主线程调用，写文件的Handler因此绑定主线程的Looper
	 */
	public static void init() {
		ensureHandler();
	}
	
	/**
	 * 写入info信息，同时写入设备日志中
	 */
	public static void info(String tag, String message){
		Log.i(tag, message);

		// save to file.
		ensureHandler();
		writeRecord("Info", tag, message);
	}
	
	/**
	 * 写入debug信息，同时写入设备日志中
	 */
	public static void debug(String tag, String message){
		Log.d(tag, message);
		ensureHandler();
		writeRecord("Debug", tag, message);
	}
	
	/**
	 * 写入verbose信息，同时写入设备日志中
	 */
	public static void verbose(String tag, String message){
		Log.v(tag, message);
		ensureHandler();
		writeRecord("Verbose",tag,message);
	}
	
	/**
	 * 写入warn信息，同时写入设备日志中
	 */
	public static void warn(String tag, String message){
		Log.w(tag, message);
		ensureHandler();
		writeRecord("Warn",tag,message);
	}
	
	/**
	 * 写入error信息，同时写入设备日志中
	 */
	public static void error(String tag, String message){
		Log.e(tag, "error = "+message);
		ensureHandler();
		writeRecord("Error",tag,message);
	}
	
	/**
	 * 初始化Handler
	 */
	public static void ensureHandler() {
		if (handler == null) {
			handler = new FileWriterHandler();
		}
	}

	/**
	 * 写入内容
	 */
	private static synchronized void writeRecord(String type ,String tag, String message) {
		// Built lazily and used only inside this synchronized method, since SimpleDateFormat keeps
		// mutable state.
		if (format == null) {
			format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS");
		}
		StringBuilder sb = new StringBuilder();
		sb.append(format.format(Calendar.getInstance().getTime())).append(" [");
		sb.append("Thread-").append(Thread.currentThread().getId()).append("] ");
		// The layout is the timestamp, then for example "[Thread-12] WARN Net : x" for type
		// "Warn", tag "Net", message "x" on thread 12.
		sb.append(type.toUpperCase()).append(" ");
		sb.append(tag).append(" : ").append(message);

		Message msg = handler.obtainMessage();
		msg.obj = sb.toString();
		handler.sendMessage(msg);
	}
	
	/**
	 * 检查外部存储设备是否可读写
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment	.getExternalStorageState());
	}

	private static File getLogDirectory() {
		String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/examplevendor/kk-acc-log";
		File file = new File(rootDir);
		if(!file.exists()){
			file.mkdirs();
		}
		return file;
	}
	
	public static void log(String tag, String message,int logLevel) {
		// Matches the android.util.Log constants; any other value, such as Log.ASSERT, is written
		// nowhere.
		if(logLevel ==  android.util.Log.INFO){
       	 	LogInitializer.info(tag, message);
       }
       else if(logLevel ==  android.util.Log.VERBOSE){
       	 	LogInitializer.verbose(tag, message);
       }
       else if(logLevel == android.util.Log.DEBUG){
    	 	LogInitializer.debug(tag, message);
       }
       else if(logLevel == android.util.Log.WARN){
    	 	LogInitializer.warn(tag, message);
       }
       else if(logLevel == android.util.Log.ERROR){
    	 	LogInitializer.error(tag, message);
       }
	}

	private static class FileWriterHandler extends Handler{
		private FileOutputStream stream = null;
		private File file = null;

		private static int fileIndex = 0;

		public FileWriterHandler() {
			Thread t= new Thread(){
				@Override
				public void run() {
					openLogFile();
				}
			};
			t.start();
		}

		@Override
		public void handleMessage(Message msg) {
			// Nothing is written while no file has been chosen, e.g. when storage was not mounted
			// at construction.
			if (file == null) {
				return;
			}

			try {
				if (stream == null) {
					stream = new FileOutputStream(file, true);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// When the file cannot be opened, a new one is searched for, but the stream stays
				// null, so this record is skipped.
				if (!openLogFile()) {
					return;
				}
			}

			if (stream==null) {
				return;
			}

			String content = ((String) msg.obj);
			// The two newlines separate records with a blank line; getBytes uses the platform
			// default charset.
			content = content + "\n\n";
			if (content != null) {
				byte[] buffer = content.getBytes();
				try {
					stream.write(buffer, 0, buffer.length);
				} catch (IOException e) {
					e.printStackTrace();
					// Clearing the stream makes the next message reopen the file in append mode.
					stream = null;
				}
			}
		}
		
		private boolean openLogFile(){
			// Returns false only when storage is unmounted; a failed file creation still returns
			// true, with file left null.
			boolean ret = true;
			if (isStorageMounted()) {
				File dir = getLogDirectory();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				file = findValidLogFile(dir.getAbsolutePath());

			} else {
				file = null;
				ret = false;
			}

			return ret;
		}
		
		private File findValidLogFile(String dir){
			while(true){
				StringBuffer filename = new StringBuffer();
				filename.append(dir).append("/acc-log");
				// Probes acc-log.txt, acc-log-1.txt, acc-log-2.txt and so on, and returns the
				// first one that does not exist yet. Because fileIndex is static, later searches
				// start from the last index.
				if(fileIndex == 0){
					filename.append(".txt");
				}else{
					filename.append("-").append(fileIndex).append(".txt");
				}

				File f = new File(filename.toString());
				if (!f.exists()) {
					try {
						f.createNewFile();
						return f;
					} catch (IOException e) {
						error("getValidLogFile", "create log file error = "+e.getMessage());
						return null;
					}
				}
				++fileIndex;
			}
		}
	}
}
