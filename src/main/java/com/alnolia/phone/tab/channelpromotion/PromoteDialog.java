/*
 * Shows a modal promotion for one ChannelPromoteItem. show inflates the dialog layout and loads
 * the poster, then routes poster, download-button and close-icon clicks to this object. It sizes
 * the poster and close icon from the screen and builds the dialog through SettingDialog.Builder
 * with a transparent background. Poster and download both dismiss and start the app download when
 * a download URL exists, while close and the Back key only dismiss. The view and dialog fields are
 * set only inside show, so onClick and the key listener rely on show having run, and promoteItem
 * must be non-null.
 */
package com.alnolia.phone.tab.channelpromotion;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.alnolia.phone.settings.SettingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

public class PromoteDialog implements View.OnClickListener {
	private Context context;
	private LayoutInflater inflater;
	private Dialog dialog;
	ChannelPromoteItem promoteItem;

	public PromoteDialog(Context context, ChannelPromoteItem promoteItem) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.promoteItem = promoteItem;
	}

	/**
	 * Assigned in show and read by resizeViews, so show has to look them up before calling
	 * applyScreenSize.
	 */
	ImageView posterView, closeView;

	public void show() {
		View mView = this.inflater.inflate(R.layout.channel_promote_dialog,
				null);

		posterView = (ImageView) mView
				.findViewById(R.id.umengExtension_2_image_poster);
		try {
			ImageLoaderHelper
					.getImageLoader()
					.displayImage(
							promoteItem.getImageUrl(),
							posterView,
							buildImageOptions(R.drawable.common_movie_place_holder));

		} catch (OutOfMemoryError e) {
			Log.e("ImgLoader", "error = " + e.getMessage());
		}

		posterView.setOnClickListener(this);

		Button downloadView = (Button) mView
				.findViewById(R.id.umengExtension_2_download);
		downloadView.setOnClickListener(this);

		closeView = (ImageView) mView
				.findViewById(R.id.umengExtension_2_image_close);
		closeView.setOnClickListener(this);

		applyScreenSize();

		SettingDialog.Builder mBuilderBuilder = new SettingDialog.Builder(
				context);
		mBuilderBuilder.setContentView(mView);
		mBuilderBuilder
				.setBackground(context.getResources().getDrawable(
						R.color.transparent));
		mBuilderBuilder.setCustomContainer(true);
		dialog = mBuilderBuilder.create();

		dialog.setOnKeyListener(keyListener);
		dialog.setCancelable(true);
		// Back still closes the dialog through keyListener, but a touch outside it does not.
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	/**
	 * Returning true for Back consumes the key so the dialog's own cancel handling does not also
	 * run; other keys are passed on.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				PromoteDialog.this.dialog.dismiss();
				return true;
			}
			return false;
		}
	};

	/**
	 * The same placeholder is shown for a missing URL, a failed load and while loading.
	 */
	private DisplayImageOptions buildImageOptions(int placeHolder) {
		return ImageLoaderHelper.getDefaultOptionsBuilder().showImageForEmptyUri(placeHolder)
				.showImageOnFail(placeHolder).showImageOnLoading(placeHolder)
				.build();
	}

	private void applyScreenSize() {
		// 配海报大小
		int dimenSize = DeviceInfo.getMinScreenSize();
		resizeViews(dimenSize);
	}

	private void resizeViews(int minScreenSize) {
		// With integer math, a 720 px shortest side gives a 520x440 poster and a 60x58 close icon;
		// 1080 gives 780x660 and 90x87.
		int imageSize = minScreenSize * 520 / 720;
		int imageHeight = imageSize * 11 / 13;
		ViewGroup.LayoutParams lParams = posterView.getLayoutParams();
		lParams.width = imageSize;
		lParams.height = imageHeight;

		int close = minScreenSize * 60 / 720;
		int closeSize = close * 29 / 30;
		ViewGroup.LayoutParams closeLParams = closeView.getLayoutParams();
		closeLParams.width = close;
		closeLParams.height = closeSize;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.umengExtension_2_image_poster:
		case R.id.umengExtension_2_download:
			// Dismissing comes first so the dialog closes even when the URL is empty and no
			// download starts.
			dialog.dismiss();
			if (!TextUtils.isEmpty(promoteItem.getDownloadUrl())) {
				DeviceHelperInterface helperinterface = new DeviceHelperInterface(
						PhoneKankanApplication.appContext);
				helperinterface.downApp(promoteItem.getDownloadUrl(), true);
			}
			break;
		case R.id.umengExtension_2_image_close:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}
}
