/*
 * A RadioButton for tabs that draws a thin vertical divider on its right side unless the showLine
 * attribute is false. The constructor reads that attribute first, then builds the divider: the
 * line_hot_tab bitmap is scaled to 1 pixel wide and 20dp tall and set as the right compound
 * drawable. There is only the two-argument constructor, so the button is meant to be inflated from
 * XML.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RadioButton;

import com.quavelio.kankan.R;

public class TabRadioButton extends RadioButton {
	private boolean showLine;

	public TabRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		if (showLine) {
			Drawable drawable = createLineDrawable(context,
					R.drawable.line_hot_tab);
			setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray arrs = context.obtainStyledAttributes(attrs,
				R.styleable.TabRadioButton);
		// Index 0 of the TabRadioButton styleable; when the attribute is absent the default is
		// true, so the divider is shown. recycle() hands the TypedArray back to the system.
		showLine = arrs.getBoolean(0, true);
		arrs.recycle();
	}

	public Drawable createLineDrawable(Context context, int resId) {
		int dip = 20;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 20dp converted to pixels for this screen: at density 3.0 that is 60px.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, dm);
		Bitmap originalLine = BitmapFactory.decodeResource(getResources(),
				resId);
		Bitmap bitmap = scaleBitmap(originalLine, 1, height);
		return new BitmapDrawable(getResources(), bitmap);
	}

	public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
		int height = origin.getHeight();
		int width = origin.getWidth();
		// Scale factors map the source onto the target size: a 4x30 source to 1x60 gives 0.25 and
		// 2.0. The filter flag is false, so pixels are sampled without smoothing.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				false);
		return newBM;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
