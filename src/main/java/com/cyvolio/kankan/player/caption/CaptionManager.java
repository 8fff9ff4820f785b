package com.cyvolio.kankan.player.caption;

import java.util.List;

/**
 * 字幕管理类
 * 
 *
 */
public class CaptionManager {
	
	/**
	 * 本地实例
	 */
	private static CaptionManager instance;
	
	/**
	 * 决议好的字幕
	 */
	private List<Caption> captions;
	
	/**
	 * 字幕状态
	 */
	private CaptionState state;
	
	/**
	 * 构造器
	 */
	private CaptionManager() {}
	
	/**
	 * 获取字幕管理实例
	 * @return 管理实例
	 */
	public static CaptionManager getInstance() {
		// The instance is created lazily with no lock, so only one thread should make the first
		// call.
		if (instance == null) {
			instance = new CaptionManager();
		}
		
		return instance;
	}

	/**
	 * 设置解析好的字幕
	 * @param captions
	 */
	public void setCaptions(List<Caption> captions) {
		// A null list is stored as is. CaptionTextView uses null to clear the shared captions.
		this.captions = captions;
	}
	
	/**
	 * 获取决议好的字幕
	 * @return
	 */
	public List<Caption> getCaptions() {
		return captions;
	}

	/**
	 * 设置字幕状态
	 * @param state 字幕状态
	 */
	public void setState(CaptionState state) {
		this.state = state;
	}
	
	/**
	 * 获取字幕状态
	 * @return
	 */
	public CaptionState getState() {
		return state;
	}
}
