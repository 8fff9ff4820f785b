/*
 * Lists one directory on a background thread and turns each supported video file into a
 * KuaiChuanVideo. A stored entry for the path is reused; otherwise a new one is built with status
 * 3 and stored. The whole list reaches the listener on the UI thread through publishProgress, at
 * most once and only if at least one video was found.
 */
package com.alnolia.phone.local.wifidirect;

import android.content.Context;
import android.os.AsyncTask;

import com.alnolia.data.local.KuaiChuanVideo;
import com.alnolia.data.local.KuaiChuanVideoDao;
import com.alnolia.phone.local.LocalVideoScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanVideosTask extends AsyncTask<Void, List<KuaiChuanVideo>, Void> {

	public interface OnVideosLoadedListener {
		void onVideosLoaded(List<KuaiChuanVideo> videos);
	}

	private File directory;
	private KuaiChuanVideoDao videoDao;
	private OnVideosLoadedListener listener;

	/**
	 * ctx is not used. Results are dropped unless a listener is set.
	 */
	public ScanVideosTask(Context ctx, File directory) {
		this.directory = directory;
		this.videoDao = new KuaiChuanVideoDao();
	}

	public void setListener(OnVideosLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		scanDirectory();
		return null;
	}

	@Override
	protected void onProgressUpdate(List<KuaiChuanVideo>... values) {
		if (listener != null) {
			listener.onVideosLoaded(values[0]);
		}
	}

	private void scanDirectory() {
		List<KuaiChuanVideo> videos = new ArrayList<KuaiChuanVideo>();
		// Only this directory level is listed. listFiles returns null for a missing path or a
		// non-directory, and then no callback happens.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (LocalVideoScanner.isSupportedVideoFile(file)) {
					// 1048576 bytes is one mebibyte, e.g. 5,242,880 bytes give 5.0.
					float size = (float) (file.length() / 1048576.0);
					KuaiChuanVideo video = videoDao.findByPath(file.getAbsolutePath());
					if (video==null) {
						video = new KuaiChuanVideo();
						video.name = file.getName();
						video.path = file.getAbsolutePath();
						video.displaySize = size;
						video.status = 3;
						// Zero-length files still appear in the list but are not stored, so each
						// scan builds them afresh.
						if (video.displaySize > 0) {
							videoDao.insert(video);
						}
					}
					videos.add(video);
				}
			}

			if (videos.size() > 0) {
				this.publishProgress(videos);
			}
		}
	}
}
