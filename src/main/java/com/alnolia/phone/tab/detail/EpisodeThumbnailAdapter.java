/*
 * Lists episodes as thumbnail cards, in a large or small layout chosen at construction. Each card
 * shows a title, a formatted duration when one is known, and a screenshot from the episode's first
 * part. getView caches view references in a ThumbHolder, and ThumbHolder.bind fills them for a
 * position. The highlighted card comes from selectedPosition, which setSelectedPosition changes
 * before refreshing the list.
 */
package com.alnolia.phone.tab.detail;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.player.PlayerDataMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 剧集列表适配器
 *
 */
public class EpisodeThumbnailAdapter extends BaseAdapter {
	protected List<Episode> episodes;
	/**
	 * Chooses between the large and small card layouts at inflation time.
	 */
	private boolean useLargeLayout = true;
	/**
	 * List position of the highlighted card; -1 highlights none.
	 */
	private int selectedPosition = -1;
	
	public EpisodeThumbnailAdapter(Episode[] episodes, boolean isLargeDisplay) {
		// Arrays.asList gives a fixed-size view over the given array rather than a copy.
		this.episodes = Arrays.asList(episodes);
		useLargeLayout = isLargeDisplay;
	}

	@Override
	public int getCount() {
		return episodes.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		return position<episodes.size()? episodes.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		Episode episode = position<episodes.size()? episodes.get(position) : null;
		// The episode index serves as the row id, with position as the fallback when no episode
		// exists.
		return episode != null ? episode.index : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		ThumbHolder holder;
		if (convertView == null) {
			holder = new ThumbHolder();
			if (useLargeLayout) {
				convertView = LayoutInflater.from(context).inflate(R.layout.episode_pianhua_item, null);
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.episode_pianhua_item_2, null);
			}
			
			holder.title = (TextView)convertView.findViewById(R.id.video_title);
			holder.poster = (ImageView)convertView.findViewById(R.id.shortvideo_poster);
			holder.duration = (TextView)convertView.findViewById(R.id.shortvideo_playtime);
			holder.cover = (ImageView)convertView.findViewById(R.id.shortvideo_item_cover);
			convertView.setTag(holder);
		} else {
			holder = (ThumbHolder) convertView.getTag();
		}
		holder.bind(position);
		
		return convertView;
	}

	private class ThumbHolder {
		public TextView title;
		public ImageView poster;
		public TextView duration;
		public ImageView cover;

		private void bind(int position) {
			Episode episode = episodes.get(position);
			title.setText(episode.title);
			// Selection is drawn through the cover's selected state, which is reset on every bind.
			cover.setSelected(position == selectedPosition);
			
			if (!TextUtils.isEmpty(episode.movie_length)) {
				// Duration is shown only when known and hidden otherwise, so a recycled view keeps
				// no old value.
				String time = PlayerDataMapper.formatDuration(episode.movie_length);
				duration.setText(time);
				duration.setVisibility(View.VISIBLE);
			} else {
				duration.setVisibility(View.GONE);
			}
			
			resizePoster(poster);
			// The image address is built from the first part's screen_shot value plus a fixed size
			// suffix, so each episode needs at least one part.
			String url = String.format(Locale.US, "http://images.media.example/submovie_img/%s%s.jpg", episode.parts[0].screen_shot, "200x150");
			try {
				ImageLoaderHelper.getImageLoader().displayImage(url, poster, buildImageOptions(R.drawable.common_movie_place_holder_short_big));
			} catch (OutOfMemoryError error) {
				Log.e("ImgLoader", "error = " + error.getMessage());
			}
		}
	}
	
	private void resizePoster(ImageView poster) {
		int screenWidth = DeviceInfo.getMinScreenSize();
		// Multiplying before dividing keeps precision. At a 720 size the width is 250 and the
		// height is 250 * 76 / 121 = 157 after integer division.
		int posterWidth = 250*screenWidth/720;//图片宽度
		int posterHeigth = posterWidth *  76 / 121;
		
		ViewGroup.LayoutParams params = poster.getLayoutParams();
		params.height = posterHeigth;
		params.width = posterWidth;
	}
	
    private DisplayImageOptions buildImageOptions(int loadingId) {
    	return ImageLoaderHelper.getDefaultOptionsBuilder()
    			.showImageForEmptyUri(loadingId)
    			.showImageOnFail(loadingId)
    			.showImageOnLoading(loadingId)
    			.build();
    }
    
	public void setSelectedPosition(int pos) {
		// The list refreshes only when the position changes.
		if (pos != selectedPosition) {
			this.selectedPosition = pos;
			this.notifyDataSetChanged();
		}
	}
}
