/*
 * Top banner overlay whose text is partly recolored and scrolls as a marquee, with separate
 * listeners for a tap on the banner and on its back button. Children are bound only in
 * onFinishInflate, which runs when the view is inflated from an XML layout that contains them.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;

public class KankanBannerView extends RelativeLayout {
    private RelativeLayout bannerLayout;
    private TextView bannerText;

    private ClickCallback clickCallback;
    private BackCallback backCallback;

    public KankanBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KankanBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KankanBannerView(Context context) {
        super(context);
    }

    private void initViews() {
        bannerLayout = (RelativeLayout) findViewById(R.id.layout_banner);
        bannerText = (TextView) findViewById(R.id.tv_banner_info);
        // 设置bannerText红色字体
        SpannableString spannableString = new SpannableString(bannerText.getText());
        spannableString.setSpan(new ForegroundColorSpan(0XFFE41E2C), 12, 16,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        bannerText.setText(spannableString);
        // 设置跑马灯效果
        bannerText.setSelected(true);

        bannerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until setCallback supplies a listener; the back button works
                // the same way through setBackCallback.
                if (clickCallback != null) {
                    clickCallback.onBannerClick();
                }
            }
        });

        findViewById(R.id.layout_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backCallback != null) {
                    backCallback.onBackClick();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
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

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void setCallback(ClickCallback callback) {
        this.clickCallback = callback;
    }

    public void setBackCallback(BackCallback callback) {
        this.backCallback = callback;
    }

    public static interface ClickCallback {
        void onBannerClick();
    }

    public static interface BackCallback {
        void onBackClick();
    }
}
