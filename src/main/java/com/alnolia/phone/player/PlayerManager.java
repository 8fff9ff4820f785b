/*
 * Process-wide singleton that logs play statistics on a single background thread and posts
 * download events to the EventBus. release() shuts down the executor and drops the instance. A
 * later getInstance() or init() creates a new instance with a fresh executor.
 */
package com.alnolia.phone.player;

import com.alnolia.event.EventBus;
import com.alnolia.logging.Log2;
import com.alnolia.phone.event.DownloadEvent;
import com.alnolia.phone.report.VideoPlayStat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 播放器模块的中枢：在后台线程发送播放统计，并转发下载事件。
 */
public class PlayerManager {

	private static PlayerManager instance;

	/**
	 * A single thread, so reports are logged in the order they were submitted.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Does the same lazy creation as getInstance() without returning the instance.
	 */
	public static synchronized void init() {
		if (instance == null) {
			instance = new PlayerManager();
		}
	}

	public static synchronized void release() {
		if (instance != null) {
			instance.executor.shutdown();
			instance = null;
		}
	}

	public static synchronized PlayerManager getInstance() {
		if (instance == null) {
			instance = new PlayerManager();
		}
		return instance;
	}

	/**
	 * 播放统计上报；统计服务器不在本工程内，这里只在后台线程记录。
	 */
	public void report(final VideoPlayStat stat) {
		// Skips null stats, and stats sent after shutdown, where execute would throw a
		// RejectedExecutionException.
		if (stat == null || executor.isShutdown()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log2.debug("PlayerManager report %s", stat);
			}
		});
	}

	/**
	 * 下载事件经 EventBus 以事件名（type）分发。
	 */
	public void dispatchEvent(DownloadEvent event) {
		// Events without a type are dropped, because the type is the name they are posted under.
		if (event != null && event.type != null) {
			EventBus.getInstance().post(event, event.type);
		}
	}
}
