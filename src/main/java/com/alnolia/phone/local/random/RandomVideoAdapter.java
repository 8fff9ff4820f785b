/*
 * Feeds a list view with videos kept for local download, showing each one's poster, title, size
 * and download state. setVideos replaces the shown list and posts refreshTask on the handler. That
 * task copies the list, asks KankanService for each video's current TaskInfo and hands the copy
 * back to setVideos, so the rows are redrawn about every two seconds for as long as the list is
 * non-empty. getView recycles rows through ViewHolder, whose bind fills a row from a video and its
 * TaskInfo. It then either shows selection mode, driven by setSelectionMode and setSelectedItems,
 * or the normal download state.
 */
package com.alnolia.phone.local.random;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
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

import com.alnolia.data.local.RandomVideo;
import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class RandomVideoAdapter extends BaseListAdapter {

	public static final Logger logger = Logger.getLogger(RandomVideoAdapter.class);
	/**
	 * The adapter's own list. setVideos clears and refills it in place, so getVideos hands out
	 * this same live list rather than a copy.
	 */
	private List<RandomVideo> videos = new ArrayList<RandomVideo>();
	private Context context;
	private KankanService service;
	private boolean selectionMode;
	private ImageSizer recommendHelper;
	/**
	 * Width and height of one cell in a two-column grid, computed once here and applied to every
	 * poster in bind.
	 */
	private int[] gridSize = null;
    private DisplayImageOptions imageOptions;
    /**
     * Keys are item ids, and getItemId makes those equal to positions, so a true entry at key 3
     * marks the fourth row as selected.
     */
    private SparseBooleanArray selectedItems;

	public RandomVideoAdapter(Context context) {
		this.context = context;
		service = KankanService.getInstance();
		recommendHelper = new ImageSizer(this.context);
		gridSize = recommendHelper.computeColumnSize(R.dimen.tab_hot_listview_child_grid_2_width,
				R.dimen.tab_hot_listview_child_grid_2_height, 2);
		// The video thumbnail background stands in while a poster loads, when its URL is empty and
		// when loading fails.
		imageOptions = ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(R.drawable.thumbnail_video_bg)
			 	.showImageForEmptyUri(R.drawable.thumbnail_video_bg)
			 	.showImageOnFail(R.drawable.thumbnail_video_bg)
			 	.build();
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

    /**
     * A handler created with no looper argument uses the looper of the thread that builds the
     * adapter, so refreshTask runs on that thread.
     */
    private Handler handler = new Handler();
    private final int delayMillis = 2000;
    // Periodically refreshes the download state of every shown video.
    private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			// setVideos clears the adapter's list before adding the given one, so passing the
			// adapter's own list would leave it empty; a copy avoids that.
			List<RandomVideo> videos = new ArrayList<RandomVideo>();
			videos.addAll(RandomVideoAdapter.this.videos);
			for (RandomVideo randomVideo: videos) {
				if (randomVideo != null && service != null) {
					randomVideo.taskInfo = service.getTaskInfo(randomVideo.playUrl);
				}
			}
			// Feeding the refreshed copy back through setVideos redraws the rows and posts this
			// task again, which keeps the two-second cycle going.
			setVideos(videos);
		}
        
    };

    /**
     * A null list is ignored and leaves any scheduled refresh in place. An empty list clears the
     * rows and, since nothing is reposted, ends the refresh cycle.
     */
    public synchronized void setVideos(List<RandomVideo> videos) {
        if (videos != null) {
            // Removing the pending refresh before posting keeps at most one refreshTask queued,
            // however often the list is replaced.
            handler.removeCallbacks(refreshTask);
        	this.videos.clear();
        	this.videos.addAll(videos);
            notifyDataSetChanged();
            if (this.videos.size() > 0) {
            	handler.postDelayed(refreshTask, delayMillis);
            }
        }
    }

	public List<RandomVideo> getVideos() {
		return this.videos;
	}

	@Override
	public int getCount() {
		if (videos == null) {
			return 0;
		}

		return videos.size();
	}

	@Override
	public Object getItem(int i) {
		return getVideo(i);
	}

	public RandomVideo getVideo(int position) {
		// The position one past the end gives null; every other position goes straight to the
		// list.
		if (position == videos.size() || videos == null) {
			return null;
		}

		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, which the selection lookup in getView relies on.
		return position;
	}

    private void setImageSize(ImageView snapShot) {
        recommendHelper.setTwoColumnSize(snapShot, R.dimen.tab_hot_listview_child_grid_2_width, 
                R.dimen.tab_hot_listview_child_grid_2_height);
    }

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.local_task_list_folder_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			convertView.setVisibility(View.VISIBLE);
			holder = (ViewHolder) convertView.getTag();
		}

		RandomVideo task = (RandomVideo) getItem(i);
		// bind runs before the mode branch, so the branch only toggles the checkbox, status icon
		// and cover on top of an already filled row.
		holder.bind(task);

		if (selectionMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.statusSwitch.setVisibility(View.GONE);

			// A checked row hides its cover and an unchecked one shows it, so in selection mode
			// the cover marks the rows not chosen.
			if (selectedItems != null && selectedItems.size() > 0 && selectedItems.get((int) (this.getItemId(i)))) {
				holder.checkBox.setButtonDrawable(R.drawable.download_checkbox_checked);
				holder.frameCover.setVisibility(View.GONE);
			} else {
				holder.checkBox.setButtonDrawable(R.drawable.download_checkbox_normal);
				holder.frameCover.setVisibility(View.VISIBLE);
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
			// state 3: download finished
			if (task.taskInfo != null && task.taskInfo.state == 3) {
				holder.statusSwitch.setVisibility(View.GONE);
			} else {
				holder.statusSwitch.setVisibility(View.VISIBLE);
			}
			holder.frameCover.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	class ViewHolder {

		private Context context;

		public ViewHolder(View contentView) {
			bindViews(contentView);
			context = contentView.getContext();
		}

		private void bindViews(View contentView) {

				fileName = (TextView) contentView.findViewById(R.id.file_name);
				snapShot = (ImageView) contentView.findViewById(R.id.snap_shot);
				baseInfo = (TextView) contentView.findViewById(R.id.tv_download_baseinfo);
				stateText = (TextView) contentView.findViewById(R.id.tv_downloaded_state);
				progressBar = (ProgressBar) contentView.findViewById(R.id.download_progress_bar);
				checkBox = (CheckBox) contentView.findViewById(R.id.checked_task);
				statusSwitch = (ImageView) contentView.findViewById(R.id.download_status_switch);
				frameCover = (LinearLayout) contentView.findViewById(R.id.frame_cover);

				// The poster is sized once per inflated row, and recycled rows keep that
				// two-column size.
				setImageSize(snapShot);

		}
		
		ImageView snapShot;
		TextView fileName;

		TextView baseInfo;
		
		TextView stateText;
		ProgressBar progressBar;
		CheckBox checkBox;
		ImageView statusSwitch;
		LinearLayout frameCover;
		
		public void bind(RandomVideo randomVideo) {
			setTitle(randomVideo.title);

			// An OutOfMemoryError while starting the image load is logged so that the rest of the
			// row is still bound.
			try {
				ImageLoaderHelper.getImageLoader().displayImage(randomVideo.poster, snapShot, imageOptions);
			} catch (OutOfMemoryError e) {
				Log.e("ImgLoader", "error = " + e.getMessage());
			}

			TaskInfo taskInfo = randomVideo.taskInfo;
			// Without a TaskInfo the size, state text, progress and status icon are not touched,
			// so a recycled row keeps what it showed before.
			if (taskInfo != null) {
				int downloadRate = taskInfo.downloadRate;
				Long downloadedSize =taskInfo.downloadedSize;
				Long fileSize = taskInfo.fileSize;
				long progress = 0;
				if(fileSize > 0){
					// Roughly a percentage. With fileSize 1000 and downloadedSize 500 the divisor
					// is 1000/100+1 = 11, giving progress 500/11 = 45. The +1 keeps the divisor
					// above zero for files under 100 bytes.
					progress = (long)(downloadedSize/(fileSize/100+1));
				}
				int state = taskInfo.state;
				switch (state) {
					case 0: // waiting
						stateText.setText("等待中");
						stateText.setTextColor(context.getResources().getColor(R.color.text_normal));
						setProgressStyle(context, R.drawable.download_progress_bar_style);
						progressBar.setVisibility(View.VISIBLE);
						statusSwitch.setImageResource(R.drawable.download_icon_wait);
						break;
					case 3: // finished
						progressBar.setVisibility(View.GONE);
						stateText.setText("下载成功");
						stateText.setTextColor(context.getResources().getColor(R.color.text_normal));
						// A finished task is set to a full bar whatever its byte counts give.
						progress = 100;
						break;
					case 1: // downloading
						setProgressStyle(context, R.drawable.download_progress_bar_style);
						progressBar.setVisibility(View.VISIBLE);
						String newSpeed = AppUtils.formatFileSize(downloadRate, 0) + "/s";
						stateText.setText(newSpeed);
						stateText.setTextColor(context.getResources().getColor(R.color.text_highlight));
						statusSwitch.setImageResource(R.drawable.task_sys_download);
						((AnimationDrawable)statusSwitch.getDrawable()).start();
						break;
					case 4: // failed
						stateText.setText("下载失败");
						stateText.setTextColor(context.getResources().getColor(R.color.text_normal));
						progressBar.setVisibility(View.VISIBLE);
						setProgressStyle(context, R.drawable.download_progress_bar_style_failed);
						statusSwitch.setImageResource(R.drawable.download_icon_retry);
						break;
					case 2: // paused
						stateText.setText("已暂停");
						stateText.setTextColor(context.getResources().getColor(R.color.text_highlight));
						progressBar.setVisibility(View.VISIBLE);
						statusSwitch.setImageResource(R.drawable.download_icon_pause);
						break;
					default:
						break;
				}
				
				String sizeText = AppUtils.formatFileSize(taskInfo.fileSize, 2);
				// A finished task shows only its total size; every other state shows
				// downloaded/total, both formatted the same way.
				if(state == 3){
					baseInfo.setText(sizeText);
				} else {
					String baseInfoText = AppUtils.formatFileSize(taskInfo.downloadedSize, 2) + "/"
							+ sizeText;
					baseInfo.setText(baseInfoText);
				}
				// This is set after the switch, so it replaces the value that setProgressStyle
				// leaves behind.
				progressBar.setProgress((int) progress);
				setImgParams(gridSize[0], gridSize[1],  snapShot);
			}
		}

		private void setTitle(String name) {
					if (!TextUtils.isEmpty(name)) {
						// Titles are parsed as HTML, so tags in them become styling rather than
						// visible text.
						fileName.setText(Html.fromHtml(name));
					} else {
						fileName.setText("");
					}
		}

		public void setProgressStyle(Context context, int styleId) {
			// The old drawable's bounds are carried over so the bar keeps its size when its
			// drawable is swapped.
			Rect bounds = progressBar.getProgressDrawable().getBounds();
			progressBar.setProgressDrawable(context.getResources().getDrawable(styleId));
			progressBar.getProgressDrawable().setBounds(bounds);
			// Moving the value up and back down makes the bar apply its level to the new drawable.
			// It ends one below the old value, which bind's later setProgress overwrites.
			int progress = progressBar.getProgress();
			progressBar.setProgress(progress + 1);
			progressBar.setProgress(progress - 1);
		}
	}

	/**
	 * The array is kept by reference, so later changes the caller makes to it show up the next
	 * time rows are drawn.
	 */
	public void setSelectedItems(SparseBooleanArray selectedItems) {
		this.selectedItems = selectedItems;
	}

}
