/*
 * Lists the source sites of a long movie for SourceSitePopWindow, each row showing a site logo and
 * its name. setData replaces the whole list and asks for a redraw. Logos load through the shared
 * image loader, with one fallback icon for loading, empty and failed images.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.search.SearchMovieLongData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class SourceSitePopWindowAdapter extends BaseListAdapter {
        
        private LayoutInflater mInflater;
        
        private List<SearchMovieLongData.Sites> mSourceSites;
        
        private DisplayImageOptions mOptions;
        
        private Context mContext;
        
        public SourceSitePopWindowAdapter(Context context) {
                mContext = context;
                mInflater = LayoutInflater.from(mContext);
                mSourceSites = new ArrayList<SearchMovieLongData.Sites>();
                mOptions = ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(R.drawable.ic_videosource_other)
                                .showImageForEmptyUri(R.drawable.ic_videosource_other)
                                .showImageOnFail(R.drawable.ic_videosource_other).build();
        }
        
        @Override
        public int getCount() {
                return mSourceSites != null ? mSourceSites.size() : 0;
        }
        
        @Override
        public SearchMovieLongData.Sites getItem(int position) {
                // Unlike getItem in the short-movie adapter, this does not check bounds; a
                // position past the end throws from List.get.
                return mSourceSites != null ? mSourceSites.get(position) : null;
        }
        
        @Override
        public long getItemId(int position) {
                // Every row reports id 0, so ids cannot tell rows apart.
                return 0;
        }
        
        class ViewHolder {
                
                public ImageView icon;
                
                public TextView name;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.source_popwindow_item, null);
                        holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                        holder.name = (TextView)convertView.findViewById(R.id.name);
                        convertView.setTag(holder);
                } else {
                        // Reused rows carry the holder set in their tag when they were inflated.
                        holder = (ViewHolder)convertView.getTag();
                }
                
                SearchMovieLongData.Sites source = getItem(position);
                
                // An OutOfMemoryError while loading a logo is logged, and the site name is still
                // set.
                try {
                        ImageLoaderHelper.getImageLoader().displayImage(source.siteLogo, holder.icon, mOptions);
                } catch (OutOfMemoryError e) {
                        Log.e("ImgLoader", "error = " + e.getMessage());
                }
                holder.name.setText(source.siteName);
                
                return convertView;
        }
        
        /**
         * Clears before adding, so repeated calls replace the sites instead of appending to them.
         */
        public void setData(List<SearchMovieLongData.Sites> sites) {
                if (mSourceSites != null) {
                        mSourceSites.clear();
                        mSourceSites.addAll(sites);
                        notifyDataSetChanged();
                }
        }
}
