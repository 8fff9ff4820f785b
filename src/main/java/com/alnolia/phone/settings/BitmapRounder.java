/*
 * Crops a bitmap to its centered square and returns a new ARGB_8888 bitmap of that size where only
 * a filled circle shows source pixels and the rest stays transparent. The shorter side sets the
 * square. The circle is drawn first as an opaque round rectangle whose corner radius is half the
 * side, then the source is painted over it through SRC_IN so it keeps only that circle's area.
 */
package com.alnolia.phone.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapRounder {

    public static Bitmap cropToCircle(Bitmap src){
        int width  = src.getWidth();
        int height = src.getHeight();
        float radius, roundWidth, roundHeight;
        float left, top, right, bottom,dst_left, dst_top, dst_right, dst_bottom;
        // Example for a 100x150 source: the width is shorter, so top = (150 - 100) / 2 = 25, the
        // source window covers rows 25 to 125, and the output is 100x100 with radius 50.
        if (width <= height) {
            roundWidth = width;
            roundHeight = width;
            radius = width / 2;
            left = 0;
            top = (height - width) / 2;
            right = width;
            bottom = top + width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundWidth = height;
            roundHeight = height;
            radius = height / 2;
            left = (width - height) / 2;
            top = 0;
            right = width - left;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src_rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst_rect = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst_rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // SRC_IN keeps source pixels only where the canvas already has alpha, so this must run
        // after the circle is drawn or the whole square would show.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, src_rect, dst_rect, paint);
        return output;
    }
}
