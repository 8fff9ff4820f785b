/*
 * Shows a detail page's episodes in one of two forms: as short-video cards, one per list row with
 * a poster, or as rows of EpisodeItem buttons whose layout depends on isPaged and isCompact.
 * getView inflates and caches a holder per row and tags each item with its row position; binding
 * then tags each item with its Episode. bindItem and bindShortVideo style each cell from the
 * shared currentIndex, markHidden and playRecords state. Clicks resolve the Episode from the view
 * tag and pass it to an EpisodeClickListener. The setters for currentIndex and play records
 * refresh the list only when the value differs.
 */
package com.alnolia.phone.tab.detail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.MovieType;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.util.StringUtils2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 剧集列表适配器
 *
 */
public class EpisodeListAdapter extends BaseAdapter implements View.OnClickListener {
	
	// 分页显示时每行的剧集数
	protected static final int CLOLUM_COUNT = 6;
	
	/**
	 * Episode index of the current item, compared with Episode.index rather than list position; -1
	 * marks none.
	 */
	private int currentIndex = -1;
	/**
	 * True when displayType2 is 1, in which case each paged row holds several episodes.
	 */
	protected final boolean isPaged;
	protected List<Episode> episodes;
	/**
	 * When true, current-item marks and played styling are suppressed.
	 */
	protected boolean markHidden = false;
	protected EpisodeClickListener listener;
	private int movieType;
	private List<PlayRecord> playRecords = null;
	protected boolean isCompact;//是否饱满的布局
	
	public EpisodeListAdapter(int movieType, EpisodeList episodeList) {
		this.movieType = movieType; 
		this.isPaged = episodeList.displayType2 == 1;
		this.playRecords = null;
		// Arrays.asList gives a fixed-size list backed by the array, so episodes cannot be added
		// or removed through it.
		this.episodes = Arrays.asList(episodeList.episodes);
		this.isCompact = false;
	}

	public EpisodeListAdapter(int movieType, EpisodeList episodeList, boolean isListCompact) {
		this.movieType = movieType; 
		this.isPaged = episodeList.displayType2 == 1;
		this.playRecords = null;
		this.episodes = Arrays.asList(episodeList.episodes);
		this.isCompact = isListCompact;
	}
	
	public void setListener(EpisodeClickListener listener) {
		this.listener = listener;
	}
	
	public void setCurrentIndex(int index) {
		if (index != currentIndex) {
			this.currentIndex = index;
			this.notifyDataSetChanged();
		}
	}
	
	public void setMarkHidden(boolean hidden) {
		this.markHidden = hidden;
	}
	
	/**
	 * 设置播放记录
	 * @param playRecords
	 */
	public void setPlayRecords(List<PlayRecord> playRecords) {
		// equals against a possibly null current list skips the refresh for an unchanged list. A
		// null argument throws here.
		if (!playRecords.equals(this.playRecords)) {
			this.playRecords = playRecords;
			this.notifyDataSetChanged();
		}

	}

	@Override
	public int getCount() {
		int count = episodes.size();

		// Paged, non-compact lists are counted in rows of CLOLUM_COUNT: 14 episodes give (14 + 5)
		// / 6 = 3 rows. Otherwise there is one row per episode.
		if (isPaged && !isCompact) {
			count = (count + CLOLUM_COUNT - 1) / CLOLUM_COUNT;
		}
		return count;
	}

	@Override
	public Object getItem(int i) {
		// Rows are not backed by single items, so no item or stable id is exposed.
		return null;
	}
	
	private class EpisodeRowHolder {
		List<EpisodeItem> items;

		private void bind(int position) {
			for (int i = 0; i < items.size(); i++) {
				EpisodeItem gridItem = items.get(i);
				// Slots past the last episode are set INVISIBLE, which keeps the row's spacing.
				// Starting at 12 of 14 episodes, slots 0 and 1 show episodes 12 and 13 and slots 2
				// to 5 are hidden.
				if (position + i >= episodes.size()) {
					gridItem.setVisibility(View.INVISIBLE);
				} else {
					Episode episode = episodes.get(position + i);
					gridItem.setVisibility(View.VISIBLE);
					bindItem(gridItem, episode);
				}
			}

		}
	}
	
	private class ShortVideoHolder {
		public View itemView;
		public EpisodeItem item;
		public ImageView poster;
		public TextView playCount;
		public TextView playTime;
				
