/*
 * A GridView that adds only the two-argument constructor used when it is inflated from an XML
 * layout.
 */
package com.alnolia.phone.download;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 支持多选的网格；多选接口来自 AbsListView
 */
public class CompatGridView extends GridView {

	public CompatGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
