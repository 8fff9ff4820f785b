/*
 * Implements the Binder stub on top of the vodtaskmanager_jni native library, which the static
 * factories load before any instance is used. createVodTask turns the native brace-delimited reply
 * into an {errcode, taskid} array. readVodFile allocates a buffer of the requested size, lets
 * native code fill it, and trims it to the byte count returned.
 */
package com.alnolia.vodtaskmanager;

import android.util.Log;

import java.util.Arrays;

public class VodTaskManager extends IVodTaskManager.Stub {
	
	private final String tag = "VodTaskManager";
	private static VodTaskManager instance;
	
	public VodTaskManager() {
	}
	
	private static boolean libraryLoaded = false;
	
	/**
	 * Loads the library before creating the object, because this class's native methods cannot be
	 * bound earlier. It replaces any existing instance and always returns 0.
	 */
	public static synchronized int createInstance() {
		
		loadNativeLibrary();
		
		instance = new VodTaskManager();
		return 0;
	}
	
	/**
	 * Creates the instance lazily. If the library is already loaded it only constructs the object;
	 * otherwise it goes through createInstance to load the library first.
	 */
	public static VodTaskManager getInstance() {
		if (instance == null) {
			if (libraryLoaded == true) {
				instance = new VodTaskManager();
			} else {
				createInstance();
			}
		}
		return instance;
	}
	
	private static void loadNativeLibrary() {
		// The flag is set only after loadLibrary returns, so a load that throws leaves it false.
		if (libraryLoaded == false) {
			System.loadLibrary("vodtaskmanager_jni");
			libraryLoaded = true;
		}
	}
	
	@Override
	public int[] createVodTask(String jsonParam) {
		
		String response = native_createVodTask(jsonParam);
		
		Log.d(tag, "createVodTask return :" + response);
		
		int[] result = parseResponse(response);
		return result;
	}
	
	/**
	 * 解析 {"errcode":x,"taskid":y} 形式的返回值, 未出现的项为 -1
	 */
	private int[] parseResponse(String result) {
		// Drops the first and last characters, then splits on commas and colons. Example:
		// {"errcode":0,"taskid":7} gives {0, 7}, and any key that is absent stays -1. Keys are
		// compared with their quotes included, and a non-integer value makes parseInt throw.
		String tmp = result.substring(1, result.length() - 1); 
		String[] items = tmp.split(",");
		int[] response = {-1, -1};
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null || items[i].length() == 0) {
				continue;
			}
			String[] item = items[i].split(":");
			if (item.length == 2) {
				Log.d(tag, "key:" + item[0] + ",value:" + item[1]); 
				if (item[0].equals("\"errcode\"")) {
					response[0] = Integer.parseInt(item[1]);
				} else if (item[0].equals("\"taskid\"")) {
					response[1] = Integer.parseInt(item[1]);
				} else {
					Log.e(tag, "createVod return invalid");
				}
			}
		}
		return response;
	}
	
	@Override
	public int stopVodTask(int taskId) {
		int result = native_stopVodTask(taskId);
		Log.d(tag, "stopVodTask,result:" + result);
		return result;
	}

	@Override
	public byte[] readVodFile(int taskId, long offset, long readSize,
			long timeout) {
		// A Java array cannot be longer than Integer.MAX_VALUE, so such sizes and negative ones
		// return an empty array without calling native code.
		if (readSize < 0 || readSize > Integer.MAX_VALUE) {
			Log.e(tag, "readVodFile invalid readSize:" + readSize);
			return new byte[0];
		}
		byte[] buffer = new byte[(int)readSize];
		// Native code fills the buffer in place and returns the byte count; the caller gets only
		// the bytes actually read, or an empty array on a negative result.
		int read = native_readVodFile(taskId, offset, buffer.length, buffer, timeout);
		if (read < 0) {
			Log.e(tag, "readVodFile failed:" + read);
			return new byte[0];
		}
		if (read < buffer.length) {
			return Arrays.copyOf(buffer, read);
		}
		return buffer;
	}

	@Override
	public int getTaskStatus(int taskId) {
		return 0;
	}

	@Override
	public boolean isTaskFinished(int taskId) {
		return false;
	}

	@Override
	public int setTaskOption(int taskId, int option) {
		return 0;
	}

	@Override
	public long getFileSize(int taskId) {
		return 0;
	}

	@Override
	public int setTaskRange(int taskId, int baseOffset, int FileOffset) {
		return 0;
	}

	@Override
	public int[] getTaskInfo(int taskId) {
		return null;
	}
	
	/**
	 * These methods are bound in the library loaded by loadNativeLibrary, and calling them before
	 * it loads throws UnsatisfiedLinkError.
	 */
	private native String native_createVodTask(String jsonParam);
	private native int native_stopVodTask(int taskId);
	private native int native_readVodFile(int taskId, long offset, long readSize, byte[] obuf, long timeout);
}
