/*
 * Fills ImageViews with video thumbnails, keeping bitmaps in a memory LRU cache and loading misses
 * on a background AsyncTask. loadThumbnail shows a placeholder, records the request as the latest
 * for that view and enqueues it. A cache hit is shown at once; otherwise the request joins a
 * shared queue, and a load task starts if none is running. The task drains the queue, taking each
 * bitmap from the video's MediaStore thumbnail or from a file in the app's thumbnails directory,
 * made if absent. Each result is cached and posted to its view, and when a task ends a new one
 * starts if requests remain.
 */
package com.alnolia.phone.local;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.alnolia.media.Media;
import com.alnolia.phone.settings.AppUtils;
import com.quavelio.kankan.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoThumbnailLoader {

	private Context context;
	/**
	 * True while a load task is running or starting. enqueueRequest starts a task only when it is
	 * false, and onLoadFinished resets it.
	 */
	private boolean loading = false;
	private LruCache<String, Bitmap> memoryCache;
	private Queue<ThumbnailRequest> pendingRequests;
	/**
	 * Paths already attempted, including those that produced no bitmap. Entries are only ever
	 * added, so a failed path is not loaded again.
	 */
	private List<String> loadedPaths;
	/**
	 * Weak keys let discarded views be collected, and each view maps only to its latest request.
	 */
	private Map<ImageView, ThumbnailRequest> currentRequests = new WeakHashMap<ImageView, ThumbnailRequest>();

	public VideoThumbnailLoader(Context context) {
		super();
		this.context = context;
		loadedPaths = Collections.synchronizedList(new ArrayList<String>());
		pendingRequests = new ConcurrentLinkedQueue<ThumbnailRequest>();
		// Capacity is one eighth of the maximum heap in bytes, and sizeOf charges rowBytes times
		// height. For example, a 320x240 RGB_565 bitmap has 640 row bytes and costs 153600.
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return sizeOfBitmap(key, bitmap);
			}

			protected int sizeOfBitmap(String key, Bitmap value) {
				int result = value.getRowBytes() * value.getHeight();
				return result;
			}
		};
	}

	/**
	 * 
	 * Load video thumbnail
	 * 
	 * @param imageView
	 *            target ImageView to be populated with image
	 * @param videoPath
	 *            path of the video
	 */
	public void loadThumbnail(ImageView imageView, String videoPath) {
		imageView.setImageResource(R.drawable.thumbnail_video_bg);
		ThumbnailRequest request = new ThumbnailRequest();
		request.imageView = imageView;
		request.path = videoPath;
		currentRequests.put(imageView, request);
		enqueueRequest(request);
	}

	private void enqueueRequest(ThumbnailRequest request) {
		// get thumbnail from cache
		if (loadedPaths.contains(request.path)) {
			Bitmap b = memoryCache.get(request.path);
			if (b != null && !b.isRecycled()) {
				request.imageView.setImageBitmap(b);
				return;
			}
		}

		pendingRequests.offer(request);

		if (!loading) {
			loading = true;
			new ThumbnailLoadTask().startLoading();
		}
	}

	class ThumbnailLoadTask extends AsyncTask<Void, ThumbnailRequest, Void> {

		public ThumbnailLoadTask() {
			loading = true;
		}

		@TargetApi(11)
		public void startLoading() {
			// On newer releases plain execute() runs tasks one after another on a shared serial
			// executor. Naming the thread pool keeps this task from waiting behind other
			// AsyncTasks.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				super.execute();
			} else {
				super.executeOnExecutor(THREAD_POOL_EXECUTOR);
			}
		}

		protected void showThumbnail(ThumbnailRequest... request) {
			super.onProgressUpdate(request);
			if (null != request && request.length > 0) {
				final ThumbnailRequest r = request[0];
				if (null != r && null != r.imageView) {
					// The check inside the posted runnable drops results for a view that has since
					// been rebound to another path, so a slow old load cannot overwrite a newer
					// thumbnail.
					r.imageView.post(new Runnable() {
						@Override
						public void run() {
							if (currentRequests.get(r.imageView) != r) {
								return;
							}
							if (null != r.bitmap && !r.bitmap.isRecycled()) {
								r.imageView.setImageBitmap(r.bitmap);
							} else {
								r.imageView.setImageResource(R.drawable.thumbnail_video_bg);
							}
						}
					});
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (!pendingRequests.isEmpty()) {
				ThumbnailRequest request = pendingRequests.poll();
				if (null == request || isCancelled()) {
					break;
				}
				// A path queued twice before it was loaded is decoded once; the second request
				// takes the cached result.
				if (loadedPaths.contains(request.path)) {
					request.bitmap = memoryCache.get(request.path);
					publishProgress(request);
					continue;
				}

				try {
					if (!AppUtils.checkPlayerSupport()) {
						String[] projection = new String[] {
								MediaStore.Video.Media.DATA,
								MediaStore.Video.Media._ID };
						final String condition = MediaStore.Video.Media.DATA
								+ " = ?";
						final ContentResolver cr = context
								.getContentResolver();
						Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								projection, condition, new String[] { request.path }, null);

						// These early returns end the whole task, not just this request. The
						// remaining queued requests are taken by a new task when this one finishes.
						if (null == cursor) {
							return null;
						}
						if (0 == cursor.getCount()) {
							return null;
						}

						if (cursor != null && cursor.getCount() > 0
								&& cursor.moveToFirst()) {

							int idCol = cursor
									.getColumnIndex(MediaStore.Video.Media._ID);

							int dataCol = cursor
									.getColumnIndex(MediaStore.Video.Media.DATA);
							// 取最后一条记录的id
							int id;
							do {
								id = cursor.getInt(idCol);
								cursor.getString(dataCol);
							} while (cursor.moveToNext());
							cursor.close();
							BitmapFactory.Options bfo = new BitmapFactory.Options();
							bfo.inDither = false;
							// RGB_565 uses two bytes per pixel, half of ARGB_8888.
							bfo.inPreferredConfig = Bitmap.Config.RGB_565;
							request.bitmap = MediaStore.Video.Thumbnails.getThumbnail(
									cr, id, MediaStore.Video.Thumbnails.MINI_KIND, bfo);
						}
					} else {
						// The thumbnail file is read first. Only when it is missing or fails to
						// decode is it generated at the poster dimensions and read again.
						File file = thumbnailFile(request.path);
						if (file != null && file.exists()) {
							String filepath = file.getAbsolutePath();
							Bitmap bitmap = BitmapFactory.decodeFile(filepath);
							request.bitmap = bitmap;
						}
						if (request.bitmap == null) {
							int width = context.getResources().getDimensionPixelSize(R.dimen.collection_poster_image_width);
							int height = context.getResources().getDimensionPixelSize(R.dimen.collection_poster_image_height);
							int timeUs = -1;
							Media.makeThumbnail(Uri.parse(request.path), file, width, height, timeUs);
							if (file != null && file.exists()) {
								request.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				loadedPaths.add(request.path);
				if (null != request.bitmap) {
					memoryCache.put(request.path, request.bitmap);
				}
				publishProgress(request);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(ThumbnailRequest... request) {
			showThumbnail(request);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		/**
		 * Runs on the main thread after the loop ends. Requests queued too late for the loop, or
		 * left behind by an early return, are picked up by a fresh task.
		 */
		protected void onLoadFinished(Void result) {
			loading = false;
			if (!pendingRequests.isEmpty()) {
				loading = true;
				new ThumbnailLoadTask().startLoading();
			}
		}
	};

	class ThumbnailRequest {
		ImageView imageView;
		String path;
		Bitmap bitmap;
	}
	
	private File thumbnailFile(String videoPath) {
		File file = new File(videoPath);
		String path = file.getPath();
		String filesDir = null;
		try {
			// The canonical path makes different spellings of the same file hash to the same
			// thumbnail name.
			path = file.getCanonicalPath();
			filesDir = context.getFilesDir() + File.separator + "thumbnails";
			File dir = new File(filesDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (IOException e) {
			
		}
		
		String hashcode = md5Hex(path);
		return new File(filesDir+File.separator+hashcode);
	}
	
	/**
	 * 计算字符串的MD5值并转化成hex编码
	 */
	private String md5Hex(String path){
		byte[] digest = new byte[0];
		try {
			digest = MessageDigest.getInstance("MD5").digest(path.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		StringBuilder builder = new StringBuilder(2* digest.length);
		byte[] bytes = digest;
		int length = bytes.length;

		for(int index = 0; index < length; ++index) {
			byte b = bytes[index];
			// b & 255 turns the signed byte into 0 to 255, and values below 16 get a leading zero
			// so each byte gives two digits. For example, -1 gives ff and 10 gives 0a.
			if((b & 255) < 16) {
				builder.append("0");
			}
			builder.append(Integer.toHexString(b & 255));
		}
		return builder.toString();
	}

}
