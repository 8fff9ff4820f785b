/*
 * Hides videos by moving each one into a privacy folder under a millisecond-timestamp name with a
 * ".simi" extension. Beside it goes a ".info" JSON file recording the original path, name, suffix
 * and size. Listing reads those pairs back into PrivacyFileInfo entries, and restoring moves files
 * back or deletes them. Every public operation runs in an AsyncTask: callbacks start on the UI
 * thread before the work and get the result in onPostExecute. The shared busy flag makes a listing
 * wait while a hide is running, and the media library and play-record DAOs are updated so database
 * paths follow the moved files.
 */
package com.alnolia.phone.local.privacy.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.logging.Log2;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.privacy.PrivacyFileInfo;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.StoragePaths;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PrivacyFileUtil {

	/**
	 * onStart runs before any file is touched. onFinish receives NORMAL, or the first failing
	 * code, after which no further files are processed.
	 */
	public interface TaskCallback {
		void onStart();

		void onFinish(ResultCode result);
	}

	/**
	 * onFileLoaded fires once per entry as progress. Then onLoaded gets the full list, or onEmpty
	 * fires when the folder is missing or not a directory. An existing empty folder yields
	 * onLoaded with an empty list, not onEmpty.
	 */
	public interface FileListCallback {
		void onStart();

		void onFileLoaded(PrivacyFileInfo fileInfo);

		void onLoaded(List<PrivacyFileInfo> files);

		void onEmpty();
	}

	/**
	 * NO_ENOUGH_MEMORY comes from the free-space check before a move. OTHER is returned by
	 * restoreFile when nothing was applied.
	 */
	public enum ResultCode {
		NORMAL, NO_ENOUGH_MEMORY, IO_EXCEPTION, OTHER;
	}

	/**
	 * Shared by every call in the process. hideVideos sets it before its task starts and
	 * finishHide clears it, while the loader polls it on a background thread.
	 */
	private static boolean busy = false;

	/**
	 * Uses the external storage root when it is mounted, and otherwise the primary path from
	 * StoragePaths.
	 */
	private static String getBaseDir(Context context) {
		String baseDir = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			baseDir = Environment.getExternalStorageDirectory().getPath();
		} else {
			baseDir = StoragePaths.getPrimaryStoragePath();
		}
		return baseDir;
	}

	private static String getStoredDir() {
		return AppPrefs.getInstance().getPrivacyFolderDir();
	}

	private static void storeDir(String dir) {
		AppPrefs.getInstance().setPrivacyFolderDir(dir);
	}

	/**
	 * A non-empty stored folder wins and is written back unchanged. When none is stored, the
	 * default under the base directory is used without being stored.
	 */
	private static String getPrivacyDirectory(Context context) {
		String dir = getStoredDir();
		if (TextUtils.isEmpty(dir)) {
			// The leading dot makes this a hidden directory by Unix convention.
			dir = getBaseDir(context) + File.separator + ".xunleikankansimi";
		} else {
			storeDir(dir);
		}
		return dir;
	}

	public static boolean hasPrivacyDir(Context context) {
		String dir = getPrivacyDirectory(context);
		File privacyDirectory = new File(dir);
		return privacyDirectory.exists();
	}

	/**
	 * Returns the text after the last dot, for example "mp4" from "/sdcard/Movies/clip.mp4". With
	 * no dot, lastIndexOf gives -1, so the whole string is returned.
	 */
	private static String getFileSuffix(String fileName) {
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

	/**
	 * Strips the extension, then keeps what follows the last slash: "/sdcard/Movies/clip.mp4"
	 * gives "clip".
	 */
	private static String getFileName(String path) {
		String originalName = removeExtension(path);
		return originalName.substring(originalName.lastIndexOf("/") + 1);
	}

	/**
	 * The name must contain a dot; otherwise substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String removeExtension(String fileName) {
		return fileName.substring(0, fileName.lastIndexOf("."));
	}

	private static String currentTimestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Moves one video into the privacy folder, writes its sidecar, and repoints the database. It
	 * returns before moving anything when space is short.
	 */
	private static ResultCode hideFile(Context context, LocalVideoDao videoDao,
			LocalPlayRecordDao playRecordDao, String filePath, float fileSize) {
		String dir = getPrivacyDirectory(context);
		File privacyDirectory = new File(dir);
		if (!privacyDirectory.exists()) {
			privacyDirectory.mkdirs();
		}
		String suffix = getFileSuffix(filePath);
		String originalName = getFileName(filePath);
		// The new name is the current millisecond time, with a counter appended when that name is
		// already taken.
		String stamp = currentTimestamp();
		String newName = dir + File.separator + stamp;
		int count = 1;
		// Both extensions are checked so the data and sidecar names stay a matched pair. For a
		// stamp T, if T.simi exists it tries T_1, then T_2, and so on.
		while (new File(newName + ".simi").exists() || new File(newName + ".info").exists()) {
			newName = dir + File.separator + stamp + "_" + count++;
		}
		String newPath = newName + ".simi";

		File fileFrom = new File(filePath);
		File fileTo = new File(newPath);
		ResultCode result = ResultCode.NORMAL;
		try {
			// Compares the source length against free space on the privacy folder's filesystem.
			if (!PrivacyFileUtil.hasEnoughSpace(fileFrom.length())) {
				return ResultCode.NO_ENOUGH_MEMORY;
			}
			if (fileTo.exists()) {
				FileUtils.deleteQuietly(fileTo);
			}

			// Commons IO moveFile refuses an existing destination, and falls back to
			// copy-and-delete when a plain rename fails.
			FileUtils.moveFile(fileFrom, fileTo);

			String json = null;
			{
				// The size stored here is the caller's value, not a measurement. Status is not
				// stored; it is worked out again on every load.
				PrivacyFileInfo originalInfo = new PrivacyFileInfo();
				originalInfo.originalPath = filePath;
				originalInfo.originalSuffix = suffix;
				originalInfo.originalName = originalName;
				originalInfo.newFilePath = newPath;
				originalInfo.fileSize = fileSize;
				Gson gson = new Gson();
				json = gson.toJson(originalInfo).toString();
			}
			File recordFile = new File(newName + ".info");
			recordFile.createNewFile();
			FileUtils.writeStringToFile(recordFile, json);
			// The library row is dropped, and the play record is repointed to the hidden path so
			// its history follows the file. The loader later uses that record to mark status 2.
			videoDao.deleteByPath(filePath);
			LocalPlayRecord localPlayRecord = playRecordDao.getLocalPlayRecord(filePath);
			localPlayRecord.path = newPath;
			playRecordDao.update(localPlayRecord);
			// Asks the media scanner to rescan the old path, now empty.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.fromFile(new File(filePath))));
		} catch (IOException e) {
			result = ResultCode.IO_EXCEPTION;
			Log2.debug(e.toString());
		}
		return result;
	}

	/**
	 * Both flags true deletes the hidden file, its play record and its sidecar. restorePath alone
	 * moves the file back and touches no database. Neither flag moves it back and also rebuilds
	 * the library row and play record; isDeleteItem alone is ignored. A null info, an empty hidden
	 * path or an empty original path all give OTHER.
	 */
	private static ResultCode restoreFile(Context context, PrivacyFileInfo fileInfo,
			LocalPlayRecordDao playRecordDao, LocalVideoDao videoDao, boolean restorePath,
			boolean isDeleteItem) {
		if (fileInfo != null) {
			String path = fileInfo.newFilePath;
			if (!TextUtils.isEmpty(path)) {
				File privateFile = new File(path);
				// Swapping the extension finds the sidecar by the same naming hideFile used.
				String infoPath = removeExtension(path) + ".info";
				File infoFile = new File(infoPath);
				if (restorePath && isDeleteItem) {
					// Delete the hidden file together with its info file.
					FileUtils.deleteQuietly(privateFile);
					playRecordDao.deleteByPath(path);
					FileUtils.deleteQuietly(infoFile);
					return ResultCode.NORMAL;
				} else {
					if (restorePath) {
						String originalPath = fileInfo.originalPath;
						if (!TextUtils.isEmpty(originalPath)) {
							try {
								long size = privateFile.length();
								if (!PrivacyFileUtil.hasEnoughSpace(size)) {
									return ResultCode.NO_ENOUGH_MEMORY;
								}
								File originalFile = new File(originalPath);
								// Anything already at the original location is removed first,
								// because moveFile will not overwrite.
								if (originalFile.exists()) {
									FileUtils.deleteQuietly(originalFile);
								}
								FileUtils.moveFile(privateFile, originalFile);
								FileUtils.deleteQuietly(infoFile);
								context.sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
												.fromFile(new File(originalPath))));
								return ResultCode.NORMAL;
							} catch (IOException e) {
								Log2.debug(e.toString());
							}
						}
					} else {
						String originalPath = fileInfo.originalPath;
						if (!TextUtils.isEmpty(originalPath)) {
							try {
								long size = privateFile.length();
								if (!PrivacyFileUtil.hasEnoughSpace(size)) {
									return ResultCode.NO_ENOUGH_MEMORY;
								}
								File originalFile = new File(originalPath);
								if (originalFile.exists()) {
									FileUtils.deleteQuietly(originalFile);
									videoDao.deleteByPath(originalPath);
								}
								FileUtils.moveFile(privateFile, originalFile);
								// Size is measured in megabytes after the move: 5,242,880 bytes
								// gives 5.0. A zero-byte file gives 0, so no library row is
								// inserted.
								float fileSize = (float) (originalFile.length() / (1024.0 * 1024));
								LocalVideo localVideo = new LocalVideo();
								localVideo.name = fileInfo.originalName + "."
										+ fileInfo.originalSuffix;
								localVideo.path = fileInfo.originalPath;
								localVideo.size = fileSize;
								localVideo.status = 0;
								if (fileSize > 0) {
									videoDao.insert(localVideo);
								}
								// The record is looked up by the hidden path that hideFile stored,
								// then pointed back at the original path.
								LocalPlayRecord localPlayRecord = playRecordDao
										.getLocalPlayRecord(path);
								localPlayRecord.path = fileInfo.originalPath;
								playRecordDao.update(localPlayRecord);
								FileUtils.deleteQuietly(infoFile);
								Log.d("PrivacyFileUtil", "通知媒体存储重新扫描被还原的文件");
								context.sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
												.fromFile(new File(originalPath))));
								return ResultCode.NORMAL;
							} catch (IOException e) {
								Log2.debug(e.toString());
								return ResultCode.IO_EXCEPTION;
							}
						}
					}
				}
			}
		}
		return ResultCode.OTHER;
	}

	@SuppressLint("InlinedApi")
	public static void loadPrivacyFiles(final Context context, final FileListCallback callback) {
		AsyncTask<Void, PrivacyFileInfo, List<PrivacyFileInfo>> loadingTask = new AsyncTask<Void, PrivacyFileInfo, List<PrivacyFileInfo>>() {

			@Override
			protected void onPreExecute() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			protected List<PrivacyFileInfo> doInBackground(Void... params) {
				return loadInBackground(params);
			}

			protected void publishFile(PrivacyFileInfo... values) {
				if (callback != null && values != null && values.length > 0) {
					callback.onFileLoaded(values[0]);
				}
			}
			protected void publishResult(List<PrivacyFileInfo> result) {
				if (callback != null) {
					if (result == null) {
						callback.onEmpty();
					} else {
						callback.onLoaded(result);
					}
				}
			}

			@Override
			protected void onPostExecute(List<PrivacyFileInfo> result) {
				publishResult(result);
			}

			@Override
			protected void onProgressUpdate(PrivacyFileInfo... values) {
				publishFile(values);
			}

			protected List<PrivacyFileInfo> loadInBackground(Void... params) {
				List<PrivacyFileInfo> fileList = null;
				// Wait until a running hide task has finished.
				while (busy) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						Log2.error(e.toString());
					}
				}
				LocalPlayRecordDao playRecordDao = new LocalPlayRecordDao();
				fileList = new ArrayList<PrivacyFileInfo>();
				// A missing folder returns null, which publishResult turns into onEmpty.
				if (!hasPrivacyDir(context)) {
					return null;
				}
				String dir = getPrivacyDirectory(context);
				File privacyDirectory = new File(dir);
				if (privacyDirectory.isDirectory()) {
					FilenameFilter fileFiter = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							if (filename.endsWith(".simi")) {
								return true;
							}
							return false;
						}
					};

					try {
						// Only ".simi" files are taken; sidecars are found from each one's path
						// stem. listFiles gives no guaranteed order.
						File[] simis = privacyDirectory.listFiles(fileFiter);
						Gson gson = new Gson();
						for (File simiFile : simis) {
							String key = removeExtension(simiFile.getAbsolutePath());
							PrivacyFileInfo privacyFileInfo = null;
							File infoFile = new File(key + ".info");
							// Without a usable sidecar the entry falls back to the path stem as
							// name and a file of that stem's name in the storage root as original
							// path, so it can't be restored to where it was.
							if (infoFile.exists()) {
								String infoJson = FileUtils.readFileToString(infoFile);
								privacyFileInfo = gson.fromJson(infoJson, PrivacyFileInfo.class);
							}
							if (privacyFileInfo != null) {
								// The stored path is replaced by the file's real location, so
								// entries still resolve after the folder is moved.
								privacyFileInfo.newFilePath = simiFile.getAbsolutePath();
							} else {
								privacyFileInfo = new PrivacyFileInfo();
								privacyFileInfo.originalName = key;
								privacyFileInfo.newFilePath = simiFile.getAbsolutePath();
								privacyFileInfo.originalPath = getBaseDir(context) + File.separator
										+ new File(key).getName();
								privacyFileInfo.originalSuffix = "";
								// In the fallback, size is taken from the real byte count, in
								// megabytes.
								privacyFileInfo.fileSize = (float) (simiFile.length() / (1024.0 * 1024));
							}
							// Status 2 marks a hidden file that has a saved play record; otherwise
							// it is 1. The adapter styles rows by these values.
							LocalPlayRecord record = playRecordDao.findByPath(privacyFileInfo.newFilePath);
							if (record != null && !record.isNewRecord()) {
								privacyFileInfo.status = 2;
							} else {
								privacyFileInfo.status = 1;
							}
							publishProgress(privacyFileInfo);
							fileList.add(privacyFileInfo);
						}
					} catch (IOException e) {
						Log2.error(e.toString());
					}
				} else {
					fileList = null;
				}
				return fileList;
			}
		};
		// From API 11, plain execute() runs tasks one at a time. The thread pool lets this loader
		// wait on busy without blocking a hide task queued behind it.
		if (Build.VERSION.SDK_INT < 11) {
			loadingTask.execute();
		} else {
			loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * busy is set synchronously, before the task is even queued, so a listing started right after
	 * this call already waits.
	 */
	public static void hideVideos(final Context context, final List<LocalVideo> videoPaths,
			final TaskCallback resultCaller) {
		PrivacyFileUtil.busy = true;
		AsyncTask<Void, Void, ResultCode> task = new AsyncTask<Void, Void, ResultCode>() {

			@Override
			protected void onPreExecute() {
				if (resultCaller != null) {
					resultCaller.onStart();
				}
			}

			@Override
			protected ResultCode doInBackground(Void... params) {
				return hideAll(params);
			}

			protected ResultCode hideAll(Void... params) {
				ResultCode ret = ResultCode.NORMAL;
				LocalVideoDao videoDao = new LocalVideoDao();
				LocalPlayRecordDao playRecordDao = new LocalPlayRecordDao();
				// Stops at the first failure, and files hidden before it stay hidden.
				for (LocalVideo video : videoPaths) {
					ret = hideFile(context, videoDao, playRecordDao, video.path, video.size);
					if (ret != ResultCode.NORMAL) {
						break;
					}
				}
				return ret;
			}

			// This is the only place busy is cleared, on the UI thread once the background work
			// has returned.
			protected void finishHide(ResultCode result) {
				PrivacyFileUtil.busy = false;
				if (resultCaller != null) {
					resultCaller.onFinish(result);
				}
			};

			@Override
			protected void onPostExecute(ResultCode result) {
				finishHide(result);
			}
		};
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@SuppressLint("InlinedApi")
	public static void restoreFiles(final Context context, final List<PrivacyFileInfo> fileInfos,
			final boolean restorePath, final boolean delete, final TaskCallback resultCaller) {
		// Unlike hideVideos, this does not touch busy. It applies the same flags to every entry
		// and stops at the first result that is not NORMAL.
		AsyncTask<Void, Void, ResultCode> task = new AsyncTask<Void, Void, ResultCode>() {

			@Override
			protected void onPreExecute() {
				if (resultCaller != null) {
					resultCaller.onStart();
				}
			}

			@Override
			protected ResultCode doInBackground(Void... params) {
				return restoreAll(params);
			}

			protected ResultCode restoreAll(Void... params) {
				ResultCode ret = ResultCode.NORMAL;
				LocalPlayRecordDao playRecordDao = new LocalPlayRecordDao();
				LocalVideoDao videoDao = new LocalVideoDao();
				for (PrivacyFileInfo fileInfo : fileInfos) {
					ret = restoreFile(context, fileInfo, playRecordDao, videoDao, restorePath,
							delete);
					if (ret != ResultCode.NORMAL) {
						break;
					}
				}
				return ret;
			}

			protected void finishRestore(ResultCode result) {
				if (resultCaller != null) {
					resultCaller.onFinish(result);
				}
			};

			@Override
			protected void onPostExecute(ResultCode result) {
				finishRestore(result);
			}
		};
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@SuppressWarnings("deprecation")
	private static long getAvailableSpace() {
		String dir = getPrivacyDirectory(PhoneKankanApplication.appContext);
		StatFs stat = new StatFs(dir);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * The check is strictly less than, so a file exactly the size of the free space is rejected.
	 */
	private static boolean hasEnoughSpace(long fileSize) {
		return fileSize < getAvailableSpace();
	}
}
