/*
 * Base list adapter with one helper that sets an ImageView's layout width and height before an
 * image is bound.
 */
package com.alnolia.phone.adapter;

import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * 列表适配器基类：提供按给定宽高设置图片尺寸的方法
 */
public abstract class BaseListAdapter extends BaseAdapter {

	/**
	 * Reuses the view's existing params so their other fields are kept; only a view that has no
	 * params yet gets a new pair.
	 */
	protected void setImgParams(int width, int height, ImageView imageView) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		imageView.setLayoutParams(params);
	}
}
