/*
 * Feeds the search box's drop-down from a cursor of either live suggestions (column content) or
 * saved search records (column record), depending on the record flag. getCount caps the rows at
 * five. Outside record mode it reserves one extra row for a search-for-the-typed-key entry.
 * getView draws that entry through setDropDownItemContent, using the key set by SetCursorKey. The
 * no-data flag replaces the cursor rows with a single fixed row.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;

public class SearchDropdownAdapter extends ResourceCursorAdapter {

	private LayoutInflater mInflater;

	/**
	 * When true, getCount reports one row and getView never reads the cursor.
	 */
	private boolean mNoData;

	private boolean mIsRecord;
	
	private String mCursorKey;
	
	private static final int MAX_ITME_COUNT = 5;
	
	private static final int ITEM_COUNT = 1;
	
	private int layout;
	
	private Context mContext;

	public SearchDropdownAdapter(Context context, int layout, Cursor c) {
		super(context, layout, c);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.layout = layout;
	}

	public void setNoData(boolean noData) {
		mNoData = noData;
	}

	public boolean isNoData() {
		return mNoData;
	}
	
	public void setIsRecord(boolean isRecord) {
		mIsRecord = isRecord;
	}
	
	public boolean isRecord() {
		return mIsRecord;
	}
	
	public void SetCursorKey(String cursorKey) {
		mCursorKey = cursorKey;
	}
	
	public String getCursorKey() {
		return mCursorKey;
	}

	/**
	 * With data: counts of five or more are capped at 5; smaller counts gain one row for the
	 * "search for key" entry, unless in record mode or the only row's content is the literal
	 * string "null". For example, 3 suggestions give 4 rows, and 7 give 5. With no data it
	 * always returns 1.
	 */
	@Override
	public int getCount() {

		if (!mNoData) {
			int count = super.getCount();
			boolean isNull = false;

			if (count == ITEM_COUNT) {
				getCursor().moveToPosition(0);
				// Only a single-row cursor is checked. If its content is the string "null", no
				// extra row is added, and getView turns that lone row itself into the
				// search-for-key entry.
				String content = getCursor().getString(getCursor().getColumnIndex("content"));
				if (content != null && content.equals("null")) {
					isNull = true;
				}
			}

			if (count >= MAX_ITME_COUNT) {
				count = MAX_ITME_COUNT;
			} else if (!isNull && !mIsRecord) {
				count += 1;
			}

			return count;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(layout, null);
		}

		TextView itemText = (TextView) convertView
				.findViewById(R.id.tv_search_tips);
		ImageView itemIcon = (ImageView) convertView
				.findViewById(R.id.iv_search_tips);

		if (mNoData) {
			// In record mode with no data, the icon is hidden and a fixed "no related content"
			// message is shown. Otherwise the single row becomes the search-for-key entry.
			if (mIsRecord) {
				itemIcon.setVisibility(View.GONE);
				itemText.setText("无任何相关内容");
			} else {
				setDropDownItemContent(mContext, itemText, itemIcon);
			}			
		} else {

			Cursor c = getCursor();

			int count = c.getCount();

			// the last slot holds the "search for key" entry
			if (mIsRecord || !(count >= MAX_ITME_COUNT && position == MAX_ITME_COUNT - 1
					|| count < MAX_ITME_COUNT && position == count)) {
				c.moveToPosition(position);
				// Record mode reads the record column and shows the icon. Suggestion mode reads
				// content and hides it.
				String des = c.getString(c.getColumnIndex(mIsRecord?"record":"content"));

				if (mIsRecord || des == null || !des.equals("null")) {
					itemText.setText(des);
					itemIcon.setVisibility(mIsRecord?View.VISIBLE:View.GONE);
				} else {
					setDropDownItemContent(mContext, itemText, itemIcon);
				}
			} else {
				setDropDownItemContent(mContext, itemText, itemIcon);
			}
		}
		return convertView;
	}

	private void setDropDownItemContent(Context context, TextView itemText,
			ImageView itemIcon) {
		if (!mIsRecord) {
			// Builds 搜索 followed by the quoted key and shifts the icon by a dimension-resource
			// left margin. In record mode it changes nothing.
			String nullText = "搜索" + "\"" + mCursorKey + "\"";
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemIcon
					.getLayoutParams();
			layoutParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.search_key_icon_down_maggin), 0, 0, 0);
			itemIcon.setImageResource(R.drawable.search_key_icon_down);
			itemText.setText(nullText);
			itemIcon.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}
}
