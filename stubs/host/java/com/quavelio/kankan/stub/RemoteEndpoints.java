// Stand-in for the maker's remote download box service (remote.example: listPeer, bind, unbind,
// list, createTask, boxSpace; homecloud.remote.parentco.example: pause, start, del): each bound box
// keeps the tasks the app sends it in memory for the run and answers its list, space and task
// operations from them. Boxes are bound to a user (peers, keyed by user id, the signed-in user of the
// request's cookie); a box shows a bind code (a test's own call) that binds it to the user who sends
// it; a pid no user has bound gets an error.
package com.quavelio.kankan.stub;

import static com.quavelio.kankan.stub.ContentServer.answer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteEndpoints implements ContentServer.Endpoints {

    /** A box's storage size; its free space is this less the sizes of its tasks. */
    static final long BOX_BYTES = 500L * 1024 * 1024 * 1024;

    static final int DOWNLOADING = 0, PAUSED = 9;

    /** Bound boxes: user id → (pid → peer). */
    static final Map<String, Map<String, JsonObject>> peers = new ConcurrentHashMap<String, Map<String, JsonObject>>();

    /** Each box's tasks: pid → (task id → task), in the order they were created. */
    private static final Map<String, Map<Long, JsonObject>> tasks = new ConcurrentHashMap<String, Map<Long, JsonObject>>();

    /** Bind codes the boxes show: key → {pid, name, path}. */
    private static final Map<String, String[]> bindCodes = new ConcurrentHashMap<String, String[]>();

    private static long lastTaskId;

    RemoteEndpoints(ContentServer server) {
    }

    /** A test's own call (what binding a box does): the user has the box with the given download path. */
    public static void bind(String userId, String pid, String name, String path) {
        JsonObject peer = new JsonObject();
        peer.addProperty("pid", pid);
        peer.addProperty("name", name);
        peer.addProperty("path_list", path);
        peer.addProperty("online", 1);
        peer.addProperty("lastLoginTime", String.valueOf(System.currentTimeMillis() / 1000));
        peers.computeIfAbsent(userId, u -> new ConcurrentHashMap<String, JsonObject>()).put(pid, peer);
    }

    /** A test's own call (what a box does): the box shows this bind code (in its QR code). */
    public static void showBindCode(String key, String pid, String name, String path) {
        bindCodes.put(key, new String[] {pid, name, path});
    }

    public static void reset() {
        peers.clear();
        bindCodes.clear();
        tasks.clear();
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Map<String, String> q = CoreEndpoints.query(exchange);
        JsonObject body;
        if (host.equals("remote.example")
                && (path.equals("/listPeer") || path.equals("/bind") || path.equals("/unbind"))) {
            String user = user(exchange);
            body = user == null ? answer(1004, "not logged in")
                    : path.equals("/listPeer") ? listPeer(user) : path.equals("/bind") ? bind(user, q) : unbind(user, q);
        } else if (host.equals("remote.example") && path.equals("/list")) {
            body = list(q);
        } else if (host.equals("remote.example") && path.equals("/createTask")) {
            body = createTask(q, form(exchange).get("json"));
        } else if (host.equals("remote.example") && path.equals("/boxSpace")) {
            body = boxSpace(q);
        } else if (host.equals("homecloud.remote.parentco.example")
                && (path.equals("/pause") || path.equals("/start") || path.equals("/del"))) {
            body = operate(q, path.substring(1));
        } else {
            return false;
        }
        ContentServer.send(exchange, "application/json", ContentServer.json(body));
        return true;
    }

    /** The signed-in user of the request's cookie, or null. */
    private static String user(HttpExchange exchange) {
        Map<String, String> c = CoreEndpoints.cookie(exchange);
        String id = c.get("userid");
        String session = c.get("sessionid");
        if (id == null || id.isEmpty() || id.equals("0") || session == null || session.isEmpty()) {
            return null;
        }
        return id;
    }

    /** DevicesListResponse: the user's bound boxes. */
    private static JsonObject listPeer(String user) {
        JsonArray list = new JsonArray();
        for (JsonObject peer : peers.getOrDefault(user, new LinkedHashMap<String, JsonObject>()).values()) {
            list.add(peer);
        }
        JsonObject body = answer(0, "");
        body.add("peerList", list);
        return body;
    }

    /** BindDeviceResponse: the box showing the key is bound to the user (106: no such code; 63: another user's). */
    private static JsonObject bind(String user, Map<String, String> q) {
        String[] box = bindCodes.get(String.valueOf(q.get("key")));
        if (box == null) {
            return answer(106, "bind code expired");
        }
        for (Map.Entry<String, Map<String, JsonObject>> e : peers.entrySet()) {
            if (!e.getKey().equals(user) && e.getValue().containsKey(box[0])) {
                return answer(63, "bound by another user");
            }
        }
        bind(user, box[0], box[1], box[2]);
        JsonObject body = answer(0, "OK");
        body.addProperty("pid", box[0]);
        return body;
    }

    /** RemoteResponse: the user's box is unbound (-2: the user has no such box). */
    private static JsonObject unbind(String user, Map<String, String> q) {
        Map<String, JsonObject> boxes = peers.get(user);
        if (boxes == null || q.get("pid") == null || boxes.remove(q.get("pid")) == null) {
            return answer(-2, "peer not bound");
        }
        return answer(0, "OK");
    }

    private static boolean bound(String pid) {
        for (Map<String, JsonObject> boxes : peers.values()) {
            if (pid != null && boxes.containsKey(pid)) {
                return true;
            }
        }
        return false;
    }

    /** TasksListResponse: the box's tasks from pos, at most number of them. */
    private static JsonObject list(Map<String, String> q) {
        String pid = q.get("pid");
        if (!bound(pid)) {
            return answer(-1, "peer not bound");
        }
        List<JsonObject> all = new ArrayList<JsonObject>(tasks.getOrDefault(pid, new LinkedHashMap<Long, JsonObject>()).values());
        int pos = Math.max(0, CoreEndpoints.parseInt(q.get("pos")));
        int number = CoreEndpoints.parseInt(q.get("number"));
        JsonArray page = new JsonArray();
        int done = 0;
        int downloading = 0;
        for (int i = 0; i < all.size(); i++) {
            JsonObject t = all.get(i);
            if (i >= pos && (number < 0 || page.size() < number)) {
                page.add(t);
            }
            if (t.get("state").getAsInt() == 11) {
                done++;
            } else {
                downloading++;
            }
        }
        JsonObject body = answer(0, "");
        body.add("tasks", page);
        body.addProperty("completeNum", done);
        body.addProperty("dlNum", downloading);
        body.addProperty("recycleNum", 0);
        body.addProperty("serverFailNum", 0);
        return body;
    }

    /** ResTasksInfo: each requested task created in the request's path (a URL already there: 202). */
    private static JsonObject createTask(Map<String, String> q, String json) {
        String pid = q.get("pid");
        if (!bound(pid)) {
            return answer(-1, "peer not bound");
        }
        JsonObject req = json == null ? null : new Gson().fromJson(json, JsonObject.class);
        if (req == null || !req.has("tasks") || !req.get("tasks").isJsonArray()) {
            return answer(-2, "bad request");
        }
        Map<Long, JsonObject> box = tasks.computeIfAbsent(pid, p -> new LinkedHashMap<Long, JsonObject>());
        JsonArray results = new JsonArray();
        synchronized (box) {
            for (JsonElement e : req.getAsJsonArray("tasks")) {
                JsonObject rt = e.getAsJsonObject();
                String url = rt.has("url") ? rt.get("url").getAsString() : "";
                JsonObject res = new JsonObject();
                res.addProperty("url", url);
                res.addProperty("name", rt.has("name") ? rt.get("name").getAsString() : "");
                JsonObject same = null;
                for (JsonObject t : box.values()) {
                    if (t.get("url").getAsString().equals(url)) {
                        same = t;
                    }
                }
                if (same != null) {
                    res.addProperty("result", 202);
                    res.addProperty("id", same.get("id").getAsLong());
                } else {
                    long id = ++lastTaskId;
                    String now = String.valueOf(System.currentTimeMillis() / 1000);
                    JsonObject t = new JsonObject();
                    t.addProperty("id", id);
                    t.addProperty("type", 1);
                    t.addProperty("name", res.get("name").getAsString());
                    t.addProperty("path", req.has("path") ? req.get("path").getAsString() : "");
                    t.addProperty("url", url);
                    t.addProperty("state", DOWNLOADING);
                    t.addProperty("size", rt.has("filesize") ? rt.get("filesize").getAsLong() : 0);
                    t.addProperty("progress", 0);
                    t.addProperty("speed", 0);
                    t.addProperty("failCode", 0);
                    t.addProperty("createTime", now);
                    t.addProperty("completeTime", "0");
                    box.put(id, t);
                    res.addProperty("result", 0);
                    res.addProperty("id", id);
                    res.addProperty("taskid", id);
                }
                results.add(res);
            }
        }
        JsonObject body = answer(0, "");
        body.add("tasks", results);
        return body;
    }

    /** RemainSpaceResponse: each asked path's free space. */
    private static JsonObject boxSpace(Map<String, String> q) {
        String pid = q.get("pid");
        if (!bound(pid)) {
            return answer(-1, "peer not bound");
        }
        long used = 0;
        for (JsonObject t : tasks.getOrDefault(pid, new LinkedHashMap<Long, JsonObject>()).values()) {
            used += t.get("size").getAsLong();
        }
        JsonArray space = new JsonArray();
        for (String p : String.valueOf(q.get("paths")).split(";")) {
            JsonObject s = new JsonObject();
            s.addProperty("path", p);
            s.addProperty("remain", BOX_BYTES - used);
            space.add(s);
        }
        JsonObject body = answer(0, "");
        body.add("space", space);
        return body;
    }

    /** RemoteTaskOperationResponse: pause, start or delete each "id_state" task; an unknown id gets result 1. */
    private static JsonObject operate(Map<String, String> q, String op) {
        String pid = q.get("pid");
        if (!bound(pid)) {
            return answer(-1, "peer not bound");
        }
        Map<Long, JsonObject> box = tasks.computeIfAbsent(pid, p -> new LinkedHashMap<Long, JsonObject>());
        JsonArray results = new JsonArray();
        synchronized (box) {
            for (String item : String.valueOf(q.get("tasks")).split(",")) {
                long id = CoreEndpoints.parseInt(item.split("_")[0]);
                JsonObject t = box.get(id);
                JsonObject res = new JsonObject();
                res.addProperty("id", id);
                res.addProperty("result", t == null ? 1 : 0);
                res.addProperty("msg", t == null ? "no such task" : "");
                if (t != null && op.equals("del")) {
                    box.remove(id);
                } else if (t != null && t.get("state").getAsInt() != 11) {
                    t.addProperty("state", op.equals("pause") ? PAUSED : DOWNLOADING);
                }
                results.add(res);
            }
        }
        JsonObject body = answer(0, "");
        body.add("tasks", results);
        return body;
    }

    /** The form fields of a POST body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
