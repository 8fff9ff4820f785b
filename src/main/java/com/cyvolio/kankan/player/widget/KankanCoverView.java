/*
 * Overlay drawn over the player that switches among a waiting panel, a playback-finished panel and
 * an error panel, with a title bar and back button above them. The owner picks a panel with
 * showWait, showComplete or showError; each makes its own panel visible and hides the other two.
 * setCompleteVipState and showVipOnly choose which sub-panel of the finished panel appears. Every
 * tappable area forwards its tap to the one CoverListener given to setCallback, and taps are
 * dropped while none is set. The panel methods need initViews to have run first, from either the
 * one-argument constructor or onFinishInflate.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

public class KankanCoverView extends RelativeLayout {
	public KankanCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public KankanCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public KankanCoverView(Context context) {
		super(context);
		// This constructor inflates the layout into this view itself and then binds the children,
		// while the XML constructors leave binding to onFinishInflate.
		LayoutInflater.from(getContext()).inflate(R.layout.kankan_player_cover_view, this);
		initViews();
	}
	
	
	private RelativeLayout layoutCover;
	private RelativeLayout layoutBanner;
	
	private RelativeLayout layoutBack;
	private TextView titleText;
	
	private RelativeLayout layoutWait;
	
	private RelativeLayout layoutComplete;
	private LinearLayout layoutCompleteNormalReplay;
	private LinearLayout layoutCompleteVip;
	private TextView vipSecondaryTitleText;
	private LinearLayout layoutCompleteVipReplay;
	private LinearLayout layoutCompleteVipBuy;
	private TextView vipThirdTitleText;
	private LinearLayout layoutCompleteVipLogin;
	
	private LinearLayout layoutError;
	private LinearLayout layoutErrorReplay;
	private TextView errorTitleText;
	
	/**
	 * Receives every tap on the overlay; may be null, so each click handler checks it before
	 * calling.
	 */
	private CoverListener callback;
	
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	
	private void initViews() {
		layoutCover = (RelativeLayout)findViewById(R.id.layout_cover);
		
		layoutBanner = (RelativeLayout)findViewById(R.id.layout_banner);
		layoutBack = (RelativeLayout)findViewById(R.id.layout_back);
		titleText = (TextView)findViewById(R.id.tv_title);
		
		layoutWait = (RelativeLayout)findViewById(R.id.layout_wait);
		
		layoutComplete = (RelativeLayout)findViewById(R.id.layout_complete);
		layoutCompleteNormalReplay = (LinearLayout)findViewById(R.id.layout_complete_normal_replay);
		layoutCompleteVip = (LinearLayout)findViewById(R.id.layout_complete_vip);
		vipSecondaryTitleText = (TextView) findViewById(R.id.tv_complete_vip_info_secondary_title);
		layoutCompleteVipReplay = (LinearLayout)findViewById(R.id.layout_complete_vip_replay);
		layoutCompleteVipBuy = (LinearLayout)findViewById(R.id.layout_complete_vip_buy);
		layoutCompleteVipLogin = (LinearLayout)findViewById(R.id.layout_complete_vip_login);
		vipThirdTitleText = (TextView) findViewById(R.id.tv_complete_vip_info_third_title);
		// Rebuilds the text as a SpannableString so one part can be underlined without changing
		// the layout's string.
		SpannableString spannableString = new SpannableString(vipThirdTitleText.getText());
		// Underlines the characters at indexes 5 through 8, since the end index 9 is exclusive;
		// the text must be at least 9 characters long or setSpan throws. INCLUSIVE_INCLUSIVE also
		// underlines any text inserted at either edge.
		spannableString.setSpan(new UnderlineSpan(), 5, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		vipThirdTitleText.setText(spannableString);
		
		layoutError = (LinearLayout)findViewById(R.id.layout_error);
		layoutErrorReplay = (LinearLayout)findViewById(R.id.layout_error_replay);
		errorTitleText = (TextView) findViewById(R.id.tv_error_info_primary_title);
		
		layoutBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onBackClick();
				}
			}
		});
		
		layoutWait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onWaitClick();
				}
			}
		});
		
		layoutCompleteNormalReplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onCompleteReplayClick();
				}
			}
		});
		
		layoutCompleteVipReplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The analytics event is sent before the listener check, so the tap is counted
				// even when no listener is set.
				MobclickAgent.onEvent(getContext(), "player_kaitongkkhuiyuan");
				if (callback != null) {
					callback.onVipReplayClick();
				}
			}
		});
		
		layoutCompleteVipBuy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onVipBuyClick();
				}
			}
		});
		
		layoutErrorReplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onErrorReplayClick();
				}
			}
		});
		
		layoutCompleteVipLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onVipLoginClick();
				}
			}
		});
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Binding happens here for views built from XML, once the children exist; calling
		// findViewById earlier would return null.
		initViews();
	}
	
	
	
	/**
	 * With isComplete true the VIP panel replaces the plain replay button, and the login button is
	 * hidden only when isVip is 0 or more. For example, isVip = -1 leaves the login button as it
	 * was. With isComplete false the login button is not touched at all.
	 */
	public void setCompleteVipState(boolean isComplete,int isVip) {
		if (isComplete) {
			layoutCompleteNormalReplay.setVisibility(View.GONE);
			layoutCompleteVip.setVisibility(View.VISIBLE);
			if (isVip >= 0) {
				layoutCompleteVipLogin.setVisibility(View.GONE);
			}
		} else {
			layoutCompleteNormalReplay.setVisibility(View.VISIBLE);
			layoutCompleteVip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the VIP-only message and goes through the finished-panel path. It hides the buy button
	 * last, so the replay button and possibly the login button are the only actions left.
	 */
	public void showVipOnly(int isVip) {
		vipSecondaryTitleText.setText(R.string.player_only_vip_tv_message);
		setCompleteVipState(true, isVip);
		layoutCompleteVipBuy.setVisibility(View.GONE);
	}
	
	public void showWait() {
		layoutWait.setVisibility(View.VISIBLE);
		layoutComplete.setVisibility(View.GONE);
		layoutError.setVisibility(View.GONE);
	}
	
	public void showComplete() {
		layoutComplete.setVisibility(View.VISIBLE);
		// Only showComplete makes the banner visible; showWait and showError leave it as they find
		// it.
		layoutBanner.setVisibility(View.VISIBLE);
		layoutWait.setVisibility(View.GONE);
		layoutError.setVisibility(View.GONE);
	}
	
	public void showError(String message) {
		layoutError.setVisibility(View.VISIBLE);
		
		// A non-empty message is appended as an error code in full-width parentheses. For example,
		// "404" gives the player_error string followed by ",错误码（404）"; null or "" shows the bare
		// string.
		if(!TextUtils.isEmpty(message)) {
			errorTitleText.setText(getResources().getString(R.string.player_error) + ",错误码（" + message + "）");
		} else {
			errorTitleText.setText(getResources().getString(R.string.player_error));
		}
		
		layoutWait.setVisibility(View.GONE);
		layoutComplete.setVisibility(View.GONE);
	}
	
	public void setTitle(String title) {
		// Null or empty titles are ignored, so the previous title stays on screen.
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		}
	}
	
	public void show() {
		// setVisibility is called only when the state actually changes.
		if (!isVisible()) {
			setVisibility(View.VISIBLE);
		}
	}
	
	public void hide() {
		// GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
		if (isVisible()) {
			setVisibility(View.GONE);
		}
	}
	
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}
	
	
	public void setCallback(CoverListener callback) {
		this.callback = callback;
	}
	
	public interface CoverListener {
		public void onBackClick();
		public void onWaitClick();
		public void onCompleteReplayClick();
		public void onVipReplayClick();
		public void onVipBuyClick();
		public void onErrorReplayClick();
		public void onVipLoginClick();
	}
}
