/*
 * Sizes ImageViews so that a given number of them fill a row across the screen width. Each keeps
 * the height-to-width ratio of a pair of dimension resources. computeColumnSize subtracts the list
 * paddings and the gaps between columns from the display width and splits the rest evenly.
 * computeSize derives the height from the ratio and rounds both values. applySize writes the
 * result into the view's existing layout params.
 */
package com.alnolia.phone.tab.recommend;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavelio.kankan.R;

public class ImageSizer {

    private Context context;

    public ImageSizer(Context context) {
        this.context = context;
    }

    public void setThreeColumnSize(ImageView imageview, int wId, int hId) {
        setColumnSize(imageview, wId, hId, 3);
    }

    public void setTwoColumnSize(ImageView imageview, int wId, int hId) {
        setColumnSize(imageview, wId, hId, 2);
    }
    
    public void setColumnSize(ImageView imageview, int wId, int hId, int column) {
        int[] size = computeColumnSize(wId, hId, column);
        applySize(imageview, size[0], size[1]);
    }
    
    /**
     * Integer division is used here. For example, a computed height of 203 becomes 203 + 40 = 243.
     */
    public void setSizeWithExtraHeight(ImageView imageview, int wId, int hId, int column, int extraHeightRatio){
    	int[] size = computeColumnSize(wId, hId, column);
    	int width = size[0];
    	int height = size[1];
    	// the extra height is always a fifth of the computed height
    	height += height/5;
    	
    	applySize(imageview, width, height);
    	

    }
    /**
     * There is one gap fewer than there are columns. Example: a 1080 px display with 30 px
     * paddings on each side, a 20 px gap and 3 columns gives 1080 - 30 - 30 - 40 = 980, or 326.67
     * px per column.
     */
    public int[] computeColumnSize(int wId, int hId, int column) {
        float pxWidth = context.getResources().getDisplayMetrics().widthPixels;
        float leftPadding = context.getResources().getDimension(R.dimen.tab_hot_listview_child_left);
        float rightPadding = context.getResources().getDimension(R.dimen.tab_hot_listview_child_right);
        float margin = context.getResources().getDimension(R.dimen.tab_hot_listview_hspace) * (column - 1);
        float screenWidth = pxWidth - leftPadding - rightPadding - margin;
        float width = screenWidth / column;

        return computeSize(wId, hId, width);
    }

    /**
     * Rounding happens only at the end, so the height is taken from the unrounded width. For
     * example, 326.67 with a ratio of 1.5 gives 490.
     */
    public int[] computeSize(int wId, int hId, float width) {
        float aspectRatio = getAspectRatio(wId, hId);
        float height = width * aspectRatio;

        return new int[] { Math.round(width), Math.round(height) };
    }

    /**
     * Both dimensions are converted to pixels at the same density, so the ratio does not depend on
     * the screen density.
     */
    private float getAspectRatio(int wId, int hId) {
        float width = context.getResources().getDimension(wId);
        float height = context.getResources().getDimension(hId);
        float aspectRatio = height / width;
        
        return aspectRatio;
    }

    /**
     * Edits the params object the view already holds, so the view must have layout params, as it
     * does after inflation. The change is not followed here by setLayoutParams or requestLayout.
     */
    private void applySize(ImageView imageview, int width, int height) {
        ViewGroup.LayoutParams params = imageview.getLayoutParams();
        params.width = width;
        params.height = height;
    }
}
