/*
 * A list row that shows a block header above one to three poster columns, or four app-promotion
 * tiles. The constructor inflates the row layout and then calls initViews, which finds the title
 * and list containers; the column subclasses override initViews to add their child views to
 * listLayout. Adapters then call bindItem for each slot, where bindTitle decides whether the
 * header shows, and call updateChildren to size the posters. Which children exist depends on the
 * subclass, so updateChildren and updatePromoteChildren skip null children.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.tab.channelpromotion.ChannelPromoteListItemViewChild;
import com.alnolia.phone.tab.channelpromotion.ChannelPromoteItem;
import com.alnolia.phone.tab.recommend.info.InfoMovieView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;

public class RecommendListItemView extends LinearLayout {

    protected Context context;
    protected MainActivity.HomeTabCallback callback;

    protected LinearLayout titleLayout;
    protected RecommendListItemViewTitle titleView;
    protected LinearLayout listLayout;

    protected RecommendListItemViewChild firstChildView;
    protected RecommendListItemViewChild secondChildView;
    protected RecommendListItemViewChild thirdChildView;
    protected ChannelPromoteListItemViewChild firstPromoteView;
    protected ChannelPromoteListItemViewChild secondPromoteView;
    protected ChannelPromoteListItemViewChild thirdPromoteView;
    protected ChannelPromoteListItemViewChild fourthPromoteView;

    /**
     * Set and returned as given; no method in this class branches on it.
     */
    private int viewType;

    /**
     * context and callback must be assigned before initViews, because the title view and the
     * subclass children are built from context during that call. Subclass field initializers have
     * not run yet at that point, so a subclass's initViews cannot rely on them.
     */
    public RecommendListItemView(Context context, MainActivity.HomeTabCallback callback) {
        super(context);
        inflate(context, R.layout.recommend_list_item, this);
        this.context = context;
        this.callback = callback;
        initViews();
    }

    /**
     * Passes on whether this row has a title and whether it is the last one; the title view
     * decides the margins.
     */
    public void setTitleState(boolean hasTitle, boolean isLast) {
        titleView.applyMargin(hasTitle, isLast);
    }

    /**
     * Applies one poster size to each column that exists; 1- and 2-column rows leave their later
     * children null, so the checks skip them.
     */
    public void updateChildren(int columnWidth, int posterHeight) {
        if (firstChildView != null) {
            firstChildView.setPosterSize(columnWidth, posterHeight);
        }
        if (secondChildView != null) {
            secondChildView.setPosterSize(columnWidth, posterHeight);
        }
        if (thirdChildView != null) {
            thirdChildView.setPosterSize(columnWidth, posterHeight);
        }
    }

    /**
     * Base setup only: finds the containers and adds the title view. Subclasses call this first,
     * then add their columns to listLayout.
     */
    protected void initViews() {
        titleLayout = (LinearLayout)findViewById(R.id.hot_list_item_lin_title);
        // Swallow clicks on the title bar
        titleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        titleView = new RecommendListItemViewTitle(context, callback);
        titleLayout.addView(titleView);
        listLayout = (LinearLayout)findViewById(R.id.hot_list_item_lin);
    }

    /**
     * Shows the header only for the first row of a block with a non-empty block_title and hides it
     * otherwise. Visibility changes only when it differs, and the data is refreshed in both show
     * cases.
     */
    private void bindTitle(InfoMovieView data, boolean isFirstOfBlock) {
        if (data != null && isFirstOfBlock && !TextUtils.isEmpty(data.block_title)) {
            if (titleLayout.getVisibility() == GONE) {
                titleView.setData(data);
                titleLayout.setVisibility(VISIBLE);
            } else {
                titleView.setData(data);
            }
        } else {
            if (titleLayout.getVisibility() == VISIBLE) {
                titleLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * position encodes both layout and slot. Positions 0-2 are the three columns of a 3-column row
     * with the tall placeholder, 3-4 the two columns of a 2-column row with the short placeholder,
     * and 5 the single column with the big short placeholder. The header is bound only on the
     * first slot of each layout (0, 3, 5). A null item hides its child with INVISIBLE, so the
     * column keeps its width, and positions outside 0-5 are ignored. The slot must exist in this
     * row's subclass; position 4, for example, needs secondChildView.
     */
    public void bindItem(InfoMovieView data, int position, boolean isFirstOfBlock) {
        switch (position) {
        case 0:
            bindTitle(data, isFirstOfBlock);
            if (data == null) {
                firstChildView.setVisibility(INVISIBLE);
            } else {
                firstChildView.setVisibility(VISIBLE);
                firstChildView.setData(data, buildImageOptions(R.drawable.common_movie_place_holder));
            }
            break;
        case 1:
            if (data == null) {
                secondChildView.setVisibility(INVISIBLE);
            } else {
                secondChildView.setVisibility(VISIBLE);
                secondChildView.setData(data, buildImageOptions(R.drawable.common_movie_place_holder));
            }
            break;
        case 2:
            if (data == null) {
                thirdChildView.setVisibility(INVISIBLE);
            } else {
                thirdChildView.setVisibility(VISIBLE);
                thirdChildView.setData(data, buildImageOptions(R.drawable.common_movie_place_holder));
            }
            break;
        case 3:
            bindTitle(data, isFirstOfBlock);
            if (data == null) {
                firstChildView.setVisibility(INVISIBLE);
            } else {
                firstChildView.setVisibility(VISIBLE);
                firstChildView
                    .setData(data, buildImageOptions(R.drawable.common_movie_place_holder_short));
            }
            break;
        case 4:
            if (data == null) {
                secondChildView.setVisibility(INVISIBLE);
            } else {
                secondChildView.setVisibility(VISIBLE);
                secondChildView
                    .setData(data, buildImageOptions(R.drawable.common_movie_place_holder_short));
            }
            break;
        case 5:
            bindTitle(data, isFirstOfBlock);
            if (data == null) {
                firstChildView.setVisibility(INVISIBLE);
            } else {
                firstChildView.setVisibility(VISIBLE);
                firstChildView.setData(data,
                    buildImageOptions(R.drawable.common_movie_place_holder_short_big));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Uses one drawable for an empty URI, a failed load and the loading state, so the same
     * placeholder shows in all three cases; each call builds a new options object.
     */
    public DisplayImageOptions buildImageOptions(int imageRes) {
        return ImageLoaderHelper.getDefaultOptionsBuilder()
            .showImageForEmptyUri(imageRes)
            .showImageOnFail(imageRes)
            .showImageOnLoading(imageRes)
            .build();
    }

    /**
     * Fills the four promotion tiles in list order and shows the app-recommend header. A list that
     * does not have exactly four items is ignored and leaves the row unchanged, and data must not
     * be null.
     */
    public void setData(ArrayList<ChannelPromoteItem> data) {
        if (data.size() != 4) {
            return;
        }
        showAppRecommendTitle();
        firstPromoteView.setVisibility(VISIBLE);
        firstPromoteView.bind(data.get(0),
            buildImageOptions(R.drawable.common_movie_place_holder));
        secondPromoteView.setVisibility(VISIBLE);
        secondPromoteView.bind(data.get(1),
            buildImageOptions(R.drawable.common_movie_place_holder));
        thirdPromoteView.setVisibility(VISIBLE);
        thirdPromoteView.bind(data.get(2),
            buildImageOptions(R.drawable.common_movie_place_holder));
        fourthPromoteView.setVisibility(VISIBLE);
        fourthPromoteView.bind(data.get(3),
            buildImageOptions(R.drawable.common_movie_place_holder));
    }

    /**
     * Sizes the promotion tiles the same way updateChildren sizes the poster columns, skipping any
     * tile that is null.
     */
    public void updatePromoteChildren(int columnWidth, int posterHeight) {
        if (firstPromoteView != null) {
            firstPromoteView.refreshLayout(columnWidth, posterHeight);
        }
        if (secondPromoteView != null) {
            secondPromoteView.refreshLayout(columnWidth, posterHeight);
        }
        if (thirdPromoteView != null) {
            thirdPromoteView.refreshLayout(columnWidth, posterHeight);
        }
        if (fourthPromoteView != null) {
            fourthPromoteView.refreshLayout(columnWidth, posterHeight);
        }
    }

    /**
     * Sets a fixed header text directly, unlike bindTitle, which takes the title from an item.
     */
    private void showAppRecommendTitle() {
        titleView.setTitle("应用推荐", true);
        titleLayout.setVisibility(VISIBLE);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
