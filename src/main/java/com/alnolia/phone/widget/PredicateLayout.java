/*
 * A flow layout that places children left to right and moves a child to a new line when it would
 * reach the parent's width. onMeasure measures each child at its natural size, computes its bounds
 * and stores them in childBounds keyed by the view. onLayout then only applies the stored bounds,
 * so a child is placed only after a measure pass has recorded it. The measured width is the full
 * width from the spec, and the height is the last child's bottom plus the bottom padding.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Hashtable;

public class PredicateLayout extends LinearLayout {

    int currentTop;
    int currentLeft;
    int currentRight;
    int currentBottom;
    /**
     * Used as both the width and the height of default layout params, 1 px each; horizontalGap is
     * the 2 px space between neighbours on a line.
     */
    private final int initialWidth = 1;
    private final int horizontalGap = 2;
    private int lastBottom;
    /**
     * Filled by onMeasure and read by onLayout; each measure pass overwrites the entry for each
     * current child.
     */
    Hashtable<View, ChildBounds> childBounds;
    
    private class ChildBounds {
        int left;
        int top;
        int right;
        int bottom;
    }
    
    public PredicateLayout(Context context) {
        super(context);
        lastBottom = -1;
        childBounds = new Hashtable<View, ChildBounds>();
    }

    public PredicateLayout(Context context, int initialWidth, int horizontalGap) {
        super(context);
        lastBottom = -1;
        childBounds = new Hashtable<View, ChildBounds>();
    }
    
    public PredicateLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        lastBottom = -1;
        childBounds = new Hashtable<View, ChildBounds>();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without layout params get 1x1 px params; onMeasure ignores these anyway,
        // since it measures each child with measure(0, 0).
        return new LayoutParams(initialWidth, initialWidth);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount;
        childCount = this.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View nextChild = this.getChildAt(index);
            ChildBounds nextBound = childBounds.get(nextChild);
            if (nextBound != null) {
                if(lastBottom == -1)
                    lastBottom = nextBound.bottom;
                else if (lastBottom != nextBound.bottom) {
                }

                // Coordinates are those stored by the last onMeasure, relative to this layout.
                nextChild.layout(nextBound.left, nextBound.top, nextBound.right, nextBound.bottom);
                lastBottom = nextBound.bottom;
            }
        }
    }

    /**
     * childIndex is the child's position within its line and index is its position among all
     * children. Left is the left padding plus each earlier child's width plus the gap. With
     * padding 4 and widths 30 and 50, the third child on a line starts at 4 + 30 + 2 + 50 + 2 =
     * 88.
     */
    public int computeLeft(int childIndex, int index) {
        if (childIndex > 0) {
            return computeLeft(childIndex - 1, index - 1)
                    + this.getChildAt(index - 1).getMeasuredWidth() + horizontalGap;
        } else
            return this.getPaddingLeft();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View nextChild;
        int textviewWidth;
        int textviewHeight;
        int childCount;
        int index;
        int lineStartIndex = 0;
        // If the spec size is 0, each child meets the wrap test below and starts a new line.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        childCount = this.getChildCount();

        // The cursor restarts at the top-left on each pass, so earlier passes leave no offset
        // behind.
        this.currentLeft = 0;
        this.currentRight = 0;
        this.currentTop = 0;
        this.currentBottom = 0;

        for (index = 0; index < childCount; index++) {
            nextChild = this.getChildAt(index);
            // A spec of 0 is UNSPECIFIED on both axes, so each child takes its natural size
            // regardless of its layout params.
            nextChild.measure(0, 0);
            textviewWidth = nextChild.getMeasuredWidth();
            textviewHeight = nextChild.getMeasuredHeight();
            
            currentRight += textviewWidth;
            ChildBounds nextBound = new ChildBounds();
            currentLeft = this.computeLeft(index - lineStartIndex, index);
            currentRight = currentLeft + nextChild.getMeasuredWidth();
            // The test uses >=, so a child ending exactly at parentWidth also wraps. Right padding
            // is not subtracted from the width.
            if (currentRight >= parentWidth) {
                // wrap to a new line below the current one
                currentLeft = this.getPaddingLeft();
                currentRight = currentLeft + nextChild.getMeasuredWidth();
                // The next line starts lower by the wrapping child's own height plus 1 px; the
                // heights of the other children on the line above are not consulted.
                currentTop += (textviewHeight + 1);
                lineStartIndex = index;
            }

            currentBottom = currentTop + nextChild.getMeasuredHeight();

            nextBound.left = currentLeft;
            nextBound.top = currentTop;
            nextBound.right = currentRight;
            nextBound.bottom = currentBottom;

            childBounds.put(nextChild, nextBound);
        }

        // With no children, currentBottom stays 0 and the height is just the bottom padding.
        this.setMeasuredDimension(parentWidth, currentBottom + this.getPaddingBottom());
    }
}
