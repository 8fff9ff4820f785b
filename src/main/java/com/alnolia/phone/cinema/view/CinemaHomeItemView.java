/*
 * One list row holding an optional group heading and three movie cells, left, middle and right.
 * initViews builds the heading and the three cells into the inflated layout; setChildSize sizes
 * the cells once; bindItem then fills one slot at a time by position. Slot 0 also decides whether
 * the heading shows, so CinemaHomeListAdapter binds slot 0 first for each row.
 */
package com.alnolia.phone.cinema.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.cinema.info.InfoCinemaHomeMovie;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

public class CinemaHomeItemView extends LinearLayout {

    protected Context context;
    protected LinearLayout titleLayout;
    protected CinemaHomeItemGroupView groupView;
    protected LinearLayout childrenLayout;
    protected CinemaHomeItemChildView leftItem;
    protected CinemaHomeItemChildView middleItem;
    protected CinemaHomeItemChildView rightItem;

    public CinemaHomeItemView(Context context) {
        super(context);

        inflate(context, R.layout.recommend_list_item, this);
        this.context = context;
        initViews();
    }

    public void setChildSize(int width, int height) {
        if (leftItem != null) {
            leftItem.setSize(width, height);
        }
        if (middleItem != null) {
            middleItem.setSize(width, height);
        }
        if (rightItem != null) {
            rightItem.setSize(width, height);
        }
    }

    /** 绑定控件 */
    protected void initViews() {

        // 分组标题
        titleLayout = (LinearLayout)findViewById(R.id.hot_list_item_lin_title);
        // The empty listener makes the heading clickable, so taps on it are taken here and do
        // nothing.
        titleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        groupView = new CinemaHomeItemGroupView(context);
        titleLayout.addView(groupView);

        // 电影大图列表（左，中，右）
        childrenLayout = (LinearLayout) findViewById(R.id.hot_list_item_lin);
        // Left and middle share this params object, which carries the horizontal gap on the right;
        // the right cell gets none, so gaps sit only between cells.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = Math.round(context.getResources().getDimension(R.dimen.tab_hot_listview_hspace));
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftItem = new CinemaHomeItemChildView(context);
        middleItem = new CinemaHomeItemChildView(context);
        rightItem = new CinemaHomeItemChildView(context);
        childrenLayout.addView(leftItem, params);
        childrenLayout.addView(middleItem, params);
        childrenLayout.addView(rightItem, rightParams);
    }

    /**
     * The heading shows only when the first slot has a movie and the row starts a group; otherwise
     * it is hidden, which also clears a heading left over in a recycled row.
     */
    private void updateGroupTitle(InfoCinemaHomeMovie movie, boolean isGroupStart) {
        if (movie != null && isGroupStart) {
            if (titleLayout.getVisibility() == View.GONE) {
                groupView.setData(movie);
                titleLayout.setVisibility(View.VISIBLE);
            } else {
                groupView.setData(movie);
            }
        } else {
            if (titleLayout.getVisibility() == View.VISIBLE) {
                titleLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Positions 0 to 2 pick the left, middle and right cell; any other value does nothing. A null
     * movie makes the cell INVISIBLE rather than GONE, so it keeps its space and the filled cells
     * stay in their columns.
     */
    public void bindItem(InfoCinemaHomeMovie movie, int position, boolean isGroupStart) {
        switch (position) {
        case 0:
            // Only slot 0 touches the heading, using its movie's groupTitle.
            updateGroupTitle(movie, isGroupStart);
            if (movie == null) {
                leftItem.setVisibility(View.INVISIBLE);
            } else {
                leftItem.setVisibility(View.VISIBLE);
                leftItem.bindMovie(movie, buildOptions(R.drawable.common_movie_place_holder));
            }
            break;
        case 1:
            if (movie == null) {
                middleItem.setVisibility(View.INVISIBLE);
            } else {
                middleItem.setVisibility(View.VISIBLE);
                middleItem.bindMovie(movie, buildOptions(R.drawable.common_movie_place_holder));
            }
            break;
        case 2:
            if (movie == null) {
                rightItem.setVisibility(View.INVISIBLE);
            } else {
                rightItem.setVisibility(View.VISIBLE);
                rightItem.bindMovie(movie, buildOptions(R.drawable.common_movie_place_holder));
            }
            break;

        default:
            break;
        }
    }

    /************************ ImageLoader BEGIN ******************************/
    public DisplayImageOptions buildOptions(int resId) {
        // Builds a new options object on each call, with the same placeholder for empty links,
        // failed loads and loading.
        return ImageLoaderHelper.getDefaultOptionsBuilder().showImageForEmptyUri(resId)
            .showImageOnFail(resId)
            .showImageOnLoading(resId)
            .build();
    }
    /************************ ImageLoader END ******************************/

}
