/*
 * Disk cache for ad files, keyed by URL. getCachePath maps a URL to a fixed file name,
 * downloadFile fills that file over HTTP, and loadBitmap or loadDrawable decode it. Subclasses
 * change only the directory and prefix fields, which must be set before the first path is
 * computed.
 */
package com.alnolia.phone.advertisement.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alnolia.logging.Log2;
import com.alnolia.phone.app.PhoneKankanApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 广告文件的磁盘缓存：文件名为 filePrefix + 编码后的 url，放在应用缓存目录下的 dirName 中
 */
public class BaseFileCache {

	protected String dirName = "Cache";

	protected String filePrefix = "file_";

	public BaseFileCache() {
	}

	private File getCacheDir() {
		// Recreated on every call if missing, so a cleared cache directory does not break later
		// downloads.
		File dir = new File(PhoneKankanApplication.appContext.getCacheDir(), dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 编码后的 url 保留了原来的扩展名，所以 gif 文件仍以 .gif 结尾
	 */
	public String getCachePath(String url) throws UnsupportedEncodingException {
		return new File(getCacheDir(), filePrefix + URLEncoder.encode(url, "UTF-8")).getPath();
	}

	/**
	 * 下载到缓存，已缓存的文件不再下载；先写临时文件，完成后改名，所以缓存里不会有半个文件
	 */
	public void downloadFile(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		HttpURLConnection connection = null;
		File tmpFile = null;
		try {
			File file = new File(getCachePath(url));
			if (file.exists()) {
				return;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setInstanceFollowRedirects(true);
			// Any status other than 200 gives up without creating a file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			tmpFile = new File(file.getPath() + ".tmp");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmpFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// If the rename fails, tmpFile stays non-null and the finally block deletes it, so a
			// later call retries the download.
			if (tmpFile.renameTo(file)) {
				tmpFile = null;
			}
		} catch (Exception e) {
			// Failures are only logged; callers learn the outcome by checking whether the cache
			// file exists.
			Log2.debug("downloadFile failed: " + url + " " + e);
		} finally {
			if (tmpFile != null) {
				tmpFile.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 读取本地图片，读不出时返回 null
	 */
	public Drawable loadDrawable(String path) {
		Bitmap bitmap = loadBitmap(path);
		return bitmap != null ? new BitmapDrawable(PhoneKankanApplication.appContext.getResources(), bitmap) : null;
	}

	public Bitmap loadBitmap(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			Log2.debug("loadBitmap: " + e);
			return null;
		}
	}
}
