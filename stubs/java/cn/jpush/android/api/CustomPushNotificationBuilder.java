// Stand-in for the JPush SDK: notification style with a custom layout (kept only; the stand-in shows no pushes).
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder extends BasicPushNotificationBuilder {
    public int layoutIconDrawable;

    public final int layout;
    public final int layoutIconId;
    public final int layoutTitleId;
    public final int layoutContentId;

    public CustomPushNotificationBuilder(Context context, int layout, int layoutIconId, int layoutTitleId,
            int layoutContentId) {
        super(context);
        this.layout = layout;
        this.layoutIconId = layoutIconId;
        this.layoutTitleId = layoutTitleId;
        this.layoutContentId = layoutContentId;
    }
}
