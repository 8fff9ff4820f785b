/*
 * A TextView used as an action bar item. Construction gives it horizontal padding, wrap-content
 * action bar layout params centred vertically, and its own click handler. A click is passed to the
 * listener and position given to setListener. setIconResource and setOrder return this so calls
 * can be chained.
 */
package com.alnolia.phone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.quavelio.kankan.R;

public class SmartTopMenuItem extends TextView {

	private int order;
	
	private OnSmartTopMenuItemClickListener listener;
	
	/**
	 * Position reported back on click; it stays 0 until setListener is called.
	 */
	private int position;
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no listener set, a click does nothing.
			if(listener != null){
				listener.onSmartTopMenuItemClick(v, position);
			}
		}
	};
	
	public void setListener(OnSmartTopMenuItemClickListener listener,int position) {
		this.listener = listener;
		this.position = position;
	}

	public SmartTopMenuItem(Context context) {
        super(context);
        initialize(context);
    }

    private SmartTopMenuItem initialize(Context context) {
        
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_1);
        setPadding(padding, 0, padding, 0);
        setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        setOnClickListener(clickListener);
        return this;
    }
    
    public SmartTopMenuItem setIconResource(int resId) {
    	Drawable d = getResources().getDrawable(resId);
    	// setCompoundDrawables draws a drawable only within its bounds, so they are set to its
    	// minimum size first. The icon goes to the left of the text.
    	d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
    	setCompoundDrawables(d, null, null, null);
    	
        return this;
    }
    
    public SmartTopMenuItem setOrder(int order) {
        this.order = order;
        return this;
    }
    
    public void setTextAndColor(CharSequence text, int color){
    	setText(text);
    	setTextColor(color);
    }
    
    public interface OnSmartTopMenuItemClickListener{
    	void onSmartTopMenuItemClick(View clickView,int postion);
    }

}
