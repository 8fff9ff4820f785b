/*
 * Task list result: the tasks plus counts of completed, downloading, deleted and server-failed
 * tasks, and a sync value. The four counts are separate fields that are not derived from the tasks
 * array.
 */
package com.alnolia.phone.data.remote;

/**
 * 模拟json：
 * {"tasks":[{"id":"123","type":0,"completeCount":2,"info":{"name":,"url":,"path":,
 *             "state":0,"downTime":1000,"remainTime":100,"progress":55,"speed":123456,
 *             "vipChannel":{"available":0},
 *             "lixianChannel":{"speed":1234,"state":1}}}],
 *            "sequence":100,"sync":0}
 */
public class TasksListResponse extends RemoteResponse {
	/** 任务列表 */
	public Task[] tasks;
	/** 已完成任务数 */
	public int completeNum;
	/** 正在下载任务数 */
	public int dlNum;
	/** 已删除任务数 */
	public int recycleNum;
	/** 服务器失败任务数 */
	public int serverFailNum;
	public int sync;
}
