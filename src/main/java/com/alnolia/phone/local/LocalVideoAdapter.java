/*
 * Adapts a list of local videos for a list view, showing name, size in megabytes, a thumbnail and
 * a played or unplayed text style. On each bind, a video whose status is still unknown has it
 * resolved through the play-record DAO and stored on the video. Each bind also requests the
 * thumbnail from the adapter's own VideoThumbnailLoader. Mode 0 hides checkboxes and masks and
 * mode 2 shows them. A position-keyed SparseBooleanArray then decides which rows are checked.
 */
package com.alnolia.phone.local;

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
import com.quavelio.kankan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LocalVideoAdapter extends BaseAdapter {
	private Context context;
	private VideoThumbnailLoader thumbnailLoader;
	private List<LocalVideo> videos;
	private LocalPlayRecordDao playRecordDao;
	/**
	 * Keys are list positions, not videos, so after videos are removed or reordered an entry marks
	 * whatever video now sits at that index.
	 */
	private SparseBooleanArray selection = new SparseBooleanArray();
	private int mode = 0;
	private boolean skipRecordCheck = false;

	public LocalVideoAdapter(Context context,
			List<LocalVideo> videos, LocalPlayRecordDao playRecordDao) {
		if (videos == null) {
			this.videos = new ArrayList<LocalVideo>();
		} else {
			// The caller's list is kept by reference, so setVideos and the remove methods also
			// change that list.
			this.videos = videos;
		}
		this.context = context;
		this.playRecordDao = playRecordDao;
		this.thumbnailLoader = new VideoThumbnailLoader(context);
	}

	/**
	 * Always false, so a ListView using this adapter never switches to its empty view, even with
	 * no videos.
	 */
	public boolean isEmpty() {
		return false;
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isSkipRecordCheck() {
		return skipRecordCheck;
	}

	public void setSkipRecordCheck(boolean skipRecordCheck) {
		this.skipRecordCheck = skipRecordCheck;
	}
	
	public void setVideos(List<LocalVideo> videos) {
		if (videos != null) {
			// The copy lets the result of getVideos() be passed back in; without it, clear() would
			// empty the source before addAll.
			List<LocalVideo> copy = new ArrayList<LocalVideo>(videos);
			this.videos.clear();
			this.videos.addAll(copy);
			this.notifyDataSetChanged();
		}
	}
	
	public List<LocalVideo> getVideos() {
		return videos;
	}
	
	public void removeVideo(LocalVideo video) {
		if (videos.contains(video)) {
			videos.remove(video);
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Unlike removeVideo, this does not call notifyDataSetChanged, so the caller has to for the
	 * list to redraw.
	 */
	public void removeVideos(List<LocalVideo> videos) {
		this.videos.removeAll(videos);
	}

	@Override
	public int getCount() {
		return videos == null ? 0 : videos.size();
	}

	public LocalVideo getVideo(int index) {
		return videos == null || index >= videos.size() || index < 0 ? null
				: videos.get(index);
	}

	@Override
	public Object getItem(int position) {
		return getVideo(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View nullView, ViewGroup parent) {
		LocalVideoViewHolder holder;
		if (nullView == null) {
			nullView = LayoutInflater.from(context).inflate(
					R.layout.local_video_list_item, null);
			holder = new LocalVideoViewHolder(nullView);
			nullView.setTag(holder);
		} else {
			holder = (LocalVideoViewHolder) nullView.getTag();
		}

		LocalVideo video = getVideo(position);

		if (video != null) {
			holder.bind(video);
			int backgroundLayout = R.drawable.local_video_item_selector;
			// Modes other than 0 and 2 leave the mask and checkbox visibility the recycled row
			// last had.
			switch (getMode()) {
			case 0:
				holder.selectMask.setVisibility(View.GONE);
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.GONE);
				backgroundLayout = R.drawable.local_video_item_selector;
				break;
			case 2:
				holder.selectMask.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				backgroundLayout = android.R.color.white;
				break;
			default:
				break;
			}
			// Runs after the mode switch and overrides it: a selected row hides the mask, while an
			// unselected one shows it and goes back to the selector background.
			if (selection != null && selection.size() > 0) {
				boolean selected = selection.get((int) getItemId(position));
				if (selected) {
					holder.selectMask.setVisibility(View.GONE);
				} else {
					holder.selectMask.setVisibility(View.VISIBLE);
					backgroundLayout = R.drawable.local_video_item_selector;
				}
				holder.checkBox.setChecked(selected);
			} else {
				holder.checkBox.setChecked(false);
			}
			holder.itemView.setBackgroundResource(backgroundLayout);
			// The reset for other rows matters because a recycled first row would otherwise keep
			// its top padding.
			if (position == 0) {
				nullView.setPadding(0, context.getResources()
						.getDimensionPixelSize(R.dimen.padding_2), 0, 0);
			} else {
				nullView.setPadding(0, 0, 0, 0);
			}
		}
		return nullView;
	}

	class LocalVideoViewHolder {
		public TextView titleText;
		public TextView sizeText;
		public ImageView thumbnail;
		public CheckBox checkBox;
		public ImageView selectMask;
		public View itemView;

		public LocalVideoViewHolder(View view) {
			bindViews(view);
		}

		private void bindViews(View view) {
			itemView = view.findViewById(R.id.view_local_video_item);
			titleText = (TextView) view.findViewById(R.id.tv_local_video_title);
			sizeText = (TextView) view.findViewById(R.id.tv_local_video_size);
			thumbnail = (ImageView) view.findViewById(R.id.video_image);
			checkBox = (CheckBox) view.findViewById(R.id.cover_checkbox);
			selectMask = (ImageView) view
					.findViewById(R.id.local_video_cover);
		}

		public void bind(LocalVideo item) {
			// Status 0 is resolved only once: no record or a new record gives 1, anything else
			// gives 2. The value is written into the video so later binds skip the lookup. With
			// skipRecordCheck set, the status is shown as it is.
			if (!skipRecordCheck) {
				if (item.status == 0) {
					LocalPlayRecord record = playRecordDao
							.findByPath(item.path);
					if (record == null || record.isNewRecord()) {
						item.status = 1;
					} else {
						item.status = 2;
					}
				}
			}

			// Up to two decimals with trailing zeros dropped, e.g. 3.0 becomes 3M and 1.256
			// becomes 1.26M.
			DecimalFormat df = new DecimalFormat("0.##");

			sizeText.setText(df.format(item.size) + "M");
			thumbnailLoader.loadThumbnail(thumbnail, item.path);
			applyStatusStyle(titleText, item.status);
			applyStatusStyle(sizeText, item.status);
			titleText.setText(item.name);
		}

		/**
		 * Maps status to view state: 0 is enabled and selected, 1 is enabled only, and 2 is
		 * selected but disabled. Any other value keeps the recycled view's previous state.
		 */
		private void applyStatusStyle(TextView textView, int status) {
			switch (status) {
			// 未知状态(初始状态，没有赋值)
			case 0:
				textView.setEnabled(true);
				textView.setSelected(true);
				break;

			// 未播放状态(黑色)
			case 1:
				textView.setEnabled(true);
				textView.setSelected(false);
				break;

			// 已播放(蓝色)
			case 2:
				textView.setEnabled(false);
				textView.setSelected(true);
				break;
			}
		}
	}
	
	public void setSelection(SparseBooleanArray selection) {
		this.selection = selection;
	}
	
	public SparseBooleanArray getSelection() {
		return selection;
	}
	
	/**
	 * Mode 0 wipes the whole selection, while modes 1 and 2 flip one position. Neither redraws, so
	 * the caller must notify the adapter.
	 */
	public void toggleSelection(int position) {
		switch (getMode()) {
		case 0:
			clearSelection();
			break;
		case 1:
		case 2:
			boolean selected = selection.get(position);
			selection.put(position, !selected);
			break;
		}
	}
	
	/**
	 * Counts only in mode 2, scanning positions 0 to getCount()-1, so keys beyond the list are
	 * ignored. Modes 0 and 1 report 0.
	 */
	public int getSelectedCount() {
		int count = 0;
		switch (getMode()) {
		case 0:
		case 1:
			break;
		case 2:
			int maxCount = getCount();
			for (int i = 0; i < maxCount; i++) {
				boolean selected = selection.get(i);
				if (selected) {
					count++;
				}
			}
			break;
		}
		return count;
	}
	
	/**
	 * Returns the number of keys in the selection, which equals getCount() unless keys past the
	 * list end remain from earlier.
	 */
	public int selectAll() {
		int count = 0;
		for (int i = 0; i < getCount(); i++) {
			selection.put(i, true);
		}
		count = selection.size();
		this.notifyDataSetChanged();
		return count;
	}
	
	public void clearSelection() {
		selection.clear();
	}

}
