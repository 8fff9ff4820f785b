/*
 * Splash screen. On a normal start it shows the cached startup image and launches background work:
 * fetching the next image URL, ad loading, hot data, a region check and a timer task. The timer's
 * background thread polls flags and publishes phases that run on the UI thread, then opens
 * MainActivity. The flags imageShown, adEnabled, adCompleted, baseDataReady and phaseStart are
 * written on the UI thread and read by the timer thread. A marker file on external storage instead
 * makes the app quit.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.comscore.analytics.comScore;
import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.advertisement.util.AdStorage;
import com.alnolia.phone.advertisement.util.StartupAdTask;
import com.alnolia.phone.advertisement.util.StartupCache;
import com.alnolia.phone.advertisement.view.AdStatisticsService;
import com.alnolia.phone.advertisement.view.SplashAdController;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;
import com.alnolia.phone.playrecord.util.CloudRecordListener;
import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.region.RegionChecker;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.my.playrecord.cloud.PlayRecordSyncManager;
import com.alnolia.util.StringUtils2;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.io.File;

/**
 * 功能 : 启动Activity
 */
public class StartupActivity extends Activity implements CloudRecordListener {

	/**
	 * References to the started tasks are kept so a restart can cancel the previous one and
	 * onDestroy can cancel all of them.
	 */
	private StartupImageTask imageTask;
	private HotDataTask hotDataTask;
	private SplashTimerTask timerTask;
	private StartupAdTask adTask;

	/**
	 * 是否正常启动
	 */
	private boolean startupEnabled = true;
	private ImageView splashImage;
	
	/**
	 * Created in startAdLoading and passed to StartupAdTask; the timer phases call showAd and
	 * finish on it.
	 */
	private SplashAdController adView = null;
	/**
	 * True when AdStorage holds a valid ad. It decides whether the ad phase waits and whether the
	 * one-second extra page can appear.
	 */
	private boolean adEnabled = false;
	/**
	 * Set by onAdShowCompleted; it ends the ad wait before SplashAdController.splashDuration
	 * elapses.
	 */
	private boolean adCompleted = false;
	
	private boolean skipAd = false;
	
	/**
	 * Set after initBaseData runs on the UI thread; the last timer phase waits up to 2000 ms for
	 * it.
	 */
	private boolean baseDataReady = false;
	
	/**
	 * Start time of the current timed phase. onCreate sets it first, so the image phase counts
	 * from activity creation; the timer resets it at each later phase.
	 */
	private long phaseStart = 0L;
	/**
	 * True only when a cached bitmap was shown; the first timer phase waits only in that case.
	 */
	private boolean imageShown = false;
	
	/**
	 * Phases published by the timer. BASE_DATA_START is published at the start of the timeline and
	 * again before the final wait.
	 */
	private enum InitTimerState {
		BASE_DATA_START, SHOW_AD_START, SHOW_AD_COMPLETED,SHOW_XUNLEI7_START
	}
	
	/**
	 * Fetches the startup image URL for a later launch, caches the image through StartupCache, and
	 * stores the URL in AppPrefs for loadStartupImage to read next time.
	 */
	private class StartupImageTask extends AsyncTask<Void, Void, String> {
		private String lastImageUrl = "";
		private boolean forceFetch;
		private boolean showAd = false;
		
		public StartupImageTask(boolean forceFetch, boolean ad) {
			this.forceFetch = forceFetch;
			this.showAd = ad;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return fetchImageUrl(params);
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void start2() {
		    // Before Honeycomb execute is used. Later versions use THREAD_POOL_EXECUTOR so this
		    // task runs alongside the other startup tasks instead of queueing behind them.
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		        super.execute(new Void[] {  }); 
		    } else {
		        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
		        		new Void[] {  });
		    }
		}

		@Override
		protected void onPostExecute(String result) {
			onImageFetched(result);
		}
		
		protected String fetchImageUrl(Void... params) {
			String imageUrl ;
			
			try {
				// Returns null, and nothing is saved, when FeatureSwitch.isEnabled(6, forceFetch)
				// is false or when any exception occurs while loading or caching.
				if(!FeatureSwitch.isEnabled(6, forceFetch)){
					return null;
				}
				imageUrl = DataProxy.getInstance().getStartupImageInfo().data.imageUrl;
				StartupCache.getInstance().cacheImage(imageUrl);
			} catch (Exception e) {
				imageUrl = null;
			}
			
			return imageUrl;
		}

