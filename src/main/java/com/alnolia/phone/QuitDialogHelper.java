/*
 * Shows the app's quit confirmation as either an ad dialog or a plain dialog, and runs the
 * caller's onOk or onCancel Runnable after the matching button. One shared instance keeps the last
 * created dialog for dismissDialog and an installQihoo flag that each show resets. The ad dialog
 * is used only when AdManager reports an ad and its image loads. Otherwise the plain dialog may
 * offer a checkbox that enqueues an app store download with the system DownloadManager before
 * quitting.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.advertisement.view.gif.GifMovieView;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.SettingDialog;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

/**
 * 实现退出确认对话框
 *
 */
public class QuitDialogHelper {

	/**
	 * Created lazily on the first getInstance call and kept from then on.
	 */
	private static QuitDialogHelper instance;
	/**
	 * Written by the checkbox listener and read by the OK button. It is reset at the start of each
	 * show because the shared instance outlives every dialog.
	 */
	private boolean installQihoo = false;
	/** 退出确认对话框  */
	private Dialog dialog = null;

	public static QuitDialogHelper getInstance() {
		if (instance == null) {
			instance = new QuitDialogHelper();
		}

		return instance;
	}

	private boolean isQihooInstalled() {
		PackageManager appManager = PhoneKankanApplication.appContext.getPackageManager();
		try {
			// Any installed package with that name counts, and a NameNotFoundException is the only
			// path to false.
			appManager.getPackageInfo("com.qihoo.appstore", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) { 
		    return false; 
		} 

		return true;
	}

	/**
	 * Offers the Qihoo app store on API 9 and up, when it is not installed
	 * and its feature switch is on.
	 * @return true if the install option should be shown
	 */
	private boolean shouldOfferInstall(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			boolean isQihooInstalled = isQihooInstalled();
			// Feature switch 3 is read with true as its default.
			boolean isEnabled = FeatureSwitch.isEnabled(3, true);

			return !isQihooInstalled && isEnabled;
		}

		return false;
	}

	/**
	 * 非广告退出
	 */
	private void showPlainExitDialog(final Activity activity, final Runnable onOk, final Runnable onCancel) {
		installQihoo = false;

		SettingDialog.Builder builder = new SettingDialog.Builder(activity);
		builder.setTitleResource(R.string.tip);

		View v = activity.getLayoutInflater().inflate(R.layout.quit_dialog_layout, null);
		final CheckBox installQihooCheckBox = (CheckBox) v.findViewById(R.id.isInstallQihoo);
		final CheckBox downloadBkg = (CheckBox) v.findViewById(R.id.cb_download_bkg);
		// The checkbox is also withheld when AppUtils.isSmartBar() is true; otherwise it keeps the
		// visibility the layout gives it.
		if (shouldOfferInstall(activity) && !AppUtils.isSmartBar()) {
			installQihooCheckBox.setVisibility(View.VISIBLE);
			installQihooCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					installQihoo = isChecked;
				}
			});
		}
		
		// The custom view is used only when some checkbox is visible. The second checkbox's
		// visibility comes only from the layout.
		if (installQihooCheckBox.getVisibility() != View.GONE ||  downloadBkg.getVisibility() != View.GONE) {
			builder.setContentView(v);
		}

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// dismiss is skipped once the activity is finishing, but the rest of the handler
				// still runs.
				if (!activity.isFinishing()) {
					dialog.dismiss();
				}
				// The download is enqueued before the activity may finish, so it carries on in the
				// system download service.
				if (installQihoo) {
					downloadAppStore(activity);
				}
				// A checked downloadBkg box finishes the activity directly, and onOk is not run in
				// that case.
				if (downloadBkg.isChecked()) {
					activity.finish();
				} else {
					if (onOk != null) {
						onOk.run();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!activity.isFinishing()) {
					dialog.dismiss();
				}
				if (onCancel != null) {
					onCancel.run();
				}
			}
		});

		// no checkbox shown: show the plain quit message instead
		if (installQihooCheckBox.getVisibility() == View.GONE && downloadBkg.getVisibility() == View.GONE) {
			builder.setMessageResource(R.string.quit_info);
		}
		
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * download AppStore apk from 360 through the system DownloadManager
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void downloadAppStore(Context context) {
		try {
			DownloadManager mgr = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://openbox.mobilem.360.cn/channel/getUrl?src=420031&app=zs"));
			// Allowed on Wi-Fi and mobile data, shown in the notification and in the downloads UI,
			// and saved under the app's external files directory.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setShowRunningNotification(true);
			request.setVisibleInDownloadsUi(true);
			request.setDestinationInExternalFilesDir(context, null, "360_appstore.apk");
			mgr.enqueue(request);
		} catch (final IllegalArgumentException e) {

		}
	}

	/**
	 * 退出应用程序对话框
	 */
	public void showExitDialog(final Activity activity, final Runnable onOk, final Runnable onCancel) {
		// The event is logged on every call, whichever dialog follows.
		MobclickAgent.onEvent(activity, "tuichutanchuang");

		AdManager adMgr = AdManager.getInstance();
		if (adMgr.isAdAvailable()) {
			showAdExitDialog(activity, onOk, onCancel);
		} else {
			showPlainExitDialog(activity, onOk, onCancel);
			// Preloading after the plain dialog lets a later call find an ad available.
			adMgr.preloadAd(activity);
		}
	
	}
	
	/** 隐藏退出应用程序对话框 */
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void showAdExitDialog(final Activity activity, final Runnable onOk, final Runnable onCancel) {
		installQihoo = false;

		SettingDialog.Builder builder = new SettingDialog.Builder(activity);
		builder.setTitleResource(R.string.quit_info);

		View adView = activity.getLayoutInflater().inflate(R.layout.quit_dialog_ad_layout, null);
		final GifMovieView gifView = (GifMovieView)adView.findViewById(R.id.quit_dialog_ad_iv);
		final FrameLayout adLayout = (FrameLayout) adView.findViewById(R.id.quit_dialog_alimama_ad_fl);
		// Computed before this dialog reports the ad as shown; it decides whether the dismiss
		// listener releases the GIF view.
		final boolean isGift = !AdManager.getInstance().hasAdShown();
		builder.setContentView(adView);
		
		gifView.setVisibility(View.VISIBLE);
		// Only the GIF view is used here; the other ad container stays hidden.
		adLayout.setVisibility(View.GONE);
		
		gifView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdManager.getInstance().onAdClicked(activity);
				
			}
		});
		
		// fall back to the plain dialog when the ad image cannot be loaded
		if (!gifView.setImageSource(AdManager.getInstance().getAdUrl())) {
			// The builder prepared above is dropped, and the plain dialog takes its place in
			// dialog.
			showPlainExitDialog(activity, onOk, onCancel);
		} else {
			// Reported only after the image source has been accepted.
			AdManager.getInstance().reportAdShown((Context) activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!activity.isFinishing()) {
                        dialog.dismiss();
                    }

                    AdManager.getInstance().onAdDismissed(activity);
                    
                    if (onOk != null) {
                        onOk.run();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!activity.isFinishing()) {
                        dialog.dismiss();
                    }
                    
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });

            dialog = builder.create();
            // Runs on every dismissal, including from the buttons and dismissDialog, so the ad is
            // marked dismissed and the next one preloaded however the dialog closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isGift) {
                        gifView.release();
                    }
                    AdManager.getInstance().onAdDismissed(activity);
                    AdManager.getInstance().preloadAd(activity);
                }
            });
            dialog.show();
		}
		
	}
}
