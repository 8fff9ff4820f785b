/*
 * Supplies the cells of the two-column short-video grid from a list of SearchMovieShortData that
 * callers replace or extend. The image size for two columns is computed once in the constructor,
 * and setLayoutParams applies it to every cell and matches the cover frame, title and update-info
 * widths to the image. Each cell loads its picture through the shared image loader, with one
 * placeholder for loading, empty and failed images. It also hides the VIP mark, score and update
 * mask that the shared cell layout contains.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.data.search.SearchMovieShortData;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class SearchShortMovieAdapter extends BaseListAdapter {
        
        private LayoutInflater mInflater;
        
        private List<SearchMovieShortData> mMovieInfoList;
        
        private ImageSizer mUtilFit;
        
        private Context mContext;
        
        private DisplayImageOptions mOptions;
        
        /**
         * Index 0 is used as the cell image width and index 1 as its height.
         */
        private int[] mImageSizesFor2Column = null;
        
        public SearchShortMovieAdapter(Context context) {
                mInflater = LayoutInflater.from(context);
                mMovieInfoList = new ArrayList<SearchMovieShortData>();
                mContext = context;
                mUtilFit = new ImageSizer(mContext);
                // Computed once here, since every cell of the grid uses the same size.
                mImageSizesFor2Column = mUtilFit.computeColumnSize(R.dimen.tab_hot_listview_child_grid_2_width,
                                R.dimen.tab_hot_listview_child_grid_2_height, 2);
                // One thumbnail background serves as the image while loading, for an empty URI and
                // after a failure.
                mOptions = ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(R.drawable.thumbnail_video_bg)
                                .showImageForEmptyUri(R.drawable.thumbnail_video_bg)
                                .showImageOnFail(R.drawable.thumbnail_video_bg).build();
        }
        
        /**
         * Appends to the current items; a null list is ignored and no redraw is requested.
         */
        public void addShortMovies(List<SearchMovieShortData> resultList) {
                if (resultList != null) {
                        mMovieInfoList.addAll(resultList);
                        notifyDataSetChanged();
                }
        }
        
        /**
         * Replaces every item; a null list keeps the old items and requests no redraw.
         */
        public void changeShortMovieList(List<SearchMovieShortData> resultList) {
                if (resultList != null) {
                        mMovieInfoList.clear();
                        mMovieInfoList.addAll(resultList);
                        notifyDataSetChanged();
                }
        }
        
        /**
         * Empties the list without calling notifyDataSetChanged, so the grid redraws only when
         * something else triggers it.
         */
        public void clear() {
                if (mMovieInfoList.size() > 0)
                        mMovieInfoList.clear();
        }
        
        /**
         * Holds a cell's child views in its tag so reused cells skip the findViewById lookups.
         */
        class ViewHolder {
                
                public TextView mUpdateInfo;
                
                public View mUpdateInfoView;
                
                public ImageView mVipMark;
                
                public TextView mTitle;
                
                public TextView mScore;
                
                public ImageView mMoviePic;
                
                public ImageView mMoviePicFrame;
        }
        
        @Override
        public int getCount() {
                return mMovieInfoList != null ? mMovieInfoList.size() : 0;
        }
        
        @Override
        public SearchMovieShortData getItem(int position) {
                // Positions at or past the end return null instead of throwing.
                return (position < mMovieInfoList.size() ? mMovieInfoList.get(position) : null);
        }
        
        @Override
        public long getItemId(int position) {
                SearchMovieShortData searchMovieShortData = null;
                if (position < mMovieInfoList.size()) {
                        searchMovieShortData = mMovieInfoList.get(position);
                }
                
                // Uses the item's id when there is an item, else the position itself: position 9
                // in a list of 4 returns 9.
                return searchMovieShortData != null ? searchMovieShortData.id : position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.recommend_list_item_item, null);
                        holder = new ViewHolder();
                        holder.mUpdateInfo = (TextView)convertView.findViewById(R.id.hot_list_item_item_tv_tips);
                        holder.mUpdateInfoView = convertView.findViewById(R.id.hot_list_item_item_rlv_mask);
                        holder.mVipMark = (ImageView)convertView.findViewById(R.id.hot_list_item_item_vip);
                        holder.mTitle = (TextView)convertView.findViewById(R.id.hot_list_item_item_tv_title);
                        holder.mScore = (TextView)convertView.findViewById(R.id.hot_list_item_item_tv_score);
                        holder.mMoviePic = (ImageView)convertView.findViewById(R.id.hot_list_item_item_iv_image);
                        holder.mMoviePicFrame = (ImageView)convertView
                                        .findViewById(R.id.hot_list_item_item_iv_image_cover);
                        convertView.setTag(holder);
                } else {
                        Object o = convertView.getTag();
                        holder = o != null && o instanceof ViewHolder ? (ViewHolder)o : null;
                }
                
                // Sizes are applied on every bind, including to reused cells.
                setLayoutParams(holder);
                
                SearchMovieShortData info = getItem(position);
                
                if (info != null) {
                        // An OutOfMemoryError from the image loader is logged, and the rest of the
                        // cell is still bound.
                        try {
                                ImageLoaderHelper.getImageLoader().displayImage(info.img, holder.mMoviePic, mOptions);
                        } catch (OutOfMemoryError e) {
                                Log.e("ImgLoader", "error = " + e.getMessage());
                        }
                        
                        setImgParams(mImageSizesFor2Column[0], mImageSizesFor2Column[1], holder.mMoviePic);
                        // The title is parsed as HTML; a null title becomes empty text.
                        holder.mTitle.setText(Html.fromHtml((info.title != null ? info.title : "")));
                        // The VIP mark, score and update mask of the shared cell layout are not
                        // used for short videos.
                        holder.mVipMark.setVisibility(View.GONE);
                        holder.mUpdateInfoView.setVisibility(View.INVISIBLE);
                        holder.mScore.setVisibility(View.GONE);
                }
                
                return convertView;
        }
        
        /**
         * Sets the picture to the precomputed two-column size and center-crop scaling, then calls
         * ImageSizer.setTwoColumnSize with the same dimension resources.
         */
        private void setLayoutParams(ViewHolder holder) {
                RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams)holder.mMoviePic
                                .getLayoutParams();
                imgParams.width = mImageSizesFor2Column[0];
                imgParams.height = mImageSizesFor2Column[1];
                holder.mMoviePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mUtilFit.setTwoColumnSize(holder.mMoviePic, R.dimen.tab_hot_listview_child_grid_2_width,
                                R.dimen.tab_hot_listview_child_grid_2_height);
                RelativeLayout.LayoutParams picFrameParams = (RelativeLayout.LayoutParams)holder.mMoviePicFrame
                                .getLayoutParams();
                // The cover frame copies the width and height from imgParams, and the title and
                // update text copy its width, so all four share the image's width.
                picFrameParams.width = imgParams.width;
                picFrameParams.height = imgParams.height;
                holder.mMoviePicFrame.setLayoutParams(picFrameParams);
                RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)holder.mTitle
                                .getLayoutParams();
                titleParams.width = imgParams.width;
                holder.mTitle.setLayoutParams(titleParams);
                RelativeLayout.LayoutParams updateParams = (RelativeLayout.LayoutParams)holder.mUpdateInfo
                                .getLayoutParams();
                updateParams.width = imgParams.width;
                holder.mUpdateInfo.setLayoutParams(updateParams);
                // The update text is hidden here, and getView makes its mask invisible.
                holder.mUpdateInfo.setVisibility(View.GONE);
        }
        
}
