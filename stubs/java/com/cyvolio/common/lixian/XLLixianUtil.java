// Stand-in for the maker's cloud-download (lixian) SDK: asks the cloud (lixian.parentco.example, the
// host's LixianEndpoints) for the tasks of the member SDK's signed-in user and answers the listener on
// the main looper; an unreachable cloud answers error -1.
package com.cyvolio.common.lixian;

import android.os.Handler;
import android.os.Looper;

import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XLLixianUtil {
    static final String SERVER = "http://lixian.parentco.example";

    /** A cloud answer: its rtn and msg, and the whole body. */
    public interface Answer {
        void on(int errorCode, String errorDesc, JsonObject body);
    }

    private static XLLixianUtil instance;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cloud");
        t.setDaemon(true);
        return t;
    });

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized XLLixianUtil getInstance() {
        if (instance == null) {
            instance = new XLLixianUtil();
        }
        return instance;
    }

    public void obtainLixianTasks(long lastTaskId, boolean includeBt, int type, int count, final Object userData,
            final XLLixianListener listener) {
        if (listener == null) {
            return;
        }
        ask("/tasks?last=" + lastTaskId + "&bt=" + includeBt + "&count=" + count, new Answer() {
            @Override
            public void on(int errorCode, String errorDesc, JsonObject body) {
                listener.OnObtainLixianTasks(errorCode, errorDesc, total(body), tasks(body), start(body), userData);
            }
        });
    }

    public void uninit() {
        handler.removeCallbacksAndMessages(null);
    }

    /** GETs the path as the signed-in user (cookie userid, sessionid) off the main thread. */
    void ask(String path, Answer answer) {
        XLUserInfo user = XLUserUtil.getInstance().getCurrentUser();
        String cookie = !user.userIsLogined() ? "" : "userid=" + user.getStringValue(XLUserInfo.USERINFOKEY.UserID)
                + "; sessionid=" + user.getStringValue(XLUserInfo.USERINFOKEY.SessionID);
        get(SERVER + path, cookie, -1, handler, answer);
    }

    /**
     * GETs the address with the cookie off the main thread and answers through the handler; with no
     * cookie (null) or an unreachable cloud the answer is errorCode.
     */
    public static void get(final String url, final String cookie, final int errorCode, final Handler handler,
            final Answer answer) {
        worker.execute(() -> {
            JsonObject body;
            try {
                if (cookie == null) {
                    throw new IllegalStateException("no user");
                }
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("Cookie", cookie);
                try (InputStream in = c.getInputStream()) {
                    body = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
                }
            } catch (Exception e) {
                body = new JsonObject();
                body.addProperty("rtn", errorCode);
                body.addProperty("msg", String.valueOf(e));
            }
            final JsonObject b = body;
            handler.post(() -> answer.on(b.get("rtn").getAsInt(), b.has("msg") ? b.get("msg").getAsString() : "", b));
        });
    }

    /** The answer's total count of items (0 when it has none). */
    public static int total(JsonObject body) {
        return body.has("total") ? body.get("total").getAsInt() : 0;
    }

    static int start(JsonObject body) {
        return body.has("start") ? body.get("start").getAsInt() : 0;
    }

    /** The answer's tasks: {id, bt, name, url, gcid, size, class}. */
    static XLLixianTask[] tasks(JsonObject body) {
        if (!body.has("list")) {
            return new XLLixianTask[0];
        }
        XLLixianTask[] tasks = new XLLixianTask[body.getAsJsonArray("list").size()];
        int i = 0;
        for (JsonElement e : body.getAsJsonArray("list")) {
            JsonObject t = e.getAsJsonObject();
            XLLixianTask task = XLLixianTaskManager.createTask(t.get("id").getAsLong(),
                    t.get("bt").getAsBoolean() ? XLLixianTaskManager.TASK_TYPE_BT : 1);
            XLLixianTask.DetailInfo info = task.getDetailInfo();
            info.taskname = t.get("name").getAsString();
            info.url = t.get("url").getAsString();
            info.gcid = t.get("gcid").getAsString();
            info.filesize = t.get("size").getAsLong();
            info.filetype = new XLLixianTask.FileType(t.get("class").getAsInt());
            tasks[i++] = task;
        }
        return tasks;
    }
}
