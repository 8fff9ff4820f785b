/*
 * Shows a popup grid of a playlist's items for choosing one to play, marking the current item and
 * the items that have play records. show binds the Playlist, picks five columns or one, opens the
 * window and scrolls to the current item. It then starts a PlayRecordLoader thread, which reads
 * the records on its own thread and posts a grid redraw through the handler. getView decides each
 * cell's look from the current index and isPlayed. For episode list types 3 and 5 the grid shows
 * items in reverse, so grid positions are mapped to playlist indexes before any lookup.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.data.MovieType;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.player.EpisodeItem2;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.Playlist;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class EpisodePopup {
	private PopupWindow popupWindow;
	private GridView gridView;

	private Context context;
	private Playlist player;
	private EpisodeAdapter adapter;
	private EpisodeSelectListener listener;

	private boolean showing = false;
	private boolean singleColumn = false;

	/**
	 * Bound to the constructing thread's looper; the loader thread posts its redraw here, so the
	 * adapter is only notified on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Records from the last load, replaced whole by the loader thread; empty until the first load
	 * finishes, so cells start without the played look.
	 */
	private List<PlayRecord> playRecords = new ArrayList<PlayRecord>();

	public EpisodePopup(Context context) {
		this.context = context;
		initView();
	}

	private void initView() {
		View popupView = LayoutInflater.from(context).inflate(R.layout.kankan_player_episode_popup_view, null);
		gridView = (GridView) popupView.findViewById(R.id.lv_episode);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					int type = player.getEpisodeList().type;
					if (type == 3 || type == 5) {
						position = player.getCount() - 1 - position;
					}

					PlayableItem item = player.getItemAt(position);
					if (item != null) {
						listener.onEpisodeClick(item);
					}
				}
			}
		});

		adapter = new EpisodeAdapter();
		gridView.setAdapter( adapter);

		popupWindow = new PopupWindow(context);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.player_controller_window_bg));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_OUTSIDE;
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showing = false;

				if (listener != null) {
					listener.onDismiss3();
				}
			}
		});

		popupWindow.setContentView(popupView);
	}

	public void show(View parent, Playlist player, int x, int y, int width, int height) {
		this.player = player;

		if (player.getEpisodeList().displayType2 == 1) {
			gridView.setNumColumns(5);
			singleColumn = false;
		} else {
			gridView.setNumColumns(1);
			singleColumn = true;
		}

		adapter.notifyDataSetChanged();

		int position = player.getCurrentIndex();

		int type = this.player.getEpisodeList().type;
		if (type == 3 || type == 5) {
			// Reversed lists turn the current index into its grid position: with 10 items, current
			// index 2 becomes cell 7.
			position = player.getCount() - 1 - position;
		}

		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
		
		// Scrolling is skipped for a negative position, which comes from a negative current index
		// or, on a reversed list, from an index at or beyond the count.
		if(position>=0){
			gridView.setSelection(position);
			gridView.smoothScrollToPosition(position, 0);
		}

		// 加载播放记录，刷新视图，显示已看标示
		this.showing = true;
		// A new loader thread starts on every show; the grid first draws with the previous records
		// and is refreshed when the load finishes.
		new PlayRecordLoader().start();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return showing;
	}

	public void setListener(EpisodeSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Linear scan for a record whose index equals the playlist index; false while no records are
	 * loaded.
	 */
	private boolean isPlayed(int position) {
		if (playRecords != null && playRecords.size() > 0) {
			for (PlayRecord record : playRecords) {
				if (record.index == position) {
					return true;
				}
			}
		}

		return false;
	}

	class PlayRecordLoader extends Thread {
		@Override
		public void run() {
			// Assigned from this worker thread, while the adapter reads the field on the handler's
			// thread; the post below triggers the redraw that picks up the new list.
			playRecords = loadPlayRecords();

			handler.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		public List<PlayRecord> loadPlayRecords() {
			List<PlayRecord> playRecords = new ArrayList<PlayRecord>();

			// Loads nothing, and returns an empty list, without a playlist, an episode list or its
			// episodes, or when the list type counts as short video.
			if (player != null && player.getEpisodeList() != null && player.getEpisodeList().episodes != null
					&& !MovieType.isShortVideo(player.getEpisodeList().type)) {
				List<PlayRecord> records = new PlayRecordDao().getPlayRecord(player.getEpisodeList().id);
				for (PlayRecord record : records) {
					// New records are left out; online ones (isOnline == 1) are first passed to
					// CloudRecordUtils.matchEpisodeIndex along with the episode list.
					if (!record.isNewRecord()) {
						if (record.isOnline == 1) {
							CloudRecordUtils.matchEpisodeIndex(player.getEpisodeList(), record);
						}
						playRecords.add(record);
					}
				}
			}

			return playRecords;
		}
	}

	class EpisodeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return player != null && player.getCount() > 0 ? player.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EpisodeItemView itemView = null;
			if (convertView == null) {
				itemView = new EpisodeItemView(context);
			} else {
				itemView = (EpisodeItemView) convertView;
			}

			int type = player.getEpisodeList().type;
			if (type == 3 || type == 5) {
				// Same reversal as the click handler, so the cell and the tap refer to the same
				// item.
				position = player.getCount() - 1 - position;
			}

			PlayableItem item = player.getItemAt(position);

			if (item instanceof EpisodeItem2) {
				EpisodeItem2 episodeItem = (EpisodeItem2) item;
				Episode episode = episodeItem.getEpisode();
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
			// The current index is compared with the playlist index rather than the grid position,
			// so the playing mark follows the item on reversed lists.
			itemView.setPlayedState(player.getCurrentIndex() == position, isPlayed(position));
			itemView.setFollowMarkVisible(false);

			return itemView;
		}
	}

	class EpisodeItemView extends RelativeLayout {
		private RelativeLayout container;
        private TextView titleView;
        private ImageView vipMark;
        private ImageView followMark;

		public EpisodeItemView(Context context) {
			super(context);

			initViews(context);
		}

		private void initViews(Context context) {
			LayoutInflater.from(context).inflate(R.layout.kankan_player_episode_item_view, this);
			container = (RelativeLayout)findViewById(R.id.player_episode_item_view_rl);
			titleView = (TextView)findViewById(R.id.tv_episode);
			vipMark = (ImageView)findViewById(R.id.iv_vip_mark);
			followMark = (ImageView)findViewById(R.id.iv_follow_new_mark);
		}

		public void setTitle(String title) {
			titleView.setText(title);
		}
		
		public void setCenteredTitle(boolean centered) {
			if (centered) {
				int paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.controller_player_episode_item_paddingLeft);
				titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				titleView.setPadding(paddingLeft, 0, paddingLeft, 0);
			} else {
				titleView.setGravity(Gravity.CENTER);
			}
		}
		
		/**
		 * Playing takes priority over played: the current item gets the blue background and white
		 * text even if it also has a record, and only the playing item is marked selected.
		 */
		public void setPlayedState(boolean playing, boolean played) {
			if (playing) {
				container.setBackgroundResource(R.drawable.player_controller_blue);
				titleView.setTextColor(getResources().getColor(com.quavelio.kankan.R.color.white));
			} else if (played) {
				container.setBackgroundResource(R.drawable.player_controller_list_item_played_selector);
				titleView.setTextColor(getResources().getColor(R.color.player_controller_list_item_played_text_selector));
			} else {
				container.setBackgroundResource(R.drawable.player_controller_list_item_selector);
				titleView.setTextColor(getResources().getColor(R.color.player_controller_list_item_text_selector));
			}
			titleView.setSelected(playing);
		}

		public void setFollowMarkVisible(boolean visible) {
			followMark.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		public void setVipMarkVisible(boolean visible) {
			vipMark.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * onDismiss3 is called after the window closes; onEpisodeClick only receives non-null playlist
	 * items.
	 */
	public interface EpisodeSelectListener {
		public void onEpisodeClick(PlayableItem item);

		public void onDismiss3();
	}
}
