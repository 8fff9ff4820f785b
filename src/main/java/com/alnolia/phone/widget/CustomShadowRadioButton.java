/*
 * A RadioButton that draws a text shadow only while it is checked. The shadow color, x and y
 * offsets and radius come from XML attributes. Every draw resets the shadow: to the configured one
 * when the button is checked and a color was given, otherwise to a zero-radius shadow in the text
 * color.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.quavelio.kankan.R;

public class CustomShadowRadioButton extends RadioButton {

    private ColorStateList shadowColor;
    private float shadowDx, shadowDy;
    private float shadowRadius;


    public CustomShadowRadioButton(Context context) {
        this(context, null);
    }

    public CustomShadowRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomShadowRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * 初始化属性
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomShadowRadioButton,
                defStyle, 0);

        // Only the attributes actually present are visited, so any missing offset or radius stays
        // 0 and a missing color stays null.
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {

                // The case values are positions within the R.styleable.CustomShadowRadioButton
                // array.
                case 0:
                    shadowColor = a.getColorStateList(attr);
                    break;
                case 1:
                    // The offsets and radius are read as plain floats.
                    shadowDx = a.getFloat(attr, 0);
                    break;
                case 2:
                    shadowDy = a.getFloat(attr, 0);
                    break;
                case 3:
                    shadowRadius = a.getFloat(attr, 0);
                    break;

            }
        }
        a.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isChecked() && shadowColor != null) {
            // Only a checked button with a shadow color attribute draws the shadow.
            setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor.getColorForState(
                    getDrawableState(), 0));
        } else {
            // A zero radius draws no shadow, so unchecked buttons show plain text.
            setShadowLayer(0, 0, 0, getTextColors().getColorForState(getDrawableState(), 0));
        }

        super.onDraw(canvas);
    }

}
