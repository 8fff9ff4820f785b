/*
 * Shows a list of hidden files as rows with a name, a size in megabytes, a thumbnail, and a
 * checkbox and cover whose visibility depends on the mode. Which rows are selected is kept in a
 * SparseBooleanArray keyed by row position, because getItemId returns the position. toggleChecked,
 * selectAll and clearSelection change that map, and getCheckedFiles turns its true keys back into
 * list entries. replaceFiles clears the selection, since old positions would point at different
 * files. toggleChecked and clearSelection do not refresh the list, so the caller must call
 * notifyDataSetChanged afterwards.
 */
package com.alnolia.phone.local.privacy;

import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.data.privacy.PrivacyFileInfo;
import com.alnolia.phone.local.VideoThumbnailLoader;
import com.quavelio.kankan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PrivacyFileAdapter extends BaseAdapter {

	/**
	 * The constructor keeps the caller's list reference, and replaceFiles clears and refills it in
	 * place, so the caller's list changes with it.
	 */
	private List<PrivacyFileInfo> fileList;
	private Context context;
	/**
	 * Maps row position to checked state. setCheckedItems can replace it or set it to null;
	 * getView and replaceFiles check for null before using it.
	 */
	private SparseBooleanArray checkedItems = new SparseBooleanArray();
	// 0 = normal mode, 2 = edit mode
	private int mode = 0;
	private boolean editable = false;
	/**
	 * One loader per adapter, shared by every row's bind call.
	 */
	private VideoThumbnailLoader thumbnailLoader;

	public PrivacyFileAdapter(Context context, List<PrivacyFileInfo> fileList) {
		if (fileList == null) {
			this.fileList = new ArrayList<PrivacyFileInfo>();
		} else {
			this.fileList = fileList;
		}
		this.context = context;
		thumbnailLoader = new VideoThumbnailLoader(context);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * A null argument is ignored and leaves the rows and selection as they were. Otherwise the
	 * selection is cleared, because its keys are positions that would point at the new files.
	 */
	public void replaceFiles(List<PrivacyFileInfo> privacyFiles) {
		if (privacyFiles != null) {
			fileList.clear();
			fileList.addAll(privacyFiles);
			if (checkedItems != null) {
				checkedItems.clear();
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return fileList == null ? 0 : fileList.size();
	}

	public PrivacyFileInfo getFileInfo(int position) {
		// List.get throws for a position outside 0..size-1.
		return fileList == null ? null : fileList.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getFileInfo(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which is how checkedItems keys line up with rows in
		// getView.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View targetView = convertView;
		ViewHolder viewHolder = null;
		// Rows are recycled: a fresh view is inflated only when none is offered, and its
		// ViewHolder is kept in the tag so child lookups run once.
		if (targetView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			targetView = inflater.inflate(R.layout.local_video_list_item, null);
			viewHolder = new ViewHolder(targetView);
			targetView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) targetView.getTag();
		}

		int itemBgResId = R.drawable.local_video_item_selector;
		PrivacyFileInfo item = getFileInfo(position);
		if (null != item) {
			viewHolder.bind(item);
			// Mode 0 hides the cover and checkbox; mode 2 shows both on a white background. Any
			// other mode leaves whatever visibility the recycled view already had.
			switch (getMode()) {
			case 0:
				viewHolder.coverView.setVisibility(View.GONE);
				viewHolder.checkBox.setChecked(false);
				viewHolder.checkBox.setVisibility(View.GONE);
				itemBgResId = R.drawable.local_video_item_selector;
				break;
			case 2:
				viewHolder.coverView.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				itemBgResId = android.R.color.white;
				break;
			}
			// While anything is selected, the checked state overrides the mode styling. For
			// example, in mode 2 with only row 3 checked, row 3 loses its cover and keeps the
			// white background, while row 4 shows its cover with the selector background.
			if (checkedItems != null && checkedItems.size() > 0) {
				// SparseBooleanArray.get returns false for positions never put in the map.
				boolean checked = checkedItems.get((int) getItemId(position));
				if (checked) {
					viewHolder.coverView.setVisibility(View.GONE);
				} else {
					viewHolder.coverView.setVisibility(View.VISIBLE);
					itemBgResId = R.drawable.local_video_item_selector;
				}
				viewHolder.checkBox.setChecked(checked);
			} else {
				// Clear all statuses when checked-items is empty.
				viewHolder.checkBox.setChecked(false);
				// Recycled views may carry selected, focus or activated state from an earlier row,
				// so these are reset here.
				viewHolder.itemView.setSelected(false);
				viewHolder.itemView.setFocusable(false);
				// setActivated exists only from API 11.
				if (Build.VERSION.SDK_INT > 10) {
					viewHolder.itemView.setActivated(false);
				}
			}
			viewHolder.itemView.setBackgroundResource(itemBgResId);

			// Only the first row gets top padding. Other rows are reset to zero because a recycled
			// view may have been row 0 before.
			if (position == 0) {
				targetView.setPadding(0,
						context.getResources().getDimensionPixelSize(R.dimen.padding_2), 0, 0);
			} else {
				targetView.setPadding(0, 0, 0, 0);
			}
		}
		return targetView;

	}

	/**
	 * The adapter then shares this map with the caller, and the list is not refreshed.
	 */
	public void setCheckedItems(SparseBooleanArray checkedItems) {
		this.checkedItems = checkedItems;
	}

	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}

	/**
	 * Caches the child views of one inflated row.
	 */
	class ViewHolder {

		View itemView;
		TextView titleView;
		TextView sizeView;
		ImageView thumbView;
		ImageView coverView;
		CheckBox checkBox;

		public ViewHolder(View view) {
			findViews(view);
		}

		private void findViews(View view) {
			itemView = view.findViewById(R.id.view_local_video_item);
			titleView = (TextView) view.findViewById(R.id.tv_local_video_title);
			sizeView = (TextView) view.findViewById(R.id.tv_local_video_size);
			thumbView = (ImageView) view.findViewById(R.id.video_image);
			checkBox = (CheckBox) view.findViewById(R.id.cover_checkbox);
			coverView = (ImageView) view.findViewById(R.id.local_video_cover);
		}

		/**
		 * The title joins name and suffix with a dot, so an empty suffix leaves a trailing dot.
		 * The size prints up to two decimals plus "M": 3.5 becomes "3.5M" and 2.0 becomes "2M".
		 */
		public void bind(PrivacyFileInfo fileInfo) {
			applyStatusStyle(titleView, fileInfo.status);
			titleView.setText(fileInfo.originalName + "." + fileInfo.originalSuffix);
			applyStatusStyle(sizeView, fileInfo.status);
			float fileSize = fileInfo.fileSize;
			DecimalFormat df = new DecimalFormat("0.##");
			sizeView.setText(df.format(fileSize) + "M");
			thumbnailLoader.loadThumbnail(thumbView, fileInfo.newFilePath);
		}

		/**
		 * Status 0 is enabled and selected, 1 is enabled and not selected, and 2 is disabled and
		 * selected. The loader sets 1 or 2, and any other value keeps the recycled view's state.
		 */
		private void applyStatusStyle(TextView textView, int status) {
			switch (status) {
			case 0:
				textView.setEnabled(true);
				textView.setSelected(true);
				break;
			case 1:
				textView.setEnabled(true);
				textView.setSelected(false);
				break;
			case 2:
				textView.setEnabled(false);
				textView.setSelected(true);
				break;
			}
		}
	}

	/**
	 * In mode 0 any tap drops the whole selection; in mode 2 it flips the tapped position. Other
	 * modes do nothing.
	 */
	public void toggleChecked(int position) {
		switch (getMode()) {
		case 0:
			clearSelection();
			break;
		case 2:
			boolean checked = checkedItems.get(position);
			checkedItems.put(position, !checked);
			break;
		}
	}

	/**
	 * Outside mode 2 this returns 0. Only positions below getCount() are counted, so keys beyond
	 * the current list are ignored.
	 */
	public int getCheckedCount() {
		int count = 0;
		if (getMode() == 2) {
			int needCheckIndex = getCount();
			for (int i = 0; i < needCheckIndex; ++i) {
				if (checkedItems.get(i)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Puts true for every row, then returns the number of keys in the map. With 5 rows and no
	 * other keys, that is 5.
	 */
	public int selectAll() {
		int checkedCount = 0;
		SparseBooleanArray selectedItems = checkedItems;
		for (int i = 0; i < getCount(); i++) {
			selectedItems.put(i, true);
		}
		checkedCount = selectedItems.size();
		notifyDataSetChanged();
		return checkedCount;
	}

	/**
	 * clear() also empties the old instance for any caller that still holds it, then a fresh map
	 * is used so later changes no longer reach that caller.
	 */
	public void clearSelection() {
		checkedItems.clear();
		checkedItems = new SparseBooleanArray();
	}

	/**
	 * keyAt walks keys in ascending order, so the files come back in list order and only true
	 * entries are kept.
	 */
	public List<PrivacyFileInfo> getCheckedFiles() {
		SparseBooleanArray checkedItems = getCheckedItems();
		List<PrivacyFileInfo> checkedFiles = new ArrayList<PrivacyFileInfo>(checkedItems.size());
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i)) {
				checkedFiles.add(getFileInfo(checkedItems.keyAt(i)));
			}
		}
		return checkedFiles;
	}
}
