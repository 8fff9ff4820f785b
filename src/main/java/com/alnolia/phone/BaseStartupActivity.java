package com.alnolia.phone;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alnolia.app.KankanApplication;

/**
 * 可以直接启动的页面基类（启动页、外部链接、外部文件播放等）：保证应用的基础模块已初始化
 */
public class BaseStartupActivity extends KankanActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entering through a link or a file skips StartupActivity, so the modules start here.
		initBaseData(this);
	}

	/**
	 * 初始化应用的各功能模块（只做一次），包括下载引擎和下载路径
	 */
	public void initBaseData(Activity activity) {
		Application application = activity.getApplication();
		if (application instanceof KankanApplication) {
			KankanApplication app = (KankanApplication) application;
			if (!app.isInited()) {
				app.init2();
			}
		}
	}
}