		private void bind(int position) {
			Episode episode = episodes.get(position);
			bindShortVideo(this, episode);
		}
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		// Short videos use one card per row; every other type uses rows of EpisodeItem children.
		if (MovieType.isShortVideo(movieType)) {
			ShortVideoHolder holder;
			if (convertView == null) {
				holder = new ShortVideoHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.episode_shortvideo_item, null);
				holder.item = (EpisodeItem)convertView.findViewById(R.id.shortvideo_item);
				holder.item.setTextMaxLine(2);
				holder.poster = (ImageView) convertView.findViewById(R.id.shortvideo_poster);
				holder.playCount = (TextView) convertView.findViewById(R.id.shortvideo_playcount);
				holder.playTime = (TextView) convertView.findViewById(R.id.shortvideo_playtime);
				holder.itemView = convertView;
				convertView.setTag(holder);
			} else {
				holder = (ShortVideoHolder) convertView.getTag();
			}
			
			holder.item.setOnClickListener(this);
			// This tag must be set before bind, because bindShortVideo reads it to choose the top
			// padding.
			holder.itemView.setTag(R.id.tag_first, Integer.valueOf(position));
			holder.poster.setOnClickListener(this);
			holder.bind(position);
		} else {
			EpisodeRowHolder holder;
			// In paged mode a recycled FrameLayout is not reused, and a fresh row layout is
			// inflated instead.
			if (convertView == null || (isPaged && convertView instanceof FrameLayout)) {
				holder = new EpisodeRowHolder();
				holder.items = new ArrayList<EpisodeItem>();
				if (isPaged) {
					if (isCompact) {
						convertView = LayoutInflater.from(context).inflate(R.layout.elipsode_list_variety_item_2, null);
					} else {
						convertView = LayoutInflater.from(context).inflate(R.layout.elipsode_list_item, null);
					}
				} else {
					if (isCompact) {
						convertView = LayoutInflater.from(context).inflate(R.layout.elipsode_list_variety_item_3, null);
					} else {
						convertView = LayoutInflater.from(context).inflate(R.layout.elipsode_list_variety_item, null);
					}
				}
				// Every child of the row layout is cast to EpisodeItem, so the layouts may contain
				// no other views.
				ViewGroup parentView = (ViewGroup) convertView;
				//setup row items
				for(int i = 0; i < parentView.getChildCount(); i++) {
					EpisodeItem item = (EpisodeItem) parentView.getChildAt(i);
					
					// 综艺电影的样式，格式不一样
					// 1. 将文字居左
					// 2. 设置文字左边显示一段空白
					if (!isPaged && !isCompact) {
						item.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						int leftPadding = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 20, item.getResources().getDisplayMetrics());
						item.setTextPaddingLeftAndRight(leftPadding);
					}
					
					holder.items.add(item);
				}
				convertView.setTag(holder);
			} else {
				holder = (EpisodeRowHolder) convertView.getTag();
			}
			// Listeners and the row position tag are reapplied on every bind because a recycled
			// row may have served another position.
			for (EpisodeItem item : holder.items) {
				item.setOnClickListener(this);
				item.setTag(R.id.tag_first, Integer.valueOf(position));
			}
			// Row position times slots per row gives the first episode index, so row 2 with 6
			// slots starts at episode 12.
			holder.bind(position * holder.items.size());
		}
		
		return convertView;
	}
	
	/**
	 * @param index
	 * @return 是否已播放过
	 */
	public boolean isPlayed(int index) {
		if (playRecords != null) {
			for(PlayRecord record : playRecords) {
				// A linear scan matches each record's index against the episode index. The result
				// is false when no records are set.
				if(record.index == index)
					return true;
			}
		}
		return false;
	}
	

	protected void bindItem(EpisodeItem item, Episode episode) {
		if (!markHidden) {
			// The current item is matched by episode index, and the current item is never drawn as
			// played.
			item.setMarkVisible(currentIndex == episode.index);
			if (!MovieType.isShortVideo(movieType)) {
				item.applySelectableStyle(currentIndex == episode.index, (currentIndex != episode.index) && isPlayed(episode.index));
			} else {
				item.setButtonStyleForShortVideos(currentIndex == episode.index);
			}
		} else {
			item.setMarkVisible(false);
		}
		item.setTag(R.id.tag_second, episode);
		
		String title = getDisplayTitle(episode);
		if (!TextUtils.isEmpty(title)) {
			// Paged trailers, whose advance is the string true, show a fixed trailer label instead
			// of their title.
			if (!"true".equals(episode.advance) || !isPaged) {
				item.setText(Html.fromHtml(title));
			} else {
				item.setText(Html.fromHtml("预告"));
			}
		} else {
			item.setText("");
		}
		
		// 美剧样式文字大小需小点
		float titletextsize = item.getContext().getResources().getDimension(R.dimen.text_style_size_1);
		// Compact titles of three or more characters are drawn 5px smaller, so a 40px base becomes
		// 35px.
		if (isCompact && title != null && title.length() >= 3) {
			item.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, titletextsize - 5.0f);
		} else {
			item.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, titletextsize);
		}
		
		// 综艺电影的样式，格式不一样
		// 1. 将文字居左
		// 2. 设置文字左边显示一段空白
		if (!isPaged && !isCompact) {
			item.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			int leftPadding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, item.getResources().getDisplayMetrics());
			item.setTextPaddingLeftAndRight(leftPadding);
		}

		item.setVipVisible(isPaged, episode.only_vip);
	}

	
	protected void bindShortVideo(ShortVideoHolder holder, Episode episode) {
		int x5dp = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, holder.itemView.getResources().getDisplayMetrics());
		int x10dp = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, holder.itemView.getResources().getDisplayMetrics());
		
		// Position 0 gets 10dp of top padding and later cards get 5dp, so the first card sits
		// lower.
		if (Integer.parseInt(((Integer) holder.itemView.getTag(R.id.tag_first)).toString()) == 0) {
			holder.itemView.setPadding(x10dp, x10dp, x10dp, 0);
		} else {
			holder.itemView.setPadding(x10dp, x5dp, x10dp, 0);
		}
		
		resizePoster(holder.poster);
		// An OutOfMemoryError while loading is logged, and binding continues.
		try {
			ImageLoaderHelper.getImageLoader().displayImage(episode.img, holder.poster, buildImageOptions(R.drawable.common_movie_place_holder_short_big));
		} catch (OutOfMemoryError error) {
			Log.e("ImgLoader", "error = " + error.getMessage());
		}
		
		if (!markHidden) {
			holder.item.setMarkVisible(currentIndex == episode.index);
			holder.item.setButtonStyleForShortVideos(currentIndex == episode.index);
		} else {
			holder.item.setMarkVisible(false);
		}
		
		holder.item.setTag(R.id.tag_second, episode);
		holder.poster.setTag(R.id.tag_second, episode);
		
		String title = getDisplayTitle(episode);
		if (!TextUtils.isEmpty(title)) {
			holder.item.setText(Html.fromHtml(title));
		} else {
			holder.item.setText("");
		}
		
		float titletextsize = holder.itemView.getContext().getResources().getDimension(R.dimen.text_style_size_1);
		holder.item.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, titletextsize);
		holder.item.setTextGravity(Gravity.LEFT | Gravity.TOP);
		
		int x22dp = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 22, holder.itemView.getResources().getDisplayMetrics());
		holder.item.setPadding(x22dp, x5dp, 0, 0);
		holder.playCount.setPadding(x22dp, x5dp, 0, x5dp);
		
		holder.playCount.setText(episode.playtimes);
		// The length text is set and shown only when it is non-empty.
		if (!TextUtils.isEmpty(episode.movie_length)) {
			holder.playTime.setText(episode.movie_length);
			holder.playTime.setVisibility(View.VISIBLE);
		}
	}

	
	private void resizePoster(ImageView poster) {
		int screenWidth = DeviceInfo.getMinScreenSize();
		// Multiplying before dividing keeps precision. A 720 minimum size gives a width of 250 and
		// a height of 250 * 9 / 16 = 140, a 16:9 poster.
		int posterWidth = 250*screenWidth/720;//图片宽度
		int posterHeigth = posterWidth *  9 / 16;
		
		ViewGroup.LayoutParams params = poster.getLayoutParams();
		params.height = posterHeigth;
		params.width = posterWidth;
	}
	
    private DisplayImageOptions buildImageOptions(int loadingId) {
    	// The same drawable is used for the empty-URI, failure and loading states.
    	return ImageLoaderHelper.getDefaultOptionsBuilder()
    			.showImageForEmptyUri(loadingId)
    			.showImageOnFail(loadingId)
    			.showImageOnLoading(loadingId)
    			.build();
    }
    
	private String getDisplayTitle(Episode episode) {
		// label wins unless it is blank; title is the fallback.
		return !StringUtils2.isBlank(episode.label) ? episode.label : episode.title;
	}
	
	@Override
	public void onClick(View v) {
		if(listener != null) {
			// Only views that binding has tagged with an Episode reach the listener, so both a
			// card's text and its poster act as click targets.
			if(v.getTag(R.id.tag_second) != null) {
				listener.onEpisodeClick((Episode)v.getTag(R.id.tag_second));
			}
		}
	}
	
	public static interface EpisodeClickListener {
		public void onEpisodeClick(Episode episode);
	}
}
