/*
 * Binds a list of Search items to recycled rows that show a poster, title, score and version text.
 * Each row is inflated once, and its child views are cached in a ViewHolder kept in the view's
 * tag, so getView only rebinds data when a row is reused. New results arrive through
 * setData(List), which appends them to the held list and notifies the list view. Nothing in this
 * adapter clears the list, so each call makes it longer.
 */
package com.alnolia.phone.search;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.Movie;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class SearchHotAdapter extends BaseListAdapter {

    private List<Search> mSearchList;

    private Activity mContext;

    /**
     * Shows the same placeholder drawable while a poster loads, when its URL is empty and when
     * loading fails.
     */
    private DisplayImageOptions mOptions;

    public SearchHotAdapter(Activity activity) {
        mSearchList = new ArrayList<Search>();
        this.mContext = activity;

        mOptions =
                ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(R.drawable.common_movie_place_holder)
                        .showImageForEmptyUri(R.drawable.common_movie_place_holder)
                        .showImageOnFail(R.drawable.common_movie_place_holder).build();
    }

    @Override
    public int getCount() {
        return mSearchList.size();
    }

    @Override
    public Search getItem(int position) {
        // Positions past the end return null instead of throwing.
        return position < mSearchList.size() ? mSearchList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no row is available to recycle; otherwise the holder stored in
        // the tag at first inflation is reused.
        if (convertView == null) {

            convertView = View.inflate(mContext, R.layout.recommend_list_item_item, null);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setData(holder, getItem(position), position);

        return convertView;
    }

    private void setData(ViewHolder holder, Search search, int position) {
        // 电影标题
        holder.mTxtTitle.setText(search.title);

        // 电影评分
        holder.mTxtScore.setText(String.valueOf(search.score));

        // 电影简短介绍
        holder.mTxtTips.setText(String.valueOf(search.versionInfo));

        // Catching OutOfMemoryError keeps the text already bound on the row and logs the failure
        // instead of ending the list drawing.
        try {
            // The poster path gets a leading slash before Movie.getPosterUrl combines it with the
            // item type into the URL handed to the image loader.
            String url = "/" + search.poster;
            ImageLoaderHelper.getImageLoader().displayImage(Movie.getPosterUrl(url, search.type),
                    holder.mImgMovie, mOptions);
        } catch (OutOfMemoryError oom) {
            Log.e("ImgLoader", "error = " + oom.getMessage());
        }
    }

    public void setData(List<Search> list) {
        if (mSearchList == null) {
            mSearchList = new ArrayList<Search>();
        }
        // Appends rather than replaces, so each call adds to the rows already shown;
        // notifyDataSetChanged then redraws the list.
        mSearchList.addAll(list);
        notifyDataSetChanged();
    }

    // ViewHolder用于缓存additem中的组件，优化listView性能
    class ViewHolder {
        View rootView;

        private ImageView mImgMovie;

        private ImageView mImgMovieCover;

        private TextView mTxtTitle;

        private TextView mTxtScore;

        private TextView mTxtTips;

        ViewHolder(View rootView) {
            this.rootView = rootView;
            mTxtTips = (TextView) rootView.findViewById(R.id.hot_list_item_item_tv_tips);
            mTxtTitle = (TextView) rootView.findViewById(R.id.hot_list_item_item_tv_title);
            mTxtScore = (TextView) rootView.findViewById(R.id.hot_list_item_item_tv_score);
            mImgMovie = (ImageView) rootView.findViewById(R.id.hot_list_item_item_iv_image);
            mImgMovieCover =
                    (ImageView) rootView.findViewById(R.id.hot_list_item_item_iv_image_cover);
        }

    }
}
