/*
 * Callback contract for a Weibo authorization attempt: it reports completion with result values, a
 * cancellation, or an SDK error.
 */
package com.alnolia.phone.login;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 微博授权结果回调
 */
public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
