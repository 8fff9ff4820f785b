/*
 * Describes one download task and converts it two ways: to and from a Parcel for the Binder
 * interface, and from a JSON array string produced by the native task list. The parcel form writes
 * ten fields in a fixed order that readTask consumes in that order.
 */
package com.alnolia.mediaserver.download;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo implements Parcelable {

	/**
	 * Id returned by getTaskIdByUrl when no task matches the URL; it is 0.
	 */
	public static long defaultId;
	static {
		defaultId = 0;
	}

	public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {

		@Override
		public TaskInfo createFromParcel(Parcel parcel) {
			return this.readTask(parcel);
		}

		@Override
		public TaskInfo[] newArray(int size) {
			return this.createArray(size);
		}
		
		public TaskInfo readTask(Parcel parcel) {
			// Java evaluates arguments left to right, so the reads happen in exactly the order
			// writeToParcel writes: long, int, four strings, two longs, two ints.
			return new TaskInfo(parcel.readLong(), parcel.readInt(),
					parcel.readString(), parcel.readString(),
					parcel.readString(), parcel.readString(),
					parcel.readLong(), parcel.readLong(), parcel.readInt(),parcel.readInt());
		}

		public TaskInfo[] createArray(int size) {
			return new TaskInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(taskId);
		parcel.writeInt(state);
		parcel.writeString(url);
		parcel.writeString(name);
		parcel.writeString(fileName);
		parcel.writeString(localPath);
		parcel.writeLong(fileSize);
		parcel.writeLong(downloadedSize);
		parcel.writeInt(downloadRate);
		parcel.writeInt(failedCode);
	}

	public long taskId;

	public int state;

	public String url;

	public String name;
	
	public String fileName;

	public String localPath;

	public long fileSize;

	public long downloadedSize;
	
	public int downloadRate;
	
	public int failedCode;

	/**
	 * Field order here matches the parcel layout, which readTask relies on.
	 */
	public TaskInfo(long taskId, int state, String url, String name, String fileName, String localPath,
			long fileSize, long downloadedSize, int downloadRate,int failedCode) {
		this.taskId = taskId;
		this.state = state;
		this.url = url;
		this.name = name;
		this.fileName = fileName;
		this.localPath = localPath;
		this.fileSize = fileSize;
		this.downloadedSize = downloadedSize;
		this.downloadRate = downloadRate;
		this.failedCode = failedCode;
	}

	/**
	 * Returns null if the text is not a JSON array or any element lacks a required key, rather
	 * than a partial array.
	 */
	public static TaskInfo[] fromJson(String json) {
		TaskInfo[] tasks = null;
		try {
			JSONArray jsonArray = new JSONArray(json);
			tasks = new TaskInfo[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); ++i) {
				tasks[i] = new TaskInfo(jsonArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			tasks = null;
		}
		
		return tasks;
	}

	/**
	 * Ids and sizes are read as strings and parsed to long; localPath is not in the JSON and stays
	 * null.
	 */
	public TaskInfo(JSONObject jsonObject) throws JSONException {
		taskId = Long.parseLong(jsonObject.getString("id"));
		state = jsonObject.getInt("state");
		url = jsonObject.getString("url");
		fileName = jsonObject.getString("fileName");
		// Derives the display name by dropping the last extension: "movie.mp4" gives "movie",
		// while ".hidden" has its dot at index 0 and is kept whole.
		int j = fileName.lastIndexOf(".");
		if (j > 0) {
			name = fileName.substring(0, j);
		} else {
			name = fileName;
		}
		fileSize = Long.parseLong(jsonObject.getString("fileSize"));
		downloadedSize = Long.parseLong(jsonObject.getString("downloadedSize"));
		downloadRate = jsonObject.getInt("downloadRate");
		failedCode = jsonObject.getInt("failedCode");
	}

}
