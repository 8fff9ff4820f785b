/*
 * Downloads the file at the URL given to execute into the target file on a background thread and
 * reports progress to a Handler. doInBackground opens the connection, posts the content length,
 * then hands the stream, the handler and a shared TaskStatus to AppUtils.copyFileWithProgress. Its
 * result is true only if that status reads 1 after the copy. onPostExecute sends the final
 * message. release stops further messages by dropping the handler, setting the status to 0 and
 * cancelling the task.
 */
package com.alnolia.phone.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.alnolia.logging.Log2;
import com.alnolia.phone.helper.TaskStatus;
import com.alnolia.phone.settings.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把安装包下载到给定的文件。发给 handler 的消息：3 总字节数（arg1），123 已下载的
 * KB 数（arg1），2 下载完成，4 网络错误。
 */
public class ApkDownloadTask extends AsyncTask<String, Void, Boolean> {

	private static final int MSG_DOWNLOADED = 2;
	private static final int MSG_SIZE = 3;
	private static final int MSG_NETWORK_ERROR = 4;

	private Handler handler;
	private File file;
	private TaskStatus status = new TaskStatus();

	public ApkDownloadTask(Handler handler, File file) {
		this.handler = handler;
		this.file = file;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			InputStream input = connection.getInputStream();
			// getContentLength gives -1 when the server sends no length, and that value goes out
			// as arg1 unchanged.
			sendMessage(MSG_SIZE, connection.getContentLength());
			AppUtils.copyFileWithProgress(input, file, handler, status);
			return status.state == 1;
		} catch (Exception e) {
			Log2.warnThrowable(e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Nothing is sent once the task is cancelled or the status is not 1. Because release sets
		// the status to 0, the handler hears no final message after a release.
		if (isCancelled() || status.state != 1) {
			return;
		}
		sendMessage(result ? MSG_DOWNLOADED : MSG_NETWORK_ERROR, 0);
	}

	private void sendMessage(int what, int arg1) {
		// The field is read once into a local because release may null it from another thread
		// between the check and the send.
		Handler h = handler;
		if (h != null) {
			h.sendMessage(h.obtainMessage(what, arg1, 0));
		}
	}

	/**
	 * 停止下载，之后不再发出消息
	 */
	public void release() {
		status.state = 0;
		handler = null;
		cancel(true);
	}
}
