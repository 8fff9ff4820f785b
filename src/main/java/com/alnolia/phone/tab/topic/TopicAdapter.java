/*
 * Backs the topic list: holds the topics, inflates one row per topic with a view holder, and binds
 * each row's title and poster. The poster size is computed once in the constructor from the
 * single-column grid dimensions and passed to setImgParams on every bind. The image loader shows
 * the same placeholder while loading, for an empty URL and on failure.
 */
package com.alnolia.phone.tab.topic;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.TopicBean;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends BaseListAdapter {

    private Context context;
    /**
     * Starts empty so getCount is 0 before setTopics. It must never be null, since getCount calls
     * size().
     */
    private List<TopicBean.Topic> topics;

    private int imageWidth;
    private int imageHeight;

    private DisplayImageOptions displayOptions;

    public TopicAdapter(Context context) {
        this.context = context;
        topics = new ArrayList<TopicBean.Topic>();

        ImageSizer imageSizer = new ImageSizer(context);
        int[] size = imageSizer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_1_width,
                R.dimen.tab_hot_listview_child_grid_1_height, 1);
        imageWidth = size[0];
        imageHeight = size[1];

        displayOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
                .showImageOnLoading(R.drawable.common_movie_place_holder_short_big)
                .showImageForEmptyUri(R.drawable.common_movie_place_holder_short_big)
                .showImageOnFail(R.drawable.common_movie_place_holder_short_big).build();
    }

    /**
     * Replaces the list reference without refreshing the view; callers need notifyDataSetChanged
     * afterwards, as TopicFragment does.
     */
    public void setTopics(List<TopicBean.Topic> topics) {
        this.topics = topics;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return getTopic(position);
    }

    /**
     * Throws for a position outside the list, as List.get does.
     */
    public TopicBean.Topic getTopic(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a topic when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Recycled rows reuse the holder stored in their tag, so findViewById runs once per
        // inflated row.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_topic_item, null);
            viewHolder.poster = (ImageView) convertView.findViewById(R.id.iv_topic_poster);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_topic_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.bind(topics.get(position));
        return convertView;
    }

    class ViewHolder {
        ImageView poster;
        TextView titleView;

        public void bind(TopicBean.Topic data) {
            titleView.setText(data.title);

            try {
                ImageLoaderHelper.getImageLoader().displayImage(data.azkk_poster, poster, displayOptions);
            } catch (OutOfMemoryError err) {
                Log.e("ImgLoader", "error = " + err.getMessage());
            }
            setImgParams(imageWidth, imageHeight, poster);
        }
    }
}
