/*
 * Overlay view that inflates its own layout into itself, shows on demand and fades out. The alpha
 * animation runs from full to half opacity over 300 ms with acceleration, and its listener then
 * hides the view with GONE, so the half-opaque end state is never left on screen.
 */
package com.alnolia.phone.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoGestureSeekWidget extends LinearLayout {
	
	private Animation fadeAnimation;
	private TextView progressView;
	
	public VideoGestureSeekWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context, R.layout.gesture_seek_widget, this);
		
        fadeAnimation = new AlphaAnimation(1f, 0.5f);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setDuration(300);
        fadeAnimation.setAnimationListener(new FadeOutListener());
        
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		
	}
	
	@Override
	protected void onFinishInflate() {
		findViews();
	}
	
	private void findViews() {
		// Looks up the progress text view inside the layout inflated in the constructor.
		progressView = (TextView) findViewById(R.id.progress);
	}
	
	protected void fadeOut() {
		// Clearing first restarts the fade from full opacity when one is already running.
		this.clearAnimation();
        this.startAnimation(fadeAnimation);
	}
	
	protected void show() {
		setVisibility(View.VISIBLE);
	}
	
	public class FadeOutListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
    }
	
	/**
	 * Bound to the looper of the thread that constructs the widget; message 0 fades out, message 1
	 * shows, and other codes are ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				fadeOut();
				break;
			case 1:
				show();
				break;
			default:
				break;
			}

		}

	};
	
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

}
