/*
 * Runnable queued through CmdAgent; when run, it posts itself as the event source under the name
 * it was built with.
 */
package com.alnolia.phone.cmd;

import com.alnolia.event.EventBus;

/**
 * 登录完成的命令：执行时在 EventBus 上发出以命令名命名的事件
 */
public class CmdLogin implements Runnable {

	private String name;

	public CmdLogin(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		EventBus.getInstance().post(this, name);
	}
}
