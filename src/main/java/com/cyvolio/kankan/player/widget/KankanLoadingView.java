/*
 * A loading overlay with a logo, a line image, a title, a tip and a back area, whose clicks are
 * passed to a registered LoadingBackListener. The child views are looked up in one of two places:
 * after the Context-only constructor inflates the layout into this view, or in onFinishInflate
 * when the view comes from XML. The two- and three-argument constructors inflate nothing
 * themselves. setLoadingStyle and setLoadingDisplayMode act only when their flag changes.
 * setLoadingStyle always picks a small logo, so calling it after setLoadingDisplayMode(true)
 * replaces a large logo.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;

public class KankanLoadingView extends RelativeLayout implements View.OnClickListener {

    public interface LoadingBackListener {
        public void onBack();
    }

    /**
     * Both flags start false, so a first call of setLoadingStyle(false) or
     * setLoadingDisplayMode(false) changes nothing, and the layout's own drawables and colors
     * stay.
     */
    private boolean vipStyle;
    private boolean largeMode;

    private ImageView logoView;
    private ImageView lineView;
    private TextView titleView;
    private TextView tipView;

    private LoadingBackListener backListener;

    public KankanLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KankanLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KankanLoadingView(Context context) {
        super(context);

        // Only this constructor inflates the layout. Inflating with this view as root makes the
        // children its own, which initViews then looks up.
        LayoutInflater.from(getContext()).inflate(
                R.layout.kankan_player_loading_view, this);
        initViews();
    }

    private void initViews() {
        logoView = (ImageView) findViewById(R.id.iv_loading_logo);
        lineView = (ImageView) findViewById(R.id.iv_loading_line);
        titleView = (TextView) findViewById(R.id.tv_loading_title);
        tipView = (TextView) findViewById(R.id.tv_loading_tip);

        // Each click on the back area reaches onClick below, which forwards it to backListener.
        findViewById(R.id.layout_back).setOnClickListener(this);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs when the view is inflated from XML, where the children already exist. The
        // Context-only constructor calls initViews itself instead.
        initViews();
    }

    /**
     * Swaps the logo, the line background and both text colors between the vip and normal
     * resources. The logo chosen here is always a small variant, whatever largeMode holds.
     */
    public void setLoadingStyle(boolean vipStyle) {
        if (this.vipStyle != vipStyle) {
            this.vipStyle = vipStyle;

            if (this.vipStyle) {
                logoView.setImageResource(
                        R.drawable.player_controller_loading_logo_small_vip);
                lineView.setBackgroundResource(
                        R.drawable.player_controller_loading_line_vip);
                titleView.setTextColor(getResources().getColorStateList(
                        R.color.controller_loading_text_title_vip_textcolor));
                tipView.setTextColor(getResources().getColorStateList(
                        R.color.controller_loading_text_tip_vip_textcolor));
            } else {
                logoView.setImageResource(
                        R.drawable.player_controller_loading_logo_small_normal);
                lineView.setBackgroundResource(
                        R.drawable.player_controller_loading_line_normal);
                titleView.setTextColor(getResources().getColorStateList(
                        R.color.controller_loading_text_title_normal_textcolor));
                tipView.setTextColor(getResources().getColorStateList(
                        R.color.controller_loading_text_tip_normal_textcolor));
            }
        }
    }

    /**
     * Changes only the logo. With largeMode true and vipStyle true it picks the large vip logo;
     * with vipStyle false both modes pick the small normal logo.
     */
    public void setLoadingDisplayMode(boolean largeMode) {
        if (this.largeMode != largeMode) {
            this.largeMode = largeMode;

            if (this.largeMode) {
                if (vipStyle) {
                    logoView.setImageResource(
                            R.drawable.player_controller_loading_logo_large_vip);
                } else {
                    logoView.setImageResource(
                            R.drawable.player_controller_loading_logo_small_normal);
                }
            } else {
                if (vipStyle) {
                    logoView.setImageResource(
                            R.drawable.player_controller_loading_logo_small_vip);
                } else {
                    logoView.setImageResource(
                            R.drawable.player_controller_loading_logo_small_normal);
                }
            }
        }
    }

    public void setLoadingTitle(String title) {
        // A null title is shown as empty text.
        if (title == null)
            title = "";

        titleView.setText(title);
    }

    public void setLoadingTip(String tip) {
        // A null tip is shown as empty text.
        if (tip == null)
            tip = "";

        tipView.setText(tip);
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the view's space in the parent layout, and isShowing then reports
            // false.
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_back:
            // With no listener set, a back click has no effect. Clicks from other ids fall to the
            // default case.
            if (backListener != null)
                backListener.onBack();
            break;
        default:
            break;
        }
    }

    /**
     * Passing null removes the listener. Only one listener is kept.
     */
    public void setLoadingBackListener(LoadingBackListener backLinstener) {
        this.backListener = backLinstener;
    }
}
