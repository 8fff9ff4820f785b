package com.alnolia.phone.data.remote;

public class Task {
    
    /**
     * These codes are static but not final, so any code can reassign them; their values follow the
     * state codes documented below.
     */
    public static int STATE_CODE_WAITING = 8;
    public static int STATE_CODE_PAUSING = 9;
    public static int STATE_CODE_DOWNLOADING = 0;
    public static int STATE_CODE_DOWNLOADCOMPLETE = 11;
    public static int STATE_CODE_WAITING_DOWN_OFFLINE = 14;
	/** 任务ID（随机生成） */
	public long id;
	/** 类型（0:vip 1:lixian 2:net） */
	public int type;
	/** 任务名字 */
	public String name;
	/** 任务文件的绝对路径（type为4时，此项只有目录，无文件名） */
	public String path;
	/** 文件的资源地址 */
	public String url;
	/**
	 * 任务状态（8:排队，<br> 
	 * 0：下载中，<br>
	 * 9:网络错误（即暂停状态），<br>
	 * 2:下载文件硬盘满, <br>
	 * 3：硬盘空间不足资源转存失败, <br>
	 * 5:下载文件被删除，<br>
	 * 6资源转存失败，<br>
	 * 7：资源出错暂停，<br>
	 * 10：冗余服务器资源下载完成，<br>
	 * 11：冗余服务器资源不足转存失败状态, <br>
	 * 12：冗余服务器资源转存过程中状态,<br>
	 * 13: 转存文件时，文件被删除,<br>
	 * 14：排队等待离线下载<br>）
	 * 
	 */
	public int state;
	/** 文件大小（byte） */
	public long size;
	/** 已下载大小（byte） */
	public long downTime;
	/** 剩余时间（秒） [程序启动时需轮询一遍所有任务以对完成状态的任务进行清理] */
	public long remainTime;
	/** 任务进度（百分比） */
	public int progress;
	/** 速度（B/s）（state为1时有效） */
	public int speed;
	/** VIP通道信息对象（type为2时无此对象） */
	public VipChannel vipChannel;
	/** 离线服务器通道信息对象（type为2时无此对象） */
	public LixianChannel lixianChannel;
	/** 失败代码 */
	public int failCode;
	/** 完成时间 */
	public String completeTime;
	/** 任务创建时间 */
	public String createTime;
}
