/*
 * Compound episode button that inflates episode_item into itself and forwards text, styling, click
 * listeners and tags to its inner CheckBox, so code that handles this view as a whole really works
 * on that button. A second CheckBox serves as a selection mark, and two VIP icons serve the list
 * and horizontal layouts. Each style method sets the button's checked, selected, background or
 * colour state and then reapplies the stored horizontal text padding.
 */
package com.alnolia.phone.tab.detail;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavelio.kankan.R;

public class EpisodeItem extends RelativeLayout {

	private ImageView listVipIcon;
	private ImageView horVipIcon;
	private CheckBox button;
	private CheckBox checkBox;
	private int textPadding;
	/**
	 * Only stored and returned here; nothing in this class reads it for display.
	 */
	private boolean downloaded;

	/**
	 * Only the XML-inflation constructor exists. Views are looked up right after inflating, so
	 * every field is set before any setter runs.
	 */
	public EpisodeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public void setMarkVisible(boolean visibility) {
	}

	/**
	 * isListItem picks which of the two VIP icons to change, and the other is left as it is.
	 */
	public void setVipVisible(boolean isListItem, boolean isVip) {
		if (isListItem) {
			listVipIcon.setVisibility(isVip ? VISIBLE : GONE);
		} else {
			horVipIcon.setVisibility(isVip ? VISIBLE : GONE);
		}
	}

	/**
	 * The current episode gets the focus background and white text with the button unchecked.
	 * Other episodes use the normal background, and the watched flag sets both the checked state
	 * and which colour selector applies.
	 */
	public void applyFilterStyle(boolean isCurrent, boolean watched) {
		if (isCurrent) {
			button.setChecked(false);
			button.setBackgroundResource(R.drawable.filter_item_focus);
			button.setTextColor(getResources().getColor(R.color.white));
		} else {
			button.setChecked(watched);
			button.setBackgroundResource(R.drawable.filter_item_normal);
			button.setTextColor(getResources().getColor(watched ? R.color.detail_page_episode_played_label_selector : R.color.detail_page_episode_label_selector));
		}
		// Changing the background can replace the view padding with the drawable's own, so the
		// remembered padding is applied again. It is 0 until setTextPaddingLeftAndRight is first
		// called.
		setTextPaddingLeftAndRight(textPadding);
	}

	public void applySelectableStyle(boolean isCurrent, boolean watched) {
		if (isCurrent) {
			button.setChecked(false);
			button.setSelected(true);
		} else {
			button.setChecked(watched);
			button.setSelected(false);

		}
		setTextPaddingLeftAndRight(textPadding);
	}

	public void setButtonStyleForShortVideos(boolean playing) {
		if (playing) {
			button.setChecked(false);
			button.setSelected(true);
		} else {
			button.setSelected(false);
			button.setChecked(false);
		}
		// setBackground exists from API 16, and older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) { // JELLY_BEAN
			button.setBackground(null);
		} else {
			button.setBackgroundDrawable(null);
		}
		setTextPaddingLeftAndRight(textPadding);

	}

	public void setCheckVisible(boolean visibility) {
		checkBox.setVisibility(visibility ? VISIBLE : GONE);
	}

	/**
	 * true only shows the mark and leaves the button's state alone. false also resets the text
	 * colour and unchecks the button.
	 */
	public void setChecked(boolean isChecked) {
		if (isChecked) {
			setCheckVisible(true);
		} else {
			button.setTextColor(getContext().getResources().getColor(R.color.detail_page_episode_label_selector));
			setCheckVisible(false);
			button.setChecked(false);
		}
		setTextPaddingLeftAndRight(textPadding);
	}

	public void applyDownloadExitStyle() {
		button.setTextColor(getContext().getResources().getColor(R.color.download_exit_tip_color));
		setTextPaddingLeftAndRight(textPadding);
		setCheckVisible(false);
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setText(CharSequence text) {
		button.setText(text);
	}

	public void setTextMaxLine(int maxLine) {
		button.setMaxLines(maxLine);
	}

	public void setTextSizeWithUnit(int unit, float size) {
		button.setTextSize(unit, size);
	}

	public float getTextSize() {
		return button.getTextSize();
	}

	public void setTextGravity(int gravity) {
		button.setGravity(gravity);
	}

	/**
	 * Stores the value so the style methods can reapply it. Top and bottom padding are always set
	 * to 0.
	 */
	public void setTextPaddingLeftAndRight(int padding) {
		textPadding = padding;
		button.setPadding(textPadding, 0, textPadding, 0);
	}

	public void setTextColor(int color) {
		button.setTextColor(color);
	}

	/**
	 * Listeners and tags go to the inner button, so in a click callback the view passed in is the
	 * button, and getTag reads what setTag stored on it.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		button.setOnClickListener(listener);
	}

	@Override
	public void setTag(Object tag) {
		button.setTag(tag);
	}

	@Override
	public void setTag(int key, Object tag) {
		button.setTag(key, tag);
	}

	@Override
	public Object getTag() {
		return button.getTag();
	}

	@Override
	public Object getTag(int key) {
		return button.getTag(key);
	}

	private void initViews() {
		// Inflates with this as the attached parent, so the layout's views become children of this
		// RelativeLayout and can be found by id.
		LayoutInflater.from(getContext()).inflate(R.layout.episode_item, this, true);
		button = (CheckBox) findViewById(R.id.button);
		checkBox = (CheckBox) findViewById(R.id.check);
		listVipIcon = (ImageView) findViewById(R.id.list_episode_vip);
		horVipIcon = (ImageView) findViewById(R.id.hor_list_episode_vip);
	}
}
