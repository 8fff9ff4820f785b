/*
 * Heading shown above the first row of a group. It inflates the grid title layout, hides the
 * hot-word text for good, and setData writes the movie's groupTitle into the title while removing
 * any compound drawables from it.
 */
package com.alnolia.phone.cinema.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.phone.cinema.info.InfoCinemaHomeMovie;
import com.quavelio.kankan.R;

/*******************************************************************************
 * 文件描述：组节点
 *******************************************************************************/
public class CinemaHomeItemGroupView extends LinearLayout {

    private InfoCinemaHomeMovie movie;

    private TextView titleText;
    private TextView hotWordText;

    public CinemaHomeItemGroupView(Context context) {
        super(context);
        inflate(context, R.layout.home_video_gridview_title, this);
        bindViews();
    }

    private void bindViews() {
        titleText = (TextView)findViewById(R.id.home_video_gridview_title_tv_title);
        hotWordText = (TextView)findViewById(R.id.home_video_gridview_title_tv_hot_word);
        // Hidden once here and never shown again by this class.
        hotWordText.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null movie, since the title is read straight from it; updateGroupTitle only
     * calls it with one.
     */
    public void setData(InfoCinemaHomeMovie data) {
        this.movie = data;
        titleText.setText(movie.groupTitle);
        titleText.setCompoundDrawables(null, null, null, null);
    }

}
