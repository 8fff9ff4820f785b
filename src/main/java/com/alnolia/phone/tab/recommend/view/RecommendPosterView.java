/*
 * Hosts the top carousel: a ViewPager, a LoopIndicator bound to it, and title and message texts
 * inflated from one layout. The first setAdapter call attaches the adapter to the pager and the
 * indicator. Later calls only notify the stored adapter and ignore the argument passed. Page
 * selection and page-change listeners go through the indicator, not the pager.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.carousel.LoopIndicator;
import com.quavelio.kankan.R;

public class RecommendPosterView extends RelativeLayout {
 
    private PagerAdapter adapter;
 
    private ViewPager pager;
 
    private LoopIndicator indicator;
 
    private TextView titleText;
 
    private TextView msgText;

    public RecommendPosterView(Context context) {
        super(context);
        // Each constructor inflates the same layout, so every field is set before any public
        // method can run.
        initViews();
    }

    public RecommendPosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecommendPosterView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Whatever the path, the carousel then moves to page index 1, not 0.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter = adapter;
            pager.setAdapter(this.adapter);
            indicator.setViewPager(pager);
            indicator.setSnap(true);
        }
        setCurrentItem(1);
    }

    private void initViews() {
        // The layout attaches to this view, so the ids below are looked up among its own children.
        LayoutInflater.from(getContext()).inflate(
                R.layout.recommend_carousel, this, true);

        pager = (ViewPager) findViewById(R.id.hot_carousel_pager);
        indicator = (LoopIndicator) findViewById(R.id.hot_carousel_indicator);
        titleText = (TextView) findViewById(R.id.hot_carousel_txt_title);
        msgText = (TextView) findViewById(R.id.hot_carousel_txt_msg);
    }

    public void setCurrentItem(int item) {
        indicator.setCurrentItem(item);
    }

    /**
     * The listener is registered on the indicator, not directly on the pager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        indicator.setOnPageChangeListener(listener);
    }

    public void setTitle(String text) {
        titleText.setText(text);
    }

    public void setMsg(String text) {
        msgText.setText(text);
    }
}
