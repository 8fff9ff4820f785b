// Stand-in for the Weibo SDK's SSO handler (obfuscated member names as called): no Weibo client, so every authorization is cancelled on the main looper; no network.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alnolia.phone.login.WeiboAuthListener;
import com.sina.weibo.sdk.auth.a_2;

public class SsoHandler {
    private final Activity activity;
    private final a_2 authInfo;

    public SsoHandler(Activity activity, a_2 authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    /** authorize */
    public void a(final WeiboAuthListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
    }

    /** authorizeCallBack: the stand-in starts no Weibo activity, so there is no result to read. */
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
