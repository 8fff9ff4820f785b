// Stand-in for the maker's cloud-play (yunbo) SDK: asks the cloud (yunbo.parentco.example, the host's
// LixianEndpoints) as the user it was initialised for: adds videos to the user's play list, lists it
// and a BT task's files, and fetches a file's play addresses; answers the listener on the main looper.
// Before init, or with an unreachable cloud, a request answers ERR_UNAVAILABLE.
package com.cyvolio.common.yunbo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XLYunboUtil {
    /** Status of the requests the cloud cannot serve (not initialised, unreachable). */
    public static final int ERR_UNAVAILABLE = 1;
    static final String SERVER = "http://yunbo.parentco.example";

    private interface Answer {
        void on(int status, String msg, JsonObject body);
    }

    private static XLYunboUtil instance;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "yunbo");
        t.setDaemon(true);
        return t;
    });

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
                status, msg, opId, gson.fromJson(body.get("list"), XLYB_VODINFO[].class), total(body), userData));
    }

    public synchronized void obtainBtSubfileList(final String btUrl, int count, int offset, final Object userData,
            final XLYunboListener listener) {
        ask("/btfiles?url=" + Uri.encode(btUrl) + "&offset=" + offset + "&count=" + count, listener, (status, msg, body) -> {
            XLYB_BTSUBFILE[] files = gson.fromJson(body.get("list"), XLYB_BTSUBFILE[].class);
            listener.OnObtainBtSubfileList(status, msg, files == null ? 0 : files.length, btUrl, files, total(body), userData);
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

    private static int total(JsonObject body) {
        return body.has("total") ? body.get("total").getAsInt() : 0;
    }

    /** GETs the path as the initialised user (cookie userid, sessionid) off the main thread. */
    private void ask(final String path, XLYunboListener listener, final Answer answer) {
        if (listener == null) {
            return;
        }
        final XLYB_INITDATA user = initData;
        worker.execute(() -> {
            JsonObject body;
            try {
                if (user == null) {
                    throw new IllegalStateException("not initialised");
                }
                HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
                c.setRequestProperty("Cookie", "userid=" + user.userId + "; sessionid=" + user.userSessionId);
                try (InputStream in = c.getInputStream()) {
                    body = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
                }
            } catch (Exception e) {
                body = new JsonObject();
                body.addProperty("rtn", ERR_UNAVAILABLE);
                body.addProperty("msg", String.valueOf(e));
            }
            final JsonObject b = body;
            handler.post(() -> answer.on(b.get("rtn").getAsInt(), b.has("msg") ? b.get("msg").getAsString() : "", b));
        });
    }
}
