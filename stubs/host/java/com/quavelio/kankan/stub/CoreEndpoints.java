// Stand-in for the maker's title servers: the detail, episode and related-title API (api.php), the
// channel category and list API (common_mobile_list), the episodes' media files, and the VIP user
// info; all computed from the catalogue. VIP state is non-VIP unless a test calls setVip (an ended
// VIP once its date has passed); the info carries the user's balance (AccountEndpoints) and the
// notice (extra) a test's own setExtra gives.
package com.quavelio.kankan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoreEndpoints implements ContentServer.Endpoints {

    static final String MEDIA_HOST = "http://vod.videosite.example";

    /** Size of each media file the server makes up for a part. */
    static final int MEDIA_BYTES = 256 * 1024;

    private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)/(\\d+)/(\\d+)_(\\d+)\\.mp4");

    static final Map<String, String> vipUsers = new ConcurrentHashMap<String, String>();

    /** Users who are VIPs of the parent company's download service (its cloud space): user id → level. */
    static final Map<String, Integer> xlVipUsers = new ConcurrentHashMap<String, Integer>();

    private static final Map<String, JsonObject> extras = new ConcurrentHashMap<String, JsonObject>();

    private final ContentServer server;

    CoreEndpoints(ContentServer server) {
        this.server = server;
    }

    /** A test's own call: the user becomes VIP until the given date (yyyy-MM-dd). */
    public static void setVip(String userId, String expireDate) {
        vipUsers.put(userId, expireDate);
    }

    /** True while the user's VIP end is today or later; a user whose end has passed is an ended VIP. */
    static boolean isVip(String userId) {
        String end = userId != null ? vipUsers.get(userId) : null;
        return end != null && !LocalDate.parse(end).isBefore(LocalDate.now());
    }

    /** A test's own call: the user becomes a VIP of the parent company's download service at the level. */
    public static void setXlVip(String userId, int level) {
        xlVipUsers.put(userId, level);
    }

    /** A test's own call: the user's VIP info carries this notice (VipExtra type 1, 2 or 3). */
    public static void setExtra(String userId, int extraType, String extraMsg) {
        JsonObject extra = new JsonObject();
        extra.addProperty("extraType", extraType);
        extra.addProperty("extraMsg", extraMsg);
        extras.put(userId, extra);
    }

    public static void reset() {
        vipUsers.clear();
        xlVipUsers.clear();
        extras.clear();
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = query(exchange);
        Matcher media = MEDIA.matcher(path);
        if (path.equals("/api.php")) {
            api(exchange, query);
        } else if (path.startsWith("/common_mobile_list/")) {
            Map<String, String> args = pathArgs(path.substring("/common_mobile_list/".length()));
            ContentServer.send(exchange, "application/json",
                    ContentServer.json(envelope("0".equals(args.get("act")) ? category(args.get("type")) : list(args))));
        } else if (path.equals("/mobile/getUserInfo")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(userInfo(exchange, query)));
        } else if (media.matches()) {
            media(exchange, media);
        } else {
            return false;
        }
        return true;
    }

    // ---- api.php ----

    private void api(HttpExchange exchange, Map<String, String> q) throws IOException {
        JsonObject t = server.title(parseInt(q.get("movieid")));
        String mod = String.valueOf(q.get("mod"));
        if (t == null || !(mod.equals("detail") || mod.equals("subdetail") || mod.equals("relate"))) {
            // the real API answers an unknown id with an empty body
            ContentServer.send(exchange, "application/json", new byte[0]);
            return;
        }
        JsonObject body = mod.equals("detail") ? detail(t) : mod.equals("subdetail") ? episodes(t) : related(t);
        ContentServer.send(exchange, "application/json", ContentServer.json(body));
    }

    static boolean isShort(JsonObject t) {
        int type = t.get("type").getAsInt();
        return type >= 101 && type <= 106;
    }

    private static int episodeCount(JsonObject t) {
        return t.has("episodes") ? t.get("episodes").getAsInt() : 1;
    }

    private static int partCount(JsonObject t) {
        return t.has("parts") ? t.get("parts").getAsInt() : 1;
    }

    static int[] profiles(JsonObject t) {
        if (!t.has("profiles")) {
            return new int[] {1, 2, 3};
        }
        JsonArray a = t.getAsJsonArray("profiles");
        int[] p = new int[a.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = a.get(i).getAsInt();
        }
        return p;
    }

    private static int seconds(JsonObject t) {
        return t.has("seconds") ? t.get("seconds").getAsInt() : 600;
    }

    static String mediaUrl(JsonObject t, int episode, int part, int profile) {
        return MEDIA_HOST + "/media/" + t.get("id").getAsInt() + "/" + episode + "/" + part + "_" + profile + ".mp4";
    }

    private static JsonArray strings(JsonObject t, String key) {
        return t.has(key) ? t.getAsJsonArray(key) : new JsonArray();
    }

    /** Movie: the title's detail; a short video carries its play addresses in flvs. */
    private JsonObject detail(JsonObject t) {
        JsonObject m = server.movie(t);
        int count = episodeCount(t);
        m.addProperty("id", t.get("id").getAsInt());
        m.addProperty("score", t.get("rating").getAsDouble());
        m.addProperty("label", t.get("subtitle").getAsString());
        m.addProperty("year", t.has("year") ? t.get("year").getAsString() : "");
        m.addProperty("area", t.has("area") ? t.get("area").getAsString() : "");
        m.add("actors", strings(t, "actors"));
        m.addProperty("actorName", "主演");
        m.add("directors", strings(t, "directors"));
        m.addProperty("directorName", "导演");
        m.addProperty("intro", t.has("intro") ? t.get("intro").getAsString() : t.get("subtitle").getAsString());
        m.addProperty("episodeCount", count);
        m.addProperty("totalEpisodeCount", count);
        int type = t.get("type").getAsInt();
        m.addProperty("displayType2", type == 2 || type == 4 ? 1 : 0);
        m.addProperty("movie_type", type);
        if (t.has("finished")) {
            m.addProperty("isFinished", t.get("finished").getAsBoolean() ? 1 : 0);
        }
        m.addProperty("can_be_downloaded", "1");
        m.addProperty("downloadable", true);
        m.addProperty("play_times", String.valueOf(t.get("id").getAsInt() * 37));
        if (isShort(t)) {
            m.addProperty("movie_id", t.get("id").getAsString());
            m.add("flvs", flv(t));
        }
        return m;
    }

    JsonObject flv(JsonObject t) {
        JsonObject f = new JsonObject();
        f.addProperty("movie_id", t.get("id").getAsString());
        f.addProperty("movie_type", t.get("type").getAsInt());
        f.addProperty("has_mp4", 1);
        f.addProperty("movie_length", String.valueOf(seconds(t)));
        f.addProperty("episode_title", t.get("title").getAsString());
        f.addProperty("episode_index", 0);
        f.addProperty("can_be_downloaded", "1");
        f.addProperty("playtimes", String.valueOf(t.get("id").getAsInt() * 37));
        f.addProperty("img", server.movie(t).get("poster").getAsString());
        JsonArray urls = new JsonArray();
        for (int profile : profiles(t)) {
            JsonObject u = new JsonObject();
            u.addProperty("url_play", mediaUrl(t, 0, 0, profile));
            u.addProperty("display_level", profile);
            urls.add(u);
        }
        f.add("urls", urls);
        return f;
    }

    /** EpisodeList: each episode with its parts, each part in each of the title's profiles. */
    private JsonObject episodes(JsonObject t) {
        int type = t.get("type").getAsInt();
        JsonObject list = new JsonObject();
        list.addProperty("id", t.get("id").getAsInt());
        list.addProperty("type", type);
        list.addProperty("displayType2", type == 2 || type == 4 ? 1 : 0);
        list.addProperty("productId", t.get("id").getAsInt());
        list.addProperty("title", t.get("title").getAsString());
        list.addProperty("label", t.get("subtitle").getAsString());
        list.addProperty("posterUrl", server.movie(t).get("poster").getAsString());
        list.addProperty("score", t.get("rating").getAsDouble());
        list.addProperty("downloadable", true);
        JsonArray episodes = new JsonArray();
        for (int i = 0; i < episodeCount(t); i++) {
            String title = episodeCount(t) == 1 ? t.get("title").getAsString() : "第" + (i + 1) + "集";
            episodes.add(episode(t, i, i, title, partCount(t)));
        }
        list.add("episodes", episodes);
        // trailers (ph_episodes): one part each, their files numbered after the episodes
        JsonArray trailers = trailers(t);
        if (trailers.size() > 0) {
            JsonArray ph = new JsonArray();
            for (int i = 0; i < trailers.size(); i++) {
                ph.add(episode(t, i, episodeCount(t) + i, trailers.get(i).getAsString(), 1));
            }
            list.add("ph_episodes", ph);
        }
        return list;
    }

    private JsonArray trailers(JsonObject t) {
        JsonObject all = server.catalogue.getAsJsonObject("trailers");
        return all != null && all.has(t.get("id").getAsString()) ? all.getAsJsonArray(t.get("id").getAsString()) : new JsonArray();
    }

    /** Episode: index i, its parts served as media file number {@code file}. */
    private JsonObject episode(JsonObject t, int i, int file, String title, int parts) {
        int partSeconds = seconds(t) / parts;
        JsonObject e = new JsonObject();
        e.addProperty("index", i);
        e.addProperty("title", title);
        e.addProperty("label", String.valueOf(i + 1));
        e.addProperty("advance", "false");
        e.addProperty("img", server.movie(t).get("poster").getAsString());
        e.addProperty("movie_length", String.valueOf(seconds(t)));
        JsonArray ps = new JsonArray();
        for (int p = 0; p < parts; p++) {
            JsonObject part = new JsonObject();
            part.addProperty("id", t.get("id").getAsInt() * 1000 + file * 10 + p);
            part.addProperty("index", p);
            JsonArray urls = new JsonArray();
            for (int profile : profiles(t)) {
                JsonObject u = new JsonObject();
                u.addProperty("url", mediaUrl(t, file, p, profile));
                u.addProperty("profile", profile);
                u.addProperty("play_length", partSeconds);
                urls.add(u);
            }
            part.add("urls", urls);
            ps.add(part);
        }
        e.add("parts", ps);
        return e;
    }

    /** RecommendResponse: the other titles of the same channel (short videos as flvs, the video first). */
    private JsonObject related(JsonObject t) {
        JsonArray items = new JsonArray();
        JsonArray actorItems = new JsonArray();
        JsonArray flvs = new JsonArray();
        if (isShort(t)) {
            // a short video's list starts with the video itself
            flvs.add(flv(t));
        }
        for (JsonObject other : server.titles()) {
            if (other == t || !other.get("channel").getAsString().equals(t.get("channel").getAsString())) {
                continue;
            }
            if (isShort(t)) {
                flvs.add(flv(other));
            } else {
                items.add(detail(other));
                for (JsonElement actor : strings(other, "actors")) {
                    if (strings(t, "actors").contains(actor)) {
                        actorItems.add(detail(other));
                        break;
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("actor_items", actorItems);
        data.add("director_items", new JsonArray());
        JsonObject body = new JsonObject();
        body.addProperty("id", t.get("id").getAsInt());
        body.addProperty("movie_id", t.get("id").getAsString());
        body.addProperty("title", t.get("title").getAsString());
        body.addProperty("total_count", isShort(t) ? flvs.size() : items.size());
        body.addProperty("page", 1);
        body.add("data", data);
        body.add("flvs", flvs);
        return body;
    }

    // ---- common_mobile_list ----

    private static final String[][] ORDERS = {{"rating", "评分最高"}, {"update", "最近更新"}, {"hits", "最多播放"}};

    private static final String[][] FILTERS = {{"genre", "类型"}, {"area", "地区"}, {"year", "年代"}};

    /** Category: the orders, and one filter a field with the values the channel's titles have. */
    private JsonObject category(String type) {
        JsonObject orders = filter("sort", "排序", new ArrayList<String[]>(List.of(ORDERS)));
        JsonArray filters = new JsonArray();
        for (String[] f : FILTERS) {
            Set<String> found = new LinkedHashSet<String>();
            for (JsonObject t : channelTitles(type)) {
                if (t.has(f[0])) {
                    found.add(t.get(f[0]).getAsString());
                }
            }
            List<String[]> values = new ArrayList<String[]>();
            values.add(new String[] {"_ALL_", "全部"});
            for (String v : found) {
                values.add(new String[] {v, v});
            }
            filters.add(filter(f[0], f[1], values));
        }
        JsonObject c = new JsonObject();
        c.addProperty("pageLinkTemplate", "");
        c.add("orders", orders);
        c.add("filters", filters);
        return c;
    }

    private static JsonObject filter(String name, String label, List<String[]> values) {
        JsonArray vs = new JsonArray();
        for (int i = 0; i < values.size(); i++) {
            JsonObject v = new JsonObject();
            v.addProperty("value", values.get(i)[0]);
            v.addProperty("label", values.get(i)[1]);
            v.addProperty("defaults", i == 0);
            vs.add(v);
        }
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("label", label);
        f.addProperty("canSelected", true);
        f.add("values", vs);
        return f;
    }

    /** MovieList: the channel's titles that pass the filters, in the order asked, one page of them. */
    private JsonObject list(Map<String, String> args) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject t : channelTitles(args.get("type"))) {
            boolean keep = true;
            for (String[] f : FILTERS) {
                String want = args.get(f[0]);
                if (want != null && !want.equals("_ALL_") && !(t.has(f[0]) && want.equals(t.get(f[0]).getAsString()))) {
                    keep = false;
                }
            }
            if (keep) {
                found.add(t);
            }
        }
        String sort = args.getOrDefault("sort", "rating");
        Comparator<JsonObject> order = sort.equals("update")
                ? Comparator.comparingInt((JsonObject t) -> t.get("id").getAsInt()).reversed()
                : sort.equals("hits") ? Comparator.comparingInt((JsonObject t) -> t.get("id").getAsInt() * 37 % 101).reversed()
                : Comparator.comparingDouble((JsonObject t) -> t.get("rating").getAsDouble()).reversed();
        found.sort(order);
        int page = Math.max(1, parseInt(args.getOrDefault("page", "1")));
        int perNum = Math.max(1, parseInt(args.getOrDefault("pernum", "20")));
        int from = Math.min(found.size(), (page - 1) * perNum);
        int to = Math.min(found.size(), from + perNum);
        JsonArray items = new JsonArray();
        for (JsonObject t : found.subList(from, to)) {
            items.add(detail(t));
        }
        JsonObject list = new JsonObject();
        list.addProperty("pageIndex", page);
        list.addProperty("itemsPerPage", perNum);
        list.addProperty("totalItems", items.size());
        list.addProperty("totalPages", (found.size() + perNum - 1) / perNum);
        list.add("items", items);
        return list;
    }

    private List<JsonObject> channelTitles(String type) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject t : server.titles()) {
            if (t.get("channel").getAsString().equals(type)) {
                list.add(t);
            }
        }
        return list;
    }

    static JsonObject envelope(JsonObject data) {
        JsonObject error = new JsonObject();
        error.addProperty("code", 0);
        JsonObject body = new JsonObject();
        body.addProperty("rtn", 0);
        body.addProperty("apiVersion", "1.0");
        body.add("error", error);
        body.add("data", data);
        return body;
    }

    // ---- getUserInfo ----

    /**
     * VipInfo for the user of the cookie: type 1 while the user's VIP end has not passed, else 0;
     * growth (what VIP time earned) is above 0 for anyone who has been a VIP, so a user whose end
     * has passed reads as an ended VIP; balance in cents.
     */
    private static JsonObject userInfo(HttpExchange exchange, Map<String, String> q) {
        String userId = cookie(exchange).getOrDefault("userid", q.get("userid"));
        JsonObject body = new JsonObject();
        if (userId == null || userId.isEmpty() || userId.equals("0")) {
            body.addProperty("rtn", 11);
            return body;
        }
        String expire = vipUsers.get(userId);
        JsonObject data = new JsonObject();
        data.addProperty("userId", userId);
        data.addProperty("type", isVip(userId) ? 1 : 0);
        data.addProperty("vipLevel", expire != null ? 1 : 0);
        data.addProperty("expireDate", expire != null ? expire : "");
        data.addProperty("growth", expire != null ? 1 : 0);
        data.addProperty("startDate", "");
        data.addProperty("currentTime", String.valueOf(System.currentTimeMillis() / 1000));
        data.addProperty("isXlVip", xlVipUsers.containsKey(userId) ? 1 : 0);
        data.addProperty("xlVipLevel", xlVipUsers.getOrDefault(userId, 0));
        data.addProperty("balance", AccountEndpoints.balances.getOrDefault(userId, 0));
        if (extras.containsKey(userId)) {
            data.add("extra", extras.get(userId));
        }
        body.addProperty("rtn", 0);
        body.add("data", data);
        return body;
    }

    // ---- media ----

    /** The part's file: made-up bytes of a fixed size, with range requests as a file server does. */
    private void media(HttpExchange exchange, Matcher m) throws IOException {
        JsonObject t = server.title(Integer.parseInt(m.group(1)));
        int episode = Integer.parseInt(m.group(2));
        int part = Integer.parseInt(m.group(3));
        int profile = Integer.parseInt(m.group(4));
        boolean known = t != null && (episode < episodeCount(t) && part < partCount(t)
                || episode < episodeCount(t) + trailers(t).size() && part == 0);
        if (known) {
            known = false;
            for (int p : profiles(t)) {
                known |= p == profile;
            }
        }
        if (!known) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long from = 0;
        long to = MEDIA_BYTES - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            // Read against the HTTP range rules (RFC 7233), two cases differ in this stub. A
            // suffix range asks for the last bytes in HTTP, but here "bytes=-500" splits to ["",
            // "500"], giving bytes 0 to 500 (501 bytes) with Content-Range "bytes 0-500/262144". A
            // start past the end, which HTTP answers with 416, gives a 206 with an empty body
            // here.
            String[] r = range.substring(6).split("-", -1);
            from = r[0].isEmpty() ? 0 : Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(r[1]));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + MEDIA_BYTES);
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = Math.max(0, to - from + 1);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : length);
        if (head) {
            exchange.close();
            return;
        }
        int seed = m.group(0).hashCode();
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] buf = new byte[8192];
            for (long pos = from; pos <= to; ) {
                int n = (int) Math.min(buf.length, to - pos + 1);
                for (int i = 0; i < n; i++) {
                    buf[i] = (byte) ((pos + i) * 31 + seed);
                }
                out.write(buf, 0, n);
                pos += n;
            }
        }
    }

    // ---- request parts ----

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    q.put(k, v);
                }
            }
        }
        return q;
    }

    /** "act,1/type,movie/page,2/" as name → value. */
    static Map<String, String> pathArgs(String path) {
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (String seg : path.split("/")) {
            int comma = seg.indexOf(',');
            if (comma > 0) {
                args.put(seg.substring(0, comma), URLDecoder.decode(seg.substring(comma + 1), StandardCharsets.UTF_8));
            }
        }
        return args;
    }

    static Map<String, String> cookie(HttpExchange exchange) {
        Map<String, String> c = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestHeaders().getFirst("Cookie");
        if (raw != null) {
            for (String pair : raw.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    c.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return c;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
