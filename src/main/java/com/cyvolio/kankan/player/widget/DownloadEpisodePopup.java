/*
 * Shows a popup grid of a playlist's items, each cell carrying a title, a VIP mark and a download
 * state built from task information the listener supplies. show binds the Playlist, picks five
 * columns or one, opens the window and starts a refresh loop. In that loop progressRunnable builds
 * a fresh map of EpisodeState keyed by playlist index and sends message 1000. The handler then
 * redraws the grid and schedules the runnable again one second later, but only while the showing
 * flag is set, which the dismiss callback clears. For episode list types 3 and 5 the grid shows
 * items in reverse, so every grid position is mapped to a playlist index before use.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.player.EpisodeItem2;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.Playlist;
import com.quavelio.kankan.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载剧集弹窗界面；
 * 显示所有可选剧集列表，包括下载状态显示，并提供剧集显示；
 */
public class DownloadEpisodePopup {
	private PopupWindow popupWindow;
	private GridView gridView;

	private Context context;
	private Playlist player;
	private DownloadEpisodeAdapter adapter;
	/**
	 * Supplies the task info used for download state and receives clicks and dismissal; while it
	 * is null, clicks are ignored and every item shows as not downloaded.
	 */
	private DownloadEpisodeListener listener;

	private boolean showing = false;
	/**
	 * True when the grid uses one column; item views then left-align their titles with side
	 * padding instead of centring them.
	 */
	private boolean singleColumn = false;
	
	/**
	 * Download state per playlist index (not grid position), replaced as a whole on each refresh;
	 * an index without an entry is drawn as neither downloaded nor downloading.
	 */
	private Map<Integer, EpisodeState> states = new HashMap<Integer, EpisodeState>();

