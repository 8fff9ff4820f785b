// Stand-in for the maker's cloud-play (yunbo) SDK: the stand-in cloud holds no videos, so lists come back empty and adds and play requests fail, on the main looper; no network.
package com.cyvolio.common.yunbo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XLYunboUtil {
    /** Status of the requests the stand-in cloud cannot serve. */
    public static final int ERR_UNAVAILABLE = 1;
    private static final String UNAVAILABLE_MSG = "cloud play is not available";

    private static XLYunboUtil instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private XLYB_INITDATA initData;
    private int operationId;

    public static synchronized XLYunboUtil getInstance() {
        if (instance == null) {
            instance = new XLYunboUtil();
        }
        return instance;
    }

    public synchronized boolean init(Context context, XLYB_INITDATA data) {
        initData = data;
        return true;
    }

    public synchronized void uninit() {
        initData = null;
        handler.removeCallbacksAndMessages(null);
    }

    public synchronized void addVideo2Favorite(final XLYB_ADDVIDEO[] videos, final Object userData,
            final XLYunboListener listener) {
        final int opId = ++operationId;
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.OnAddVideo2Favorite(ERR_UNAVAILABLE, UNAVAILABLE_MSG, opId, videos, userData);
            }
        });
    }

    public synchronized void obtainVideoList(int count, int offset, int type, int order, final Object userData,
            final XLYunboListener listener) {
        final int opId = ++operationId;
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.OnObtainVideoList(0, "", opId, new XLYB_VODINFO[0], 0, userData);
            }
        });
    }

    public synchronized void obtainBtSubfileList(final String btUrl, int count, int offset, final Object userData,
            final XLYunboListener listener) {
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.OnObtainBtSubfileList(0, "", 0, btUrl, new XLYB_BTSUBFILE[0], 0, userData);
            }
        });
    }

    public synchronized void obtainVideoPlayUrl(XLYB_REQPLAYINFO request, final Object userData,
            final XLYunboListener listener) {
        final int opId = ++operationId;
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.OnObtainVideoPlayUrl(ERR_UNAVAILABLE, UNAVAILABLE_MSG, opId, null, userData);
            }
        });
    }

    private void post(XLYunboListener listener, Runnable call) {
        if (listener != null) {
            handler.post(call);
        }
    }
}
