/*
 * A RelativeLayout for a watermark that can be shown or hidden. No constructor inflates anything;
 * the image child is looked up only after XML inflation finishes, so it is found only when the
 * enclosing layout supplies a child with that id.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavelio.kankan.R;

public class KankanWatermarkView extends RelativeLayout {

    private ImageView watermarkImage;

    public KankanWatermarkView(Context context) {
        super(context);
    }

    public KankanWatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KankanWatermarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void bindViews() {
        watermarkImage = (ImageView) findViewById(R.id.iv_watermark);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only VISIBLE is switched to GONE, so a view that is INVISIBLE stays as it is.
     */
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
    }
}
