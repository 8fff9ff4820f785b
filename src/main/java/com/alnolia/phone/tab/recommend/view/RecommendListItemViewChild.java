/*
 * Shows one recommendation tile and handles its tap. setData binds an InfoMovieView: it loads the
 * poster, shows or hides the subtitle, tip, score and VIP icon, toggles the mask, and installs a
 * click listener on the cover image. A tap either hands a non-"play" action to JumpRouter or calls
 * openMovie. openMovie opens the topic screen, the short-video flow, the detail screen, or, for
 * unsupported VIP items, a notice dialog. The movie field written by setData is read again when
 * the tap happens.
 */
package com.alnolia.phone.tab.recommend.view;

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

import com.alnolia.data.MovieType;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.JumpRouter;
import com.alnolia.phone.tab.detail.shortvideoflow.ShortVideoFlowFragment;
import com.alnolia.phone.tab.recommend.info.InfoMovie;
import com.alnolia.phone.tab.recommend.info.InfoMovieView;
import com.alnolia.phone.tab.topic.content.TopicContentFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

/**
 * A fixed-layout tile; the parent sets its poster size and feeds it data, possibly rebinding the
 * same instance to different movies.
 */
public class RecommendListItemViewChild extends LinearLayout {
 
    private Context context;
 
    private ImageView posterImage;
 
    private ImageView coverImage;
 
    private ViewGroup titleLayout;
 
    private TextView subtitleText;
 
    private TextView scoreText;
 
    private TextView tipsText;
 
    private TextView titleText;
 
    /**
     * Built lazily on the first unsupported-VIP tap and reused afterwards, so at most one dialog
     * exists per tile.
     */
    private AlertDialog payDialog;
 
    private ImageView vipIcon;

    private RelativeLayout maskLayout;

    // movie
    private InfoMovie movie;

    public RecommendListItemViewChild(Context context) {
        super(context);
        // Inflation has to come before initViews, because findViewById only finds the children
        // once they are attached to this layout.
        inflate(context, R.layout.recommend_list_item_item, this);
        this.context = context;
        initViews();
    }

    /**
     * Edits the poster's existing layout params in place without calling setLayoutParams, so the
     * new size applies from the poster's next layout pass.
     */
    public void setPosterSize(int width, int height) {
        ViewGroup.LayoutParams lp = posterImage.getLayoutParams();
        lp.height = height;
        lp.width = width;
    }

    protected void initViews() {
        tipsText = (TextView) findViewById(R.id.hot_list_item_item_tv_tips);
        titleLayout = (ViewGroup) findViewById(R.id.hot_list_item_item_rlv_title);
        titleText = (TextView) findViewById(R.id.hot_list_item_item_tv_title);
        subtitleText = (TextView) findViewById(R.id.hot_list_item_item_tv_subtitle);
        scoreText = (TextView) findViewById(R.id.hot_list_item_item_tv_score);
        posterImage = (ImageView) findViewById(R.id.hot_list_item_item_iv_image);
        coverImage = (ImageView) findViewById(R.id.hot_list_item_item_iv_image_cover);
        vipIcon = (ImageView) findViewById(R.id.hot_list_item_item_vip);
        maskLayout = (RelativeLayout) findViewById(R.id.hot_list_item_item_rlv_mask);
    }

