/*
 * A header with no states that only holds the inflated filter layout. Its container starts at zero
 * height and is revealed by setVisiableHeight.
 */
package com.alnolia.phone.widget.xlistview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quavelio.kankan.R;

/**
 * 下拉刷新的筛选 Header
 */
public class XListViewHeaderFilter extends LinearLayout {

	/** 该Header的容器 */
	private LinearLayout container;

	public XListViewHeaderFilter(Context context) {
		super(context);
		
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 0);
		
		container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header_filter, null);
		
		addView(container, lp);
		setGravity(Gravity.BOTTOM);
	}

	/**
	 * Negative values clamp to 0. The new height is applied by reassigning the container's layout
	 * params, which makes it take effect.
	 */
	public void setVisiableHeight(int height) {
		if (height < 0)
			height = 0;
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		return container.getLayoutParams().height;
	}
	
}
