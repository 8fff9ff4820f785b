/*
 * Base page view for the recommendation carousel. It inflates the poster layout, builds image
 * options that show the same placeholder while loading, on failure and for an empty URI, and
 * computes the tile size from the screen width. Subclasses fill data and imageOptions and apply
 * itemWidth and itemHeight themselves.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

public class RecommendPosterItemView extends LinearLayout {
 
	protected RelativeLayout container;
 
	protected ImageView imageView;
 
	protected ImageView vipImage;
 
	protected TextView titleText;
 
	/**
	 * Kept as Object so a subclass can hold whichever item type it binds and check it with
	 * instanceof.
	 */
	protected Object data;

	protected DisplayImageOptions imageOptions;
 
	protected int itemWidth;
 
	protected int itemHeight;

	public RecommendPosterItemView(Context context) {
		super(context);
		// initViews is called from this constructor, so a subclass override runs before the
		// subclass's own fields are initialised.
		inflate(context, R.layout.recommend_poster_item, this);

		initViews();

		imageOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
				.showImageForEmptyUri(R.drawable.hot_poster_bg_none)
				.showImageOnFail(R.drawable.hot_poster_bg_none)
				.showImageOnLoading(R.drawable.hot_poster_bg_none)
				.build();

		// ImageSizer scales the two carousel dimensions against the screen width in pixels. Index
		// 0 of the result is used as the width and index 1 as the height.
		int[] imgSize = new ImageSizer(context).computeSize(
				R.dimen.tab_hot_carousel_width,
				R.dimen.tab_hot_carousel_height,
				1.0f * context.getResources().getDisplayMetrics().widthPixels);

		itemWidth = imgSize[0];
		itemHeight = imgSize[1];
	}

	protected void initViews() {
		container = (RelativeLayout) findViewById(R.id.hot_poster_item_lin);
		imageView = (ImageView) findViewById(R.id.hot_poster_item_img);
		vipImage = (ImageView) findViewById(R.id.hot_poster_item_img_vip);
		titleText = (TextView) findViewById(R.id.hot_poster_item_img_title);
	}

	/**
	 * Acts on the view passed in, which need not be this.imageView. The params are edited in place
	 * and take effect on that view's next layout.
	 */
	public void setImageSize(int imageWidth, int imageHeight,
			ImageView imageView) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = imageWidth;
		params.height = imageHeight;
	}
}