    /**
     * A null movieView changes nothing, so the views keep whatever a previous bind left in them.
     */
    public void setData(final InfoMovieView movieView,
            DisplayImageOptions options) {
        movie = movieView;
        if (movie != null) {
            // An OutOfMemoryError while decoding the poster is only logged. Binding of the text
            // fields continues, so the tile still shows its title with the old or placeholder
            // image.
            try{
            	ImageLoaderHelper.getImageLoader().displayImage(movie.poster, posterImage,
                        options);
            }catch(OutOfMemoryError e){
            	Log.e("ImgLoader", "error = " + e.getMessage());
            }
            
            titleText.setText(movie.title);

            // GONE collapses the subtitle's space when it is empty, instead of leaving a blank
            // line.
            if (!TextUtils.isEmpty(movie.subtitle)) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(movie.subtitle);
            } else {
                subtitleText.setVisibility(View.GONE);
            }

            // Replaced on every bind. An empty action or "play" falls through to openMovie; any
            // other non-empty action, with a non-null context, is routed by JumpRouter with the
            // block's target.
            coverImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (movieView != null && movie != null) {
                        if (!TextUtils.isEmpty(movieView.action)
                                && !movieView.action.equals("play")
                                && context != null) {
                            JumpRouter.navigate(movieView.action,
                                    movieView.target, context);
                        } else {
                            openMovie(movie, movieView.block_type);
                        }
                    }
                }
            });
            // The tip text and the mask are shown or hidden together. The mask is hidden with
            // INVISIBLE, so it keeps its layout space.
            if (!TextUtils.isEmpty(movie.kankan_type)) {
                tipsText.setText(movie.kankan_type);
                tipsText.setVisibility(View.VISIBLE);
                showMask();
            } else {
                tipsText.setVisibility(View.GONE);
                hideMask();
            }

            if (!TextUtils.isEmpty(movie.rating)) {
                scoreText.setText(movie.rating);
                scoreText.setVisibility(View.VISIBLE);
            } else {
                scoreText.setVisibility(View.GONE);
            }

            // A productId of 1 or more shows the VIP icon; 0 or a negative value hides it.
            if ((movie.productId > 0)) {
                vipIcon.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setVisibility(View.GONE);
            }
            
            // Only top items touch the title row and the VIP background here. For other items the
            // row keeps whatever visibility hideTitle or an earlier bind gave it.
            if (movie.is_top) {
                if(!TextUtils.isEmpty(movie.title)) {
                    titleLayout.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(movie.title);
                    // A top item with a title gets the big VIP badge; without a title it gets the
                    // regular one.
                    vipIcon.setBackgroundResource(R.drawable.icon_poster_vip_big);
                } else {
                    titleLayout.setVisibility(View.GONE);
                    vipIcon.setBackgroundResource(R.drawable.icon_poster_vip);
                }
                // Runs after the title check, so a top item with an empty title but a subtitle
                // still ends with the row visible.
                if (!TextUtils.isEmpty(movie.subtitle)) {
                	titleLayout.setVisibility(View.VISIBLE);
                	subtitleText.setVisibility(View.VISIBLE);
                	subtitleText.setText(movie.subtitle);
                }
            }
        }
    }

    public void setImageResource(int resId) {
        posterImage.setImageResource(resId);
    }

    public void hideMask() {
        maskLayout.setVisibility(View.INVISIBLE);
    }

    public void showMask() {
        maskLayout.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        titleLayout.setVisibility(View.GONE);
    }

    /**
     * Picks one of three outcomes in order. A topic in a 'Z' block opens TopicContentFragment.
     * Otherwise a non-VIP item, or any item when AppUtils.hasNeonSupport() is true, opens a player
     * screen. Everything else shows the pay notice.
     */
    private void openMovie(InfoMovie movie, char type) {
        InfoMovieView movieView = null;
        if (movie instanceof InfoMovieView) {
            movieView = (InfoMovieView) movie;
        }
        if (type == 'Z' && movie.is_topic) {
            Intent intent = new Intent(context, FragmentActivity.class);
            intent.putExtra("intent_key_topicId", movie.topicid);
            intent.putExtra("intent_key_topic_title", movie.title);
            intent.putExtra("intent_fragment_name",
                    TopicContentFragment.class.getName());
            // movieView is null when a plain InfoMovie is passed in; the block-title extra is then
            // simply omitted.
            if (movieView != null) {
                intent.putExtra("intent_key_topic_list_title",
                        movieView.block_title);
            }
            context.startActivity(intent);
        } else if (!movie.is_vip || AppUtils.hasNeonSupport()) {

            Intent intent = new Intent();

            String idStr = "";
            // 'L' blocks are keyed by movieid; every other block type uses videoid.
            if (type == 'L') {
                idStr = movie.movieid;
            } else {
                idStr = movie.videoid;
            }

            // An id that does not parse, such as "abc", an empty string or null, leaves id at 0
            // instead of throwing.
            int id = 0;
            try {
                id = Integer.parseInt(idStr);
            } catch (NumberFormatException e) {
            }

            intent.putExtra("id", id);
            intent.putExtra("type", movie.type);
            intent.putExtra("title", movie.title);
            intent.putExtra("productId", movie.productId);
            // Short videos open FragmentActivity hosting ShortVideoFlowFragment and also carry the
            // album id and title. All other types go to DetailActivity with only the common
            // extras.
            if (MovieType.isShortVideo(movie.type)) {
                int albumid = movie.albumid;
                String albumTitle = movie.album_title;
                intent.putExtra("albumid", albumid);
                intent.putExtra("album_title", albumTitle);
                intent.setClass(context, FragmentActivity.class);
                intent.putExtra("intent_fragment_name",
                        ShortVideoFlowFragment.class.getName());
            } else {
                intent.setClass(context, DetailActivity.class);
            }
            intent.putExtra("referer", "100");
            intent.putExtra(UMengEventUtil.playFromKey,
                    UMengEventUtil.PlayFrom.HOME);
            //设置板块名
            if (movieView != null) {
                intent.putExtra(UMengEventUtil.plateNameKey, movieView.block_title);
            }
            // Every launch here uses the view's own context, so that context must be able to start
            // activities.
            context.startActivity(intent);
        } else {
            showPayDialog();
        }
    }

    /**
     * Title and message are set again on every show, so the cached dialog always shows the current
     * resources.
     */
    private void showPayDialog() {
        if (payDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            payDialog = builder.create();
        }
        payDialog.setTitle(R.string.tip);
        payDialog.setMessage(context.getResources().getString(
                R.string.tips_unsurport_for_pay));
        payDialog.show();
    }
}
