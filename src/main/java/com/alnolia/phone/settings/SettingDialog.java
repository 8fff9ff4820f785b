/*
 * Builds the app's styled dialog from a Builder whose settings are read when the dialog is first
 * created, in onCreate. onCreate either shows a custom content view on its own or inflates the
 * standard frame, where buildFrame fills or hides the title, message, content slot, one of two
 * list kinds and the button bar. Buttons and list rows call back through the Builder's listeners;
 * buttons then dismiss unless keepOpen spares the positive one. Clicks on a two-line list write
 * the chosen position back into the Builder, which the adapter reads when it redraws.
 */
package com.alnolia.phone.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavelio.kankan.R;

/**
 * 应用统一样式的对话框：标题、消息或自定义内容、单选列表和两个按钮。按钮点击后对话框关闭，
 * setKeepOpen(true) 时确定按钮不关闭对话框。
 */
public class SettingDialog extends Dialog {

	/**
	 * Kept by reference, not copied, so changes made to the Builder before onCreate runs still
	 * take effect.
	 */
	private Builder builder;
	private Button positiveButton;
	private Button negativeButton;
	/**
	 * When true, only the positive button stops dismissing; the negative button still closes the
	 * dialog.
	 */
	private boolean keepOpen = false;

	private SettingDialog(Builder builder) {
		super(builder.context, R.style.SettingDialog);
		this.builder = builder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A custom container with no content view falls back to the standard frame, but the width
		// below still follows customContainer and stays WRAP_CONTENT.
		if (builder.customContainer && builder.contentView != null) {
			// The content is shown on its own, without the dialog frame.
			setContentView(builder.contentView);
		} else {
			setContentView(buildFrame());
		}
		Window window = getWindow();
		if (builder.background != null) {
			window.setBackgroundDrawable(builder.background);
		}
		WindowManager.LayoutParams params = window.getAttributes();
		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		// The standard frame takes five sixths of the screen width, e.g. a 1080-pixel-wide screen
		// gives 900 pixels.
		params.width = builder.customContainer ? ViewGroup.LayoutParams.WRAP_CONTENT
				: screenWidth * 5 / 6;
		window.setAttributes(params);
	}

