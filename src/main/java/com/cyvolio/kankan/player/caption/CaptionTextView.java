/*
 * Shows the caption that matches the video position. setCaptionPath starts a loader thread that
 * takes the parsed list from CaptionManager and posts a message to the handler. The handler then
 * calls updateCaption, which binary-searches the list by time and renders the text as HTML. The
 * loader and updateCaption share the loading flag and the lock: a loader waits while loading is
 * true and then sets it, and updateCaption clears it and wakes one waiting loader.
 */
package com.cyvolio.kankan.player.caption;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class CaptionTextView extends TextView {

	public CaptionTextView(Context context) {
		super(context);
	}

	public CaptionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CaptionTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private String captionPath;

	private int position = 0;

	public List<Caption> captions;

	/**
	 * 设置 下载的字幕的 路径（包括文件名）
	 * 
	 * @param captionPath
	 *            void
	 */
	public void setCaptionPath(String captionPath) {
		// A null path is ignored, and the same path as the current one does not trigger a reload.
		if (captionPath == null) {
			return;
		}
		Log.d("lyj", "path=[" + captionPath + "]");
		if (!captionPath.equals(this.captionPath)) {
			this.captionPath = captionPath;
			setText("");
			setVisibility(View.VISIBLE);
			loadCaptions();
		}
	}

	/**
	 * 加载字幕文件
	 */
	private void loadCaptions() {

		// captions may be the very list CaptionManager holds, so clearing it empties the manager's
		// copy too.
		if (captions != null) {
			captions.clear();
		}
		// Each call starts a new thread, and the lock makes loaders run one after another.
		loadThread = new CaptionLoader();
		loadThread.start();
	}

	/**
	 * 加载字幕的 线程
	 */
	private CaptionLoader loadThread;

	/**
	 * 加载字幕的 线程
	 * 
	 */
	class CaptionLoader extends Thread {

		@Override
		public void run() {
			synchronized (lock) {
				// Waits until updateCaption has consumed the previous loader's result and reset
				// loading.
				while (loading) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				loading = true;

				// 更新界面
				captions = CaptionManager.getInstance().getCaptions();
				if (captions != null && captions.size() > 0) {
					// The handler was created with the view, so the update runs on the UI thread
					// rather than on this loader thread.
					handler.obtainMessage(0).sendToTarget();
				}
			}
		}

	}

	/**
	 * 清除所有的字幕 void
	 */
	public void clearCaptions() {
		if (captions != null) {
			setText("");
			captions.clear();
			CaptionManager.getInstance().setCaptions(null);
		}
	}

	/**
	 * 根据 视频的播放时点 更新字幕
	 * 
	 * @param position
	 *            void
	 */
	public void updateCaption(int position) {

		if (captionPath == null) {
			return;
		}

		// A repeated position returns early. The lookup below uses the requested position.
		if (this.position == position) {
			return;
		}

		// The closed state blanks the text and skips the lookup, the position update and the
		// loader release.
		if (CaptionManager.getInstance().getState() == CaptionState.Close_Captions) {
			setText("");
		} else {
			if (captions != null && captions.size() > 0) {
				// 查询字幕
				Caption caption = findCaption(0, captions.size() - 1, position);
				if (caption != null) {
					Log.d("lyj", "content=[" + caption.content + "]");
					String content = caption.content;
					// Drops a trailing break so no empty line is rendered, e.g. "Hi<br>" becomes
					// "Hi".
					if (content.endsWith("<br>")) {
						content = content.substring(0, content.lastIndexOf("<br>"));
					}
					setText(Html.fromHtml(content));
				} else {
					setText("");
				}
			} else {
				// An empty list starts another loader on every such call until captions arrive.
				loadCaptions();
			}

			this.position = position;
			// Lets the next waiting loader proceed once this update has run.
			if (loading) {
				synchronized (lock) {
					loading = false;
					lock.notify();
				}
			}

		}

	}

	/**
	 * 
	 * 查找 字幕
	 * 
	 * @param startPoint
	 *            开始结点
	 * @param endPoint
	 *            尾结点
	 * @param position
	 *            字幕 时间
	 * @return Caption 找到的字幕
	 */
	private Caption findCaption(int startPoint, int endPoint, int position) {
		// 判断字幕 的索引 是合法的
		if (startPoint < 0 || endPoint < 0 || startPoint > endPoint) {
			return null;
		}
		// 找中间节点
		int middlePoint = (endPoint - startPoint) / 2 + startPoint;
		Caption temp;

		if (middlePoint < captions.size()) {
			temp = captions.get(middlePoint);
		} else {
			temp = null;
		}

		Caption retCaption = null;
		// Both ends are inclusive, e.g. a caption spanning 1000–2000 matches at 1000 and at 2000.
		// A position in a gap between captions narrows the range until it is empty and returns
		// null.
		if (temp.startTime <= position && temp.endTime >= position) {
			// 找到字幕
			retCaption = temp;
		} else if (temp.endTime < position) {
			retCaption = findCaption(middlePoint + 1, endPoint, position);
		} else if (temp.startTime > position) {
			retCaption = findCaption(startPoint, middlePoint - 1, position);
		}
		return retCaption;
	}

	/**
	 * Set by the loader thread and cleared by updateCaption.
	 */
	protected boolean loading = false;

	protected Object lock = new Object();


	/**
	 * 更新字幕 的 消息处理
	 */
	Handler handler = new Handler() {

		/*
		 * 检测缓存的 字幕 是否有数据，如果有，则 更新此字幕
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				// Re-applies the last stored position once the loaded list has entries.
				if (captions != null && captions.size() > 0) {
					updateCaption(position);
				}
				break;
			

			}
		};

	};

}
