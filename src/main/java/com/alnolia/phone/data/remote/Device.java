package com.alnolia.phone.data.remote;

/**
 * json：{"peerList":[{"name":"主人电脑","pid":"","vodPort":22011，
 *                     "type":1,"status":1,"online":1,
 *                     "location":"xxx", "lastLoginTime":"2013-10-01 12:00", 
 *                     "savePath":"", "path_list":"path1;path2;"}]
 */
public class Device {
	/** 设备名称 */
	public String name;
	/** 设备pid*/
	public String pid;
	/** 设备端口，在无法直接连接云端的情况下，webserver通过服务器中转请求云播短连接，端口固定 */
	public int vodPort;
	/** 设备类型（0:x1，1:k1，2:diy） */
	public int type;
	/** 网络状态（0:NAT，1:外网，2:未知） */
	public int status;
	/** 是否在线（1:在线，0:不在线） */
	public int online;
	/** 设备地址（位置）（不一定有） */
	public String location;
	/** 设备最后登录时间（不一定有） */
	public String lastLoginTime;
	/** 离线下载的目标目录 */
	public String path_list;
	/** 设备的内网ip */
	public String localIP;
	/** 设备的接入码 */
	public String accesscode;
}
