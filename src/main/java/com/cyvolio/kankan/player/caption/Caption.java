package com.cyvolio.kankan.player.caption;

/**
 * 字幕的对象
 * 
 */
public class Caption {

	/**
	 * 字幕名称
	 */
	public String filename;

	/**
	 * 开始 显示的时间
	 */
	public int startTime;

	/**
	 * 结束 显示的时间
	 */
	public int endTime;

	/**
	 * 字幕 内容
	 */
	public String content;

	/**
	 * The description lists all four fields so a cue can be identified in logs.
	 */
	@Override
	public String toString() {
		return "Caption[filename=" + filename + ",start=" + startTime + ",end=" + endTime
				+ ",content=" + content + "]";
	}
}
