package com.alnolia.phone.playrecord.bean;

import java.io.Serializable;

public class CloudRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	// 影片ID
	public long movieid;
	// 章节ID
	public int episodeid;
	// 集的index
	public int index = 0;
	// movieid转换的字符串
	public String moviecid;
	// 影片标题
	public String movietitle;
	// 播放清晰度
	public String version;
	// 影片总时长
	public int movielength = Integer.MAX_VALUE;
	// 影片当前播放点
	public long movietiming;
	public int subid;
	public String chaptername;
	// 截图地址
	public String screenshot;
	// 保存在服务器的时间
	public long storetime;
	// 大海报地址
	public String bigposter;
	public String verbigposter;
	public String copyright;
	// 是否收费视频
	public int charge;
	public long playtime;
	// 视频码率
	public String bitrate;
	// 文件分辨率
	public String resolution;
	// 影片类型
	public String movietype;
	// 终端类型
	public String devicetype;
	// 终端版本
	public String deviceversion;
	public String viewtype;
	// 视频VOD地址
	public String vodaddress;
	// 当前集所在分集总集数
	public int episodeCount;
	// 影片总集数
	public int totalEpisodeCount;
	// 产品id
	public int productid;
	// 产品版本
	public String productversion;
	// 产品名称
	public String productname;
	public int notified;

}
