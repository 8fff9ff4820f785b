// Stand-in for the detail page's servers: the VIP title side (busi.vip getMovieInfo, auth.vip
// vod/auth and getSubMovieInfo), the region answer (api2 register?m=checkIp), the player promotion
// (tuiguang/player_tuiguang.json), comments (weibo_list_android.json, weibo_new_client.json) and
// the web detail pages (m.vip play.html, the login jump). Answers from the catalogue; posted
// comments are kept in memory for the run.
package com.quavelio.kankan.stub;

import com.cyvolio.common.member.XLUserUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailEndpoints implements ContentServer.Endpoints {

    /** The heights getSubMovieInfo names the profiles 1 to 4 by. */
    private static final int[] HEIGHTS = {320, 480, 720, 1080};

    /** The region answer: 1 while this machine counts as outside the service region (a test may set it). */
    public static volatile int abroad = 0;

    /** Comments posted this run, newest first, by "channel/id". */
    private static final Map<String, List<JsonObject>> posted = new HashMap<String, List<JsonObject>>();

    private final ContentServer server;

    DetailEndpoints(ContentServer server) {
        this.server = server;
    }

    public static synchronized void reset() {
        abroad = 0;
        posted.clear();
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/movie/getMovieInfo")) {
            movieInfo(exchange, q);
        } else if (path.equals("/vod/auth")) {
            auth(exchange, q);
        } else if (path.equals("/vod/getSubMovieInfo")) {
            subMovies(exchange, q);
        } else if (path.equals("/register") && "checkIp".equals(q.get("m"))) {
            JsonObject body = new JsonObject();
            body.addProperty("abroad", abroad);
            ContentServer.send(exchange, "application/json", ContentServer.json(body));
        } else if (path.equals("/tuiguang/player_tuiguang.json")) {
            promotion(exchange);
        } else if (path.equals("/weibo_list_android.json")) {
            comments(exchange, q);
        } else if (path.equals("/weibo_new_client.json")) {
            postComment(exchange);
        } else if (path.equals("/play.html")) {
            playPage(exchange, q);
        } else if (path.equals("/jump/")) {
            exchange.getResponseHeaders().set("Location", q.getOrDefault("u1", "/"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else {
            return false;
        }
        return true;
    }

    /** The VIP title (Response<VipMovie>); rtn 501 for a title that is not on the VIP side. */
    private void movieInfo(HttpExchange exchange, Map<String, String> q) throws IOException {
        JsonObject t = vipTitle(q.get("movieId"));
        if (t == null) {
            send(exchange, envelope(501, null));
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("movieId", t.get("id").getAsInt());
        info.addProperty("movieName", t.get("title").getAsString());
        info.addProperty("foreignName", "");
        info.add("area", named(t.get("area").getAsString()));
        JsonArray genres = new JsonArray();
        genres.add(named(t.get("genre").getAsString()));
        info.add("type", genres);
        info.add("director", names(t.getAsJsonArray("directors")));
        info.add("actor", names(t.getAsJsonArray("actors")));
        info.addProperty("rating", t.get("rating").getAsString());
        info.addProperty("ratingCount", "");
        info.addProperty("year", t.get("year").getAsInt());
        info.addProperty("description", t.get("subtitle").getAsString());
        info.addProperty("screenshotUrl", poster(t));
        info.addProperty("hasVipMobileCP", 1);
        JsonObject movie = new JsonObject();
        movie.add("movieInfo", info);
        movie.addProperty("price", t.get("price").getAsInt());
        movie.addProperty("productId", t.get("id").getAsInt());
        movie.addProperty("productType", t.get("type").getAsInt());
        // Full rights only for a VIP member; everyone else gets the preview.
        movie.addProperty("movieStatusForUser", CoreEndpoints.isVip(q.get("userId")) ? 1 : 0);
        send(exchange, envelope(0, movie));
    }

    /** Entitlement (JSONP ProductAuthority): rtn 11 without a signed-in session. */
    private void auth(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, String> cookie = CoreEndpoints.cookie(exchange);
        JsonObject body = new JsonObject();
        if (cookie.getOrDefault("userid", "").isEmpty() || cookie.getOrDefault("sessionid", "").isEmpty()) {
            body.addProperty("rtn", 11);
        } else if (vipTitle(q.get("productids")) == null) {
            body.addProperty("rtn", 13);
        } else {
            // a VIP member may play every episode in every profile; anyone else nothing
            JsonObject t = vipTitle(q.get("productids"));
            boolean entitled = CoreEndpoints.isVip(cookie.get("userid"));
            JsonArray data = new JsonArray();
            for (int i = 1; entitled && i <= t.get("episodes").getAsInt(); i++) {
                for (int profile = 1; profile <= 3; profile++) {
                    JsonObject d = new JsonObject();
                    d.addProperty("subid", i);
                    d.addProperty("rtn", 0);
                    d.addProperty("url", CoreEndpoints.mediaUrl(t, i - 1, 0, profile));
                    d.addProperty("type", HEIGHTS[profile - 1]);
                    data.add(d);
                }
            }
            JsonObject product = new JsonObject();
            product.addProperty("productid", t.get("id").getAsInt());
            product.addProperty("rtn", entitled ? 0 : 1);
            product.add("data", data);
            JsonArray products = new JsonArray();
            products.add(product);
            body.addProperty("rtn", 0);
            body.add("product", products);
        }
        ContentServer.send(exchange, "application/javascript",
                ("callback(" + body + ")").getBytes(StandardCharsets.UTF_8));
    }

    /** The VIP title's episodes (Response<VipEpisodeList>), one entry an episode and profile. */
    private void subMovies(HttpExchange exchange, Map<String, String> q) throws IOException {
        JsonObject t = vipTitle(q.get("movieId"));
        String referer = exchange.getRequestHeaders().getFirst("Referer");
        if (t == null || !("http://vip.vodsite.example/android/" + q.get("movieId") + ".html").equals(referer)) {
            JsonObject body = envelope(403, null);
            body.getAsJsonObject("error").addProperty("code", 403);
            send(exchange, body);
            return;
        }
        int count = t.get("episodes").getAsInt();
        JsonArray subs = new JsonArray();
        for (int i = 1; i <= count; i++) {
            for (int profile = 1; profile <= 3; profile++) {
                String media = CoreEndpoints.mediaUrl(t, i - 1, 0, profile);
                JsonObject sub = new JsonObject();
                sub.addProperty("subId", i);
                sub.addProperty("type", HEIGHTS[profile - 1]);
                sub.addProperty("url", media);
                sub.addProperty("rurl", media);
                sub.addProperty("chapterType", 1);
                sub.addProperty("chapterTitle", count == 1 ? "全集" : "第" + i + "集");
                sub.addProperty("length", 600);
                sub.addProperty("filesize", 0);
                sub.addProperty("free", i == 1 && count > 1 ? 0 : 1);
                subs.add(sub);
            }
        }
        JsonObject list = new JsonObject();
        list.add("submovieList", subs);
        send(exchange, envelope(0, list));
    }

    /** The player promotion (NewResponse<YunyingResponseInfo>): the catalogue's promoted titles. */
    private void promotion(HttpExchange exchange) throws IOException {
        JsonArray items = new JsonArray();
        for (JsonElement id : server.catalogue.getAsJsonArray("player_promotion")) {
            JsonObject t = server.title(id.getAsInt());
            JsonObject item = new JsonObject();
            item.addProperty("title", t.get("title").getAsString());
            item.addProperty("img", poster(t));
            item.addProperty("action", "play");
            item.add("target", server.movie(t).get("target"));
            items.add(item);
        }
        JsonObject body = envelope(0, null);
        body.add("data", items);
        send(exchange, body);
    }

    /** A page of a title's comments (CommentResponse): posted ones first, then the catalogue's. */
    private void comments(HttpExchange exchange, Map<String, String> q) throws IOException {
        String id = q.getOrDefault("id", "");
        List<JsonObject> all = new ArrayList<JsonObject>(posted(q.get("channel") + "/" + id));
        JsonObject seeded = server.catalogue.getAsJsonObject("comments");
        if (seeded.has(id)) {
            for (JsonElement c : seeded.getAsJsonArray(id)) {
                JsonObject s = c.getAsJsonObject();
                all.add(comment(id, q.get("channel"), s.get("user").getAsString(), s.get("content").getAsString(),
                        s.get("time").getAsString()));
            }
        }
        int perPage = Integer.parseInt(q.getOrDefault("perpage", "14"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        JsonArray weibo = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(all.size(), page * perPage); i++) {
            weibo.add(all.get(i));
        }
        JsonObject misc = new JsonObject();
        misc.addProperty("count", all.size());
        misc.addProperty("last_pubtime", all.isEmpty() ? "" : all.get(0).get("pub_time").getAsString());
        JsonObject data = new JsonObject();
        data.add("weibo", weibo);
        data.add("misc", misc);
        JsonObject body = new JsonObject();
        body.addProperty("status", 200);
        body.add("data", data);
        send(exchange, body);
    }

    /** Posting a comment (CommentReponseInfo): status 200, 403 without a session, 201 when empty. */
    private void postComment(HttpExchange exchange) throws IOException {
        Map<String, String> form;
        try (InputStream in = exchange.getRequestBody()) {
            form = query(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JsonObject body = new JsonObject();
        String content = form.getOrDefault("content", "").trim();
        if (form.getOrDefault("userid", "").isEmpty() || form.getOrDefault("sessionid", "").isEmpty()) {
            body.addProperty("status", 403);
        } else if (content.isEmpty()) {
            body.addProperty("status", 201);
        } else {
            String channel = "video".equals(form.get("subject_type")) ? "video" : "movie";
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            JsonObject c = comment(form.get("subject_id"), channel, form.get("userid"), content, time);
            // the form carries the user's id only: the name is the account service's for that id
            String name = XLUserUtil.userName(form.get("userid"));
            c.getAsJsonObject("userinfo").addProperty("nickname", name != null ? name : form.get("userid"));
            posted(channel + "/" + form.get("subject_id")).add(0, c);
            body.addProperty("status", 200);
            body.addProperty("data", "ok");
        }
        send(exchange, body);
    }

    /** The VIP web play page of a title. */
    private void playPage(HttpExchange exchange, Map<String, String> q) throws IOException {
        JsonObject t = vipTitle(q.get("movieid"));
        if (t == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String html = "<html><head><title>" + t.get("title").getAsString() + "</title></head><body><h1>"
                + t.get("title").getAsString() + "</h1><img src=\"" + poster(t) + "\"></body></html>";
        ContentServer.send(exchange, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized List<JsonObject> posted(String key) {
        return posted.computeIfAbsent(key, k -> new ArrayList<JsonObject>());
    }

    private JsonObject comment(String id, String channel, String user, String content, String time) {
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("userid", user);
        userInfo.addProperty("nickname", user);
        JsonObject c = new JsonObject();
        c.addProperty("subject_id", id);
        c.addProperty("subject_type", channel);
        c.addProperty("userid", user);
        c.add("userinfo", userInfo);
        c.addProperty("content", content);
        c.addProperty("pub_time", time);
        return c;
    }

    private JsonObject vipTitle(String id) {
        try {
            JsonObject t = server.title(Integer.parseInt(id));
            return t != null && t.has("vip") && t.get("vip").getAsBoolean() ? t : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String poster(JsonObject t) {
        return server.catalogue.get("image_host").getAsString() + "/poster/" + t.get("id").getAsString() + ".png";
    }

    private static JsonObject named(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return o;
    }

    private static JsonArray names(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            out.add(named(e.getAsString()));
        }
        return out;
    }

    private static JsonObject envelope(int rtn, JsonObject data) {
        JsonObject error = new JsonObject();
        error.addProperty("code", 0);
        JsonObject body = new JsonObject();
        body.addProperty("rtn", rtn);
        body.addProperty("apiVersion", "1.0");
        body.add("error", error);
        if (data != null) {
            body.add("data", data);
        }
        return body;
    }

    private static void send(HttpExchange exchange, JsonObject body) throws IOException {
        ContentServer.send(exchange, "application/json", ContentServer.json(body));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }
}
