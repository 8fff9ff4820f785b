/*
 * Feeds a grid of topic items, where each cell shows a poster, an HTML title, an optional VIP
 * badge and a score whose fractional part is drawn smaller. The constructor works out a
 * three-column cell size once and builds image options that show the same placeholder while
 * loading, for an empty URI and on failure. setItems swaps in the list the fragment fetched, and
 * getView inflates or reuses a cell and hands the item to ViewHolder.bind. setItems does not
 * refresh the grid by itself, so the caller follows it with notifyDataSetChanged.
 */
package com.alnolia.phone.tab.topic.content;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.TopicContentBean;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class TopicContentAdapter extends BaseListAdapter{

    private Context context;
    private List<TopicContentBean.TopicContent> items;
    private ImageSizer sizer;
    /**
     * Holds the two values from computeColumnSize for a three-column grid. Each bind passes index
     * 0 and index 1 with the poster to setImgParams, so recycled cells get the same size again.
     */
    private int[] itemSize = null;
    private DisplayImageOptions imageOptions;
    
    public TopicContentAdapter(Context context) {
        this.context = context;
        // Starts with an empty list so getCount returns 0 before any data arrives.
        items = new ArrayList<TopicContentBean.TopicContent>();
        sizer = new ImageSizer(context);
        
        itemSize = sizer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_3_width,
                                     R.dimen.tab_hot_listview_child_grid_3_height, 3);
        
        imageOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
                .showImageOnLoading(R.drawable.common_movie_place_holder)
                .showImageForEmptyUri(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder)
                .build();
    }
    
    /**
     * Stores the caller's list itself rather than a copy. A null list would make getCount throw a
     * NullPointerException.
     */
    public void setItems(List<TopicContentBean.TopicContent> list) {
        items = list;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getContent(position);
    }

    /**
     * position must lie in 0..getCount()-1. The fragment's click listener uses this to find the
     * tapped item.
     */
    public TopicContentBean.TopicContent getContent(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids follow positions rather than items when the
        // list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            // Child lookups happen only here, for freshly inflated cells; the holder caches them
            // so recycled cells skip findViewById.
            convertView = LayoutInflater.from(context).inflate(R.layout.recommend_list_item_item,
                    null);
            viewHolder = new ViewHolder();

            viewHolder.tipsText = (TextView) convertView
                    .findViewById(R.id.hot_list_item_item_tv_tips);
            viewHolder.maskView = convertView
                    .findViewById(R.id.hot_list_item_item_rlv_mask);
            viewHolder.vipBadge = (ImageView) convertView.findViewById(R.id.hot_list_item_item_vip);
            viewHolder.titleText = (TextView) convertView
                    .findViewById(R.id.hot_list_item_item_tv_title);
            viewHolder.scoreText = (TextView) convertView
                    .findViewById(R.id.hot_list_item_item_tv_score);
            viewHolder.poster = (ImageView) convertView
                    .findViewById(R.id.hot_list_item_item_iv_image);
            viewHolder.posterCover = (ImageView) convertView
                    .findViewById(R.id.hot_list_item_item_iv_image_cover);

            // The poster size does not depend on the item, so it is set once per inflated cell.
            setPosterSize(viewHolder.poster);

            convertView.setTag(viewHolder);
        } else {
            // Recycled cells carry the ViewHolder that was set as their tag when they were
            // inflated.
            Object tag = convertView.getTag();
            if (tag != null && tag instanceof ViewHolder) {
                viewHolder = (ViewHolder) tag;
            }
        }
        viewHolder.bind(items.get(position));

        return convertView;
    }
    
    private void setPosterSize(ImageView poster) {
        sizer.setThreeColumnSize(poster,
                                 R.dimen.tab_hot_listview_child_grid_3_width,
                                 R.dimen.tab_hot_listview_child_grid_3_height);
    }

    class ViewHolder {
        View maskView;
        ImageView posterCover;
        ImageView poster;
        TextView tipsText;
        TextView titleText;
        ImageView vipBadge;
        TextView scoreText;

        public void bind(final TopicContentBean.TopicContent topicContent) {
            // Forces a leading slash on the poster path, so "img/a.jpg" becomes "/img/a.jpg" and
            // "/img/a.jpg" is left as it is.
            String posterUrl = topicContent.poster;
            if(!topicContent.poster.startsWith("/")) {
                posterUrl = "/" + posterUrl; 
            }
            try {
                ImageLoaderHelper.getImageLoader().displayImage(
                        Movie.getPosterUrl(posterUrl, -1), poster,
                        imageOptions);
            } catch (OutOfMemoryError e) {
                Log.e("ImgLoader", "error = " + e.getMessage());
            }

            setImgParams(itemSize[0], itemSize[1], poster);

            // A null title becomes empty text; any HTML markup in the title is rendered rather
            // than shown literally.
            titleText.setText(Html.fromHtml(topicContent.title != null ? topicContent.title : ""));
            
            // Both branches set visibility because cells are recycled, and a reused cell would
            // otherwise keep the badge of the item it showed before.
            if (topicContent.is_vip) {
                vipBadge.setVisibility(View.VISIBLE);
            } else {
                vipBadge.setVisibility(View.GONE);
            }
            tipsText.setVisibility(View.INVISIBLE);
            
            // For a score of 8.5 the string is "8.5": "8" keeps full size and ".5" is drawn at 0.8
            // size. A score that prints as "0.0" clears the text instead.
            String score = String.valueOf(topicContent.score);
            if (!TextUtils.isEmpty(score)) {
                if (!score.equals("0.0")) {
                    SpannableString spannableString = new SpannableString(score);
                    spannableString.setSpan(new RelativeSizeSpan(1.0f), 0,
                            score.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new RelativeSizeSpan(0.8f), score.indexOf("."),
                            score.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    scoreText.setText(spannableString);
                } else {
                    scoreText.setText("");
                }
            }
            maskView.setVisibility(View.VISIBLE);
        }
    }
}
