package com.cyvolio.kankan.player.caption;

/**
 * 字幕状态
 * 
 */
public enum CaptionState {

	/**
	 * 没有字幕
	 */
	No_Captions("无字幕", 1),

	/**
	 * 加载字幕列表成功
	 */
	Load_Success("加载字幕列表成功", 3),

	/**
	 * 加载字幕列表失败
	 */
	Load_Fail("加载字幕列表失败", 4),

	/**
	 * 下载字幕成功
	 */
	Download_Success("下载字幕成功", 5),

	/**
	 * 下载字幕失败
	 */
	Download_Fail("下载字幕失败", 6),
	
	/**
	 * 字幕格式不支持
	 */
	No_FileType("字幕格式不支持", 7),

	/**
	 * 关闭字幕
	 */
	Close_Captions("关闭字幕", 8);

	/**
	 * 字幕状态名称
	 */
	private String name;

	/**
	 * 字幕状态值
	 */
	private int state;

	/**
	 * 构造函数
	 * @param name
	 * @param state
	 */
	CaptionState(String name, int state) {
		// The numeric state skips 2, so it cannot serve as an index into values(); compare the
		// constants themselves.
		this.name = name;
		this.state = state;
	}
}
