/*
 * A WebView that asks for another redraw from inside each onDraw while keepInvalidating is true,
 * so it keeps redrawing continuously; onKeyDown only defers to WebView.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        super(context);
    }
    
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Read on every draw; setting it to false ends the redraw loop after the current frame.
     */
    public boolean keepInvalidating;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(keepInvalidating) {
            invalidate();
        }
        super.onDraw(canvas);
    }
}
