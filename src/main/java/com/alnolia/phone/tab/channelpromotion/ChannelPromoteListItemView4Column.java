/*
 * Lays out one promotion row as four cells: it runs the parent row's setup, then creates four
 * ChannelPromoteListItemViewChild cells, stores them in the inherited promote view fields and adds
 * them to the inherited listLayout.
 */
package com.alnolia.phone.tab.channelpromotion;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnolia.phone.tab.recommend.view.RecommendListItemView;

public class ChannelPromoteListItemView4Column extends RecommendListItemView {

	
	public ChannelPromoteListItemView4Column(Context context) {
		super(context, null);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		// A weight of 1 lets a cell grow into leftover horizontal space in the row.
		LinearLayout.LayoutParams layoutParamsChild = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		LinearLayout.LayoutParams layoutParamsChild2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		firstPromoteView = new ChannelPromoteListItemViewChild(context);
		secondPromoteView = new ChannelPromoteListItemViewChild(context);
		thirdPromoteView = new ChannelPromoteListItemViewChild(context);
		fourthPromoteView = new ChannelPromoteListItemViewChild(context);
		
		listLayout.addView(firstPromoteView, layoutParamsChild);
		listLayout.addView(secondPromoteView, layoutParamsChild);
		listLayout.addView(thirdPromoteView, layoutParamsChild);
		// Only the last cell has no weight, so it keeps its wrapped width while the first three
		// split any spare row width equally.
		listLayout.addView(fourthPromoteView, layoutParamsChild2);
		
	}
}
