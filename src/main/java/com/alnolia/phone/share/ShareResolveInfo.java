/*
 * Plain holder of one share target: package, launch info, label and icon.
 */
package com.alnolia.phone.share;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class ShareResolveInfo {
    public ResolveInfo resolveInfo;
    public String packageName;
    public String title;
    public Drawable drawable;

}
