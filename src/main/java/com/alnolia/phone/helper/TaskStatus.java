/*
 * A volatile state flag, so a cancel written on one thread is seen by another.
 */
package com.alnolia.phone.helper;

/**
 * 可取消任务的状态：1 运行中，其他值表示已取消
 */
public class TaskStatus {

	public volatile int state = 1;
}
