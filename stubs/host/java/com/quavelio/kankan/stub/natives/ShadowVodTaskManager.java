// Stand-in for the native library vodtaskmanager_jni behind VodTaskManager (the device's part,
// through Robolectric): VOD tasks over plain HTTP.
package com.quavelio.kankan.stub.natives;

import com.alnolia.vodtaskmanager.VodTaskManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBinder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@Implements(VodTaskManager.class)
public class ShadowVodTaskManager extends ShadowBinder {

    /** URL of each VOD task by id. */
    private static final Map<Integer, String> tasks = new HashMap<Integer, String>();
    private static int lastId;

    @Implementation
    protected static void loadNativeLibrary() {
    }

    /**
     * The param names the address to play: the play URL itself (as FloatPlayerView passes it) or a
     * JSON object with a "url". Answers {"errcode":0,"taskid":N}, or errcode 1 when it names none.
     */
    @Implementation
    protected String native_createVodTask(String jsonParam) {
        String url = jsonParam;
        if (url != null && url.startsWith("{")) {
            try {
                url = new JSONObject(jsonParam).optString("url", null);
            } catch (JSONException e) {
                url = null;
            }
        }
        JSONObject response = new JSONObject();
        try {
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                synchronized (tasks) {
                    tasks.put(++lastId, url);
                    response.put("errcode", 0).put("taskid", lastId);
                }
            } else {
                response.put("errcode", 1);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response.toString();
    }

    /** 0 when the task was there, -1 otherwise. */
    @Implementation
    protected int native_stopVodTask(int taskId) {
        synchronized (tasks) {
            return tasks.remove(taskId) != null ? 0 : -1;
        }
    }

    /** Reads bytes [offset, offset + readSize) of the task's URL into obuf; the count read, or -1. */
    @Implementation
    protected int native_readVodFile(int taskId, long offset, long readSize, byte[] obuf, long timeout) {
        String url;
        synchronized (tasks) {
            url = tasks.get(taskId);
        }
        if (url == null) {
            return -1;
        }
        if (readSize <= 0) {
            return 0;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) Math.max(0, timeout));
            connection.setReadTimeout((int) Math.max(0, timeout));
            connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + readSize - 1));
            int code = connection.getResponseCode();
            if (code != 206 && !(code == 200 && offset == 0)) {
                return -1;
            }
            InputStream in = connection.getInputStream();
            int count = 0;
            try {
                int n;
                while (count < readSize && (n = in.read(obuf, count, (int) readSize - count)) != -1) {
                    count += n;
                }
            } finally {
                in.close();
            }
            return count;
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (tasks) {
            tasks.clear();
            lastId = 0;
        }
    }
}