	/**
	 * Fills only the parts the Builder set and hides the rest with GONE so they take no space;
	 * also assigns the two button fields that getButton returns.
	 */
	private View buildFrame() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.setting_dialog, null);
		TextView titleView = (TextView) root.findViewById(R.id.setting_dialog_title);
		TextView messageView = (TextView) root.findViewById(R.id.setting_dialog_message);
		FrameLayout contentFrame = (FrameLayout) root.findViewById(R.id.setting_dialog_content);
		ListView listView = (ListView) root.findViewById(R.id.setting_dialog_list);
		positiveButton = (Button) root.findViewById(R.id.setting_dialog_positive);
		negativeButton = (Button) root.findViewById(R.id.setting_dialog_negative);

		// A string title wins over a resource id; a resource id of 0 counts as unset.
		if (builder.title != null) {
			titleView.setText(builder.title);
		} else if (builder.titleRes != 0) {
			titleView.setText(builder.titleRes);
		} else {
			titleView.setVisibility(View.GONE);
		}

		// Precedence is spanned text, then plain string, then resource id; with none of them the
		// message view is hidden.
		if (builder.spannedMessage != null) {
			messageView.setText(builder.spannedMessage);
		} else if (builder.message != null) {
			messageView.setText(builder.message);
		} else if (builder.messageRes != 0) {
			messageView.setText(builder.messageRes);
		} else {
			messageView.setVisibility(View.GONE);
		}
		if (builder.messageGravity != 0) {
			messageView.setGravity(builder.messageGravity);
		}

		if (builder.contentView != null) {
			// A view can have only one parent, so it is detached first; addView would otherwise
			// throw, e.g. when the same Builder creates a second dialog.
			if (builder.contentView.getParent() instanceof ViewGroup) {
				((ViewGroup) builder.contentView.getParent()).removeView(builder.contentView);
			}
			contentFrame.addView(builder.contentView);
		} else {
			contentFrame.setVisibility(View.GONE);
		}

		// If both list kinds are set, the plain string list wins and the two-line list is ignored.
		if (builder.items != null) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(new ArrayAdapter<String>(getContext(),
					R.layout.setting_dialog_single_choice_item, builder.items));
			// An out-of-range checkedItem, such as the default -1, leaves nothing checked instead
			// of failing.
			if (builder.checkedItem >= 0 && builder.checkedItem < builder.items.length) {
				listView.setItemChecked(builder.checkedItem, true);
				listView.setSelection(builder.checkedItem);
			}
			listView.setOnItemClickListener(itemClickListener);
		} else if (builder.twoLineItems != null) {
			listView.setAdapter(new TwoLineAdapter());
			listView.setOnItemClickListener(itemClickListener);
		} else {
			listView.setVisibility(View.GONE);
		}

		bindButton(positiveButton, builder.positiveText, builder.positiveTextRes,
				builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
		bindButton(negativeButton, builder.negativeText, builder.negativeTextRes,
				builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
		// Hides the whole button bar only when neither button has text, so an empty strip is not
		// shown.
		if (positiveButton.getVisibility() == View.GONE
				&& negativeButton.getVisibility() == View.GONE) {
			root.findViewById(R.id.setting_dialog_buttons).setVisibility(View.GONE);
		}
		return root;
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List clicks never dismiss the dialog; the caller decides when to dismiss.
			if (builder.twoLineItems != null) {
				// Stores the clicked row in the Builder and redraws so only that row's radio
				// button is checked.
				builder.checkedItem = position;
				((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
			}
			if (builder.itemListener != null) {
				builder.itemListener.onClick(SettingDialog.this, position);
			}
		}
	};

	/**
	 * Gives the button its text and a click handler, or hides it when neither a string nor a
	 * resource id was set.
	 */
	private void bindButton(Button button, String text, int textRes,
			final OnClickListener listener, final int which) {
		if (text == null && textRes == 0) {
			button.setVisibility(View.GONE);
			return;
		}
		// A string wins over a resource id when both were set.
		if (text != null) {
			button.setText(text);
		} else {
			button.setText(textRes);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(SettingDialog.this, which);
				}
				// The listener runs before any dismissal, so it can still use the dialog. The
				// isShowing check keeps dismiss from running when the listener already closed the
				// dialog.
				if (!(keepOpen && which == DialogInterface.BUTTON_POSITIVE) && isShowing()) {
					dismiss();
				}
			}
		});
	}

	/**
	 * DialogInterface.BUTTON_POSITIVE 或 BUTTON_NEGATIVE 对应的按钮；对话框显示前为 null
	 */
	public Button getButton(int which) {
		// Both fields are set only by buildFrame, so with a custom container both stay null.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			return positiveButton;
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			return negativeButton;
		}
		return null;
	}

	/**
	 * Checked at each click, so it can be changed while the dialog is showing.
	 */
	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	/**
	 * Reads the Builder's array and checkedItem on every call, so notifyDataSetChanged after a
	 * click is enough to move the check.
	 */
	private class TwoLineAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return builder.twoLineItems.length;
		}

		@Override
		public Object getItem(int position) {
			return builder.twoLineItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused and all three views are reset below, so stale text or
			// checks never carry over.
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.setting_dialog_two_line_item, parent, false);
			}
			Pair<String, String> item = builder.twoLineItems[position];
			((TextView) view.findViewById(R.id.setting_dialog_item_title)).setText(item.first);
			((TextView) view.findViewById(R.id.setting_dialog_item_summary)).setText(item.second);
			((RadioButton) view.findViewById(R.id.setting_dialog_item_radio))
					.setChecked(position == builder.checkedItem);
			return view;
		}
	}

	/**
	 * Collects settings for a SettingDialog; each setter returns the Builder for chaining.
	 * Resource ids use 0 for "unset" and checkedItem uses -1 for "nothing chosen".
	 */
	public static class Builder {
		private Context context;
		private String title;
		private int titleRes;
		private String message;
		private int messageRes;
		private Spanned spannedMessage;
		private int messageGravity;
		private View contentView;
		private boolean customContainer;
		private Drawable background;
		private String[] items;
		private Pair<String, String>[] twoLineItems;
		private int checkedItem = -1;
		private OnClickListener itemListener;
		private String positiveText;
		private int positiveTextRes;
		private OnClickListener positiveListener;
		private String negativeText;
		private int negativeTextRes;
		private OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitleResource(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessageResource(int messageRes) {
			this.messageRes = messageRes;
			return this;
		}

		public Builder setSpannedMessage(Spanned message) {
			this.spannedMessage = message;
			return this;
		}

		public Builder setMessageGravity(int gravity) {
			this.messageGravity = gravity;
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		/**
		 * true: the content view is shown without the dialog's title, frame and buttons
		 */
		public Builder setCustomContainer(boolean customContainer) {
			this.customContainer = customContainer;
			return this;
		}

		public Builder setBackground(Drawable background) {
			this.background = background;
			return this;
		}

		/**
		 * 单选列表；点击一项时以该项位置回调 listener
		 */
		public Builder setItems(String[] items, int checkedItem, OnClickListener listener) {
			// Shares checkedItem and itemListener with setTwoLineItems, so whichever of the two is
			// called last sets both.
			this.items = items;
			this.checkedItem = checkedItem;
			this.itemListener = listener;
			return this;
		}

		/**
		 * 两行文字的单选列表（标题和说明）
		 */
		public Builder setTwoLineItems(Pair<String, String>[] items, int checkedItem,
				OnClickListener listener) {
			this.twoLineItems = items;
			this.checkedItem = checkedItem;
			this.itemListener = listener;
			return this;
		}

		/**
		 * Only the resource id and listener change; a string set earlier through the other
		 * overload still wins in bindButton.
		 */
		public Builder setPositiveButton(int textRes, OnClickListener listener) {
			this.positiveTextRes = textRes;
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textRes, OnClickListener listener) {
			this.negativeTextRes = textRes;
			this.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Each call makes a new dialog over the same Builder, so a selection written back by one
		 * dialog is seen by the next.
		 */
		public SettingDialog create() {
			return new SettingDialog(this);
		}
	}
}
