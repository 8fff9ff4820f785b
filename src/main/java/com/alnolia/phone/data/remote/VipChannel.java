package com.alnolia.phone.data.remote;

/**
 * json：{"available":0,"dlBytes":1234567,opened:123,speed:0,type:1,failCode:0}
 */
public class VipChannel {
	/**
	 * 迅雷VIP通道状态: （0表示不可使用 1表示可使用 2表示加速中
	 * ,3表示不支持的网站（二网需要）,4不是VIP,5等待下载完成，6迅雷链接加速不可用，7源文件不存在）
	 */
	public int available;
	/** 二网地址已下载字节 */
	public long dlBytes;
	/** 二网地址下载状态（ 0 关闭 1 开启 ） */
	public int opened;
	/** 二网地址下载速度（0 B/s） */
	public int speed;
	/** 通道类型 （1：迅雷链接 2：二网地址 4：付费电影 5：磁力镜像下载） */
	public int type;
	// 二网错误码
	public int failCode;

}
