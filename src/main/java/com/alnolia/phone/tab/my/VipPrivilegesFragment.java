/*
 * Shows one membership privilege: a title, a description, a title image and a showcase image, with
 * a button that closes the page. onCreate copies four strings from the fragment arguments.
 * onCreateView builds the placeholder options and then binds the views, so the image loads in
 * initViews find those options ready. Each image is loaded only when its URL is non-empty;
 * otherwise the placeholder drawable is decoded directly.
 */
package com.alnolia.phone.tab.my;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quavelio.kankan.R;

public class VipPrivilegesFragment extends CustomActionBarFragment implements View.OnClickListener {

	private String titleText;
	private String descText;
	private String titleImageUrl;
	private String showImageUrl;
	private ImageView titleImage;
	private TextView titleTextView;
	private TextView descTextView;
	private ImageView showImage;
	private Button openVipButton;
	private DisplayImageOptions imageOptions;

	/**
	 * Target decode size passed to the loader for the title image; the showcase image uses a
	 * separate 100 by 100 size.
	 */
	ImageSize titleImageSize = new ImageSize(100, 100);
	ImageSize showImageSize = new ImageSize(100, 100);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getArguments();
		// Without arguments all four strings stay null. setText then shows nothing, and both
		// images take the placeholder branch.
		if(bundle != null){
			titleText   = bundle.getString("");
			descText    = bundle.getString("");
			titleImageUrl = bundle.getString("");
			showImageUrl = bundle.getString("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_detail, container, false);
		// Built before initViews, which passes these options to both image loads.
		imageOptions = ImageLoaderHelper.getDefaultOptionsBuilder().
				showImageOnLoading(R.drawable.common_movie_place_holder_short).
				showImageForEmptyUri(R.drawable.common_movie_place_holder_short).
				showImageOnFail(R.drawable.common_movie_place_holder_short).build();
		
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		titleImage = (ImageView) view.findViewById(R.id.vip_privileges_title_img);
		titleTextView = (TextView) view.findViewById(R.id.vip_privileges_title_tv);
		descTextView = (TextView) view.findViewById(R.id.vip_privileges_desc);
		showImage = (ImageView) view.findViewById(R.id.vip_privileges_show_img);
		openVipButton = (Button) view.findViewById(R.id.vip_privileges_open_Vip_bt);
		
		titleTextView.setText(titleText);
		descTextView.setText(descText);
		
		openVipButton.setOnClickListener(this);
		if (!TextUtils.isEmpty(titleImageUrl)) {
			// The listener only sets the bitmap when loading completes; on failure or cancellation
			// the view keeps what the layout gave it.
			ImageLoaderHelper.getImageLoader().loadImage(titleImageUrl, titleImageSize, imageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					titleImage.setImageBitmap(loadedImage);
				}
			});
		} else {
			// With no URL, the placeholder is decoded synchronously from resources instead of
			// going through the loader.
			titleImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.common_movie_place_holder_short));
		}
		
		if (!TextUtils.isEmpty(showImageUrl)) {
			ImageLoaderHelper.getImageLoader().loadImage(showImageUrl, showImageSize, imageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					showImage.setImageBitmap(loadedImage);
				}
			});
		} else {
			showImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.common_movie_place_holder_short));
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vip_privileges_open_Vip_bt:
			// The open button only closes this page through finish().
			finish();
			break;

		default:
			break;
		}
	}
}
