/*
 * Shows the download entries of one group as two-column grid cells, where the group is chosen by
 * matching its video id to category, plus a trailing add cell when more episodes exist. setItems
 * picks the group and points items at its entries list. It derives hasMore from the episode list
 * if one was set earlier, otherwise from the group's episode count. getView uses getItemViewType
 * to choose between the add cell and an entry cell, recycling each through its own holder;
 * FolderViewHolder.bind fills entry cells from the task state, the play record of finished files
 * and the snapshot image. Tapping the add cell passes the episode list to the listener when the
 * network is up.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.download.DownloadHelper;
import com.alnolia.phone.download.VideoDownloadGroup;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalEpisodeListAdapter extends BaseListAdapter {

	public final static Logger LOG = Logger
			.getLogger(LocalDownloadListAdapter.class);
	/**
	 * Called from the add cell's click handler without a null check, so it must be set through
	 * setListener before that cell can be tapped while an episode list is present.
	 */
	public OnEpisodeListListener listener;
	private Context context;
	private EpisodeList episodeList;
	/**
	 * Whether the group has fewer entries than episodes; set by setItems or setHasMore and used
	 * for the extra cell and its visibility.
	 */
	private boolean hasMore;
	/**
	 * Used both as the video id that selects the group in setItems and as the poster fallback key
	 * in bind.
	 */
	private int category;
	/**
	 * After setItems finds a matching group, this is that group's own entries list, not a copy.
	 */
	private List<VideoDownloadGroup.DownloadEntry> items;
	public VideoDownloadGroup selectedTask;
	private boolean editMode;
	private LocalPlayRecordDao playRecordDao;
	private SparseBooleanArray selectedItems;
	private ImageSizer imageSizer;
	private int[] gridSize = null;
	private DisplayImageOptions imageOptions;

	// 列表项类型：添加更多剧集 / 下载任务
	private final int TYPE_NEW_ITEM = 0;
	/**
	 * The add cell is type 0 and entry cells are type 1; getViewTypeCount returns 2, so the list
	 * recycles each type separately.
	 */
	private final int TYPE_TASK_ITEM = 1;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public LocalEpisodeListAdapter(Context context,
			List<VideoDownloadGroup.DownloadEntry> items, int category,
			LocalPlayRecordDao recordDao) {
		this.context = context;
		this.items = items;
		this.category = category;
		this.playRecordDao = recordDao;
		imageSizer = new ImageSizer(this.context);
		gridSize = imageSizer.computeColumnSize(
				R.dimen.tab_hot_listview_child_grid_2_width,
				R.dimen.tab_hot_listview_child_grid_2_height, 2);
		// The thumbnail background is shown while loading, for an empty URI and on a load failure.
		imageOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
				.showImageOnLoading(R.drawable.thumbnail_video_bg) // resource or drawable
				.showImageForEmptyUri(R.drawable.thumbnail_video_bg) // resource or drawable
				.showImageOnFail(R.drawable.thumbnail_video_bg) // resource or drawable
				.build();
	}

	public void setEditMode(boolean edit) {
		editMode = edit;
	}

	/**
	 * The given groups are searched for the one whose video id equals category. The current list
	 * is replaced by an empty one first. If no group matches, the adapter keeps an empty list.
	 */
	public synchronized void setItems(List<VideoDownloadGroup> items) {
		if (items != null) {
			this.items = new ArrayList<VideoDownloadGroup.DownloadEntry>();
			selectedTask = VideoDownloadGroup.findByVideoId(items, category);
			if (selectedTask != null) {
				// The adapter now holds the group's own entries list. removeItems therefore
				// changes the group's data directly.
				this.items = selectedTask.entries;
				if (episodeList == null) {
					// Without an episode list, more is available when the group's expected episode
					// count exceeds its entries, e.g. 10 against 7 gives true. setEpisodeList must
					// therefore come before setItems for the episode list's length to be used.
					hasMore = selectedTask.episodeSize > this.items.size();
				} else {
					hasMore = episodeList.episodes.length > this.items.size();
				}
			}
			this.notifyDataSetChanged();
		}
	}

	/**
	 * The extra slot for the add cell counts only when an episode list is set and more exist; 5
	 * entries with both give 6.
	 */
	@Override
	public int getCount() {
		if (this.items == null)
			return 0;

		if (this.episodeList != null && hasMore)
			return items.size() + 1;

		return this.items.size();
	}

	/**
	 * True when at least one entry cell exists. With hasMore and an episode list, the count
	 * includes the add cell, so 0 entries give a count of 1 and false. Without an episode list
	 * there is no add slot, and the third clause accepts any entry.
	 */
	public boolean hasContent() {
		return ((hasMore && getCount() > 1) || (!hasMore && getCount() > 0) || (this.episodeList == null
				&& hasMore && getCount() > 0));
	}

	public boolean isMoreAvailable() {
		return hasMore;
	}

	/**
	 * Returns null for the add cell position, which is one past the last entry.
	 */
	public VideoDownloadGroup.DownloadEntry getItemAt(int position) {
		return position < items.size() && items != null ? items.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void setSnapSize(ImageView img) {
		imageSizer
				.setTwoColumnSize(img,
						R.dimen.tab_hot_listview_child_grid_2_width,
						R.dimen.tab_hot_listview_child_grid_2_height);
	}

	/**
	 * The add cell gets the two-column size plus the extra height from channel_promote_height,
	 * applied by the sizer.
	 */
	private void setNewItemSize(ImageView img) {
		imageSizer.setSizeWithExtraHeight(img,
				R.dimen.tab_hot_listview_child_grid_2_width,
				R.dimen.tab_hot_listview_child_grid_2_height, 2,
				R.dimen.channel_promote_height);
	}

	// 创建两个类型
	@Override
	public int getItemViewType(int position) {
		// The position just past the entries is the add cell, and an empty list makes every
		// position the add cell.
		int p = ((position == items.size()) || (items.size() == 0)) ? TYPE_NEW_ITEM
				: TYPE_TASK_ITEM;
		return p;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FolderViewHolder holder = null;
		AddItemViewHolder h = null;

		if (convertView == null) {
			if (this.getItemViewType(position) == TYPE_NEW_ITEM) {
				Log.d("qmy", "TYPE_NEW_ITEM");
				convertView = LayoutInflater.from(context).inflate(
						R.layout.add_item, null);
				h = new AddItemViewHolder();
				h.addIcon = (ImageView) convertView.findViewById(R.id.new_item);
				setNewItemSize(h.addIcon);
				convertView.setTag(h);
			} else {
				Log.d("qmy", "TYPE_TASK_ITEM");
				convertView = LayoutInflater.from(context).inflate(
						R.layout.local_task_list_folder_item, null);
				holder = new FolderViewHolder(convertView);
				convertView.setTag(holder);
			}
		} else {
			// An add cell hidden in an earlier call is made visible again before reuse; the check
			// at the end hides it again when needed.
			convertView.setVisibility(View.VISIBLE);
			if (this.getItemViewType(position) == TYPE_NEW_ITEM) {
				h = (AddItemViewHolder) convertView.getTag();
			} else {
				holder = (FolderViewHolder) convertView.getTag();
			}
		}

		// Null for the add cell, which is not bound with it.
		VideoDownloadGroup.DownloadEntry task = getItemAt(position);
		if (this.getItemViewType(position) == TYPE_TASK_ITEM) {
			holder.bind(task, playRecordDao);
			// Edit mode swaps the status icon for the checkbox. Selection is shown by the
			// checkbox's button drawable rather than its checked state, with flags keyed by
			// position.
			if (editMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.switchIcon.setVisibility(View.GONE);
				if (selectedItems != null && selectedItems.size() > 0
						&& selectedItems.get((int) getItemId(position))) {
					holder.checkBox
							.setButtonDrawable(R.drawable.download_checkbox_checked);
					holder.coverFrame.setVisibility(View.GONE);
				} else {
					holder.checkBox
							.setButtonDrawable(R.drawable.download_checkbox_normal);
					holder.coverFrame.setVisibility(View.VISIBLE);
				}
			} else {
				holder.checkBox.setVisibility(View.GONE);
				// 状态 3 表示下载完成
				if (task.task.state == 3) {
					holder.switchIcon.setVisibility(View.GONE);
				} else {
					holder.switchIcon.setVisibility(View.VISIBLE);
				}
				holder.coverFrame.setVisibility(View.GONE);
			}
		} else {
			// A new click listener is set each time the add cell is bound, replacing any left on a
			// recycled view.
			h.addIcon.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					boolean hasNetwork = NetworkStateManager.getInstance().isNetworkAvailable();
					if (!hasNetwork) {
						Toast.makeText(context, "网络已断开，请检查网络",
								Toast.LENGTH_LONG).show();
					} else if (episodeList != null) {
						listener.onEpisodesLoaded(episodeList);
					}
				}
			});
		}

		// Without more episodes the add cell keeps its place in the layout but is made invisible.
		if (!hasMore && (this.getItemViewType(position) == TYPE_NEW_ITEM))
			convertView.setVisibility(View.INVISIBLE);

		return convertView;
	}

	public void setListener(OnEpisodeListListener listener) {
		this.listener = listener;
	}

	/**
	 * Entry cell holder; as an inner class it reads the adapter's category and image options,
	 * while its own context comes from the inflated view.
	 */
	class FolderViewHolder {
		TextView fileNameText;
		ImageView poster;
		TextView infoText;
		TextView stateText;
		ProgressBar progressBar;
		CheckBox checkBox;
		ImageView switchIcon;
		LinearLayout coverFrame;
		private Context context;

		public FolderViewHolder(View view) {
			initViews(view);
			context = view.getContext();
		}

		private void initViews(View view) {
			fileNameText = (TextView) view.findViewById(R.id.file_name);
			poster = (ImageView) view.findViewById(R.id.snap_shot);
			infoText = (TextView) view.findViewById(R.id.tv_download_baseinfo);
			stateText = (TextView) view.findViewById(R.id.tv_downloaded_state);
			progressBar = (ProgressBar) view
					.findViewById(R.id.download_progress_bar);
			checkBox = (CheckBox) view.findViewById(R.id.checked_task);
			switchIcon = (ImageView) view.findViewById(R.id.download_status_switch);
			coverFrame = (LinearLayout) view.findViewById(R.id.frame_cover);
			setSnapSize(poster);

		}

		public void bind(VideoDownloadGroup.DownloadEntry task,
				LocalPlayRecordDao recordDao) {
			if (task != null) {
				TaskInfo info = task.task;
				if (info != null) {
					final int speed = info.downloadRate;
					Long downloadIndex = info.downloadedSize;
					Long taskSize = info.fileSize;
					long progress = 0;
					// Percent done. Dividing by taskSize / 100 + 1 keeps the divisor above zero
					// for files under 100 bytes. Example: 500 of 1000 bytes gives 500 / (10 + 1) =
					// 45. A size of zero or less leaves 0.
					if (taskSize > 0)
						progress = downloadIndex / (taskSize / 100 + 1);
					// 状态：0 等待中，1 下载中，2 暂停，3 完成，4 失败
					switch (info.state) {
					case 0:
						stateText.setText("等待中");
						stateText.setTextColor(context.getResources().getColor(
								R.color.text_normal));
						applyProgressStyle(context,
								R.drawable.download_progress_bar_style);
						progressBar.setVisibility(View.VISIBLE);
						switchIcon.setImageResource(R.drawable.download_icon_wait);
						break;
					case 1:
						applyProgressStyle(context,
								R.drawable.download_progress_bar_style);
						progressBar.setVisibility(View.VISIBLE);
						String downloadSpped = AppUtils.formatFileSize(speed, 0)+"/s" ;
						stateText.setText(downloadSpped);
						stateText.setTextColor(context.getResources().getColor(
								R.color.text_highlight));
						switchIcon.setImageResource(R.drawable.task_sys_download);
						// task_sys_download must be an animation drawable for this cast to
						// succeed, and the animation is started on each bind in this state.
						AnimationDrawable anim = (AnimationDrawable) switchIcon.getDrawable();
						anim.start();
						break;
					case 2:
						stateText.setText("已暂停");
						stateText.setTextColor(context.getResources().getColor(
								R.color.text_highlight));
						progressBar.setVisibility(View.VISIBLE);
						switchIcon.setImageResource(R.drawable.download_icon_pause);
						break;
					case 3:
						// Forced to 100 whatever the sizes are, even though the bar is hidden.
						progress = 100;
						progressBar.setVisibility(View.GONE);
						// A finished file shows the play record for its path instead of a speed,
						// so recordDao must be non-null here.
						LocalPlayRecord record = recordDao
								.findByPath(MediaServerManager.getInstance().taskPath(info));
						stateText.setText(describePlayRecord(record));
						stateText.setTextColor(context.getResources().getColor(
								R.color.text_normal));
						break;
					case 4:
						stateText.setText("下载失败");
						stateText.setTextColor(context.getResources().getColor(
								R.color.text_normal));
						progressBar.setVisibility(View.VISIBLE);
						applyProgressStyle(context,
								R.drawable.download_progress_bar_style_failed);
						switchIcon.setImageResource(R.drawable.download_icon_retry);
						break;
					}

					setTitle(describeEntry(task));
					// Sizes use two decimals; unfinished tasks show downloaded/total and finished
					// ones only the total.
					String sizeStr = AppUtils.formatFileSize(info.fileSize,2);
					String textStr ;
					if(info.state == 3){
						textStr = sizeStr;
					}else{
						String completeSize = AppUtils.formatFileSize(info.downloadedSize,2);
						textStr = completeSize+"/"+sizeStr;
					}
					infoText.setText(textStr);

					progressBar.setProgress((int) progress);
					// A snapshot from the entry's info goes to the image loader, and an
					// OutOfMemoryError there is logged. Without info, category -3 sets nothing, so
					// a recycled cell keeps its old image, while -4 uses the offline snapshot.
					if (task.info != null) {
                        try {
                            ImageLoaderHelper.getImageLoader().displayImage(task.info.snap, poster, imageOptions);
                        }
                        catch (OutOfMemoryError error){
                            Log.e("ImgLoader", "error = " + error.getMessage());
                        }
					} else if (category == -3) {
					} else if (category == -4) {
						poster.setImageResource(R.drawable.offline_download_snap);
					}
				}
			}
		}

		/**
		 * Builds the cell title from the episode name plus a part suffix, or, without info, from
		 * the task name with its task id prefix removed by DownloadHelper. Two parts add 上 or 下,
		 * three add 上, 中 or 下, and one part adds nothing. Any other part count appends the index
		 * plus one, e.g. partIndex 4 of 5 gives the name followed by 5.
		 */
		private String describeEntry(VideoDownloadGroup.DownloadEntry entry) {
			String name = "";

			if (entry == null)
				return name;

			if (entry.info != null) {
				name += entry.info.episodeName;
				final int parts = entry.info.partSize;
				final int part = entry.info.partIndex;
				switch (parts) {
				case 1:
					name += "";
					break;
				case 2:
					name += (part == 0 ? "上" : "下");
					break;
				case 3:
					name += (part == 0 ? "上" : (part == 1 ? "中" : "下"));
					break;
				default:
					name += (part + 1);
					break;
				}
			} else {
				name = DownloadHelper.stripTaskIdPrefix(entry.task.name);
			}

			return name;
		}

		/**
		 * Rendered through Html.fromHtml so markup in names shows as formatting; null or empty
		 * text clears the title.
		 */
		private void setTitle(String text) {
			if (!TextUtils.isEmpty(text)) {
				fileNameText.setText(Html.fromHtml(text));
			} else {
				fileNameText.setText("");
			}
		}

		/**
		 * Copies the old drawable's bounds onto the new one, which would otherwise lack them. The
		 * +1/-1 calls force a redraw, and bind then sets the real progress.
		 */
		public void applyProgressStyle(Context context, int resource) {
			Rect rect = progressBar.getProgressDrawable().getBounds();
			progressBar.setProgressDrawable(context.getResources().getDrawable(
					resource));
			progressBar.getProgressDrawable().setBounds(rect);
			int progress = progressBar.getProgress();
			progressBar.setProgress(progress + 1);
			progressBar.setProgress(progress - 1);// 让主面板刷新一下
		}
	}

	class AddItemViewHolder {
		ImageView addIcon;
	}

	/**
	 * A null record reads as a new download and a finished one as played to the end. Otherwise the
	 * position is divided by 1000 and then by 60, rounding down, e.g. 754000 gives 754 / 60 = 12
	 * minutes.
	 */
	private static String describePlayRecord(LocalPlayRecord record) {
		String str = "";
		if (record == null) {
			str += "新下载";
		} else if (record.isFinished()) {
			str += "播放完毕";
		} else {
			final long t = (record.position / 1000) / 60;
			str += String.format(Locale.CHINA, "上次播放到%d分钟", t);
		}

		return str;
	}

	/**
	 * Must be set before setItems for hasMore to be derived from it; it also enables the add
	 * cell's extra slot in getCount.
	 */
	public void setEpisodeList(EpisodeList episodeList) {
		this.episodeList = episodeList;
	}

	/**
	 * Overrides the value setItems derived, until setItems runs again.
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/**
	 * When setItems found a group, this removes from that group's own entries list, so the group
	 * changes too; the view updates only after notifyDataSetChanged is called.
	 */
	public void removeItems(List<VideoDownloadGroup.DownloadEntry> items) {
		this.items.removeAll(items);
	}

	/**
	 * Stored by reference and read in getView by position.
	 */
	public void setSelectedItems(SparseBooleanArray checkedItems) {
		selectedItems = checkedItems;
	}

}
