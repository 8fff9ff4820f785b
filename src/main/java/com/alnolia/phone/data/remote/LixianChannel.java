package com.alnolia.phone.data.remote;

/**
 * json：{"speed":1234,"state":1}
 * serverSpeed:123,serverProgress:456,failCode:789
 */
public class LixianChannel {
	/** 速度（B/s） */
	public int speed;
	/** 状态（1:可用 2:下载完成 3:重试等待 5:非会员不可用 6:迅雷服务器资源受限） */
	public int state;
	/** 服务器下载进度（百分比） */
	public int serverProgress;
	/** 服务器下载速度（B/s） */
	public int serverSpeed;
	/** 服务器失败代码 */
	public int failCode;
	/**
	 * Downloaded bytes; a long, so sizes past 2 GB fit.
	 */
	public long dlBytes;
}
