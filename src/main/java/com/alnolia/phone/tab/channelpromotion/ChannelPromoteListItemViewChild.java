/*
 * Shows one promotion cell made of a title, a square poster image and a cover image that takes
 * clicks. The constructor inflates the item layout into this view and then looks up the three
 * children. bind fills them from a ChannelPromoteItem, and refreshLayout sizes the images from the
 * screen. A click on the cover starts an app download only while PromoteConfig reads the
 * Extension_2 switch as open.
 */
package com.alnolia.phone.tab.channelpromotion;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

public class ChannelPromoteListItemViewChild extends LinearLayout {

	private TextView titleView;
	private ImageView imageView, imageCoverView;
	private Context context;

	public ChannelPromoteListItemViewChild(Context context) {
		super(context);
		// Inflation has to come before initViews, since the lookups find children of this inflated
		// layout.
		inflate(context, R.layout.channelpromote_viewitem, this);
		this.context = context;
		initViews();
	}

	/**
	 * Image size comes only from the shortest screen side, not from the arguments.
	 */
	public void refreshLayout(int childWidth, int dp10) {
		updateImageSize();
	}

	protected void initViews() {
		titleView = (TextView) findViewById(R.id.hot_list_item_item_tv_title);
		imageView = (ImageView) findViewById(R.id.hot_list_item_item_iv_image);
		imageCoverView = (ImageView) findViewById(R.id.hot_list_item_item_iv_image_cover);
	}

	// 配海报大小
	private void updateImageSize() {
		int dimenSize = DeviceInfo.getMinScreenSize();
		setImgParams(dimenSize);
	}

	private void setImgParams(int minScreenSize) {
		// The square side is 110/720 of the shortest screen side, truncated: 720 gives 110 px and
		// 1080 gives 165 px; the existing layout params of both images are changed in place.
		int imgWidth = minScreenSize * 110 / 720;
		int imgHeight = imgWidth;

		ViewGroup.LayoutParams imgVP = imageView.getLayoutParams();
		imgVP.width = imgWidth;
		imgVP.height = imgHeight;

		ViewGroup.LayoutParams imgCoverVP = imageCoverView.getLayoutParams();
		imgCoverVP.width = imgWidth;
		imgCoverVP.height = imgHeight;
	}

	/**
	 * A null item leaves the cell as it was; an OutOfMemoryError while starting the image load is
	 * logged and skipped so the title and click handler are still set.
	 */
	public void bind(final ChannelPromoteItem item, DisplayImageOptions options) {
		if (item == null) {
			return;
		}

		try {
			ImageLoaderHelper.getImageLoader().displayImage(item.getImageUrl(), imageView, options);
		} catch (OutOfMemoryError e) {
			Log.e("ImgLoader", "error = " + e.getMessage());
		}

		titleView.setText(item.getTitle());
		
		// Each bind installs a new listener that captures this item, so a reused cell downloads
		// whatever it was last bound to.
		imageCoverView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PromoteConfig.isExtension2SwitchOpen(context)) {
					DeviceHelperInterface helperinterface = new DeviceHelperInterface(
							PhoneKankanApplication.appContext);
					helperinterface.downApp(item.getDownloadUrl(), true);
				}
			}
		});
	}

}
