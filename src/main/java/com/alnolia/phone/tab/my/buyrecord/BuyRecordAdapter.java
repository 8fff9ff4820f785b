/*
 * Backs the purchase-record list. The adapter keeps its own Movie list, which setMovies refills in
 * place before asking the list to redraw. getView reuses row views through a tagged ViewHolder and
 * then calls bindView to set the title and a validity line. The validity text depends on
 * validTime, expiresTime and saleTime compared with the current time in seconds, and some of these
 * texts pass through highlightMatches to get colored spans.
 */
package com.alnolia.phone.tab.my.buyrecord;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolia.phone.data.Movie;
import com.alnolia.phone.settings.AppUtils;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Description: 购买记录Adapter类</p>
 */

public class BuyRecordAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Never null after construction. A list passed to the constructor is kept as that same object,
     * so setMovies clears and refills the caller's list rather than a copy.
     */
    private List<Movie> movies;
    private Context context;

    public BuyRecordAdapter(Context context, List<Movie> movies) {
        inflater = LayoutInflater.from(context);
        if (movies != null) {
            this.movies = movies;
        } else {
            this.movies = new ArrayList<Movie>();
        }
        // Kept for reading the strings and colors used by bindView and highlightMatches.
        this.context = context;
    }

    /**
     * A null argument leaves the current rows unchanged. Otherwise the contents are copied into
     * the held list instead of swapping the reference, and then the observers are told to redraw.
     */
    public void setMovies(List<Movie> movies) {
        if (movies != null) {
            this.movies.clear();
            this.movies.addAll(movies);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return movies.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        return position < movies.size() ? movies.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Movie mv = null;
        if (position < movies.size()) {
            mv = (Movie) movies.get(position);
        }
        // Falls back to the position itself when there is no movie at that index, so an id comes
        // back even for an out-of-range position.
        return mv != null ? mv.id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // New rows are inflated without a parent and tagged with their holder, so recycled
            // rows can skip findViewById.
            view = inflater.inflate(R.layout.buy_record_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view
                    .findViewById(R.id.tv_movie_title);
            viewHolder.validityView = (TextView) view
                    .findViewById(R.id.tv_movie_validity);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            Object obj = view.getTag();
            if (obj != null && obj instanceof ViewHolder) {
                viewHolder = (ViewHolder) obj;
            }
        }
        bindView(viewHolder, movies.get(position));
        return view;
    }

    class ViewHolder {
        TextView titleView;
        TextView validityView;
    }

    /**
     * A null movie leaves the row's previous texts in place.
     */
    private void bindView(ViewHolder viewHolder, Movie m) {
        if (m != null) {
            viewHolder.titleView.setText(m.title);
            // 设置影片有效期
            CharSequence validity = "";
            // A validTime of zero or less means no time limit. Otherwise expiresTime picks the
            // case: a negative value means off sale, a positive value is an expiry in epoch
            // seconds, and zero falls through to the sale-time check.
            if (m.validTime > 0) {
                // Whole seconds since the epoch, cast to int to match the int time fields it is
                // compared with.
                final int nowSeconds = (int)(System.currentTimeMillis() / 1000);
                if (m.expiresTime < 0) {
                    validity = context.getString(R.string.out_of_sale);
                } else if (m.expiresTime > 0) {
                    int seconds = m.expiresTime - nowSeconds;

                    if (seconds < 0) {
                        validity = context.getString(R.string.outdate);
                    } else {
                        // 剩余时间按小时向上取整
                        seconds += 3600;
                        // Adding 3600 and then dividing seconds-1 by 3600 rounds the time left up
                        // to whole hours. For example, 3601 s left gives 7200/3600 = 2 hours,
                        // exactly 3600 s gives 1 hour, and 0 s gives 0.
                        int hours = (seconds - 1) / 3600;
                        int days = hours / 24;
                        // Splits the hours into days and remaining hours, e.g. 50 hours becomes 2
                        // days and 2 hours.
                        hours %= 24;
                        validity = String.format(
                                context.getString(R.string.left_validity), days, hours);
                        validity = highlightMatches(validity.toString(), "");
                    }
                } else {
                    // A sale time still in the future shows a payment hint with the formatted sale
                    // date.
                    if (m.saleTime - nowSeconds > 0) {
                        // 需要付款
                        String dateStr = AppUtils.formatDate(m.saleTime);
                        validity = highlightMatches(String.format(
                                context.getString(R.string.pay_tips), dateStr), "");
                    } else {
                        // The validity length is shown in whole days, truncated: 129600 s (1.5
                        // days) shows as 1.
                        int days = m.validTime / 86400;
                        validity = highlightMatches(String.format(
                                context.getString(R.string.validity), days), "");
                    }
                }
            } else {
                validity = context.getString(R.string.time_not_limited);
            }

            viewHolder.validityView.setText(validity);
        }
    }

    /**
     * Treats queryString as a regular expression and puts a color span over each match found in
     * text. The characters of text are returned unchanged; only spans are added.
     */
    private SpannableStringBuilder highlightMatches(String text, String queryString) {
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        Matcher matcher = Pattern.compile(queryString).matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.search_key_color)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