		/**
		 * 启动图片加载完成后的回调
		 */
		protected void onImageFetched(String imageUrl) {
			// A cancelled task does not write the URL to preferences.
			if (isCancelled()) {
				return;
			}
			if (imageUrl != null) {
				saveImageUrl(imageUrl);
			}
		}
		
		private void saveImageUrl(String imageUrl) {
			if (!lastImageUrl.equals(imageUrl)) {
				AppPrefs.getInstance().setStartUpImageUrl(imageUrl);
			}
		}
	}

	/**
	 * Loads hot data in the background and registers the activity as a PlayRecordSyncManager
	 * listener; onDestroy removes that registration. The Boolean result is not acted on.
	 */
	class HotDataTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean loadInBackground(Void... params) {

			DataProxy.getInstance().loadInfoHotData();

			PlayRecordSyncManager.getInstance().addListener(StartupActivity.this);

			return DataProxy.getInstance().getInfoHotData() != null;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onHotDataLoaded(result);
		}

		protected void onHotDataLoaded(Boolean result) {
			
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void start3() {
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		        super.execute(new Void[] {  }); 
		    } else {
		        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
		        		new Void[] {  });
		    }
		}
	}

	class SplashTimerTask extends AsyncTask<Void, InitTimerState, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return runTimeline(params);
		}
		
		/**
		 * Sequence on the background thread: show the image for up to 2000 ms since phaseStart,
		 * but only if imageShown. Then show the ad until adCompleted or splashDuration. Without an
		 * ad and with feature 11, hold the extra page for 1000 ms. Finally wait for the download
		 * path and for base data. Example: image shown at creation, timer started 50 ms later, so
		 * the first wait ends about 2000 ms after creation.
		 */
		protected Void runTimeline(Void... params) {
			final long start = System.currentTimeMillis();
			
			publishProgress(InitTimerState.BASE_DATA_START);
			
			while (!Thread.currentThread().isInterrupted() && imageShown && System.currentTimeMillis() - phaseStart < 2000L) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Log.d("StartupActivity", e.getMessage());
					// Restores the interrupt flag so the loop condition sees it and exits;
					// cancel(true) in cancelTasks interrupts this thread.
					Thread.currentThread().interrupt();
				}
			}
			Log.d("StartupActivity", "show splash screen completed");
			
			publishProgress(InitTimerState.SHOW_AD_START);
			
			// Restarts the phase clock so the ad gets its full splashDuration regardless of the
			// image phase.
			phaseStart = System.currentTimeMillis();
			while (adEnabled && !adCompleted && !Thread.currentThread().isInterrupted() && System.currentTimeMillis() - phaseStart < SplashAdController.splashDuration) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Log.d("StartupActivity", e.getMessage());
					Thread.currentThread().interrupt();
				}
			}
			// The ad is closed only when one was enabled.
			if (adEnabled) {
				publishProgress(InitTimerState.SHOW_AD_COMPLETED);
			}
			
			
			//如果是启动动画停留1秒
			if (!adEnabled && FeatureSwitch.isEnabled(11)) {
				publishProgress(InitTimerState.SHOW_XUNLEI7_START);
				
				phaseStart = System.currentTimeMillis();				
				while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() - phaseStart < 1000L) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						Log.d("StartupActivity", e.getMessage());
						Thread.currentThread().interrupt();
					}
				}
			}
			
			phaseStart = System.currentTimeMillis();
			publishProgress(InitTimerState.BASE_DATA_START);
			// This wait has no time limit; only an interrupt ends it early.
			while (!PhoneKankanApplication.downloadPathReady && !Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Log.d("StartupActivity", e.getMessage());
					Thread.currentThread().interrupt();
				}
			}
			// The clock for this 2000 ms limit was reset before the download-path wait, so that
			// time counts against it.
			while (!baseDataReady && !Thread.currentThread().isInterrupted() && System.currentTimeMillis() - phaseStart < 2000L) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Log.d("StartupActivity", e.getMessage());
					Thread.currentThread().interrupt();
				}
			}

			// Total timeline time in milliseconds is sent to MobclickAgent as
			// StartupTimerTaskTime.
			int time = (int) (System.currentTimeMillis()-start);
			MobclickAgent.onEventValue(getApplicationContext(), "StartupTimerTaskTime", null, time);
			
			return null;
		}

		@Override
		protected void onProgressUpdate(InitTimerState... progress) {
			handleProgress(progress);
		}

		/**
		 * Runs on the UI thread for each published phase. publishProgress does not wait, so the
		 * background loop polls baseDataReady until this handler sets it.
		 */
		protected void handleProgress(InitTimerState... progress) {
			super.onProgressUpdate(progress);
			
			if (progress != null && progress.length > 0) {
				InitTimerState phase = progress[0];
				switch (phase) {
				case BASE_DATA_START:
					Log.d("StartupActivity", "FLAG_BASE_DATA_INIT_START");
					final long start = System.currentTimeMillis();
					// A new BaseStartupActivity instance serves only to call initBaseData with
					// this activity.
					final BaseStartupActivity m = new BaseStartupActivity();
					Log.d("StartupActivity", "BASE_DATA_START new BaseStartupActivity costs:"+ (System.currentTimeMillis() - start)+"毫秒");
					m.initBaseData(StartupActivity.this);
					baseDataReady = true;
					Log.d("StartupActivity", "BASE_DATA_START initBaseData costs:"+ (System.currentTimeMillis() - start)+"毫秒");
					break;

				case SHOW_AD_START:
					Log.d("StartupActivity", "SHOW_AD_START");
					if (adView != null) {
						adView.showAd();
					}
					break;
				case SHOW_AD_COMPLETED:
					Log.d("StartupActivity", "SHOW_AD_COMPLETED");
					if(adView != null){
						adView.finish();
					}
					break;
				case SHOW_XUNLEI7_START:
					showXunleiPage();//迅雷7广告区
					break;
					
				default:
					break;
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			onTimelineDone(result);
		}

		protected void onTimelineDone(Void result) {
			// A cancelled timeline does not open MainActivity, so cancelling in onDestroy stops
			// navigation after the splash is gone.
			if (isCancelled()) {
				return;
			}
			
			goToMainPage();
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void start4() {
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		        super.execute(new Void[] {  }); 
		    } else {
		        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
		        		new Void[] {  });
		    }
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Log.d("StartupActivity", "onCreate");
		long time = System.currentTimeMillis();
		setContentView(R.layout.startup);
		
		DeviceInfo.initDisplayMetrics(this);
		
		phaseStart = System.currentTimeMillis();
		//是否正常启动
		if (isNormalStartup()) {
			splashImage = (ImageView)findViewById(R.id.iv_start_up_bg);
			loadStartupImage();
			startImageTask();
			startAdLoading();
			startHotDataTask();
			RegionChecker.getInstance().check();
			startTimerTask();
			MobclickAgent.onEventValue(this, "StartupOncreateTime", null,(int) (System.currentTimeMillis() - time));
		} else {
			// Only a deleted marker file reaches this branch; quit finishes and terminates the
			// application.
			Log.e("StartupActivity", "application exit because of special startup.");
			//特殊不启动
			quit();
		}
	}

	/**
	 * Cancels any previous image task before starting a new one without forced fetch or ad.
	 */
	private void startImageTask() {
		if (imageTask != null) {
			imageTask.cancel(true);
			imageTask = null;
		}
		imageTask = new StartupImageTask(false, false);
		imageTask.start2();
	}
	
	private void startHotDataTask() {
		if (hotDataTask != null) {
			hotDataTask.cancel(true);
			hotDataTask = null;
		}
		hotDataTask = new HotDataTask();
		if(hotDataTask != null){
			hotDataTask.start3();
		} 
	}
	
	private void startTimerTask() {
		if (timerTask != null) {
			timerTask.cancel(true);
			timerTask = null;
		}
		timerTask = new SplashTimerTask();
		if(timerTask != null){
			timerTask.start4();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		comScore.onEnterForeground(); 
		PushManager.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		PushManager.onPause(this);
		// comScore exit is reported on a separate thread so onPause does not wait for it.
		new ComScoreExitThread().start();
	}
	
	private void cancelTasks(){
		if (imageTask != null) {
			imageTask.cancel(true);
			imageTask = null;
		}
		if (hotDataTask != null) {
			hotDataTask.cancel(true);
			hotDataTask = null;
		}
		if (timerTask != null) {
			timerTask.cancel(true);
			timerTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer task here also keeps it from calling goToMainPage later.
		cancelTasks();
		PlayRecordSyncManager.getInstance().removeListener(this);
		QuitDialogHelper.getInstance().dismissDialog();
	}

	/**
	 * The splash only registers for play record sync; it needs no callback.
	 */
	@Override
	public void onRequestStart(CloudRecordRequestType type) {
	}

	@Override
	public void onRequestFinish(CloudRecordRequestType type, CloudRecordResponse response) {
	}
	
	private void confirmExit() {
		QuitDialogHelper.getInstance().showExitDialog(StartupActivity.this, new Runnable() {
			@Override
			public void run() {
				quit();
			}
		}, null);
	}

	private void quit() {
		//整个应用退出
		finish();
		// Runs after finish to end the application, not just this screen.
		getApplication().onTerminate();
	}
	
	/**
	 * Returns false only when the ".kankan_silent" file exists in the external storage root and is
	 * deleted, so the marker affects one launch. If the delete fails, startup goes on.
	 */
	private boolean isNormalStartup() {
		boolean result = true;
		
		//判断是否静默安装
		String specialPath = Environment.getExternalStorageDirectory()
				.getPath();
		File specialFile = new File(specialPath + File.separator
				+ ".kankan_silent");
		if (specialFile.exists()) {
			if (specialFile.delete()) {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public void finish() {
		// Ad statistics are reported on every finish, which both goToMainPage and quit go through.
		AdStatisticsService.reportFinish(getApplicationContext());
		super.finish();
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every activity started from here uses the right-in / left-out slide transition.
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	@Override
	public void onBackPressed() {
		// Back asks for confirmation through QuitDialogHelper rather than leaving at once;
		// onDestroy dismisses that dialog.
		confirmExit();
	}

	private void showXunleiPage() {
		// Replaces the whole splash layout; tapping the download view opens the main page at once.
		setContentView(R.layout.startup_xunlei7);
		//查看详情事件处理
		findViewById(R.id.iv_start_up_xunlei7_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMainPage();
			}
		});
	}
	
	public void goToMainPage() {
		Log.d("StartupActivity", "goToMainPage");
		startActivity(new Intent(this, MainActivity.class));
		
		finish();
	}
	
	private void startAdLoading() {
		adView = new SplashAdController(this);
		// adEnabled is decided synchronously here, before the timer thread starts, from the ad
		// data already stored.
		adEnabled = AdStorage.getInstance().hasValidAd();
		AppUtils.getMacAddress3();
		AppUtils.getVersionName();
		AppUtils.getImei();
		Log.d("StartupActivity", "after check ad data");

		if (adTask != null) {
			adTask.cancel(true);
			adTask = null;
		}
		adTask = new StartupAdTask(adView);
		adTask.startLoading(adEnabled);
	}
	
	/**
	 * Sets adCompleted so the timer's ad phase ends on its next 100 ms poll.
	 */
	public void onAdShowCompleted() {
		Log.d("StartupActivity", "FLAG_AD_SHOW_COMPLETED");
		adCompleted = true;
	}

	/**
	 * 从xml获取开机图片地址，然后设置图片显示
	 */
	private void loadStartupImage() {
		Log.d("StartupActivity", "setStartUpImage c1");
		long t1 = System.currentTimeMillis();
		String uri = AppPrefs.getInstance().getStartUpImageUrl();
		Log.d("StartupActivity", "setStartUpImage c2:"
				+ (System.currentTimeMillis() - t1));
		long t2 = System.currentTimeMillis();
		Bitmap bitmap = null;
		if (!StringUtils2.isBlank(uri)) {
			bitmap = StartupCache.getInstance().getCachedBitmap(uri);

		}
		if (bitmap != null) {
			imageShown = true;
			// 渐变出现
			AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
			animation.setDuration(500);
			splashImage.startAnimation(animation);
			splashImage.setImageBitmap(bitmap);
			Log.d("StartupActivity", "setStartUpImage c3:"
					+ (System.currentTimeMillis() - t2));
		} else {
			splashImage.setImageResource(android.R.color.transparent);
		}
		if (splashImage.getVisibility() == View.VISIBLE) {
			splashImage.setBackgroundResource(android.R.color.transparent);
		}
	}

	/**
	 * Thread that reports comScore exit, started from onPause.
	 */
	class ComScoreExitThread extends Thread{
		@Override
		public void run() {
			comScore.onExitForeground();
		}
	}
}
