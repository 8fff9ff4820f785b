/*
 * Builds a popup with like, follow and share actions and forwards taps to a MoreListener. Like and
 * follow each flip a selected state on their layout and report the state from before the tap, so
 * the first tap reports false. Share always reports false. Dismissal clears the showing flag and
 * calls onDismiss4.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quavelio.kankan.R;

public class MorePopup {
	private PopupWindow popupWindow;
	private RelativeLayout likeLayout;
	private RelativeLayout followLayout;
	private RelativeLayout shareLayout;
	private ImageView likeIcon;
	private ImageView followIcon;
	private ImageView shareIcon;
	
	private Context context;
	
	private boolean showing = false;
	private MoreListener listener;

	public MorePopup(Context context) {
		this.context = context;
		initView();
	}
	
	private void initView() {
		View parent = LayoutInflater.from(context).inflate(R.layout.kankan_player_more_popup_view, null);

		likeLayout = (RelativeLayout) parent.findViewById(R.id.layout_like);
		likeIcon = (ImageView) parent.findViewById(R.id.iv_like);
		
		followLayout = (RelativeLayout) parent.findViewById(R.id.layout_follow);
		followIcon = (ImageView) parent.findViewById(R.id.iv_follow);
		
		shareLayout = (RelativeLayout) parent.findViewById(R.id.layout_share);
		shareIcon = (ImageView) parent.findViewById(R.id.iv_share);

		likeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps do nothing until a listener is set, and the selection flips only after the
				// listener has been told the old state.
				if (listener != null) {
					boolean selected = likeLayout.isSelected();
					listener.onLike(selected);
					likeLayout.setSelected(!selected);
				}
			}
		});

		// The tap target is the follow icon, while the toggled selection is kept on the follow
		// layout.
		followIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					boolean selected = followLayout.isSelected();
					listener.onFollow(selected);
					followLayout.setSelected(!selected);

				}
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Share keeps no selection of its own, so it always passes false.
					listener.onShare(false);
				}
			}
		});

		popupWindow = new PopupWindow(context);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.player_controller_window_bg));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// Outside touches are reported as consumed; every other event goes to the popup's normal
		// handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_OUTSIDE;
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Reset before the listener runs, so isShowing already returns false inside
				// onDismiss4.
				showing = false;

				if (listener != null) {
					listener.onDismiss4();
				}
			}
		});

		popupWindow.setContentView(parent);
	}
	
	public void dismiss() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return showing;
	}

	public void setListener(MoreListener listener) {
		this.listener = listener;
	}
	
	public interface MoreListener {
		public void onLike(boolean selected);

		public void onFollow(boolean selected);

		public void onShare(boolean selected);

		public void onDismiss4();
	}
}
