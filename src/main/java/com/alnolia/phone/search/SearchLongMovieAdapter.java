/*
 * Shows long-video search results as rows with a poster, highlighted title, type, score, actors,
 * year, a source-site switcher and a short row of episode buttons. On each bind, getView resets a
 * recycled ViewHolder and collects the episode button views for the row's display type. It then
 * fills the base data, builds a trimmed episode list from the item's selected site, and binds that
 * list to the buttons. Each item's default_site index selects the site used for the episode list,
 * the source logo and the launch intents. The source popup changes that index and asks the
 * registered listener to refresh the row. Clicks on the title, poster or an episode all go through
 * launcherDetailPlay to build the Intent.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.MovieType;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.search.SearchMovieLongData;
import com.alnolia.phone.data.search.SearchMovieLongData.SiteEpisode;
import com.alnolia.phone.data.search.SearchMovieLongData.Sites;
import com.alnolia.phone.search.SourceSitePopWindow.PopWindowItemClick;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.detail.EpisodeItem;
import com.alnolia.phone.tab.detail.WebDetailFragment;
import com.alnolia.util.StringUtils2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 搜索结果列表,搜索的长视频内容
 */
public class SearchLongMovieAdapter extends BaseListAdapter implements OnClickListener {

    /**
     * The display_type value for rows that use the episode-button row, with at most
     * MAX_COMMON_SHOW_COUNT entries.
     */
    private static final int COMMON_SHOW_TYPE = 1;

    /**
     * The display_type value for rows that use the variety row, with at most
     * MAX_VARIETY_SHOW_COUNT episodes plus a more entry.
     */
    private static final int VARIETY_SHOW_TYPE = 2;

    /**
     * Bottom padding of each row in pixels, converted from 10dp; at a display density of 2.0 it is
     * 20px.
     */
    private int mPaddingBottom;

    /**
     * Above this many episodes, common rows show the first two, a placeholder and the last two,
     * which again makes five entries.
     */
    private static final int MAX_COMMON_SHOW_COUNT = 5;

    /**
     * Above this many episodes, variety rows show the first two episodes plus a more placeholder.
     */
    private static final int MAX_VARIETY_SHOW_COUNT = 2;

    private List<SearchMovieLongData> mLongMovieInfoList;

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * One popup and one adapter are shared by all rows; each show call rebinds them to the sites
     * and position of the tapped row.
     */
    private SourceSitePopWindow mSourceSitePop;

    private SourceSitePopWindowAdapter mSourceSiteAdapter;

    private DisplayImageOptions mOptions;

    /**
     * 保存关键字，高亮用
     */
    private String mSearchKey;

    public String getSearchKey() {
        return mSearchKey;
    }

    public void setSearchKey(String key) {
        this.mSearchKey = key;
    }

    /**
     * Called with the row position and the chosen site index. When no refresh listener is
     * registered, the choice is dropped and default_site keeps its old value.
     */
    private PopWindowItemClick mPopWindowItemClick = new PopWindowItemClick() {
        @Override
        public void onItemClick(int position, int site) {
            if (mOnRefreshListItem != null) {
                getItem(position).default_site = site;
                mOnRefreshListItem.onRefreshListItem(position);
            }
        }
    };

    /**
     * Source switching only takes effect once this listener is set, because mPopWindowItemClick
     * checks for it before changing default_site.
     */
    public void setmOnRefreshListItem(onRefreshListItemListener mOnRefreshListItem) {
        this.mOnRefreshListItem = mOnRefreshListItem;
    }

    private onRefreshListItemListener mOnRefreshListItem;

    public interface onRefreshListItemListener {
        public void onRefreshListItem(int currentIndex);
    }

