/*
 * Header poster page for the cinema home pager, built on the recommend poster view. setData shows
 * the movie's image at the inherited item size and keeps the movie in the inherited data field;
 * onClick reads that field to open the detail screen. initViews makes the inherited VIP image
 * visible.
 */
package com.alnolia.phone.cinema.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.cinema.info.InfoCinemaHomeMovie;
import com.alnolia.phone.tab.recommend.view.RecommendPosterItemView;

/*******************************************************************************
 * 文件描述：首页海报单元View
 *******************************************************************************/
public class CinemaHomePosterItemView extends RecommendPosterItemView implements
    OnClickListener {

    public CinemaHomePosterItemView(Context context) {
        super(context);
    }

    /** 绑定View */
    @Override
    protected void initViews() {
        super.initViews();
        // The VIP image is shown on every poster.
        vipImage.setVisibility(View.VISIBLE);
    }

    /**
     * 绑定首页数据，显示图片
     */
    public void setData(InfoCinemaHomeMovie movie) {
        // A null movie leaves the previous poster and data in place.
        if (movie != null) {
            this.data = movie;
            try {
                ImageLoaderHelper.getImageLoader().displayImage(movie.image, imageView, imageOptions);
            } catch (OutOfMemoryError e) {
                Log.e("ImgLoader", "error = " + e.getMessage());
            }
            // Applied after the load starts, so the image view uses the inherited size whatever
            // the loaded bitmap's size.
            setImageSize(itemWidth, itemHeight, imageView);
        }
    }

    /** 点击事件 */
    @Override
    public void onClick(View v) {
        // Only a home movie opens details; any other data, or none, makes the tap do nothing.
        if (data != null && (data instanceof InfoCinemaHomeMovie)) {
            InfoCinemaHomeMovie homeData = (InfoCinemaHomeMovie) data;
            Intent intent = new Intent(getContext(), DetailActivity.class);
            intent.putExtra("id", (int) homeData.movieId);
            intent.putExtra("title", homeData.title);
            intent.putExtra("type", 1);
            intent.putExtra("productId", 1);
            intent.putExtra("referer", "100");
            // Besides the extras the list cells send, the poster adds other_referer, so the detail
            // screen gets this marker only from the header.
            intent.putExtra("other_referer", "1");
            intent.putExtra(UMengEventUtil.playFromKey, UMengEventUtil.PlayFrom.CHANNEL);
            intent.putExtra(UMengEventUtil.plateNameKey, "");
            getContext().startActivity(intent);
        }
    }

}
