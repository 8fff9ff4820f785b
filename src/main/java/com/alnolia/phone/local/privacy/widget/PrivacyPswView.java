/*
 * Collects a four-digit numeric password through a 1×1 pixel EditText that has transparent text
 * and no cursor, while a row of four grey cells shows one dot per typed digit. Every text change
 * goes through afterTextChanged, which redraws the cells, clears the red notice once a digit
 * exists, and hands the full string to the listener when the fourth digit arrives. Callers set the
 * title, call prepareInput to open the number pad, and use clearInput and setNotice between
 * attempts. Tapping the cell row reopens the keyboard.
 */
package com.alnolia.phone.local.privacy.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 隐私文件夹的 4 位数字密码输入：标题、4 个密码格、提示文字。输入由一个不可见的输入框接收，
 * 输满 4 位时回调。
 */
public class PrivacyPswView extends LinearLayout implements TextWatcher, View.OnClickListener {

	public interface PasswordInputListener {
		void onPasswordInput(String password);
	}

	/**
	 * Sets the size of the cell array, the input's length filter and the completion check in
	 * afterTextChanged, so all three always agree.
	 */
	private static final int PASSWORD_LENGTH = 4;

	private TextView titleText;
	private TextView[] cells = new TextView[PASSWORD_LENGTH];
	private TextView noticeText;
	private EditText input;
	private PasswordInputListener listener;

	public PrivacyPswView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = dp(16);
		setPadding(padding, padding, padding, padding);

		titleText = new TextView(context);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleText.setTextColor(Color.BLACK);
		titleText.setGravity(Gravity.CENTER);
		addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LinearLayout cellRow = new LinearLayout(context);
		cellRow.setOrientation(HORIZONTAL);
		cellRow.setGravity(Gravity.CENTER);
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			TextView cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			cell.setTextColor(Color.BLACK);
			cell.setBackgroundColor(0xFFE0E0E0);
			LayoutParams lp = new LayoutParams(dp(48), dp(48));
			lp.setMargins(dp(6), dp(16), dp(6), dp(16));
			cellRow.addView(cell, lp);
			cells[i] = cell;
		}
		// The cells are plain TextViews, so a tap anywhere on the row reaches this listener, which
		// calls prepareInput to bring the keyboard back after it was dismissed.
		cellRow.setOnClickListener(this);
		addView(cellRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		noticeText = new TextView(context);
		noticeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		noticeText.setTextColor(Color.RED);
		noticeText.setGravity(Gravity.CENTER);
		addView(noticeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// The filter rejects a fifth digit, so the text never exceeds four characters and the
		// listener fires each time the length reaches exactly four.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_LENGTH) });
		input.setCursorVisible(false);
		input.setBackgroundColor(Color.TRANSPARENT);
		input.setTextColor(Color.TRANSPARENT);
		input.addTextChangedListener(this);
		// The input is kept in the layout at 1×1 pixel rather than set to GONE, so it can still
		// take focus and receive key input.
		addView(input, new LayoutParams(1, 1));
	}

	/**
	 * Converts density-independent pixels to whole pixels, dropping the fraction; at density 2.0,
	 * dp(48) gives 96.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setOnEditListener(PasswordInputListener listener) {
		this.listener = listener;
	}

	public void setTitleText(int res) {
		titleText.setText(res);
	}

	/**
	 * 提示一直显示到下一次输入
	 */
	public void setNotice(int res) {
		noticeText.setText(res);
	}

	/** 取得焦点并弹出数字键盘 */
	public void prepareInput() {
		// Focus must be on the hidden input before showSoftInput, because the keyboard attaches to
		// that view.
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** 收起键盘 */
	public void finishInput() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}

	public void clearInput() {
		// This passes through afterTextChanged with length 0, which empties all cells but leaves
		// the notice, so a notice set just before or after this call stays visible.
		input.setText("");
	}

	@Override
	public void onClick(View v) {
		prepareInput();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		int length = s.length();
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			cells[i].setText(i < length ? "●" : "");
		}
		if (length > 0) {
			noticeText.setText("");
		}
		// Fires only at exactly four characters: typing 1, 2, 3, 4 triggers this method at lengths
		// 1 to 4, and only the last call hands "1234" to the listener.
		if (length == PASSWORD_LENGTH && listener != null) {
			listener.onPasswordInput(s.toString());
		}
	}
}
