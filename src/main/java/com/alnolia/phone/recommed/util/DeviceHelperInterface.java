/*
 * Bridges a WebView page to device features: the @JavascriptInterface methods let page script read
 * a device identifier with its AES ciphertext, start an APK download and copy text. The identifier
 * and ciphertext sit in static fields, so all instances share them after the first lookup.
 * Downloads go through the system DownloadManager, after a check of the downloads provider for a
 * matching row. Older platforms, or a missing downloads provider, fall back to opening the URL in
 * another app.
 */
package com.alnolia.phone.recommed.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alnolia.logging.Log2;
import com.alnolia.phone.settings.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHelperInterface{

	public static final String HELPER_INTERFACE_NAME = "kankanhelper";
	private Context mContext;
	private static String peerId;
	private static String enPeerId;// peerId的密文
	/**
	 * isDownLoaded queries this provider for rows, and downApp matches its text in an exception
	 * message.
	 */
	private final Uri CONTENT_URI = Uri
			.parse("content://downloads/my_downloads");
	private long mCurRequestId;
	private DownloadManager downloadManager;

	public DeviceHelperInterface(Context ctx) {
		this.mContext = ctx;
	}

	private void initPeerid(){
		// Computed once per process; if the lookup gives null it is retried on the next call, and
		// a failed encryption leaves the ciphertext null.
		if (peerId == null) {
			peerId = AppUtils.getMacAddress3();
			try {
				enPeerId = AesEncryptor.encrypt(peerId);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 返回设备标识及其密文给页面（JSON文本，页面可读）
	 */
	@JavascriptInterface
	public String getMobileId() {
		initPeerid();
		JSONObject json = new JSONObject();
		try {
			json.put("data", peerId);
			json.put("sign", enPeerId);
		} catch (JSONException e) { 
		}
		return json.toString();
	}

	private String getFileName(String url) {
		String[] str = url.split("/");
		return str[str.length - 1];
	}

	/**
	 * 下载软件
	 * 
	 * @return 是否下载
	 */
	
	public boolean downApp(String url) {
		// Not annotated, so only Java callers reach this overload, and it always runs the provider
		// check.
		return downApp(url, false);
	}
	
	@JavascriptInterface
	@SuppressLint({ "ServiceCast", "InlinedApi" })
	public boolean downApp(String url, boolean isDownloaded) {
		Log2.debug("url=" + url);
		if (url == null) {
			return false;
		}
		try {
			// Before API 11 there is no DownloadManager, so the URL goes to an app that can view
			// it; FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
			if (Build.VERSION.SDK_INT < 11) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				return true;
			} else {
				if (downloadManager == null) {
					downloadManager = (DownloadManager) mContext
							.getSystemService(Context.DOWNLOAD_SERVICE);
				}

				// A true result means a matching row was found, and nothing is enqueued.
				if (isDownLoaded(url, isDownloaded)) {
					return false;
				}

				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(url));
				request.setMimeType("application/vnd.android.package-archive");
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setVisibleInDownloadsUi(true);
				try {
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
							getFileName(url));
				} catch (NullPointerException e) {
					return false;
				}
				// The id returned here is what getCurDownloadRequetId reports; it stays 0 until
				// the first enqueue.
				mCurRequestId = downloadManager.enqueue(request);
				return true;
			}

		} catch (IllegalArgumentException e) {
			Log2.error(e.toString());
			// When the downloads provider is missing, the exception text names CONTENT_URI and the
			// URL is opened in a viewer instead; other IllegalArgumentExceptions fall through to
			// false.
			if (e.toString().contains(
					"java.lang.IllegalArgumentException: Unknown URL " + CONTENT_URI)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			Log2.error(e.toString());
		}
		return false;
	}

	
	/**
	 * Returns true only when a provider row for this exact URL has status 192 or 200. Every other
	 * path returns false after a toast: isDownloaded being true, a null cursor, or no such row.
	 */
	private boolean isDownLoaded(String url, boolean isDownloaded) {
		boolean flag = false;
		if (isDownloaded == true) {
			Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
		} else {
			Cursor c = mContext.getContentResolver().query(CONTENT_URI, new String[] { "status" },
					"uri" + "=?", new String[] { url }, null);
			if (c != null) {
				c.moveToFirst();
				// On an empty cursor moveToFirst leaves it after the last row, so the loop never
				// runs.
				while (!c.isAfterLast()) {
					int status = c.getInt(c.getColumnIndex("status"));
					switch (status) {
					case 192:
						Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
						flag = true;
						break;
					case 200:
						Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
						flag = true;
						break;
					}
					if (flag == true) {
						break;
					}
					c.moveToNext();
				}
				c.close();
				if (flag == false) {
					Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
			}

		}

		return flag;

	}

	/**
	 * 复制文本
	 */
	@JavascriptInterface
	public boolean copyTxt(String content) {
		// The result is true on both branches, whichever clipboard API is used.
		if (Build.VERSION.SDK_INT >= 11) { // 3.0及以上
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", content);// 新建一个ClipData
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager cbMngr = (android.text.ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cbMngr.setText(content);
		}
		return true;
	}
	
	
	/**
	 * 获取当前下载的id
	 * @return id
	 */
	public long getCurDownloadRequetId(){
		return mCurRequestId;
	}
 
}