	/**
	 * Built with the default constructor, so it runs on the looper of the thread that constructs
	 * the popup, and progressRunnable runs there too.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// super handles posted runnables and handleMessage first; the switch below only reacts
			// to the refresh message.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 1000:
				// This check is what ends the loop: after dismissal the grid is not redrawn and
				// the runnable is not scheduled again.
				if (isShowing()) {
					adapter.notifyDataSetChanged();

					postDelayed(progressRunnable, 1000);
				}
				break;
			}
		}
	};

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Filled as a new map and swapped in at the end, so the adapter never reads a
			// half-built map.
			Map<Integer, EpisodeState> temp = new HashMap<Integer, EpisodeState>();
			if (player != null && player.getCount() > 0) {
				for (int i = 0; i < player.getCount(); i++) {
					PlayableItem item = player.getItemAt(i);

					TaskInfo taskInfo = null;
					if (listener != null) {
						// Asked once per item on every refresh, about once a second while the
						// popup is showing.
						taskInfo = listener.getTaskInfo(item);
					}

					EpisodeState state = new EpisodeState();
					// Items without task info get no map entry and keep the plain, not-downloaded
					// look.
					if (item == null || taskInfo == null) {
						continue;
					}

					boolean downloaded = false;
					// Task state 3 counts as finished; any other state falls through to the task
					// id checks below.
					downloaded = taskInfo.state == 3;

					state.downloaded = downloaded;
					
					int progress = 0;
					boolean downloading = false;
					if (downloaded) {
						progress = 100;
					} else if(taskInfo.taskId != TaskInfo.defaultId && taskInfo.taskId != 0){
						progress = computeProgress(taskInfo);						
						downloading = true;
					} else {
						downloading =false;
					}
					
					state.downloading = downloading;
					state.progress = progress;
					
					// Keyed by playlist index i, the same already reversed index getView uses for
					// its lookup.
					temp.put(i, state);
					
				}
			} else {
				// With no playlist or no items the map ends up empty, so every cell loses its
				// download look on the next redraw.
				states.clear();
			}

			states = temp;

			// Message 1000 moves the redraw and the next scheduling onto the handler.
			handler.sendEmptyMessage(1000);
		}
		
		private int computeProgress(TaskInfo taskInfo){
			Long downlodedSize = taskInfo.downloadedSize;
			Long fileSize = taskInfo.fileSize;
			
			// Divides by one percent of the size plus one, which avoids dividing by zero for sizes
			// under 100 and keeps the result below 100 while the downloaded size does not exceed
			// the file size. For example, 500 of 1000 gives 500 / (10 + 1) = 45, 1000 of 1000
			// gives 90, and a size of 0 or less gives 0.
			int progress = (int) (fileSize>0?(downlodedSize/(fileSize/100 + 1)):0);
			return progress;
			
		}
	};

	public DownloadEpisodePopup(Context context) {
		this.context = context;
		initView();
	}

	private void initView() {
		// Inflated without a parent; the PopupWindow becomes its container through setContentView
		// at the end.
		View popupView = LayoutInflater.from(context).inflate(R.layout.kankan_player_episode_popup_view, null);
		gridView = (GridView) popupView.findViewById(R.id.lv_episode);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					int type = player.getEpisodeList().type;
					if (type == 3 || type == 5) {
						// Maps the grid position back to a playlist index for reversed lists: with
						// 10 items, tapping the first cell selects item 9.
						position = player.getCount() - 1 - position;
					}

					PlayableItem item = player.getItemAt(position);
					if (item != null) {
						listener.onEpisodeClick(item);
					}
				}
			}
		});

		adapter = new DownloadEpisodeAdapter();
		gridView.setAdapter(adapter);

		popupWindow = new PopupWindow(context);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.player_controller_window_bg));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// Reports outside touches as consumed and leaves every other event to the popup's normal
		// handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_OUTSIDE;
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clearing the flag stops the progress refresh loop at its next message.
				showing = false;

				if (listener != null) {
					listener.onDismiss2();
				}
			}
		});

		popupWindow.setContentView(popupView);
	}

	public void show(View parent, Playlist player, int x, int y, int width, int height) {
		this.player = player;

		// displayType2 of 1 means a five-column grid; any other value gives a single column.
		if (player.getEpisodeList().displayType2 == 1) {
			gridView.setNumColumns(5);
			singleColumn = false;
		} else {
			gridView.setNumColumns(1);
			singleColumn = true;
		}

		// Redraws before the window opens so the grid reflects the new playlist and column count;
		// download states catch up on the first refresh.
		adapter.notifyDataSetChanged();

		int position = player.getCurrentIndex();

		int type = this.player.getEpisodeList().type;
		if (type == 3 || type == 5) {
			position = player.getCount() - 1 - position;
		}

		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		// With NO_GRAVITY, x and y are used as offsets from the top-left corner.
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);

		this.showing = true;
		// The flag must be set first, since startProgressUpdates only posts the runnable while
		// isShowing is true.
		this.startProgressUpdates();
	}

	public void dismiss() {
		// Closing runs the dismiss listener, which clears the flag and notifies the listener.
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return showing;
		
	}

	public void setListener(DownloadEpisodeListener listener) {
		this.listener = listener;
	}

	private void startProgressUpdates() {
		if (this.isShowing()) {
			this.handler.post(progressRunnable);
		}
	}

	class DownloadEpisodeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero until a playlist is bound, so getView is not asked for cells before show.
			return player != null && player.getCount() > 0 ? player.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; getView reads the playlist directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadEpisodeItemView itemView = null;
			if (convertView == null) {
				itemView = new DownloadEpisodeItemView(context);
			} else {
				// Recycled views are reused as they are, so each property set below has to be set
				// on every bind to avoid carrying another cell's look.
				itemView = (DownloadEpisodeItemView) convertView;
			}

			int type = player.getEpisodeList().type;
			if (type == 3 || type == 5) {
				position = player.getCount() - 1 - position;
			}

			PlayableItem item = player.getItemAt(position);

			if (item instanceof EpisodeItem2) {
				EpisodeItem2 episodeItem = (EpisodeItem2) item;
				Episode episode = episodeItem.getEpisode();
				// A label takes priority over the title; when the episode's advance field is the
				// string "true", the cell shows the preview character instead of the label.
				if (!TextUtils.isEmpty(episode.label)) {
					if (episode.advance != null && episode.advance.equals("true")) {
						itemView.setTitle("预");
					} else {
						itemView.setTitle(episode.label);
					}
				} else if (!TextUtils.isEmpty(episode.title)) {
					itemView.setTitle(episode.title);
				}

				itemView.setVipMarkVisible(episode.only_vip);
			} else {
				itemView.setTitle(item.getName());
			}

			itemView.setCenteredTitle(singleColumn);
			
			boolean downloaded = false;
			boolean downloading = false;
			int progress = 0;
			
			if (states != null && states.size() > 0) {
				// Looked up with the reversed playlist index, the same key progressRunnable stores
				// under.
				EpisodeState state = states.get(position);
				if (state != null) {
					downloaded = state.downloaded;
					downloading = state.downloading;
					progress = state.progress;
				} 
			}
			
			itemView.setDownloadState(downloaded, downloading, progress);
		
			itemView.setFollowMarkVisible(false);

			return itemView;
		}
	}

	/**
	 * Callbacks from the popup: item clicks with the playlist item, dismissal, and a per-item
	 * TaskInfo lookup in which null means the item has no download task.
	 */
	public interface DownloadEpisodeListener {
		public void onEpisodeClick(PlayableItem item);

