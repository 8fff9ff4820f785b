/*
 * Builds the header row of a recommendation block: a title plus up to three hot-word links with
 * separators. setData fills the row from a block and copies its hot_words array into a list, whose
 * positions 0 to 2 match the three link views. onClick uses the view id to pick a word and hands
 * its action to JumpRouter. setTitle is the other mode: the whole row becomes clickable and can
 * open the hot-game page. applyMargin sizes or hides the spacer above the row.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.settings.JumpRouter;
import com.alnolia.phone.recommed.ui.HotGameWebViewFragment;
import com.alnolia.phone.tab.recommend.info.InfoHotWords;
import com.alnolia.phone.tab.recommend.info.InfoMovieView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class RecommendListItemViewTitle extends LinearLayout implements
        View.OnClickListener {
 
    private Context context;
 
    private InfoMovieView block;
 
    private TextView hotWordText;
 
    private TextView hotWordText1;
 
    private TextView hotWordText2;

    private TextView titleText;

    private TextView separator1;

    private TextView separator2;

    private View marginBg;

    /**
     * onClick ignores taps while this is null, unless showHotGame is set.
     */
    private MainActivity.HomeTabCallback callback;

    private boolean showHotGame;

    /**
     * Rebuilt on every setData; index i feeds the i-th hot-word view and its click.
     */
    private List<InfoHotWords> hotWords;

    public RecommendListItemViewTitle(Context context, MainActivity.HomeTabCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        inflate(context, R.layout.home_video_gridview_title, this);
        initViews();
    }

    private void initViews() {
        marginBg = findViewById(R.id.home_video_titile_margin_bg);
        titleText = (TextView) findViewById(R.id.home_video_gridview_title_tv_title);
        hotWordText = (TextView) findViewById(R.id.home_video_gridview_title_tv_hot_word);
        hotWordText1 = (TextView) findViewById(R.id.home_video_gridview_title_tv_hot_word1);
        hotWordText2 = (TextView) findViewById(R.id.home_video_gridview_title_tv_hot_word2);
        separator1 = (TextView) findViewById(R.id.home_video_gridview_title_tv_separate);
        separator2 = (TextView) findViewById(R.id.home_video_gridview_title_tv_separate1);
        // Gives the spacer the standard block gap until the owner calls applyMargin with real
        // values.
        applyMargin(false,false);
    }

    /**
     * The first block, and any non-empty block, get the same video_block_jiange height. Only a
     * non-first empty block hides the spacer. No branch sets it back to VISIBLE, so a hidden
     * spacer stays hidden on later calls.
     */
    public void applyMargin(boolean isFirstBlock, boolean isEmpty) {
        if (isFirstBlock) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) marginBg.getLayoutParams();
            // getDimension returns pixels as a float; rounding turns, for example, 7.5 into 8.
            params.height = Math.round(context.getResources().getDimension(
                    R.dimen.video_block_jiange));
            marginBg.setLayoutParams(params);
        } else {
            if (!isEmpty) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) marginBg.getLayoutParams();
                params.height = Math.round(context.getResources().getDimension(
                        R.dimen.video_block_jiange));
                marginBg.setLayoutParams(params);
            } else {
                this.marginBg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * block must be non-null because it is dereferenced right away. The title's drawables and
     * click listener are cleared first, so a rebound row does not keep them.
     */
    public void setData(InfoMovieView block) {
        this.block = block;
        titleText.setCompoundDrawables(null, null, null, null);
        titleText.setOnClickListener(null);
        hotWords = new ArrayList<InfoHotWords>();
        // A null hot_words array gives an empty list, which hides all three links below.
        if (this.block.hot_words != null) {
            for (int i = 0; i < this.block.hot_words.length; i++) {
                hotWords.add(this.block.hot_words[i]);
            }
        }
        // count sets how many links appear. With count 2, words 0 and 1 and separator1 are shown,
        // while word 2 and separator2 are GONE.
        int count = hotWords.size();
        if (count > 0) {
            hotWordText.setVisibility(View.VISIBLE);
            String words = hotWords.get(0).words;
            if (!TextUtils.isEmpty(words)) {
            }
            hotWordText.setText(words);
        } else {
            hotWordText.setVisibility(View.GONE);
        }

        if (count > 1) {
            hotWordText1.setVisibility(View.VISIBLE);
            String words = hotWords.get(1).words;
            if (!TextUtils.isEmpty(words)) {
            }
            hotWordText1.setText(words);
            separator1.setVisibility(View.VISIBLE);
        } else {
            hotWordText1.setVisibility(View.GONE);
            separator1.setVisibility(View.GONE);
        }

        if (count > 2) {
            hotWordText2.setVisibility(View.VISIBLE);
            String words = hotWords.get(2).words;
            if (!TextUtils.isEmpty(words)) {
            }
            hotWordText2.setText(words);
            separator2.setVisibility(View.VISIBLE);
        } else {
            hotWordText2.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
        }

        // Listeners go on all three links, even hidden ones, since GONE views receive no taps
        // anyway.
        hotWordText.setOnClickListener(this);
        hotWordText1.setOnClickListener(this);
        hotWordText2.setOnClickListener(this);

        titleText.setText(this.block.block_title);
    }

    /**
     * Does not touch block; with showHotGame a tap on the title row opens the hot-game page.
     */
    public void setTitle(String blockTitle, boolean showHotGame) {
        this.showHotGame = showHotGame;
        hotWordText.setOnClickListener(this);
        // Registering the row itself means a tap outside the word views reaches the default branch
        // of onClick.
        setOnClickListener(this);

        titleText.setText(blockTitle);
    }

    @Override
    public void onClick(View v) {
        // Clicks before setData or without a callback do nothing, which keeps the hotWords lookups
        // below from running on an unset list; a hot-game title (setTitle) has neither.
        if (!showHotGame && (block == null || callback == null)) {
            return;
        }
        // The tapped view's id picks the action. Title taps are consumed with no effect.
        int id = v.getId();
        InfoHotWords words;
        switch (id) {
        case R.id.home_video_gridview_title_tv_hot_word:
            words = hotWords != null ? hotWords.get(0) : null;
            if (words != null) {
                JumpRouter.navigate(words.action, words.action_target, context);
            }
            break;
        case R.id.home_video_gridview_title_tv_hot_word1:
            words = hotWords.get(1);
            if (words != null) {
                JumpRouter.navigate(words.action, words.action_target, context);
            }
            break;
        case R.id.home_video_gridview_title_tv_hot_word2:
            words = hotWords.get(2);
            if (words != null) {
                JumpRouter.navigate(words.action, words.action_target, context);
            }
            break;
        case R.id.home_video_gridview_title_tv_title:
            break;
        // Reached by the row itself. It opens HotGameWebViewFragment in FragmentActivity only when
        // setTitle enabled showHotGame.
        default:
            if (showHotGame) {
                Intent intent = new Intent(context, FragmentActivity.class);
                intent.putExtra("intent_fragment_name",
                        HotGameWebViewFragment.class.getName());
                context.startActivity(intent);
            }
            break;
        }
    }
}
