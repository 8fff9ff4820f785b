// Stand-in for the maker's search servers: the hot list, the suggestions while typing and the
// search itself (long titles with their source sites, short videos with their orders and tab
// filter) and the play pages of those other sites, computed from the catalogue.
package com.quavelio.kankan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class SearchEndpoints implements ContentServer.Endpoints {

    /** Short videos a page. */
    static final int SHORT_PAGE = 10;

    private final ContentServer server;

    SearchEndpoints(ContentServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = CoreEndpoints.query(exchange);
        JsonObject body;
        if (path.equals("/index.json")) {
            body = hotList();
        } else if (path.equals("/ac4phone.php")) {
            body = suggestions(q.getOrDefault("k", ""));
        } else if (path.equals("/search4android.php")) {
            body = search(q);
        } else {
            return sitePage(exchange, "http://" + exchange.getRequestHeaders().getFirst("Host") + path);
        }
        ContentServer.send(exchange, "application/json", ContentServer.json(body));
        return true;
    }

    /** The play page of a title on another site, at the address the catalogue names for it there. */
    private boolean sitePage(HttpExchange exchange, String url) throws IOException {
        for (JsonObject t : server.titles()) {
            for (JsonElement e : t.has("other_sites") ? t.getAsJsonArray("other_sites") : new JsonArray()) {
                JsonObject site = e.getAsJsonObject();
                if (url.equals(site.get("url").getAsString())) {
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + t.get("title").getAsString()
                            + "</title></head><body><h1>" + t.get("title").getAsString() + "</h1><p>"
                            + site.get("name").getAsString() + "</p></body></html>";
                    ContentServer.send(exchange, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    return true;
                }
            }
        }
        return false;
    }

    private List<JsonObject> hits(String word) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (word.isEmpty()) {
            return found;
        }
        for (JsonObject t : server.titles()) {
            boolean hit = t.get("title").getAsString().contains(word);
            if (t.has("actors")) {
                for (JsonElement actor : t.getAsJsonArray("actors")) {
                    hit |= actor.getAsString().contains(word);
                }
            }
            if (hit) {
                found.add(t);
            }
        }
        return found;
    }

    /** NewResponse of Search: the long titles, best rated first. */
    private JsonObject hotList() {
        List<JsonObject> ranked = new ArrayList<JsonObject>();
        for (JsonObject t : server.titles()) {
            if (!CoreEndpoints.isShort(t)) {
                ranked.add(t);
            }
        }
        ranked.sort(Comparator.comparingDouble((JsonObject t) -> t.get("rating").getAsDouble()).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject t : ranked) {
            JsonObject s = new JsonObject();
            s.addProperty("id", t.get("id").getAsInt());
            s.addProperty("title", t.get("title").getAsString());
            s.addProperty("type", t.get("type").getAsInt());
            s.addProperty("score", t.get("rating").getAsDouble());
            s.addProperty("poster", server.movie(t).get("poster").getAsString());
            data.add(s);
        }
        JsonObject error = new JsonObject();
        error.addProperty("code", 0);
        JsonObject body = new JsonObject();
        body.addProperty("apiVersion", "1.0");
        body.add("error", error);
        body.add("data", data);
        return body;
    }

    /** Response of MovieList: the titles whose name holds the word. */
    private JsonObject suggestions(String word) {
        JsonArray items = new JsonArray();
        for (JsonObject t : hits(word)) {
            if (t.get("title").getAsString().contains(word)) {
                JsonObject m = new JsonObject();
                m.addProperty("id", t.get("id").getAsInt());
                m.addProperty("title", t.get("title").getAsString());
                m.addProperty("type", t.get("type").getAsInt());
                items.add(m);
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("pageIndex", 1);
        list.addProperty("totalItems", items.size());
        list.addProperty("totalPages", 1);
        list.add("items", items);
        return CoreEndpoints.envelope(list);
    }

    /**
     * Response of SearchMovieData and SearchShortCategory in one body: the long hits with their
     * sites, one page of the short hits of the chosen tab ("t") in the chosen order, and the orders
     * and tab filter of the short hits.
     */
    private JsonObject search(Map<String, String> q) {
        List<JsonObject> found = hits(q.getOrDefault("keyword", ""));
        JsonArray longs = new JsonArray();
        List<JsonObject> shorts = new ArrayList<JsonObject>();
        List<String> tabs = new ArrayList<String>();
        for (JsonObject t : found) {
            if (!CoreEndpoints.isShort(t)) {
                longs.add(longItem(t));
                continue;
            }
            String channel = t.get("channel").getAsString();
            if (!tabs.contains(channel)) {
                tabs.add(channel);
            }
            String tab = q.getOrDefault("t", "");
            if (tab.isEmpty() || tab.equals(channel)) {
                shorts.add(t);
            }
        }
        if ("update".equals(q.get("sort"))) {
            shorts.sort(Comparator.comparingInt((JsonObject t) -> t.get("id").getAsInt()).reversed());
        } else {
            shorts.sort(Comparator.comparingDouble((JsonObject t) -> t.get("rating").getAsDouble()).reversed());
        }
        int page = Math.max(1, CoreEndpoints.parseInt(q.getOrDefault("page", "1")));
        JsonArray shortItems = new JsonArray();
        for (int i = (page - 1) * SHORT_PAGE; i < Math.min(shorts.size(), page * SHORT_PAGE); i++) {
            JsonObject t = shorts.get(i);
            JsonObject s = new JsonObject();
            s.addProperty("id", t.get("id").getAsInt());
            s.addProperty("movieid", t.get("id").getAsInt());
            s.addProperty("type", t.get("type").getAsInt());
            s.addProperty("title", t.get("title").getAsString());
            s.addProperty("img", server.movie(t).get("poster").getAsString());
            shortItems.add(s);
        }
        JsonArray tabValues = new JsonArray();
        tabValues.add(namedValue("", "全部", true));
        for (String channel : tabs) {
            tabValues.add(namedValue(channel, channelTitle(channel), false));
        }
        JsonArray filter = new JsonArray();
        filter.add(filter("t", "频道", tabValues));
        JsonArray orderValues = new JsonArray();
        orderValues.add(namedValue("rating", "最相关", true));
        orderValues.add(namedValue("update", "最新", false));

        JsonObject data = new JsonObject();
        data.add("itemsLong", longs);
        data.add("itemsShort", shortItems);
        data.addProperty("shortTotal", shorts.size());
        data.addProperty("totalPages", (shorts.size() + SHORT_PAGE - 1) / SHORT_PAGE);
        data.add("orders", filter("sort", "排序", orderValues));
        data.add("filter", filter);
        return CoreEndpoints.envelope(data);
    }

    /** A long hit: this app's own site first, then the other sites the catalogue names for it. */
    private JsonObject longItem(JsonObject t) {
        int id = t.get("id").getAsInt();
        JsonArray sites = new JsonArray();
        sites.add(site(t, "kankan", "本站", "http://vod.videosite.example/" + id + ".html"));
        if (t.has("other_sites")) {
            for (JsonElement e : t.getAsJsonArray("other_sites")) {
                JsonObject other = e.getAsJsonObject();
                sites.add(site(t, other.get("site").getAsString(), other.get("name").getAsString(),
                        other.get("url").getAsString()));
            }
        }
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("type", t.get("type").getAsInt());
        l.addProperty("vip", t.has("vip") && t.get("vip").getAsBoolean() ? 1 : 0);
        l.addProperty("display_type", t.get("type").getAsInt() == 3 ? 2 : 1);
        l.addProperty("title", t.get("title").getAsString());
        l.addProperty("actorName", "主演");
        l.add("actors", t.has("actors") ? t.getAsJsonArray("actors") : new JsonArray());
        l.addProperty("year", t.has("year") ? t.get("year").getAsString() : "");
        l.addProperty("poster", server.movie(t).get("poster").getAsString());
        l.addProperty("score", t.get("rating").getAsDouble());
        l.add("sites", sites);
        return l;
    }

    private static JsonObject site(JsonObject t, String key, String name, String url) {
        int count = t.has("episodes") ? t.get("episodes").getAsInt() : 1;
        JsonArray episodes = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonObject e = new JsonObject();
            e.addProperty("episode", String.valueOf(i + 1));
            e.addProperty("subtitle", "第" + (i + 1) + "集");
            e.addProperty("url", url.replace(".html", "_" + (i + 1) + ".html"));
            e.addProperty("subid", String.valueOf(i));
            episodes.add(e);
        }
        JsonObject s = new JsonObject();
        s.addProperty("id", t.get("id").getAsInt());
        s.addProperty("site", key);
        s.addProperty("siteName", name);
        s.addProperty("siteLogo", "");
        s.addProperty("url", url);
        s.add("episode", episodes);
        return s;
    }

    /** The channel's name in the channels list, or in channel_names for a channel no list shows. */
    private String channelTitle(String channel) {
        for (JsonElement e : server.catalogue.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("channel_type").getAsString().equals(channel)) {
                return e.getAsJsonObject().get("title").getAsString();
            }
        }
        return server.catalogue.getAsJsonObject("channel_names").get(channel).getAsString();
    }

    private static JsonObject namedValue(String value, String label, boolean defaults) {
        JsonObject v = new JsonObject();
        v.addProperty("value", value);
        v.addProperty("label", label);
        v.addProperty("defaults", defaults);
        return v;
    }

    private static JsonObject filter(String name, String label, JsonArray values) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("label", label);
        f.addProperty("canSelected", true);
        f.add("values", values);
        return f;
    }
}
