/*
 * Shows short toast messages through one shared Toast that is reused across calls, so a new
 * message replaces the text of the last one instead of queuing another.
 */
package com.alnolia.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    public static Toast toast = null;

    public static void showTextRes(Context context, int stringID, int gravity, int xOffset, int yOffset) {
        // getText may return styled text, and toString drops the styling.
        CharSequence text = context.getText(stringID);

        showTextAt(context, text.toString(), gravity, xOffset, yOffset);
    }

    public static void showText(Context context, String str) {
        showTextAt(context, str, Gravity.BOTTOM, 0, 0);
    }

    public static void showTextWithGravity(Context context, String str, int gravity) {
        showTextAt(context, str, gravity, 0, 0);
    }

    public static void showTextAt(Context context, String str, int gravity, int xOffset, int yOffset) {
        // The first call creates the Toast with that call's context, which is kept for all later
        // calls; later calls only change its text and position.
        if (toast != null) {
            toast.setText(str);
        } else {
            toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        }
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

}
