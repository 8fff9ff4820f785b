/*
 * A pull-to-refresh header whose inflated content sits in a container that starts at zero height;
 * the owning list grows or shrinks it through setVisiableHeight as the user drags. setState moves
 * the header between normal, ready and refreshing. Each move swaps between the arrow and the
 * progress bar, changes the hint text, and rotates the arrow. The arrow animations keep their end
 * angle, so the current state decides which rotation plays next.
 */
package com.alnolia.phone.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavelio.kankan.R;

/**
 * 下拉刷新的 Header
 */
public class XListViewHeader extends LinearLayout {

	/** 该Header的容器 */
	private LinearLayout container;

	/** 下拉箭头 */
	private ImageView arrowImage;
	
	
	private ProgressBar progressBar;

	/** PULL状态的显示 */
	private TextView hintText;

	/** 旋转动画的时间 */
	private final int rotateDuration = 180;

	/** UP动画  */
	private Animation rotateUpAnimation;

	/** DOWN动画  */
	private Animation rotateDownAnimation;

	/** 当前的状态*/
	private int state = STATE_NORMAL;

	/** 普通的初始状态 */
	final static int STATE_NORMAL = 0;

	/** 准备刷新的状态 */
	final static int STATE_READY = 1;

	/** 加载数据的状态 */
	final static int STATE_REFRESHING = 2;

	public XListViewHeader(Context context) {
		super(context);
		
		initView(context);
	}
	
	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		
		// Zero height keeps the header hidden until setVisiableHeight gives it room.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 0);
		
		container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		
		addView(container, lp);
		// Places the container against the bottom edge of this layout.
		setGravity(Gravity.BOTTOM);

		// findViewById searches descendants, so these lookups only succeed after the inflated
		// container has been added.
		arrowImage = (ImageView) findViewById(R.id.xlistview_header_arrow);
		hintText = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

		// 初始化动画
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF,0.5f);
		rotateUpAnimation.setDuration(rotateDuration);
		// Fill-after leaves the arrow turned -180 degrees once the animation ends, until
		// rotateDownAnimation or clearAnimation undoes it.
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setDuration(rotateDuration);
		rotateDownAnimation.setFillAfter(true);
	}

	public void setState(int newState) {
		// A repeated state is ignored, so the arrow animation is not restarted.
		if (newState == state)
			return;

		if (newState == STATE_REFRESHING) { // 显示进度条
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else { // 显示箭头图片
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}

		switch (newState) {
		case STATE_NORMAL:
			// Coming from READY the arrow is still turned up, so it rotates back down. Coming from
			// REFRESHING its animation was already cleared when it was hidden.
			if (state == STATE_READY) {
				arrowImage.startAnimation(rotateDownAnimation);
			}
			if (state == STATE_REFRESHING) {
				arrowImage.clearAnimation();
			}
			hintText.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			if (state != STATE_READY) {
				arrowImage.clearAnimation();
				arrowImage.startAnimation(rotateUpAnimation);
				hintText.setText(R.string.xlistview_header_hint_ready);
			}
			break;
		case STATE_REFRESHING:
			hintText.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
			break;
		}

		// Stored only after the switch, because each case compares against the previous state.
		state = newState;
	}
	
	public void setVisiableHeight(int height) {
		// Negative heights clamp to zero, so -15 becomes 0.
		if (height < 0)
			height = 0;
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Returns the height last set on the container, 0 until the first setVisiableHeight call.
		return container.getLayoutParams().height;
	}
	
}
