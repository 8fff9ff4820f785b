/*
 * Backs the list of local videos a user picks from, in a mode that starts at 2 (multi-select) and
 * is never reassigned in this class. For each row, the holder derives a status from the play
 * record DAO the first time a status-0 video is bound, then styles title and size and loads a
 * thumbnail. getView then applies mode visibility, the position-keyed selection map, the
 * background and the first row's top padding. The selection methods flip, count, clear or collect
 * entries by row position.
 */
package com.alnolia.phone.local.wifidirect;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.phone.local.VideoThumbnailLoader;
import com.quavelio.kankan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 预览列表视图
 * 
 */
public class LocalVideoAdapter extends BaseAdapter {

	/**
	 * Holds the caller's own list object rather than a copy, so setVideos and clearVideos clear
	 * and refill that same list.
	 */
	private List<LocalVideo> videos;
	private Context context = null;

	private SparseBooleanArray checkedItems = new SparseBooleanArray();

	// 0: 普通模式, 2: 多选模式
	private int mode = 2;
	private VideoThumbnailLoader imageLoader;
	private LocalPlayRecordDao playRecordDao;

	/**
	 * 是否跳过播放记录的标记
	 */
	private boolean skipPlayRecord = false;

	public LocalVideoAdapter(Context ctx, List<LocalVideo> videos, LocalPlayRecordDao playRecordDao) {
		if (videos == null)
			this.videos = new ArrayList<LocalVideo>();
		else
			this.videos = videos;
		this.context = ctx;
		this.playRecordDao = playRecordDao;
		this.imageLoader = new VideoThumbnailLoader(ctx);
	}

	public int getMode() {
		return mode;
	}

	public void setVideos(List<LocalVideo> videos) {
		if (videos != null) {
			this.videos.clear();
			this.videos.addAll(videos);
			notifyDataSetChanged();
		}
	}

	/**
	 * Refreshes only when something was removed; the selection map is kept as is.
	 */
	public void clearVideos() {
		if (this.videos.size() > 0) {
			this.videos.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return videos == null ? 0 : videos.size();
	}

	@Override
	public Object getItem(int position) {
		return getVideo(position);
	}

	public LocalVideo getVideo(int position) {
		return videos == null ? null : videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalVideoViewHolder holder = null;
		View view = convertView;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.local_video_list_item, null);
			holder = new LocalVideoViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (LocalVideoViewHolder) convertView.getTag();
		}

		LocalVideo video = getVideo(position);
		if (video != null) {
			holder.bind(video);
			// Background trace: mode 2 switches to white. The selection overlay then puts
			// unchecked rows back on the selector, so with any selection only checked rows stay
			// white, and with an empty map every mode-2 row is white. The value is applied after
			// both branches, so the last assignment wins.
			int bgRes = R.drawable.local_video_item_selector;
			switch (getMode()) {
				case 0:
					holder.coverIcon.setVisibility(View.GONE);
					holder.checkBox.setChecked(false);
					holder.checkBox.setVisibility(View.GONE);
					bgRes = R.drawable.local_video_item_selector;
					break;
				case 2:
					holder.coverIcon.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.VISIBLE);
					bgRes = android.R.color.white;
					break;
			}
			if (checkedItems != null && checkedItems.size() > 0) {
				boolean isChecked = checkedItems.get((int) getItemId(position));
				if(isChecked){
					holder.coverIcon.setVisibility(View.GONE);
				}else{
					bgRes = R.drawable.local_video_item_selector;
					holder.coverIcon.setVisibility(View.VISIBLE);
				}
				holder.checkBox.setChecked(isChecked);
			} else {
				holder.checkBox.setChecked(false);
				holder.itemView.setSelected(false);
				holder.itemView.setFocusable(false);
			}
			holder.itemView.setBackgroundResource(bgRes);
			// 第一项顶部留出间距
			if(position == 0){
				// Reset on every other row because views are recycled; a view first shown at
				// position 0 would otherwise keep its top padding elsewhere.
				view.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.padding_2), 0, 0);
			}else{
				view.setPadding(0, 0, 0, 0);
			}
		}
		return view;
	}
	
	class LocalVideoViewHolder {
		View itemView;
		TextView titleText;
		TextView sizeText;
		ImageView thumbnail;
		CheckBox checkBox;
		ImageView coverIcon;
	
		public LocalVideoViewHolder(View view) {
			bindViews(view);
		}
		
		private void bindViews(View view){
			itemView = view.findViewById(R.id.view_local_video_item);
			titleText = (TextView) view.findViewById(R.id.tv_local_video_title);
			sizeText = (TextView) view.findViewById(R.id.tv_local_video_size);
			thumbnail = (ImageView) view.findViewById(R.id.video_image);
			checkBox = (CheckBox) view.findViewById(R.id.cover_checkbox);
			coverIcon = (ImageView)view.findViewById(R.id.local_video_cover);
		}
		
		/**
		 * Status 0 is resolved through the play record DAO: no record or a new record gives 1,
		 * otherwise 2. The result is written back into the video, so later binds skip the lookup.
		 * skipPlayRecord is never set true in this class, so every status-0 video is looked up.
		 */
		public void bind(LocalVideo video){
			// 根据播放记录确定状态
			if (!skipPlayRecord && video.status == 0) {
				LocalPlayRecord playRecord = playRecordDao.findByPath(video.path);
				if (playRecord == null || playRecord.isNewRecord()) {
					video.status = 1;
				} else {
					video.status = 2;
				}
			}
			
			applyStatusStyle(titleText, video.status);
			titleText.setText(video.name);
			
			applyStatusStyle(sizeText, video.status);
			// 文件大小
			DecimalFormat df = new DecimalFormat("0.##");
			// Same size format as elsewhere, e.g. 0.25 gives "0.25M".
			sizeText.setText(df.format(video.size) + "M");
			imageLoader.loadThumbnail(thumbnail, video.path);
			
		}
		private void applyStatusStyle(TextView textView, int status){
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

	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}

	/**
	 * Since the mode stays 2 here, each call flips the entry for that position. No refresh is
	 * made, so the caller must redraw.
	 */
	public void toggleSelection(int position) {

		switch (getMode()) {
		case 0:
			clearSelection();
			break;
		case 2:
			boolean isChecked = checkedItems.get(position);
			checkedItems.put(position, !isChecked);
			break;
		}

	}

	/**
	 * 获取选中项个数
	 * 
	 * @return
	 */
	public int getCheckedCount() {

		int count = 0;
		switch (getMode()) {

		case 2:
			int size = getCount();
			for (int i = 0; i < size; i++) {
				if (checkedItems.get(i)) {
					count++;
				}
			}
			break;
		}
		return count;
	}

	/**
	 * 清空已选择
	 */
	public void clearSelection() {
		// Clears in place, so a reference taken from getCheckedItems sees the emptied map. No
		// refresh happens here.
		checkedItems.clear();
	}
	
	/**
	 * Keys come in ascending order, so selected videos follow row order.
	 */
	public ArrayList<LocalVideo> getSelectedVideos() {
		SparseBooleanArray arr = getCheckedItems();
		ArrayList<LocalVideo> selectedItems = new ArrayList<LocalVideo>(arr.size());
		for (int i = 0; i < arr.size(); i++) {
			if(arr.valueAt(i) && arr.keyAt(i) < getCount()){
				// A stored key at or past the list size is skipped.
				selectedItems.add(getVideo(arr.keyAt(i)));
			}
		}
		return selectedItems;
	}
	
}
