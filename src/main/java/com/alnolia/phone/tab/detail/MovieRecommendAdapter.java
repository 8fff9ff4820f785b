/*
 * Adapts a growing list of recommended movies into poster cards showing title, VIP badge, a tag
 * label and score. appendMovies adds pages and records the channel type, which every row shares.
 * For video or mtv channels, getView first reshapes the card to landscape through
 * applyLandscapeLayout and uses the landscape placeholder; other channels use the portrait
 * placeholder. MovieHolder caches each card's views between recycles.
 */
package com.alnolia.phone.tab.detail;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

//推荐影片列表适配器
public class MovieRecommendAdapter extends BaseListAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<Movie> movies;
	/**
	 * Portrait poster options, using one placeholder for the empty, failed and loading states.
	 */
	private DisplayImageOptions posterOptions;
	/**
	 * Landscape poster options, using the landscape default image for the empty, failed and
	 * loading states.
	 */
	private DisplayImageOptions fallbackPosterOptions;
	/**
	 * Set by the last appendMovies call and applied to all rows, including those appended earlier.
	 */
	private String channelType;

	public MovieRecommendAdapter(Context context, ArrayList<Movie> movies) {
		inflater = LayoutInflater.from(context);
		// A null list is replaced by a new ArrayList so appendMovies can always add to it. A
		// supplied list is kept and grows in place.
		this.movies = movies != null ? movies : new ArrayList<Movie>();
		this.context = context;
		
		posterOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
		.showImageForEmptyUri(R.drawable.common_movie_place_holder)
		.showImageOnFail(R.drawable.common_movie_place_holder)
		.showImageOnLoading(R.drawable.common_movie_place_holder)
		.build();
		
		fallbackPosterOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
				.showImageForEmptyUri(R.drawable.channel_movie_pic_default).showImageOnFail(R.drawable.channel_movie_pic_default)
				.showImageOnLoading(R.drawable.channel_movie_pic_default)
				.build();
	}

	public void appendMovies(List<Movie> movieList, String  channelType) {
		// A null page is ignored entirely, leaving channelType unchanged.
		if (movieList != null) {
			this.channelType = channelType;
			this.movies.addAll(movieList);
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return movies.size();
	}

	@Override
	public Object getItem(int position) {
		return getMovie(position);
	}

	public Movie getMovie(int position) {
		// Positions at or past the end give null instead of throwing.
		return position < movies.size() ? movies.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		Movie movie = position < movies.size() ? movies.get(position) : null;
		// The movie id is the row id, with position as the fallback when there is no movie.
		return movie != null ? movie.id : position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		MovieHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.recommend_list_item_item, null);
			holder = new MovieHolder();
			holder.tipsView = (TextView)view.findViewById(R.id.hot_list_item_item_tv_tips);
			holder.vipBadge = (ImageView)view.findViewById(R.id.hot_list_item_item_vip);
			holder.titleView = (TextView)view.findViewById(R.id.hot_list_item_item_tv_title);
			holder.scoreView = (TextView)view.findViewById(R.id.hot_list_item_item_tv_score);
			holder.poster = (ImageView)view.findViewById(R.id.hot_list_item_item_iv_image);
			holder.coverView = (ImageView)view.findViewById(R.id.hot_list_item_item_iv_image_cover);
			view.setTag(holder);
		} else {
			Object tag = view.getTag();
			holder = tag != null && tag instanceof MovieHolder ? (MovieHolder) tag : null;
		}
		
		//视频、MTV频道使用横版海报布局
		boolean isFixedChannelViedo = applyLandscapeLayout(holder);
		
		// The landscape reshaping above has already run, even when no movie exists at this
		// position.
		Movie movie = getMovie(position);
		if (movie != null) {
			
			
			//竖版海报使用普通占位图
			if(!isFixedChannelViedo) {
				try {
					// Portrait posters load with the ordinary placeholder options.
					ImageLoaderHelper.getImageLoader().displayImage(movie.getPosterUrl(), holder.poster, posterOptions);
				} catch (OutOfMemoryError error) {
					Log.e("ImgLoader", "error = " + error.getMessage());
				}
			}
			//横版海报使用横版占位图
			else {
				try{
					ImageLoaderHelper.getImageLoader().displayImage(movie.getPosterUrl(), holder.poster, fallbackPosterOptions);
				}catch (OutOfMemoryError err) {
					Log.e("ImgLoader", "error = " + err.getMessage());
				}
			}
			
			//显示影片名称
			holder.titleView.setText(Html.fromHtml(movie.title != null ? movie.title : ""));

			
			//是否需要显示VIP标志
			if (movie.productId > 0) {
				// The badge shows for any positive productId and is hidden otherwise, so a
				// recycled card never keeps a stale badge.
				holder.vipBadge.setVisibility(View.VISIBLE);
			} else {
				holder.vipBadge.setVisibility(View.GONE);
			}

			String tips = movie.label;
			// A non-empty label wins. Otherwise the ph channel shows a fixed clip label, and other
			// channels show trailer or feature according to isTrailer.
			if (!TextUtils.isEmpty(tips)) {
				holder.tipsView.setText(tips);
				holder.tipsView.setVisibility(View.VISIBLE);
			} else {
				if(channelType != null && channelType.equals("ph")){
					holder.tipsView.setText("片花");
				}else {
					tips = movie.isTrailer ? "预告片" : "正片";
					holder.tipsView.setText(tips);
				}
				
				holder.tipsView.setVisibility(View.VISIBLE);
			}

			// A score whose text is exactly 0.0 is blanked, so 8.5 shows as 8.5 and a zero double
			// shows nothing.
			String moviescore = String.valueOf(movie.score);
			if (!TextUtils.isEmpty(moviescore)) {
				if (!moviescore.equals("0.0")) {
					holder.scoreView.setText(moviescore);
				} else {
					holder.scoreView.setText("");
				}
			}
		}

		return view;
	}

	class MovieHolder {
		ImageView poster;
		TextView titleView;
		TextView tipsView;
		TextView scoreView;
		ImageView coverView;
		ImageView vipBadge;
	}

	/*
	 * 视频、MTV频道改用横版尺寸显示海报、遮罩、标题和标签，返回是否为横版布局
	 */
	private boolean applyLandscapeLayout(MovieHolder holder) {
		boolean isLandscape = false;
		// Only the video and mtv channels are reshaped; other channels leave the card's layout
		// params as they are.
		if ("video".equals(channelType) || "mtv".equals(channelType)) {
			isLandscape = true;
			
			Resources res = context.getResources();
			RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) holder.poster.getLayoutParams();
			// Poster size comes from landscape dimension resources, and the cover, title and tips
			// widths below match it so the mask and text line up.
			imageLayoutParams.width = res.getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_width);
			imageLayoutParams.height = res.getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_height);
			holder.poster.setLayoutParams(imageLayoutParams);
			// The default landscape image replaces any image left from a recycled card until the
			// new poster loads.
			holder.poster.setImageResource(R.drawable.channel_movie_pic_default);

			RelativeLayout.LayoutParams coverLayoutParams = (RelativeLayout.LayoutParams) holder.coverView.getLayoutParams();
			coverLayoutParams.width = imageLayoutParams.width;
			coverLayoutParams.height = imageLayoutParams.height;
			holder.coverView.setLayoutParams(coverLayoutParams);

			RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
			titleLayoutParams.width = imageLayoutParams.width;
			holder.titleView.setLayoutParams(titleLayoutParams);
			// Landscape titles wrap to exactly two lines.
			holder.titleView.setSingleLine(false);
			holder.titleView.setLines(2);

			RelativeLayout.LayoutParams tipsViewLayoutParams = (RelativeLayout.LayoutParams) holder.tipsView.getLayoutParams();
			tipsViewLayoutParams.width = imageLayoutParams.width;
			holder.tipsView.setLayoutParams(tipsViewLayoutParams);

			if ("mtv".equals(channelType)) {
				holder.tipsView.setVisibility(View.GONE);
			}
		}
		return isLandscape;
	}
}
