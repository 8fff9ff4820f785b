/*
 * Buffering overlay with a spinner and a percentage label, plus show and hide methods that change
 * visibility only when needed. Views built from code inflate their own layout; views from XML bind
 * their children in onFinishInflate.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;

public class KankanBufferingView extends RelativeLayout {
    private ProgressBar progressBar;
    private TextView progressText;

    public KankanBufferingView(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.kankan_player_buffering_view, this);
        initViews();
    }

    public KankanBufferingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KankanBufferingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.pb_buffering);
        progressText = (TextView) findViewById(R.id.tv_buffering);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    public void setBufferingProgress(int percent) {
        // Values outside 0 to 100 are ignored, so the last valid percentage stays on screen.
        if (percent >= 0 && percent <= 100) {
            progressText.setText(percent + "%");
        }
    }

    /** 显示View */
    public void show() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    /** 隐藏View */
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
    }
}
