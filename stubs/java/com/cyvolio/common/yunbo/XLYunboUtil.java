// Stand-in for the maker's cloud-play (yunbo) SDK: asks the cloud (yunbo.parentco.example, the host's
// LixianEndpoints) as the user it was initialised for: adds videos to the user's play list, lists it
// and a BT task's files, and fetches a file's play addresses; answers the listener on the main looper.
// Before init, or with an unreachable cloud, a request answers ERR_UNAVAILABLE.
package com.cyvolio.common.yunbo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cyvolio.common.lixian.XLLixianUtil;
import com.google.gson.Gson;

public class XLYunboUtil {
    /** Status of the requests the cloud cannot serve (not initialised, unreachable). */
    public static final int ERR_UNAVAILABLE = 1;
    static final String SERVER = "http://yunbo.parentco.example";

    private static XLYunboUtil instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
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
        XLYB_ADDVIDEO v = videos[0];
        ask("/add?gcid=" + Uri.encode(v.gcid) + "&name=" + Uri.encode(v.name) + "&url=" + Uri.encode(v.url), listener,
                (status, msg, body) -> listener.OnAddVideo2Favorite(status, msg, opId, videos, userData));
    }

    public synchronized void obtainVideoList(int count, int offset, int type, int order, final Object userData,
            final XLYunboListener listener) {
        final int opId = ++operationId;
        ask("/list?offset=" + offset + "&count=" + count, listener, (status, msg, body) -> listener.OnObtainVideoList(
                status, msg, opId, gson.fromJson(body.get("list"), XLYB_VODINFO[].class), XLLixianUtil.total(body), userData));
    }

    public synchronized void obtainBtSubfileList(final String btUrl, int count, int offset, final Object userData,
            final XLYunboListener listener) {
        ask("/btfiles?url=" + Uri.encode(btUrl) + "&offset=" + offset + "&count=" + count, listener, (status, msg, body) -> {
            XLYB_BTSUBFILE[] files = gson.fromJson(body.get("list"), XLYB_BTSUBFILE[].class);
            listener.OnObtainBtSubfileList(status, msg, files == null ? 0 : files.length, btUrl, files, XLLixianUtil.total(body), userData);
        });
    }

    public synchronized void obtainVideoPlayUrl(final XLYB_REQPLAYINFO request, final Object userData,
            final XLYunboListener listener) {
        final int opId = ++operationId;
        ask("/play?gcid=" + Uri.encode(request.gcid) + "&index=" + request.index + "&vod_type=" + request.vod_type,
                listener, (status, msg, body) -> {
                    XLYB_PLAYINFO info = status != 0 ? null : gson.fromJson(body.get("info"), XLYB_PLAYINFO.class);
                    if (info != null) {
                        info.reqdata = request;
                    }
                    listener.OnObtainVideoPlayUrl(status, msg, opId, info, userData);
                });
    }

    /** GETs the path as the initialised user (cookie userid, sessionid) off the main thread. */
    private void ask(String path, XLYunboListener listener, XLLixianUtil.Answer answer) {
        if (listener == null) {
            return;
        }
        XLYB_INITDATA user = initData;
        XLLixianUtil.get(SERVER + path, user == null ? null : "userid=" + user.userId + "; sessionid=" + user.userSessionId,
                ERR_UNAVAILABLE, handler, answer);
    }
}