    public SearchLongMovieAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        mLongMovieInfoList = new ArrayList<SearchMovieLongData>();
        mSourceSitePop = new SourceSitePopWindow(mContext);
        mSourceSiteAdapter = new SourceSitePopWindowAdapter(mContext);
        mPaddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        mOptions =
                ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(R.drawable.common_movie_place_holder)
                        .showImageForEmptyUri(R.drawable.common_movie_place_holder)
                        .showImageOnFail(R.drawable.common_movie_place_holder).build();

    }

    /**
     * A null list is ignored and the current rows stay; otherwise the contents are replaced, not
     * appended.
     */
    public void changeMovieList(List<SearchMovieLongData> movieInfo) {
        if (movieInfo != null) {
            mLongMovieInfoList.clear();
            mLongMovieInfoList.addAll(movieInfo);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mLongMovieInfoList != null ? mLongMovieInfoList.size() : 0;
    }

    @Override
    public SearchMovieLongData getItem(int position) {
        // Unlike getItemId, this does no bounds check, so position must be below getCount.
        return mLongMovieInfoList != null ? mLongMovieInfoList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        SearchMovieLongData item = null;
        if (mLongMovieInfoList != null && position < mLongMovieInfoList.size()) {
            item = mLongMovieInfoList.get(position);
        }
        // Uses the item's own id when an item exists, else falls back to the position.
        return item != null ? item.id : position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.kankan_search_list_total_item, null);
            holder = new ViewHolder();
            holder.episodeItems = new ArrayList<EpisodeItem>();
            holder.episodeData = new ArrayList<SearchMovieLongData.SiteEpisode>();
            initViewHolder(holder, convertView);
            convertView.setTag(holder);
        } else {
            // A recycled tag is reused only when it is a ViewHolder.
            Object obj = convertView.getTag();
            if (obj != null && obj instanceof ViewHolder) {
                holder = (ViewHolder) obj;
            }
        }

        // This must run before initEpisodeItem. It clears the recycled holder's lists, so the
        // button views appended next are not added on top of those from the row's earlier use. It
        // also hides both episode rows.
        initViewHolder(holder);

        // Type 0, which getItemViewType returns for a null item, falls back to the common episode
        // row.
        initEpisodeItem(type, holder);

        final SearchMovieLongData search_movie_data = getItem(position);
        fillBaseData(holder, search_movie_data, type);
        // Fills holder.episodeData from the selected site; every visibility decision below depends
        // on its size.
        loadEpisodeList(type, holder, search_movie_data);
        // 当只有一集时将剧集列表隐藏
        if (search_movie_data != null && holder.episodeData.size() == 1) {
            holder.mVideoEpisodeItem.setVisibility(View.GONE);
            holder.mVideoVarietyItem.setVisibility(View.GONE);
            // Clearing the data makes the size check below fail, so a single episode leaves both
            // rows hidden.
            holder.episodeData.clear();
        }
        // Common rows show the episode row. Variety rows show the variety row only when the item's
        // type is 3; otherwise both rows stay hidden.
        if (holder.episodeData.size() > 0) {
            switch (type) {
                case COMMON_SHOW_TYPE:
                    holder.mVideoEpisodeItem.setVisibility(View.VISIBLE);
                    holder.mVideoVarietyItem.setVisibility(View.GONE);
                    break;
                case VARIETY_SHOW_TYPE:
                    if (search_movie_data.type == 3) {
                        holder.mVideoEpisodeItem.setVisibility(View.GONE);
                        holder.mVideoVarietyItem.setVisibility(View.VISIBLE);
                    } else {
                        holder.mVideoEpisodeItem.setVisibility(View.GONE);
                        holder.mVideoVarietyItem.setVisibility(View.GONE);
                    }
                    break;

            }
            // Buttons are bound only when a row is visible. Each button gets the adapter as its
            // click listener and gets the item under tag_long_info; onClick reads that tag
            // together with the episode_site tag set in populateView.
            if (holder.mVideoEpisodeItem.getVisibility() == View.VISIBLE
                    || holder.mVideoVarietyItem.getVisibility() == View.VISIBLE) {
                holder.populateView(type);

                for (EpisodeItem item : holder.episodeItems) {
                    item.setOnClickListener(this);
                    item.setTag(R.id.tag_long_info, search_movie_data);
                }
            }
        }

        // A new listener is created on each bind and captures this row's item and position, so the
        // popup lists the sites of the item last bound to this view.
        holder.mVideoSourceLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup adapter lists the sites, and a tap reports the site index back through
                // mPopWindowItemClick together with this row's position.
                mSourceSiteAdapter.setData(Arrays.asList(search_movie_data.sites));
                mSourceSitePop.setAnchorView(v);
                mSourceSitePop.setAdatper(mSourceSiteAdapter);
                mSourceSitePop.setPopItemClick(mPopWindowItemClick, position);
                mSourceSitePop.show();
            }
        });

        return convertView;
    }

    /**
     * Resets a recycled holder to an empty, hidden state so that nothing from the previous item
     * shows on the new one.
     */
    private void initViewHolder(ViewHolder holder) {
        holder.episodeItems.clear();
        holder.episodeData.clear();
        holder.mVideoEpisodeItem.setVisibility(View.GONE);
        holder.mVideoVarietyItem.setVisibility(View.GONE);
        holder.mRootView.setPadding(0, 0, 0, mPaddingBottom);
    }

    /**
     * Builds holder.episodeData from the episodes of the site at default_site. Long lists are
     * shortened with a placeholder entry whose total_episode flag marks it and whose url is the
     * site's url.
     */
    private void loadEpisodeList(int type, ViewHolder holder, SearchMovieLongData search_movie_data) {

        if (search_movie_data != null) {
            if (search_movie_data.sites != null && search_movie_data.sites.length > 0) {
                // default_site is used as an index without a range check, so it must be a valid
                // index into sites.
                int index = search_movie_data.default_site;
                int total_episode = search_movie_data.sites[index].episode.length;
                SiteEpisode[] episode_list = search_movie_data.sites[index].episode;
                switch (type) {
                    case COMMON_SHOW_TYPE:
                        // Example: 8 episodes give entries 0, 1, a "..." placeholder, 6 and 7;
                        // lists of five or fewer are copied in order.
                        if (total_episode > MAX_COMMON_SHOW_COUNT) {
                            holder.episodeData.add(episode_list[0]);
                            holder.episodeData.add(episode_list[1]);
                            SiteEpisode temp = new SiteEpisode();
                            temp.episode = "...";
                            temp.total_episode = true;
                            temp.url = search_movie_data.sites[index].url;
                            holder.episodeData.add(temp);
                            holder.episodeData.add(episode_list[total_episode - 2]);
                            holder.episodeData.add(episode_list[total_episode - 1]);
                        } else {
                            for (SiteEpisode episode : episode_list) {
                                holder.episodeData.add(episode);
                            }
                        }
                        break;
                    case VARIETY_SHOW_TYPE:
                        // Example: 4 episodes give entries 0, 1 and a placeholder labelled 更多
                        // (more); one or two episodes are copied as they are.
                        if (total_episode > MAX_VARIETY_SHOW_COUNT) {
                            holder.episodeData.add(episode_list[0]);
                            holder.episodeData.add(episode_list[1]);
                            SiteEpisode temp = new SiteEpisode();
                            temp.episode = "更多";
                            temp.total_episode = true;
                            temp.url = search_movie_data.sites[index].url;
                            holder.episodeData.add(temp);
                        } else {
                            for (SiteEpisode episode : episode_list) {
                                holder.episodeData.add(episode);
                            }
                        }
                        break;

                }
            }
        }
    }

    /**
     * The source area appears when the item has any site and shows the selected site's logo when
     * that site has one. With no sites the area is set INVISIBLE, so it still takes its space in
     * the layout.
     */
    private void updateVideoSourceView(SearchMovieLongData search_movie_data, ViewHolder holder) {
        // 有多个视频源时才显示切换按钮
        if (search_movie_data.sites != null && search_movie_data.sites.length > 0) {
            holder.mVideoSourceLayout.setVisibility(View.VISIBLE);
            if (search_movie_data.sites.length > 1) {
                holder.mVideoSourceBtn.setVisibility(View.VISIBLE);
            } else {
                holder.mVideoSourceBtn.setVisibility(View.GONE);
            }

            int site_default = search_movie_data.default_site;
            Sites site = search_movie_data.sites[site_default];
            if (!TextUtils.isEmpty(site.siteLogo)) {
                try {
                    ImageLoaderHelper.getImageLoader().displayImage(site.siteLogo, holder.mVideoSourceBg,
                            mOptions);
                } catch (OutOfMemoryError oom) {
                    Log.e("ImgLoader", "error = " + oom.getMessage());
                }
            }
        } else {
            holder.mVideoSourceLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds the fields that do not depend on episodes. Title and poster clicks pass no episode to
     * launcherDetailPlay, so they open the selected site's main target.
     */
    private void fillBaseData(final ViewHolder holder, final SearchMovieLongData data, int type) {

        if (data != null) {
            SpannableStringBuilder ssb =
                    AppUtils.highlightText(data.title, getSearchKey(), R.color.search_keyword_color);
            holder.mVideoTitle.setText(ssb);
            holder.mVideoTitle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = launcherDetailPlay(data, null);
                    if (intent != null) {
                        mContext.startActivity(intent);
                    }
                }
            });

            int movieType = data.type;
            holder.mVideoType.setText(sanitizeString(MovieType.getName(movieType)));
            // A score of zero or less shows as "--".
            holder.mVideoScore.setText(data.score > 0 ? Double.toString(data.score) : "--");
            // Actor names are joined into one string. Both the actor and year lines go through
            // setupTextView, so the search key is highlighted in them as well.
            setupTextView(holder.mVideoStar, data.actorName, StringUtils2.join(data.actors), true);
            setupTextView(holder.mVideoYear, mContext.getString(R.string.video_year), data.year,
                    true);

            try {
                ImageLoaderHelper.getImageLoader().displayImage(data.poster, holder.mVideoPoster, mOptions);
            } catch (OutOfMemoryError oom) {
                Log.e("ImgLoader", "error = " + oom.getMessage());
            }

            // The badge shows only when vip is exactly 1.
            holder.mImageVip.setVisibility(data.vip == 1 ? View.VISIBLE : View.GONE);

            holder.mVideoPoster.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = launcherDetailPlay(data, null);
                    if (intent != null) {
                        mContext.startActivity(intent);
                    }
                }
            });
            updateVideoSourceView(data, holder);
        }
    }

    /**
     * sanitize String
     */
    private String sanitizeString(String rootString) {
        String result = rootString;
        // Null or empty input becomes the unknown-info string; whitespace-only text passes through
        // unchanged.
        if (rootString == null || rootString.equals("")) {
            result = mContext.getString(R.string.video_info_unknow);
        }
        return result;
    }

    /**
     * setup TextView
     * 
     * @param isColon : 是否需要":"
     */
    private void setupTextView(TextView textView, String title, String preString, boolean isColon) {
        // Builds the title, an optional colon and the value, with any missing part replaced by the
        // unknown-info string, then highlights the search key in the combined text. Example: title
        // A with a null value gives A, the colon and then the unknown-info string.
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(AppUtils
                    .highlightText(
                            new StringBuilder().append(sanitizeString(title))
                                    .append(isColon ? mContext.getString(R.string.video_info_colon)
                                            : "").append(sanitizeString(preString)).toString(),
                            getSearchKey(), R.color.search_keyword_color));
        }
    }

    /**
     * Collects the button views of the row that matches the type into holder.episodeItems. Every
     * child of that row is cast to EpisodeItem, so the layout must hold only EpisodeItem views.
     */
    private void initEpisodeItem(int type, ViewHolder holder) {
        ViewGroup rootView = null;
        switch (type) {
            case COMMON_SHOW_TYPE:
                rootView = holder.mVideoEpisodeItem;
                break;
            case VARIETY_SHOW_TYPE:
                rootView = holder.mVideoVarietyItem;
                break;
            default:
                rootView = holder.mVideoEpisodeItem;
                break;
        }
        for (int index = 0; index < rootView.getChildCount(); index++) {
            EpisodeItem item = (EpisodeItem) rootView.getChildAt(index);
            holder.episodeItems.add(item);
        }
    }

    /**
     * Looks up each child view once, when the row is first inflated.
     */
    private void initViewHolder(ViewHolder holder, View convertView) {
        holder.mRootView = (ViewGroup) convertView.findViewById(R.id.search_result_root);
        holder.mVideoTitle = (TextView) convertView.findViewById(R.id.video_title_sr);
        holder.mVideoScore = (TextView) convertView.findViewById(R.id.video_score_sr);
        holder.mVideoType = (TextView) convertView.findViewById(R.id.video_type_sr);
        holder.mVideoStar = (TextView) convertView.findViewById(R.id.video_stars_sr);
        holder.mVideoYear = (TextView) convertView.findViewById(R.id.video_years_sr);
        holder.mVideoPoster = (ImageView) convertView.findViewById(R.id.video_poster_sr);
        holder.mVideoEpisodeItem =
                (ViewGroup) convertView.findViewById(R.id.search_result_episode_item);
        holder.mVideoVarietyItem =
                (ViewGroup) convertView.findViewById(R.id.search_result_variety_item);
        holder.mVideoSourceLayout = (RelativeLayout) convertView.findViewById(R.id.video_source_layout);
        holder.mVideoSourceBg = (ImageView) convertView.findViewById(R.id.video_source_bg);
        holder.mVideoSourceBtn = (ImageView) convertView.findViewById(R.id.video_source_btn);
        holder.mImageVip = (ImageView) convertView.findViewById(R.id.video_poster_sr_vip);
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        SearchMovieLongData item = getItem(position);
        // The item's display_type selects the layout variant; a null item gives 0.
        type = item != null ? item.display_type : 0;
        return type;
    }

    private class ViewHolder {
        public ViewGroup mRootView;
        public TextView mVideoTitle;
        public TextView mVideoScore;
        public TextView mVideoType;
        public TextView mVideoStar;
        public TextView mVideoYear;
        public ImageView mVideoPoster;
        public ViewGroup mVideoEpisodeItem;
        public ViewGroup mVideoVarietyItem;
        public RelativeLayout mVideoSourceLayout;
        public ImageView mVideoSourceBg;
        public ImageView mVideoSourceBtn;
        public ImageView mImageVip;

        List<EpisodeItem> episodeItems;
        List<SiteEpisode> episodeData;

        /**
         * Pairs button i with episodeData entry i. Spare buttons are set INVISIBLE on common rows,
         * so they keep their space, and GONE on variety rows, so they collapse. Example: 3 entries
         * on five common buttons leave buttons 3 and 4 invisible.
         */
        public void populateView(int type) {

            for (int i = 0; i < episodeItems.size(); i++) {
                EpisodeItem episode_item = episodeItems.get(i);

                if (i >= episodeData.size()) {
                    switch (type) {
                        case COMMON_SHOW_TYPE:
                            episode_item.setVisibility(View.INVISIBLE);
                            break;
                        case VARIETY_SHOW_TYPE:
                            episode_item.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    SiteEpisode episode = episodeData.get(i);
                    episode_item.setVisibility(View.VISIBLE);
                    SearchLongMovieAdapter.this.populateView(episode_item, episode, type);
                }
            }
        }
    }

    /**
     * Common rows use the episode text as it is. Variety rows join the episode and subtitle with a
     * space, skip blank parts and trim the result; other types give an empty label. Example:
     * episode 12 with a blank subtitle gives "12".
     */
    private String buildLabel(SiteEpisode episode, int type) {
        String result = "";
        switch (type) {
            case COMMON_SHOW_TYPE:
                result = episode.episode;
                break;
            case VARIETY_SHOW_TYPE:
                StringBuilder sb = new StringBuilder();
                if (!StringUtils2.isBlank(episode.episode)) {
                    sb.append(episode.episode);
                }
                sb.append(" ");
                if (!StringUtils2.isBlank(episode.subtitle)) {
                    sb.append(episode.subtitle);
                }
                result = sb.toString().trim();
                break;
        }
        return result;
    }

    protected void populateView(EpisodeItem item, SiteEpisode episode, int type) {
        // The episode is stored under episode_site so that onClick can find it when this button is
        // tapped.
        item.setTag(R.id.episode_site, episode);
        // The mark and filter style are reset because buttons are reused across rows.
        item.setMarkVisible(false);
        item.applyFilterStyle(false, false);
        String text = buildLabel(episode, type);

        // Labels are parsed as HTML; blank labels clear the text.
        if (!StringUtils2.isBlank(text)) {
            item.setText(Html.fromHtml(text));
        } else {
            item.setText("");
        }
        item.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, item.getContext().getResources()
                .getDimension(R.dimen.text_style_size_1));
        // Variety buttons get left-aligned text with 10dp side padding.
        if (type == VARIETY_SHOW_TYPE) {
            item.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, item
                    .getResources().getDisplayMetrics());
            item.setTextPaddingLeftAndRight(padding);
        }
    }

    @Override
    public void onClick(View v) {
        // Reads the two tags set on an episode button. The placeholder entry carries
        // total_episode, so it opens the title without a specific sub-episode.
        Intent intent =
                launcherDetailPlay((SearchMovieLongData) v.getTag(R.id.tag_long_info),
                        (SiteEpisode) v.getTag(R.id.episode_site));
        if (intent != null) {
            mContext.startActivity(intent);
        }
    }

    /**
     * Returns null when the item has no sites or when the selected site is null. A site string
     * containing the tested substring opens DetailActivity with the id, type, title and, when the
     * episode's subid parses, a subDetailId. Any other site opens FragmentActivity hosting
     * WebDetailFragment at the episode url or, if there is none, the site url.
     */
    private Intent launcherDetailPlay(SearchMovieLongData data, SiteEpisode subEpisode) {
        Intent intent = null;
        if (data != null && data.sites != null && data.sites.length > 0) {

            SearchMovieLongData.Sites site = data.sites[data.default_site];
            if (site != null) {
                if (site.site.contains("kankan")) {
                    intent = new Intent(mContext, DetailActivity.class);
                    intent.putExtra("id", site.id);
                    intent.putExtra("type", data.type);
                    intent.putExtra("title", data.title);
                    if (subEpisode != null) {
                        try {
                            // Placeholder entries have no sub-episode of their own, so they add no
                            // subDetailId; a subid that fails to parse also leaves it out, because
                            // the exception is swallowed.
                            if (!subEpisode.total_episode) {
                                intent.putExtra("subDetailId",
                                        Integer.valueOf(subEpisode.subid));
                            }
                        } catch (Exception ex) {
                            // exception, do nothing.
                        }
                    }

                    // VIP items also carry a productId extra.
                    if (data.vip == 1) {
                        intent.putExtra("productId", 100);
                    }
                } else {
                    intent = new Intent(mContext, FragmentActivity.class);
                    Bundle b = new Bundle();
                    // An episode url takes precedence; the hasExtra check falls back to the site
                    // url when the episode has none.
                    if (subEpisode != null && subEpisode.url != null) {
                        intent.putExtra("search_web_url", subEpisode.url);
                    }
                    if (!intent.hasExtra("search_web_url")) {
                        intent.putExtra("search_web_url", site.url);
                    }
                    // The Bundle carries only the fragment class name and is merged into the
                    // intent's extras.
                    b.putString("intent_fragment_name",
                            WebDetailFragment.class.getName());
                    intent.putExtras(b);
                }
                // Both branches add the same referer extra.
                intent.putExtra("referer", "102");
            }
        } else {
            // With no sites a short toast is shown and null is returned, so callers start nothing.
            Toast.makeText(mContext, "暂无播放资源", Toast.LENGTH_SHORT).show();
        }
        return intent;
    }
}
