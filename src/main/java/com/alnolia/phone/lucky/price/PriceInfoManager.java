/*
 * Keeps one process-wide instance that loads prize information in the background and caches the
 * last delivered result. It also shows the launch dialog that leads to the detail page. refresh
 * cancels any earlier PriceInfoLoadTask and starts a new one. The task's main-thread step caches
 * the data and hands it to the registered callback. stopLoading cancels the task and drops the
 * callback, after which later results are neither cached nor delivered. openDetail sends the
 * cached data to the detail screen, and the dialog's lottery button calls it.
 */
package com.alnolia.phone.lucky.price;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.lucky.price.PriceInfoData;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

/**
 * a Singleton way
 */
public class PriceInfoManager {
	private static PriceInfoManager sInstance = null;
	
	private PriceInfoCallback callback;
	private PriceInfoLoadTask loadTask;
	/**
	 * Holds the last result delivered by a load task. It is null until one arrives, and openDetail
	 * forwards it as it stands.
	 */
	private PriceInfoData priceInfo;
	
	public PriceInfoData getPriceInfo2() {
		return priceInfo;
	}

	/**
	 * cache the data.
	 * @param priceInfo
	 */
	public void setPriceInfo(PriceInfoData priceInfo) {
		this.priceInfo = priceInfo;
	}


	private PriceInfoManager(){
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PriceInfoManager getInstance(){
		if (sInstance == null){
			sInstance = new PriceInfoManager();
		}
		return sInstance;
	}
	

	/**
	 * notified when the price info has been loaded
	 */
	public interface PriceInfoCallback {
		void onPriceInfoLoaded(PriceInfoData result);
	}
	
	
	public void setCallback(PriceInfoCallback callback){
		this.callback = callback;
	}
	
	public void refresh(){
		startLoading();
	}
	
	/**
	 * Clearing the callback also stops caching, because deliverPriceInfo needs a non-null callback
	 * before it stores anything.
	 */
	public void stopLoading(){
		cancelLoading();
		callback = null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startLoading() {
		cancelLoading();
		loadTask = new PriceInfoLoadTask();

		// Before Honeycomb, execute() runs tasks in parallel. From Honeycomb on it runs them one
		// at a time, so the thread pool executor is named to keep this load from waiting behind
		// other AsyncTasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadTask.execute();
		} else {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void cancelLoading() {
		if (loadTask != null) {
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
			// replaced task never overwrites the cache or calls the callback.
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	
	private class PriceInfoLoadTask extends AsyncTask<Void, Void, PriceInfoData> {

		@Override
		protected PriceInfoData doInBackground(Void... params) {
			return fetchPriceInfo(params);
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		protected void onPostExecute(PriceInfoData result) {
			deliverPriceInfo(result);
		}
		
		protected PriceInfoData fetchPriceInfo(Void... params) {
			return DataProxy.getInstance().getPriceInfo();
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void deliverPriceInfo(PriceInfoData result) {

			// A null fetch result leaves the earlier cached data in place and sends no callback.
			if (!isCancelled() && result != null && callback != null) {
				// keep the data
				setPriceInfo(result);
				
				callback.onPriceInfoLoaded(result);
			}
		}

	}
	
	
	public void openDetail(Activity activity){
		Intent intent = new Intent(activity, FragmentActivity.class);
		// The detail fragment's class name and the cached data are both passed as extras.
		// price_info is null if no load has been delivered yet.
		intent.putExtra("intent_fragment_name", PriceDetailFragment.class.getName());
		// pass the current data to the detail page.
		intent.putExtra("price_info", getPriceInfo2());

		activity.startActivity(intent);
	}
	
	
	/********************************************************************************
	 * 弹出启动对话框
	 ********************************************************************************/
	
	private AppPrefs preferences = AppPrefs.getInstance();
	private Dialog dialog;
	
	public void showBootDialog(final Activity activity, PriceInfoData result){
		
		// The preference flag controls whether the dialog appears. Any dismissal clears the flag,
		// so the dialog shows at most once until something sets the flag again.
		if(preferences.isPriceDialogShow()){

			View contentView = LayoutInflater.from(activity).inflate(R.layout.boot_dialog_for_kankan, null);
			Button lotteryButton = (Button) contentView.findViewById(R.id.boot_dialog_for_kankan_price);
			ImageButton closeButton = (ImageButton) contentView.findViewById(R.id.boot_dialog_for_kankan_close);
			
			SettingDialog.Builder builder = new SettingDialog.Builder(activity);
			builder.setContentView(contentView);
			
			lotteryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// builder.create() assigns dialog before show(), so the field is set by the
					// time a click can arrive.
					dialog.dismiss();
					openDetail(activity);
				}
			});
			
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			builder.setBackground(activity.getResources().getDrawable(R.color.transparent));
			builder.setCustomContainer(true);
			dialog = builder.create();
			
			DialogInterface.OnDismissListener l = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					preferences.setPriceDialogShow(false);
				}
			};
			dialog.setOnDismissListener(l);
			
			// With cancelling turned off, neither back nor an outside tap closes the dialog. Only
			// the two buttons dismiss it and so clear the flag.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			
			dialog.show();
		}
	}

	
	
}