		public void onDismiss2();

		public TaskInfo getTaskInfo(PlayableItem item);
	}

	class DownloadEpisodeItemView extends RelativeLayout {
		private RelativeLayout container;
		private TextView titleView;
		private ProgressBar progressBar;
		private ImageView vipMark;
		private ImageView followMark;

		public DownloadEpisodeItemView(Context context) {
			super(context);

			initViews(context);
		}

		private void initViews(Context context) {
			LayoutInflater.from(context).inflate(R.layout.kankan_player_download_episode_item_view, this);
			container = (RelativeLayout) findViewById(R.id.player_episode_item_view_rl);
			titleView = (TextView) findViewById(R.id.tv_episode);
			followMark = (ImageView) findViewById(R.id.iv_follow_new_mark);
			vipMark = (ImageView) findViewById(R.id.iv_vip_mark);
			progressBar = (ProgressBar) findViewById(R.id.pb_download);
		}

		public void setTitle(String title) {
			titleView.setText(title);
		}

		public void setCenteredTitle(boolean centered) {
			if (centered) {
				int paddingLeft = context.getResources().getDimensionPixelOffset(
						R.dimen.controller_player_episode_item_paddingLeft);
				titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				titleView.setPadding(paddingLeft, 0, paddingLeft, 0);
			} else {
				titleView.setGravity(Gravity.CENTER);
			}
		}

		/**
		 * Downloaded cells get their own background, white text and a full bar; downloading cells
		 * keep the normal selector with the bar at the given percent; other cells hide the bar.
		 * The values given to the bar are one higher than what should show, because
		 * useProgressBarDrawable lowers them by one.
		 */
		public void setDownloadState(boolean downloaded, boolean downloading, int progress) {
			if (downloaded) {
				container.setBackgroundResource(R.drawable.player_controller_list_item_downloaded_bg);
				titleView.setTextColor(getResources().getColor(android.R.color.white));
				progressBar.setProgress(101);
				progressBar.setVisibility(View.VISIBLE);
				useProgressBarDrawable(context, R.drawable.player_controller_list_item_downloaded_pb_style);
			} else if (downloading) {
				container.setBackgroundResource(R.drawable.player_controller_list_item_selector);
				titleView.setTextColor(getResources().getColor(R.color.controller_download_window_item_downloading_textcolor));
				progressBar.setProgress(progress + 1);
				progressBar.setVisibility(View.VISIBLE);
				useProgressBarDrawable(context, R.drawable.download_progress_bar_style);
			} else {
				container.setBackgroundResource(R.drawable.player_controller_list_item_selector);
				titleView.setTextColor(getResources().getColor(R.color.player_controller_list_item_text_selector));
				progressBar.setVisibility(View.GONE);
			}
		}

		private void useProgressBarDrawable(Context context, int styleResId) {
			// Keeps the old drawable's bounds so the new drawable draws in the same place before
			// the next layout pass.
			Rect rect = progressBar.getProgressDrawable().getBounds();

			progressBar.setProgressDrawable(context.getResources().getDrawable(styleResId));
			progressBar.getProgressDrawable().setBounds(rect);

			int progress = progressBar.getProgress();
			// Setting a different value and then another makes the bar redraw with the new
			// drawable, and leaves it one below what was read: a downloading 45 is set to 46
			// above, read back as 46 and left at 45, as long as that is within the bar's maximum.
			progressBar.setProgress(progress + 1);
			progressBar.setProgress(progress - 1);
		}

		public void setFollowMarkVisible(boolean visible) {
			followMark.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		public void setVipMarkVisible(boolean visible) {
			vipMark.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	
	/**
	 * Snapshot of one item's download state; progress is 100 when downloaded, computeProgress's
	 * result while downloading, and 0 otherwise.
	 */
	class EpisodeState {
		public boolean downloaded = false;
		public boolean downloading = false;
		public int progress = 0;
	}
}
