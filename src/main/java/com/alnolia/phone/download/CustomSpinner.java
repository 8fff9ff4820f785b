/*
 * Shows the current choice as text and, on click, opens a single-choice dialog over the same
 * items. Picking a row dismisses the dialog and goes through setSelection, which updates the text
 * and calls the listener only when the position is in range and differs from the current one.
 */
package com.alnolia.phone.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 显示当前选项的下拉选择，点击后弹出选项列表；选中不同的项时通知监听者
 */
public class CustomSpinner extends TextView implements View.OnClickListener {

	public interface OnItemChooseListener {
		void onItemChosen(View view, int position);
	}

	private String[] items = new String[0];
	private int selection = -1;
	private OnItemChooseListener listener;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/**
	 * Replacing the items selects the first one without calling the listener; null becomes an
	 * empty array, which leaves selection at -1 and makes clicks do nothing.
	 */
	public void setItems(String[] items, OnItemChooseListener listener) {
		this.items = items != null ? items : new String[0];
		this.listener = listener;
		selection = -1;
		if (this.items.length > 0) {
			selection = 0;
			setText(this.items[0]);
		}
	}

	public void setSelection(int position) {
		if (position < 0 || position >= items.length || position == selection) {
			return;
		}
		selection = position;
		setText(items[position]);
		if (listener != null) {
			listener.onItemChosen(this, position);
		}
	}

	@Override
	public void onClick(View v) {
		if (items.length == 0) {
			return;
		}
		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setSelection(which);
					}
				}).show();
	}
}
