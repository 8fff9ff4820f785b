/*
 * Turns a list of ranking entries into list rows, each showing a poster, a title, a rank badge and
 * info lines that depend on the list type. The constructor fixes the poster pixel sizes and the
 * image-loading options once. Callers hand in data through setData and the type through
 * setListType. getView then inflates or recycles a row and passes its entry to
 * ItemViewHolder.bind, which reads listType, the stored sizes and the options.
 */
package com.alnolia.phone.tab.channel.ranking;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.ranking.RankingInfo.RankList;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class RankListAdapter extends BaseListAdapter {
    private ImageSizer sizeCalculator;
    private Context context;
    private List<RankList> rankList;
    /**
     * Poster width and height in pixels, at index 0 and index 1.
     */
    private int[] itemSizes;
    private String listType;
    private DisplayImageOptions displayOptions;

    public void setListType(String listType){
        this.listType = listType;
    }
    
    public void setData(List<RankList> rankList) {
        this.rankList = rankList;
    }

    public RankListAdapter(Context context) {
        this.context = context;
        rankList = new ArrayList<RankList>();

        sizeCalculator = new ImageSizer(context);
        // Only the array from the three-column calculation is kept; both entries are overwritten
        // just below with the search-result item dimensions.
        itemSizes = sizeCalculator.computeColumnSize(R.dimen.tab_hot_listview_child_grid_3_width,
                R.dimen.tab_hot_listview_child_grid_3_height, 3);
        itemSizes[0] = context.getResources().getDimensionPixelSize(
                R.dimen.search_result_list_item_width);
        itemSizes[1] = context.getResources().getDimensionPixelSize(
                R.dimen.search_result_list_item_height);
        // The same placeholder shows while loading, for an empty URI and after a failed load.
        displayOptions = ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(
                R.drawable.common_movie_place_holder)
                .showImageForEmptyUri(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder).build();
    }

    @Override
    public int getCount() {
        // rankList starts empty, so the count is zero until setData. setData keeps the caller's
        // list object instead of copying it.
        return rankList.size();
    }

    @Override
    public Object getItem(int position) {
        return getRankItem(position);
    }

    public RankList getRankItem(int position) {
        return rankList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id names a slot in the list, not a particular entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        View v = convertView;
        // With no recycled row, a new one is inflated and its holder is stored as the tag, so
        // later reuse skips the findViewById lookups.
        if (v == null) {
            v = View.inflate(context, R.layout.ranking_list_item, null);
            holder = new ItemViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ItemViewHolder)v.getTag();
        }

        holder.bind(rankList.get(position), position);
        return v;
    }

    /*
     * inner classes
     */
    class ItemViewHolder {
        public final ViewGroup root;
        public final ImageView poster;
        public final TextView titleView;
        public final TextView rankNoView;
        public final TextView info1View;
        public final TextView info2View;
        public final TextView info3View;
        public final TextView info4View;
        public final ImageView coverView;

        /**
         * Caches the row's child views, found once per inflated row.
         */
        public ItemViewHolder(View view) {
            root = (ViewGroup)view;
            poster = (ImageView)view.findViewById(R.id.poster);
            titleView = (TextView)view.findViewById(R.id.text_title);
            rankNoView = (TextView)view.findViewById(R.id.text_rank_no);

            info1View = (TextView)view.findViewById(R.id.text_rank_info1);
            info2View = (TextView)view.findViewById(R.id.text_rank_info2);
            info3View = (TextView)view.findViewById(R.id.text_rank_info3);
            info4View = (TextView)view.findViewById(R.id.text_rank_info4);

            coverView = (ImageView)view.findViewById(R.id.view_cover);
        }

        /**
         * Because rows are recycled, the values set here replace whatever the previous entry left
         * in the row.
         */
        public void bind(RankList rank, int position) {

            try {
                // An OutOfMemoryError while loading the poster is only logged, so the list keeps
                // drawing.
                ImageLoaderHelper.getImageLoader().displayImage(rank.poster, poster, displayOptions);
            } catch (OutOfMemoryError e) {
                Log.e("ImgLoader", "error = " + e.getMessage());
            }

            // The poster gets fixed width and height; the cover overlay spans the parent's width
            // at the poster's height.
            setImgParams(itemSizes[0], itemSizes[1], poster);
            setImgParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSizes[1], coverView);

            titleView.setText(rank.title);
            // Rank is one-based. For example, position 0 shows "1" with the first badge, positions
            // 1 and 2 show "2" and "3" with the second badge, and position 3 onward uses the third
            // badge.
            int rankNo = position + 1;
            if(rankNo == 1){
                rankNoView.setBackgroundResource(R.drawable.icon_rank_no1);
            }else if(rankNo == 2 || rankNo == 3){
                rankNoView.setBackgroundResource(R.drawable.icon_rank_no2);
            }else{
                rankNoView.setBackgroundResource(R.drawable.icon_rank_no3);
            }
            
            rankNoView.setText(""+rankNo);

            // Each type fills the two info lines differently; for "movie", info1 is the formatted
            // year and info2 the formatted artist. Any other type leaves both lines as they were.
            if(listType.equals("teleplay")){
                info1View.setText(String.format(context.getString(R.string.common_movie_atrist), rank.artist));
                info2View.setText(rank.version);
            }else if(listType.equals("movie")){
                info1View.setText(String.format(context.getString(R.string.common_movie_year), rank.year));
                info2View.setText(String.format(context.getString(R.string.common_movie_atrist), rank.artist));
            }else if(listType.equals("tv")){
                info1View.setText(rank.attract);
                info2View.setText(rank.version);
            }else if(listType.equals("anime")){
                info1View.setText(String.format(context.getString(R.string.common_movie_type), rank.tags));
                info2View.setText(rank.version);
            }
            
            // rank.rating is expected to be a numeric string. A null, empty or non-numeric value,
            // and zero or a negative value, is shown as "--".
            double ratingNum = 0;
            if (rank.rating != null) {
                try {
                    ratingNum = Double.valueOf(rank.rating);
                } catch (NumberFormatException e) {
                    ratingNum = 0;
                }
            }
            // When positive, the original string is shown rather than the parsed double, so "8.50"
            // stays "8.50".
            info3View.setText(ratingNum > 0 ? rank.rating : "--");
        }
    }
}
