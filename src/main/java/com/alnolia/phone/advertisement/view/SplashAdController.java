/*
 * Runs the startup splash ad for a StartupActivity. The ad arrives through the ResultCallback
 * methods, and setAdvertisement stores it, takes the countdown from its first item and loads that
 * item's bitmap from StartupCache. showAd then shows the layout and starts the countdown, or hides
 * the layout when there is no ad. The handler ticks every 800 ms, and at zero finish reports the
 * end statistic and calls back the activity.
 */
package com.alnolia.phone.advertisement.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.logging.Log2;
import com.alnolia.phone.StartupActivity;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.advertisement.util.ResultCallback;
import com.alnolia.phone.advertisement.util.StartupCache;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.quavelio.kankan.R;

@SuppressLint("HandlerLeak") public class SplashAdController implements ResultCallback {
	public static int splashDuration = 3000;

	
	private RelativeLayout adLayout  = null; 
	private ImageView adImage        = null; 
	private TextView countdownText   = null; 
	private Bitmap adBitmap          = null; 	
	
	/**
	 * Seconds shown in the countdown text; 3 unless the first item supplies adTime.
	 */
	private int countdown                  = 3;
	private Advertisement advertisement    = null;
	private StartupActivity activity       = null; 
	
	/**
	 * started and finished make the start and end statistics fire at most once each.
	 */
	private boolean started = false; 
	private boolean finished = false;

	@Override
	public void onResult(Object object) {
		setAdvertisement((Advertisement)object);
	}

	@Override
	public void onError(Object object) {
		logError((String)object);
	}

	/**
	 * Must run on a thread with a Looper, because a field initializer creates countdownHandler
	 * with the default Handler constructor. The activity's layout must already contain the three
	 * views.
	 */
	public SplashAdController(StartupActivity activity) {
		this.activity = activity;
		initViews(); 
	}
	
	private void initViews() {
		if (activity != null) {
			adLayout = (RelativeLayout)activity.findViewById(R.id.relalay_ad_main); 
			adImage = (ImageView)activity.findViewById(R.id.img_ad); 
			countdownText = (TextView)activity.findViewById(R.id.text_ad_times); 
			
			adImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks always report item 0, the only item this controller shows.
					AdvertisementManager.getInstance().handleAdClick(
					        SplashAdController.this.activity, 
					        SplashAdController.this.advertisement, 0, 
					        true);
				}
			}); 
		}
	}
	
	private void endStatistic() {
		if (advertisement != null) {
			AdvertisementManager.getInstance().reportAdEnd(advertisement, 0);
		}
	}
	
	private void startStatistic() {
		if (advertisement != null) {
			AdvertisementManager.getInstance().reportAdStart(advertisement, 0);
		}
	}
	public void scheduleCountdown(int milliSecond) {
		if (countdownHandler != null) {
			countdownHandler.sendEmptyMessageDelayed(COUNTDOWN_MESSAGE, milliSecond); 
		}
	}
	
	public void start() {
		if (countdownHandler != null) {
		    if(!started){
		    	started = true;
		    	startStatistic();
		    	countdownHandler.sendEmptyMessage(COUNTDOWN_MESSAGE);
		    }
		}		
	}
	/**
	 * The end statistic is reported only on the first call, but onAdShowCompleted is invoked on
	 * every call.
	 */
	public void finish() {
		if(!finished){
			endStatistic();
		}
		finished = true;
		
		if (activity != null) {
			activity.onAdShowCompleted();
		}
	}

	public void cancelCountdown() {
		if (countdownHandler != null) {
			countdownHandler.removeMessages(COUNTDOWN_MESSAGE); 
		}
	}
	
	private void loadAdImage(Advertisement ad) {
		// setAdvertisement passes advertisement itself, so both checks test the same object. Only
		// item 0's file is loaded, and adBitmap keeps any earlier bitmap when no item qualifies.
		if (advertisement == null || ad == null) {
			return;
		}
		if (ad.items != null && ad.items.length >= 1 && ad.items[0] != null) {
			String filePath = ad.items[0].fileUrl; 
			
			adBitmap = StartupCache.getInstance().loadBitmap(filePath); 
		}
	}
	
	public void setAdVisible(boolean visible) {
		if (adLayout != null) {
			adLayout.setVisibility(visible ? View.VISIBLE : View.GONE); 
			
			// The left_out animation runs only when hiding, after the layout has already been set
			// to GONE.
			if (!visible) {
				Animation leftOut = AnimationUtils.loadAnimation(activity, R.anim.left_out);
				adLayout.startAnimation(leftOut);
			}
			
		}
	}
	
	private void updateVisibility(Advertisement ad) {
		if (ad != null) {
			setAdVisible(true); 
			start(); 
		} else {
			setAdVisible(false); 
			cancelCountdown(); 
		}
	}
	public void setAdvertisement(Advertisement ad) {
		advertisement = ad;
		countdown = getAdTime(advertisement); 
		loadAdImage(advertisement); 
	}
	
	private int getAdTime(Advertisement ad) {
		if (ad != null && ad.items != null && ad.items.length >= 1 && ad.items[0] != null ) {
			return ad.items[0].adTime; 
		}
		return 3;  
	}
	public void logError(String msg) {
		Log2.error("SplashAd", "AdvertisementSplash is Error:"+msg); 
	}
	
	public void showAd() {
		if (adBitmap != null) {
			adImage.setImageBitmap(adBitmap);
		}
		updateVisibility(advertisement);
	}
	
	private static final int COUNTDOWN_MESSAGE = 1001;
	/**
	 * Field initializers run before the constructor body, so this handler exists before initViews
	 * or any other method runs.
	 */
	private Handler countdownHandler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case COUNTDOWN_MESSAGE:
					// With countdown 3, the ticks show 3, 2 and 1 at 0, 800 and 1600 ms, and the
					// zero text at 2400 ms, when finish runs. countdown ends at -1, and nothing
					// more is scheduled because only the non-zero branch reschedules.
					if (countdown == 0) {
						String message = activity.getString(R.string.startup_countdown_is_zero);
						countdownText.setText(message); 
						
						finish();		
					} else {
						// Each tick lasts 800 ms, so every number shown stays up for less than a
						// second.
						scheduleCountdown(800);
						String message = activity.getString(R.string.startup_countdown, countdown);
						countdownText.setText(message); 
					}
					countdown--;
					break;

				default:
					break;
			}
		}
	};
}
