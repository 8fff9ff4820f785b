/*
 * Backs a list of movie search results, where each row shows a movie's title, type, score, actors,
 * year and poster from a Movie held in an in-memory list. Callers supply the list through the
 * constructor, then append pages with updateMovieList or replace everything with changeMovieList.
 * Both of those refresh the attached view. getView reuses row views through a ViewHolder and
 * passes the holder and the movie at that position to fillData. fillData formats each field and
 * starts the poster load with the shared placeholder options. Missing text falls back to a
 * localized unknown string through sanitizeString.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.MovieType;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.Movie;
import com.alnolia.util.StringUtils2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchAdapter extends BaseListAdapter {

    private LayoutInflater mInflater;

    /**
     * Backing rows; never null after construction, because a null constructor argument is replaced
     * by a new empty list.
     */
    private List<Movie> mMovieInfoList;

    private Context mContext;

    private String mSearchKey;

    private DisplayImageOptions mOptions;

    /**
     * A non-null list is kept as the same object rather than copied, so later appends and clears
     * here also change the caller's list.
     */
    public SearchAdapter(Context context, ArrayList<Movie> beans) {
        mInflater = LayoutInflater.from(context);
        if (beans != null) {
            mMovieInfoList = beans;
        } else {
            mMovieInfoList = new ArrayList<Movie>();
        }

        mContext = context;

        // One placeholder drawable covers loading, an empty URL and a failed load, so a recycled
        // row shows the placeholder instead of its previous poster while the new one arrives.
        mOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
                .showImageOnLoading(R.drawable.common_movie_place_holder)
                .showImageForEmptyUri(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder).build();

    }

    /**
     * Appends for paging: 20 existing rows plus 20 new ones gives a getCount of 40. A null list is
     * ignored and triggers no refresh.
     */
    public void updateMovieList(List<Movie> beans) {
        if (beans != null) {
            mMovieInfoList.addAll(beans);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces all rows. A null list leaves the current rows in place rather than clearing them.
     */
    public void changeMovieList(List<Movie> beans) {
        if (beans != null) {
            mMovieInfoList.clear();
            mMovieInfoList.addAll(beans);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        if (mMovieInfoList.size() > 0) {
            mMovieInfoList.clear();
        }
    }

    public void setSearchKey(String key) {
        mSearchKey = key;
    }

    @Override
    public int getCount() {
        return mMovieInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Only the upper bound is checked: a position at or past the end gives null instead of
        // throwing.
        return position < mMovieInfoList.size() ? mMovieInfoList.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        Movie info = position < mMovieInfoList.size() ? mMovieInfoList.get(position) : null;
        // Uses the movie's own id when a movie exists at that position, otherwise the position
        // itself.
        return info != null ? info.id : position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        // Inflated without a parent. The ViewHolder stored in the tag saves the six findViewById
        // lookups each time the view is recycled.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.kankan_search_list_item,
                    null);
            holder = new ViewHolder();
            holder.mVideoTitle = (TextView) convertView
                    .findViewById(R.id.video_title_sr);
            holder.mVideoScore = (TextView) convertView
                    .findViewById(R.id.video_score_sr);
            holder.mVideoType = (TextView) convertView
                    .findViewById(R.id.video_type_sr);
            holder.mVideoStar = (TextView) convertView
                    .findViewById(R.id.video_stars_sr);
            holder.mVideoYear = (TextView) convertView
                    .findViewById(R.id.video_years_sr);
            holder.mVideoPoster = (ImageView) convertView
                    .findViewById(R.id.video_poster_sr);
            convertView.setTag(holder);
        } else {
            Object tag = convertView.getTag();
            holder = tag != null && tag instanceof ViewHolder ? (ViewHolder) tag : null;
        }

        fillData(holder, mMovieInfoList.get(position));
        return convertView;
    }

    private void fillData(ViewHolder holder, Movie info) {
        if (info != null) {
            // The title goes through Html.fromHtml, so markup inside it is rendered as styling
            // rather than shown as tags. A null title becomes an empty string.
            String videoTitile = info.title != null ? info.title : "";
            Spanned text = Html.fromHtml(videoTitile);
            holder.mVideoTitle.setText(text);
        
            int videoType = info.type;
            holder.mVideoType.setText(sanitizeString(MovieType.getName(videoType)));
            // Only a positive score is printed, e.g. 8.5 shows as "8.5". Zero or a negative score
            // shows "--".
            holder.mVideoScore
                    .setText(info.score > 0 ? Double.toString(info.score) : "--");

            // The actor list is joined into one string and shown after the movie's actor label and
            // a colon.
            setupTextView(holder.mVideoStar,info.actorName,StringUtils2.join(info.actors),true);
            
            setupTextView(holder.mVideoYear, mContext.getString(R.string.video_year), info.year, true);

            // A poster load that runs out of memory is logged and skipped, so one row's image does
            // not end the whole list.
            try {
                ImageLoaderHelper.getImageLoader().displayImage(info.getPosterUrl(), holder.mVideoPoster, mOptions);
            } catch (OutOfMemoryError e) {
                Log.e("ImgLoader", "error = " + e.getMessage());
            }
        }
    }

    
    /**
     * Writes the label, then the colon resource when the flag is true, then the value. Label and
     * value each fall back to the unknown string when null or empty, so a movie with no actors
     * shows its label, a colon and the unknown text.
     */
    private void setupTextView(TextView textView, String actorName, String actors,
            boolean faq) {
        if (textView != null){
            textView.setVisibility(View.VISIBLE);
            textView.setText(new StringBuilder()
            .append(sanitizeString(actorName))
            .append(faq? mContext.getString(R.string.video_info_colon):"")
            .append(sanitizeString(actors)).toString());
        }
    }
   
    private String sanitizeString(String str) {
        if (str == null || str.equals("")) {
            return mContext.getString(R.string.video_info_unknow);
        } else {
            return str;
        }
    }
    
    private SpannableStringBuilder changeKeyWordColor(String srcString,
            String search) {

        SpannableStringBuilder styledtext = null;
        if (!StringUtils2.isBlank(srcString)) {

            // match case-insensitively, but color the original text
            String lowerSrc = srcString.toLowerCase(Locale.US);
            int pos = lowerSrc.indexOf(search.toLowerCase(Locale.US));
            int len = pos != -1 ? pos + search.length() : -1;

            if (len != -1) {
                styledtext = new SpannableStringBuilder(srcString);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                        mContext.getResources().getColor(R.color.search_key_color));
                styledtext.setSpan(colorSpan, pos, len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return styledtext;
    }

    class ViewHolder {
        TextView mVideoTitle;

        TextView mVideoType;

        TextView mVideoScore;

        TextView mVideoStar;

        TextView mVideoYear;

        ImageView mVideoPoster;
    }

}
