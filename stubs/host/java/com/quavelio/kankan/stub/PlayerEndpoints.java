// Stand-in for the maker's player servers: the caption list and caption files (i.vod.parentco.example
// subtitle/list), the danmaku comments of a part (point.api.t.alnolia.com danmu_client.json) and their
// upload (backend3.t.vodsite.example point_client.json). Answers from the catalogue's "captions"
// and "danmu" sections; uploaded comments are kept in memory for the run.
package com.quavelio.kankan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PlayerEndpoints implements ContentServer.Endpoints {

    private final ContentServer server;
    /** Comments posted during the run, by part (sub) id. */
    private final Map<String, List<JsonObject>> posted = new HashMap<String, List<JsonObject>>();

    PlayerEndpoints(ContentServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/subtitle/list")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(captionList(query.get("gcid"))));
        } else if (path.startsWith("/subtitle/file/")) {
            byte[] file = captionFile(path.substring("/subtitle/file/".length()));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                ContentServer.send(exchange, "text/plain; charset=utf-8", file);
            }
        } else if (path.equals("/danmu_client.json")) {
            String body = query.get("jsobj") + " =" + danmu(query) + ";";
            ContentServer.send(exchange, "application/javascript", body.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/point_client.json")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(postDanmu(exchange)));
        } else {
            return false;
        }
        return true;
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private JsonArray captions(String gcid) {
        JsonObject all = server.catalogue.getAsJsonObject("captions");
        return gcid != null && all.has(gcid) ? all.getAsJsonArray(gcid) : new JsonArray();
    }

    /** VideoCaptionList: ret 0 and the captions of the file; an unknown gcid gets none. */
    private JsonObject captionList(String gcid) {
        JsonArray list = new JsonArray();
        for (JsonElement e : captions(gcid)) {
            JsonObject c = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("scid", c.get("scid").getAsString());
            item.addProperty("sname", c.get("sname").getAsString());
            item.addProperty("language", c.get("language").getAsString());
            item.addProperty("surl", "http://i.vod.parentco.example/subtitle/file/" + c.get("scid").getAsString()
                    + c.get("sname").getAsString().substring(c.get("sname").getAsString().lastIndexOf('.')));
            list.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("ret", 0);
        body.add("sublist", list);
        return body;
    }

    /** The caption file written out from its cues, as .srt or .ass by the name asked for. */
    private byte[] captionFile(String name) {
        for (Map.Entry<String, JsonElement> files : server.catalogue.getAsJsonObject("captions").entrySet()) {
            for (JsonElement e : files.getValue().getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                if (!name.startsWith(c.get("scid").getAsString() + ".")) {
                    continue;
                }
                StringBuilder out = new StringBuilder();
                boolean ass = name.endsWith(".ass");
                if (ass) {
                    out.append("[Script Info]\r\nScriptType: v4.00+\r\n\r\n[Events]\r\n")
                            .append("Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\r\n");
                }
                int n = 0;
                for (JsonElement cue : c.getAsJsonArray("cues")) {
                    JsonArray q = cue.getAsJsonArray();
                    long start = q.get(0).getAsLong();
                    long end = q.get(1).getAsLong();
                    if (ass) {
                        out.append("Dialogue: 0,").append(time(start, true)).append(',').append(time(end, true))
                                .append(",Default,,0,0,0,,").append(q.get(2).getAsString()).append("\r\n");
                    } else {
                        out.append(++n).append("\r\n").append(time(start, false)).append(" --> ")
                                .append(time(end, false)).append("\r\n").append(q.get(2).getAsString()).append("\r\n\r\n");
                    }
                }
                return out.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String time(long ms, boolean ass) {
        return ass ? String.format("%d:%02d:%02d.%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000 / 10)
                : String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** The comments of a part whose time (ms) falls in the asked window [start, end) in seconds. */
    private synchronized String danmu(Map<String, String> query) {
        String subid = query.get("subid");
        long start;
        long end;
        try {
            start = Long.parseLong(query.get("start")) * 1000;
            end = Long.parseLong(query.get("end")) * 1000;
        } catch (NumberFormatException e) {
            return "{\"status\":400,\"list\":[]}";
        }
        List<JsonObject> all = new ArrayList<JsonObject>();
        JsonObject seeded = server.catalogue.getAsJsonObject("danmu");
        if (subid != null && seeded.has(subid)) {
            for (JsonElement e : seeded.getAsJsonArray(subid)) {
                all.add(e.getAsJsonObject());
            }
        }
        all.addAll(posted.getOrDefault(subid, new ArrayList<JsonObject>()));
        JsonArray list = new JsonArray();
        for (JsonObject d : all) {
            long time = d.get("time").getAsLong();
            if (time >= start && time < end) {
                list.add(d);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("status", 200);
        body.add("list", list);
        return body.toString();
    }

    /** A comment from a signed-in user is kept for its part; without a session the answer is 403. */
    private synchronized JsonObject postDanmu(HttpExchange exchange) throws IOException {
        Map<String, String> form;
        try (InputStream in = exchange.getRequestBody()) {
            form = params(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        form.putAll(params(exchange.getRequestURI().getRawQuery()));
        JsonObject body = new JsonObject();
        if (isEmpty(form.get("sessionid")) || isEmpty(form.get("userid")) || isEmpty(form.get("content"))
                || isEmpty(form.get("subid"))) {
            body.addProperty("status", 403);
            return body;
        }
        JsonObject d = new JsonObject();
        d.addProperty("content", form.get("content"));
        d.addProperty("time", Long.parseLong(form.getOrDefault("time", "0")));
        d.addProperty("userid", form.get("userid"));
        posted.computeIfAbsent(form.get("subid"), k -> new ArrayList<JsonObject>()).add(d);
        body.addProperty("status", 200);
        return body;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
