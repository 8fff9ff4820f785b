/*
 * Reports the density of the system display metrics rather than a particular view's, and
 * DefaultDanmakuParser uses it to scale text size.
 */
package com.alnolia.phone.danmuku.model;

import android.content.res.Resources;

/**
 * 屏幕参数，用于按密度换算字号
 */
public class AndroidDisplayer {

	public float getDensity() {
		return Resources.getSystem().getDisplayMetrics().density;
	}
}
