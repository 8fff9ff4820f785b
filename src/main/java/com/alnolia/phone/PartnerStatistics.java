/*
 * Logs a single analytics event through MobclickAgent when one specific package is installed. A
 * NameNotFoundException leaves pkInfo null, so nothing is sent when the package is missing.
 */
package com.alnolia.phone;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * 合作伙伴统计
 * 通过检查是否安装指定app统计不同来源的用户
 *
 */
public class PartnerStatistics {
	public void checkPartnerApp() {
		PackageManager pm = PhoneKankanApplication.appContext.getPackageManager();
		PackageInfo pkInfo = null;
		try {
			pkInfo = pm.getPackageInfo("com.cyvolio.downloadprovider", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		if (pkInfo != null) {
			MobclickAgent.onEvent(PhoneKankanApplication.appContext, "partner_statistic");
		}
	}
}
