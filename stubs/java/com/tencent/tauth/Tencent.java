// Stand-in for the QQ connect SDK: QQ is never available, so every authorization ends in onError on the main looper; no network.
package com.tencent.tauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Fragment fragment, String scope, final IUiListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-1, "QQ unavailable", "QQ sign-in is not available"));
            }
        });
    }
}
