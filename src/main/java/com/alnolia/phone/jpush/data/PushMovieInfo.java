/*
 * Plain public fields naming a pushed movie by movieid, productid, albumid and index, plus what
 * the notification shows.
 */
package com.alnolia.phone.jpush.data;

/**
 * 推送消息附带的影片信息，由推送的 extra JSON 解析而来
 */
public class PushMovieInfo {
	public int movieid;
	/** 频道类型名，经 ChannelType.getMovieType 转成影片类型 */
	public String type;
	public String title;
	public int productid;
	public int index;
	public int albumid;
	/** "S" 为短视频 */
	public String play_type;
	/** 海报地址 */
	public String poster;
	/** 1 小海报通知，2 大海报通知 */
	public int msg_type;
}
