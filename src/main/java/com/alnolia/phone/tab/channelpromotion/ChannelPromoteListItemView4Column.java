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
	protected void initLayout() {
		super.initLayout();
		LinearLayout.LayoutParams layoutParamsChild = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		LinearLayout.LayoutParams layoutParamsChild2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		firstChild = new ChannelPromoteListItemViewChild(context);
		secondChild = new ChannelPromoteListItemViewChild(context);
		thirdChild = new ChannelPromoteListItemViewChild(context);
		fourthChild = new ChannelPromoteListItemViewChild(context);
		
		container.addView(firstChild, layoutParamsChild);
		container.addView(secondChild, layoutParamsChild);
		container.addView(thirdChild, layoutParamsChild);
		container.addView(fourthChild, layoutParamsChild2);
		
	}
}
