/*
 * Binds movies to poster grid cells showing a poster, title, badge, tip label, score and mask. The
 * last channelType given to appendMovies decides every cell's layout: "video" and "mtv" use the
 * two-column size and a video placeholder, and other types use the three-column size. getView
 * builds or reuses a MovieViewHolder, resizes it through applyVideoLayout and ImageSizer, then
 * fills each view from the Movie at that position.
 */
package com.alnolia.phone.tab.channel;

import android.content.Context;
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
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class MovieListAdapter extends BaseListAdapter {

    class MovieViewHolder {
        TextView titleView;
        TextView scoreView;
        TextView tipsView;
        ImageView image;
        ImageView vipBadge;
        ImageView coverImage;
        View maskView;
    }

    /**
     * instance fields
     */
    private LayoutInflater inflater;
    /**
     * The ArrayList given to the constructor is kept, not copied, and appendMovies adds to it, so
     * caller and adapter share one list.
     */
    private List<Movie> movies;
    /**
     * One value for the whole adapter, set by appendMovies; it also applies to rows appended
     * earlier under another type.
     */
    private String channelType;

    private Context context;
    /**
     * Index 0 is the width and index 1 the height, as setImgParams uses them; both arrays are
     * computed once in the constructor, for three and two columns.
     */
    private int[] gridThreeSize = null;
    private int[] gridTwoSize = null;
    private ImageSizer sizeHelper;

    /**
     * Starts with movie placeholder options. Binding any video or mtv row replaces them with video
     * placeholder options, which later rows of every type keep.
     */
    private DisplayImageOptions displayOptions;

    @Override
    public Object getItem(int position) {
        return getMovie(position);
    }

    /**
     * For a 3-movie list, position 1 gives that movie's id and position 5 gives 5.
     */
    @Override
    public long getItemId(int position) {
        Movie movie = null;
        if (position < movies.size())
            movie = movies.get(position);
        if (movie != null) {
            return movie.id;
        } else {
            return position;
        }
    }

    @Override
    public int getCount() {
        return movies.size();
    }

    public MovieListAdapter(Context context, ArrayList<Movie> movies) {
        inflater = LayoutInflater.from(context);
        if (movies != null) {
            this.movies = movies;
        } else {
            this.movies = new ArrayList<Movie>();
        }

        this.context = context;
        sizeHelper = new ImageSizer(context);
        gridThreeSize = sizeHelper.computeColumnSize(R.dimen.tab_hot_listview_child_grid_3_width,
                R.dimen.tab_hot_listview_child_grid_3_height,
                3);
        gridTwoSize = sizeHelper.computeColumnSize(R.dimen.tab_hot_listview_child_grid_2_width,
                R.dimen.tab_hot_listview_child_grid_2_height,
                2);

        displayOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
                .showImageOnLoading(R.drawable.common_movie_place_holder)
                .showImageForEmptyUri(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder)
                .build();

    }

    /**
     * null data changes nothing, not even channelType. Otherwise rows are added at the end and
     * observers are told.
     */
    public void appendMovies(List<Movie> data, String channelType) {
        if (data != null) {
            this.channelType = channelType;
            this.movies.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Observers are not notified here, so the view shows the change only at a later
     * notifyDataSetChanged, for example from appendMovies.
     */
    public void clearMovies() {
        if (this.movies.size() > 0) {
            this.movies.clear();
        }
    }

    /**
     * Returns null for a position at or past the end, and getView then leaves that row unfilled.
     */
    public Movie getMovie(int position) {
        return position < movies.size() ? movies.get(position) : null;
    }

    private void applyImageSize(ImageView imageView) {
        sizeHelper.setThreeColumnSize(imageView,
                R.dimen.tab_hot_listview_child_grid_3_width,
                R.dimen.tab_hot_listview_child_grid_3_height);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MovieViewHolder viewHolder = null;

        // New cells get the three-column poster size once; applyVideoLayout below resizes video
        // and mtv cells on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recommend_list_item_item, null);
            viewHolder = new MovieViewHolder();

            viewHolder.tipsView = (TextView) convertView.findViewById(R.id.hot_list_item_item_tv_tips);

            viewHolder.maskView = (View) convertView.findViewById(R.id.hot_list_item_item_rlv_mask);

            viewHolder.vipBadge = (ImageView) convertView.findViewById(R.id.hot_list_item_item_vip);

            viewHolder.titleView = (TextView) convertView.findViewById(R.id.hot_list_item_item_tv_title);

            viewHolder.scoreView = (TextView) convertView.findViewById(R.id.hot_list_item_item_tv_score);

            viewHolder.image = (ImageView) convertView.findViewById(R.id.hot_list_item_item_iv_image);

            viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.hot_list_item_item_iv_image_cover);

            //限制海报大小
            applyImageSize(viewHolder.image);

            convertView.setTag(viewHolder);
        } else {
            Object tag = convertView.getTag();
            if (tag != null && (tag instanceof MovieViewHolder)) {
                viewHolder = (MovieViewHolder) tag;
            }
        }
        final MovieViewHolder holder = viewHolder;

        // Runs before the movie lookup, so cells are resized even for a position with no movie.
        boolean isVideoMtv = applyVideoLayout(holder);

        Movie movie = getMovie(position);
        if (movie != null) {
            if (isVideoMtv) {
                displayOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
                        .showImageOnLoading(R.drawable.thumbnail_video_bg)
                        .showImageForEmptyUri(R.drawable.thumbnail_video_bg)
                        .showImageOnFail(R.drawable.thumbnail_video_bg)
                        .build();
            }
            // An OutOfMemoryError while starting the poster load is logged, and the rest of the
            // row still binds.
            try {
                ImageLoaderHelper.getImageLoader().displayImage(movie.getPosterUrl(),
                        holder.image,
                        displayOptions);
            } catch (OutOfMemoryError e) {
                Log.e("ImgLoader", "error = " + e.getMessage());
            }
            if (isVideoMtv) {
                setImgParams(gridTwoSize[0], gridTwoSize[1], holder.image);
            } else {
                setImgParams(gridThreeSize[0], gridThreeSize[1], holder.image);
            }
            // Titles are rendered as HTML, so markup in movie.title shows as styling; a null title
            // becomes empty text.
            String title = movie.title != null ? movie.title : "";
            holder.titleView.setText(Html.fromHtml(title));

            // A productId above zero shows vipBadge; zero or less hides it.
            if (movie.productId > 0)
                holder.vipBadge.setVisibility(View.VISIBLE);
            else
                holder.vipBadge.setVisibility(View.GONE);

            // The tip is the movie's label when not empty. Otherwise it is "片花" for channel "ph",
            // and "预告片" or "正片" by isTrailer for any other channel. For example, an empty label
            // with isTrailer true in channel "movie" shows "预告片". The mtv check below hides the
            // tip whatever was chosen.
            String channelTips = movie.label;
            if (!TextUtils.isEmpty(channelTips)) {
                holder.tipsView.setText(channelTips);
                holder.tipsView.setVisibility(View.VISIBLE);
            } else {
                if (channelType != null && channelType.equals("ph")) {
                    holder.tipsView.setText("片花");
                } else {
                    if (movie.isTrailer)
                        holder.tipsView.setText("预告片");
                    else
                        holder.tipsView.setText("正片");
                }
                holder.tipsView.setVisibility(View.VISIBLE);
            }
            if ("mtv".equals(channelType))
                holder.tipsView.setVisibility(View.GONE);

            // A score whose text is "0.0" is shown blank; 8.5 shows "8.5".
            String score = String.valueOf(movie.score);
            if (!TextUtils.isEmpty(score)) {
                if (!score.equals("0.0"))
                    holder.scoreView.setText(score);
                else
                    holder.scoreView.setText("");
            }

            if ("mtv".equals(channelType) || "video".equals(channelType)) {
                holder.maskView.setVisibility(View.INVISIBLE);
            } else {
                holder.maskView.setVisibility(View.VISIBLE);
            }

        }
        return convertView;
    }

    /**
     * Only for "video" and "mtv": sets the poster to the two-column size with center crop. It then
     * gives the cover the poster's width and height and gives the title and tip the poster's
     * width, so they line up over it. Returns whether this layout applies; other types keep the
     * size set at inflation.
     */
    private boolean applyVideoLayout(MovieViewHolder holder) {
        boolean mtvOrVideo = false;
        if ("video".equals(channelType) || "mtv".equals(channelType)) {
            mtvOrVideo = true;
            RelativeLayout.LayoutParams imgLp = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            imgLp.width = gridTwoSize[0];
            imgLp.height = gridTwoSize[1];
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            sizeHelper.setTwoColumnSize(holder.image,
                    R.dimen.tab_hot_listview_child_grid_2_width,
                    R.dimen.tab_hot_listview_child_grid_2_height);
            RelativeLayout.LayoutParams coverImgLp = (RelativeLayout.LayoutParams) holder.coverImage.getLayoutParams();
            coverImgLp.width = imgLp.width;
            coverImgLp.height = imgLp.height;
            holder.coverImage.setLayoutParams(coverImgLp);

            RelativeLayout.LayoutParams titleLp = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
            titleLp.width = imgLp.width;
            holder.titleView.setLayoutParams(titleLp);
            RelativeLayout.LayoutParams tiipLp = (RelativeLayout.LayoutParams) holder.tipsView.getLayoutParams();
            tiipLp.width = imgLp.width;
            holder.tipsView.setLayoutParams(tiipLp);
            if ("mtv".equals(channelType))
                holder.tipsView.setVisibility(View.GONE);
        }
        return mtvOrVideo;
    }
}
