/*
 * Shows one movie cell: a poster image, title, optional subtitle and score, and a VIP icon.
 * bindMovie loads the image through the shared image loader and fills the texts. It also sets a
 * click listener on the cover image that opens the detail screen when AppUtils.hasNeonSupport
 * allows it, or otherwise shows a reused notice dialog. setSize must run before the cell is laid
 * out, since it only changes the image's layout params.
 */
package com.alnolia.phone.cinema.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.cinema.info.InfoCinemaHomeMovie;
import com.alnolia.phone.settings.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

public class CinemaHomeItemChildView extends LinearLayout {

    private ImageView imageView;
    private TextView titleText;
    private TextView scoreText;
    private TextView tipsText;
    private ImageView vipIcon;
    private ViewGroup titleLayout;
    private RelativeLayout maskLayout;
    private ImageView coverImage;

    /**
     * The last movie bound; the click listener reads this field when tapped, so a rebound cell
     * opens its newest movie.
     */
    private InfoCinemaHomeMovie movie;

    /**
     * Built lazily on first need and then reused for each later notice.
     */
    private AlertDialog payDialog;
    private Context context;

    public CinemaHomeItemChildView(Context context) {
        super(context);
        inflate(context, R.layout.recommend_list_item_item, this);
        this.context = context;
        initViews();
    }

    /**
     * Mutates the existing layout params without requesting a layout, so it takes effect the next
     * time the cell is measured, as when it is first added.
     */
    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = null;
        params = imageView.getLayoutParams();
        params.width = width;
        params.height = height;
    }

    /** 绑定控件 */
    protected void initViews() {
        tipsText = (TextView)findViewById(R.id.hot_list_item_item_tv_tips);
        titleLayout = (ViewGroup)findViewById(R.id.hot_list_item_item_rlv_title);
        titleText = (TextView)findViewById(R.id.hot_list_item_item_tv_title);
        scoreText = (TextView)findViewById(R.id.hot_list_item_item_tv_score);
        imageView = (ImageView)findViewById(R.id.hot_list_item_item_iv_image);
        coverImage = (ImageView)findViewById(R.id.hot_list_item_item_iv_image_cover);
        vipIcon = (ImageView)findViewById(R.id.hot_list_item_item_vip);
        maskLayout = (RelativeLayout)findViewById(R.id.hot_list_item_item_rlv_mask);
    }

    /**
     * 绑定影片数据
     */
    public void bindMovie(InfoCinemaHomeMovie movie, DisplayImageOptions options) {
        // A null movie is stored but leaves the old texts and image in place; CinemaHomeItemView
        // hides the cell in that case instead.
        this.movie = movie;
        if (movie != null) {
            try {
                ImageLoaderHelper.getImageLoader().displayImage(this.movie.image,
                        imageView,
                        options);
            } catch (OutOfMemoryError e) {
                // An out-of-memory error while loading is logged and swallowed, so the texts below
                // are still filled.
                Log.e("ImgLoader", "error = " + e.getMessage());
            }
            titleText.setText(this.movie.title);
            // The listener is set again on every bind; it does not capture the movie but reads the
            // field when tapped.
            coverImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetail(CinemaHomeItemChildView.this.movie);
                }
            });

            // 内容信息
            if (!TextUtils.isEmpty(this.movie.subTitle)) {
                tipsText.setText(this.movie.subTitle);
                tipsText.setVisibility(VISIBLE);
            } else {
                tipsText.setVisibility(GONE);
            }

            // 评分信息
            if (!TextUtils.isEmpty(this.movie.score)) {
                scoreText.setText(this.movie.score);
                scoreText.setVisibility(VISIBLE);
            } else {
                scoreText.setVisibility(GONE);
            }

            // 显示VIP
            vipIcon.setVisibility(VISIBLE);
        }
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    private void openDetail(InfoCinemaHomeMovie vod) {
        // Only when this check passes does a tap open the detail screen; otherwise the user sees
        // the notice dialog.
        if (AppUtils.hasNeonSupport()) {
            Intent intent = new Intent(context, DetailActivity.class);
            // DetailActivity receives the movie id as an int, plus fixed type, product and referer
            // values.
            intent.putExtra("id", (int) vod.movieId);
            intent.putExtra("type", 1);
            intent.putExtra("title", vod.title);
            intent.putExtra("productId", 1);
            intent.putExtra("referer", "100");
            intent.putExtra(UMengEventUtil.playFromKey, UMengEventUtil.PlayFrom.CHANNEL);
            intent.putExtra(UMengEventUtil.plateNameKey, "");
            context.startActivity(intent);
        } else {
            showPayDialog();
        }
    }

    private void showPayDialog() {
        if (payDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            payDialog = builder.create();
        }
        // Title and message are set on every show, so the reused dialog always shows the current
        // strings.
        payDialog.setTitle(R.string.tip);
        payDialog.setMessage(context.getResources().getString(R.string.tips_unsurport_for_pay));
        payDialog.show();
    }
}
