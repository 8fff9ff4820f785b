// Stand-in for the maker's cloud download (lixian.parentco.example) and cloud play
// (yunbo.parentco.example) servers: each user's cloud tasks (catalogue "lixian", by user id, and what a
// test's own call adds), normal files and BT tasks with their files; a task's list by last task id, a BT
// task's files by start; the user's play list (what the app adds, kept for the run) and a file's play
// addresses per quality, the title's media files. The user is the one of the request's cookie; an
// unknown task, BT address or file gets NO_TASK.
package com.quavelio.kankan.stub;

import static com.quavelio.kankan.stub.ContentServer.answer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LixianEndpoints implements ContentServer.Endpoints {

    static final int NOT_LOGGED_IN = 1004, NO_TASK = 404;

    /** Tasks a test's own call added: user id → tasks in the catalogue's form. */
    private static final Map<String, List<JsonObject>> added = new ConcurrentHashMap<String, List<JsonObject>>();

    /** Each user's play list (yunbo): user id → entries {cid, gcid, filesize, src_url}. */
    private static final Map<String, List<JsonObject>> playLists = new ConcurrentHashMap<String, List<JsonObject>>();

    private final ContentServer server;

    LixianEndpoints(ContentServer server) {
        this.server = server;
    }

    /**
     * A test's own call: the user's cloud gets the task, in the catalogue's form: {"id", "name", "title",
     * "episode"} for a title's file, {"id", "name", "files": [{"name", "title", "episode"}]} for a BT task.
     */
    public static void addTask(String userId, String task) {
        added.computeIfAbsent(userId, u -> new CopyOnWriteArrayList<JsonObject>())
                .add(new Gson().fromJson(task, JsonObject.class));
    }

    public static void reset() {
        added.clear();
        playLists.clear();
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (!host.equals("lixian.parentco.example") && !host.equals("yunbo.parentco.example")) {
            return false;
        }
        Map<String, String> q = CoreEndpoints.query(exchange);
        String user = CoreEndpoints.cookie(exchange).get("userid");
        JsonObject body;
        if (user == null || user.isEmpty() || user.equals("0")) {
            body = answer(NOT_LOGGED_IN, "not logged in");
        } else if (path.equals("/tasks")) {
            body = tasks(user, q);
        } else if (path.equals("/subtasks")) {
            body = subtasks(user, q);
        } else if (path.equals("/add")) {
            body = add(user, q);
        } else if (path.equals("/list")) {
            body = page(playLists.getOrDefault(user, new ArrayList<JsonObject>()), q.get("offset"), q);
        } else if (path.equals("/btfiles")) {
            body = btFiles(user, q);
        } else if (path.equals("/play")) {
            body = play(user, q);
        } else {
            return false;
        }
        ContentServer.send(exchange, "application/json", ContentServer.json(body));
        return true;
    }

    /** The user's tasks: the catalogue's, then those a test added. */
    private List<JsonObject> userTasks(String user) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        JsonObject cloud = server.catalogue.getAsJsonObject("lixian");
        if (cloud.has(user)) {
            for (JsonElement e : cloud.getAsJsonArray(user)) {
                all.add(e.getAsJsonObject());
            }
        }
        all.addAll(added.getOrDefault(user, new ArrayList<JsonObject>()));
        return all;
    }

    /** Tasks after the task "last" (0: from the first), at most "count"; BT tasks only when "bt" is true. */
    private JsonObject tasks(String user, Map<String, String> q) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        int start = "0".equals(q.get("last")) ? 0 : -1;
        for (JsonObject t : userTasks(user)) {
            if (!t.has("files") || "true".equals(q.get("bt"))) {
                list.add(task(t));
            }
            if (t.get("id").getAsString().equals(q.get("last"))) {
                start = list.size();
            }
        }
        if (start < 0) {
            return answer(NO_TASK, "no such task");
        }
        return page(list, String.valueOf(start), q);
    }

    /** The BT task's files from "start", at most "count". */
    private JsonObject subtasks(String user, Map<String, String> q) {
        JsonObject bt = null;
        for (JsonObject t : userTasks(user)) {
            if (t.has("files") && t.get("id").getAsString().equals(q.get("task"))) {
                bt = t;
            }
        }
        if (bt == null) {
            return answer(NO_TASK, "no such task");
        }
        List<JsonObject> files = new ArrayList<JsonObject>();
        for (JsonObject f : files(bt)) {
            JsonObject sub = task(f);
            sub.addProperty("url", btUrl(bt));
            files.add(sub);
        }
        return page(files, q.get("start"), q);
    }

    /** The list from the index, at most q's "count" (all when absent), with the total. */
    private static JsonObject page(List<JsonObject> list, String from, Map<String, String> q) {
        int start = Math.max(0, CoreEndpoints.parseInt(from));
        int count = q.containsKey("count") ? CoreEndpoints.parseInt(q.get("count")) : list.size();
        JsonArray page = new JsonArray();
        for (int i = start; i < list.size() && page.size() < count; i++) {
            page.add(list.get(i));
        }
        JsonObject body = answer(0, "");
        body.addProperty("total", list.size());
        body.addProperty("start", start);
        body.add("list", page);
        return body;
    }

    /** A task as the SDK reads it: {id, bt, name, url, gcid, size, class (100: video)}. */
    private JsonObject task(JsonObject t) {
        JsonObject title = t.has("title") ? server.title(t.get("title").getAsInt()) : null;
        JsonObject task = new JsonObject();
        task.addProperty("id", t.get("id").getAsLong());
        task.addProperty("bt", t.has("files"));
        task.addProperty("name", t.get("name").getAsString());
        task.addProperty("url", t.has("files") ? btUrl(t) : title != null ? CoreEndpoints.mediaUrl(title, episode(t), 0,
                CoreEndpoints.profiles(title)[CoreEndpoints.profiles(title).length - 1]) : "");
        task.addProperty("gcid", gcid(t));
        long size = title != null ? CoreEndpoints.MEDIA_BYTES : 0;
        for (JsonObject f : files(t)) {
            size += f.has("title") ? CoreEndpoints.MEDIA_BYTES : 0;
        }
        task.addProperty("size", size);
        task.addProperty("class", title != null ? 100 : 0);
        return task;
    }

    private static List<JsonObject> files(JsonObject t) {
        List<JsonObject> files = new ArrayList<JsonObject>();
        if (t.has("files")) {
            int id = t.get("id").getAsInt() * 100;
            for (JsonElement e : t.getAsJsonArray("files")) {
                JsonObject f = e.getAsJsonObject().deepCopy();
                f.addProperty("id", ++id);
                files.add(f);
            }
        }
        return files;
    }

    private static int episode(JsonObject t) {
        return t.has("episode") ? t.get("episode").getAsInt() : 0;
    }

    private static String btUrl(JsonObject bt) {
        return "magnet:?xt=urn:btih:" + hash("bt/" + bt.get("id").getAsString());
    }

    /** A file's content id: a title's episode, or the name of another file. */
    private static String gcid(JsonObject t) {
        return hash(t.has("title") ? t.get("title").getAsString() + "/" + episode(t) : t.get("name").getAsString());
    }

    private static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%040X", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's file (or BT task's file) with the gcid, or null. */
    private JsonObject file(String user, String gcid) {
        for (JsonObject t : userTasks(user)) {
            List<JsonObject> all = files(t);
            all.add(t);
            for (JsonObject f : all) {
                if (f.has("title") && gcid(f).equals(gcid)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Adds the user's video (gcid, url) to the user's play list, once. */
    private JsonObject add(String user, Map<String, String> q) {
        if (file(user, q.get("gcid")) == null) {
            return answer(NO_TASK, "no such file");
        }
        List<JsonObject> list = playLists.computeIfAbsent(user, u -> new CopyOnWriteArrayList<JsonObject>());
        for (JsonObject v : list) {
            if (v.get("gcid").getAsString().equals(q.get("gcid"))) {
                return answer(0, "");
            }
        }
        JsonObject v = new JsonObject();
        v.addProperty("cid", hash("cid/" + q.get("gcid")));
        v.addProperty("gcid", q.get("gcid"));
        v.addProperty("filesize", CoreEndpoints.MEDIA_BYTES);
        v.addProperty("src_url", q.get("url"));
        list.add(v);
        return answer(0, "");
    }

    /** The files of the user's BT task with the address, as {cid, gcid, filesize, fileindex}. */
    private JsonObject btFiles(String user, Map<String, String> q) {
        for (JsonObject t : userTasks(user)) {
            if (t.has("files") && btUrl(t).equals(q.get("url"))) {
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonObject f : files(t)) {
                    JsonObject s = new JsonObject();
                    s.addProperty("cid", hash("cid/" + gcid(f)));
                    s.addProperty("gcid", gcid(f));
                    s.addProperty("filesize", f.has("title") ? CoreEndpoints.MEDIA_BYTES : 0);
                    s.addProperty("fileindex", list.size());
                    list.add(s);
                }
                return page(list, q.get("offset"), q);
            }
        }
        return answer(NO_TASK, "no such task");
    }

    /** XLYB_PLAYINFO of the user's video file: one address a quality of its title (resolution type = profile - 1). */
    private JsonObject play(String user, Map<String, String> q) {
        JsonObject f = file(user, q.get("gcid"));
        if (f == null) {
            return answer(NO_TASK, "no such file");
        }
        JsonObject title = server.title(f.get("title").getAsInt());
        JsonArray videos = new JsonArray();
        for (int profile : CoreEndpoints.profiles(title)) {
            String url = CoreEndpoints.mediaUrl(title, episode(f), 0, profile);
            JsonObject v = new JsonObject();
            v.addProperty("resolution_type", profile - 1);
            v.addProperty("vod_url", url);
            v.addProperty("gcid", hash(url));
            videos.add(v);
        }
        JsonObject info = new JsonObject();
        info.addProperty("result", 0);
        info.addProperty("state", 0);
        info.add("videoList", videos);
        JsonObject body = answer(0, "");
        body.add("info", info);
        return body;
    }
}
