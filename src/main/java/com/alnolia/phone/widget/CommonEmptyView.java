/*
 * A placeholder panel for loading, empty and error states, made of a spinner, a notice block with
 * an image and two text lines, and a refresh button. The constructor reads the texts, the image
 * and two default flags from XML attributes, inflates its layout into itself and sets the starting
 * state. After that, callers switch states with the show and hide methods, which only toggle
 * visibility. Only showEmptyNotice and showLoadingPage swap the spinner and the notice block
 * together.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavelio.kankan.R;

public class CommonEmptyView extends LinearLayout {

    private String topText, bottomText;
    private boolean loadingByDefault = true; // show loading indicator(for true) or
                                             // empty view (for false) by default
    private boolean showRefreshByDefault = false;
    private Drawable emptyDrawable;
    private View emptyView;
    private TextView topTextView;
    private TextView bottomTextView;
    private ImageView emptyImageView;
    private ImageButton refreshButton;
    private ProgressBar loadingBar;

    public CommonEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonEmptyView);
        // Attributes are read by their position in R.styleable.CommonEmptyView. A missing text
        // attribute gives null, and the two flags default to loading shown and refresh hidden.
        topText = a.getString(0);
        bottomText = a.getString(1);
        emptyDrawable = a.getDrawable(2);
        loadingByDefault = a.getBoolean(3, true);
        showRefreshByDefault = a.getBoolean(4, false);
        a.recycle();

        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout with this view as the parent, so its children are added directly to
        // this LinearLayout.
        inflater.inflate(R.layout.common_empty_view, this);
        emptyView = (View)findViewById(R.id.common_empty_view_emptyview);
        loadingBar = (ProgressBar)findViewById(R.id.common_empty_view_loading_pb);
        topTextView = (TextView)findViewById(R.id.common_empty_view_top_tv);
        bottomTextView = (TextView)findViewById(R.id.common_empty_view_bottom_tv);
        emptyImageView = (ImageView)findViewById(R.id.common_empty_view_imageview);
        refreshButton = (ImageButton)findViewById(R.id.common_empty_view_bottom_refresh_btn);

        // Replaces the spinner's default indeterminate drawable with an animation resource.
        loadingBar.setIndeterminateDrawable(getResources().getDrawable(
                R.anim.progress_drawable_animation));
        emptyImageView.setImageDrawable(emptyDrawable);

        // Null texts from the attributes leave the lines empty.
        setTopText(topText);
        setBottomText(bottomText);

        // The starting state is either the spinner alone or the notice alone, chosen by the
        // loadingByDefault attribute.
        if (loadingByDefault) {
            showLoadingPage();
        } else {
            showEmptyNotice();
        }
        
        if (showRefreshByDefault) {
            showRefreshButton();
        } else {
            hideRefreshButton();
        }
    }

    /**
     * Unlike showLoadingPage, this leaves the notice block as it is.
     */
    public void showLoadingIndicator() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideLoadingIndicator() {
        loadingBar.setVisibility(GONE);
    }

    /**
     * Hides only the notice block; the spinner keeps its visibility.
     */
    public void hideEmptyNotice() {
        emptyView.setVisibility(GONE);
    }

    public void showEmptyNotice() {
        loadingBar.setVisibility(GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void showLoadingPage() {
        loadingBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(GONE);
    }

    /**
     * Hides the spinner, the notice and the refresh button; callers then show the part they need.
     */
    public void resetViews() {
        loadingBar.setVisibility(GONE);
        emptyView.setVisibility(GONE);
        refreshButton.setVisibility(View.GONE);
    }

    public void setTopText(String string) {
        topTextView.setText(string);
    }

    /**
     * Takes a string resource id, not a literal number to print.
     */
    public void setTopText(int res) {
        topTextView.setText(res);
    }

    public void setBottomText(String string) {
        bottomTextView.setText(string);
    }

    public void setBottomText(int res) {
        bottomTextView.setText(res);
    }

    /**
     * Sets the background behind the image; the image drawable set from the attributes stays in
     * place.
     */
    public void setEmptyBackground(int res) {
        emptyImageView.setBackgroundResource(res);
    }
    
    public void showRefreshButton() {
        refreshButton.setVisibility(View.VISIBLE);
    }
    
    public void hideRefreshButton() {
        refreshButton.setVisibility(View.GONE);
    }
    
    /**
     * Without a listener set here, the refresh button does nothing when tapped.
     */
    public void setRefreshBtnOnClickListener(OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

}
