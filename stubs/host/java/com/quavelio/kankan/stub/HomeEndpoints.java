// Stand-in for the maker's home and channel servers (issue 7): channel recommend pages
// (channel_<type>.json), rankings (ranklist_for_az.json), topics (topic_list.json, topic/<id>.json)
// and the gallery posters those name, subscribable channels (channel_3_0.json), the hot apps page
// (plain APK links) and the hot games page (its links call the app's "kankanhelper" bridge),
// with each app's APK file (filler bytes) at its address, answered from the catalogue of the ContentServer it is registered in.
package com.quavelio.kankan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HomeEndpoints implements ContentServer.Endpoints {

    private static final Pattern TOPIC = Pattern.compile("/android/topic/(\\w+)\\.json");
    private static final Pattern GALLERY_POSTER = Pattern.compile("/gallery/poster/(\\d+)\\.png");
    private static final Pattern CHANNEL_HOME = Pattern.compile("/channel/channel_(\\w+)\\.json");

    private final ContentServer server;

    HomeEndpoints(ContentServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        Matcher channelHome = CHANNEL_HOME.matcher(path);
        if (channelHome.matches() && channel(channelHome.group(1)) != null) {
            ContentServer.send(exchange, "application/json", ContentServer.json(channelHome(channelHome.group(1))));
            return true;
        }
        Matcher topic = TOPIC.matcher(path);
        if (topic.matches() && topic(topic.group(1)) != null) {
            ContentServer.send(exchange, "application/json", ContentServer.json(topicContent(topic(topic.group(1)))));
            return true;
        }
        if (path.equals("/kktv/topic_list.json")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(topics()));
            return true;
        }
        Matcher gallery = GALLERY_POSTER.matcher(path);
        JsonObject galleryTitle = gallery.matches() ? server.title(Integer.parseInt(gallery.group(1))) : null;
        if (galleryTitle != null) {
            ContentServer.send(exchange, "image/png", ContentServer.png(galleryTitle.get("color").getAsString(), 240, 320));
            return true;
        }
        for (JsonElement app : server.catalogue.getAsJsonArray("apps")) {
            if (URI.create(app.getAsJsonObject().get("apk").getAsString()).getPath().equals(path)) {
                ContentServer.send(exchange, "application/vnd.android.package-archive", new byte[64 * 1024]);
                return true;
            }
        }
        if (path.equals("/android_app_recommend/index.html") || path.equals("/android/app_recommend.html")) {
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            } else {
                ContentServer.send(exchange, "text/html; charset=utf-8", appsPage(path.equals("/android/app_recommend.html")).getBytes(StandardCharsets.UTF_8));
            }
            return true;
        }
        if (path.equals("/android/channel_3_0.json")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(subscribable()));
            return true;
        }
        if (path.equals("/ranklist_for_az/ranklist_for_az.json")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(rankings()));
            return true;
        }
        return false;
    }

    /**
     * The apps of the catalogue: on the hot games page (its WebView has the bridge) a download link
     * and a gift code to copy through the bridge; on the hot apps page plain APK links, which its
     * WebView hands to its download listener.
     */
    private String appsPage(boolean bridge) {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>");
        for (JsonElement e : server.catalogue.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            page.append("<li>").append(app.get("name").getAsString());
            if (bridge) {
                page.append(" <a href=\"javascript:kankanhelper.downApp('").append(app.get("apk").getAsString()).append("', false)\">下载</a>")
                        .append(" <a href=\"javascript:kankanhelper.copyTxt('").append(app.get("code").getAsString()).append("')\">复制礼包码</a></li>");
            } else {
                page.append(" <a href=\"").append(app.get("apk").getAsString()).append("\">下载</a></li>");
            }
        }
        return page.append("</ul></body></html>").toString();
    }

    /** ChannelDefineList: the channels with a title list, icon the poster of their best title. */
    private JsonObject subscribable() {
        JsonArray list = new JsonArray();
        for (JsonElement e : server.catalogue.getAsJsonArray("channels")) {
            String type = e.getAsJsonObject().get("channel_type").getAsString();
            if (e.getAsJsonObject().get("resource_type").getAsInt() != 2 && !titles(type).isEmpty()) {
                JsonObject c = new JsonObject();
                c.addProperty("index", list.size() + 1);
                c.add("title", e.getAsJsonObject().get("title"));
                c.add("icon", server.movie(titles(type).get(0)).get("poster"));
                c.addProperty("url", "http://list.pad.vodsite.example/common_mobile_list/act,1/type," + type + "/");
                list.add(c);
            }
        }
        JsonObject body = new JsonObject();
        body.add("data", list);
        return body;
    }

    JsonObject topic(String id) {
        for (JsonElement e : server.catalogue.getAsJsonArray("topics")) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** TopicBean: each topic with the poster of its first title. */
    private JsonObject topics() {
        JsonArray list = new JsonArray();
        for (JsonElement e : server.catalogue.getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject first = server.movie(server.title(t.getAsJsonArray("titles").get(0).getAsInt()));
            JsonObject topic = new JsonObject();
            topic.add("id", t.get("id"));
            topic.add("title", t.get("title"));
            topic.add("poster", first.get("poster"));
            topic.add("azkk_poster", first.get("poster"));
            topic.addProperty("type", "topic");
            list.add(topic);
        }
        JsonObject body = new JsonObject();
        body.addProperty("apiVersion", "1.0");
        body.add("data", list);
        return body;
    }

    /** TopicContentBean: the topic's titles, posters as gallery paths. */
    private JsonObject topicContent(JsonObject topic) {
        JsonArray list = new JsonArray();
        for (JsonElement id : topic.getAsJsonArray("titles")) {
            JsonObject t = server.title(id.getAsInt());
            JsonObject content = new JsonObject();
            content.add("id", t.get("id"));
            content.add("type", t.get("type"));
            content.add("title", t.get("title"));
            content.add("subtitle", t.get("subtitle"));
            content.add("score", t.get("rating"));
            content.addProperty("poster", "/poster/" + id.getAsInt() + ".png");
            content.addProperty("is_vip", t.has("vip") && t.get("vip").getAsBoolean());
            list.add(content);
        }
        JsonObject body = new JsonObject();
        body.addProperty("apiVersion", "1.0");
        body.add("title", topic.get("title"));
        body.add("data", list);
        return body;
    }

    /** RankingInfo: one list a kind, its titles best rated first. */
    private JsonObject rankings() {
        JsonObject body = new JsonObject();
        for (String type : new String[] {"movie", "teleplay", "anime", "tv"}) {
            JsonArray list = new JsonArray();
            for (JsonObject t : titles(type)) {
                JsonObject m = server.movie(t);
                JsonObject rank = new JsonObject();
                rank.addProperty("movieid", t.get("id").getAsInt());
                rank.add("title", m.get("title"));
                rank.add("poster", m.get("poster"));
                rank.add("rating", m.get("rating"));
                rank.add("attract", m.get("subtitle"));
                List<String> actors = new ArrayList<String>();
                if (t.has("actors")) {
                    t.getAsJsonArray("actors").forEach(a -> actors.add(a.getAsString()));
                }
                rank.addProperty("artist", String.join(" ", actors));
                for (String field : new String[] {"year", "area"}) {
                    rank.addProperty(field, t.has(field) ? t.get(field).getAsString() : "");
                }
                rank.addProperty("tags", t.has("genre") ? t.get("genre").getAsString() : "");
                list.add(rank);
            }
            body.add(type, list);
        }
        return body;
    }

    JsonObject channel(String type) {
        for (JsonElement e : server.catalogue.getAsJsonArray("channels")) {
            if (type.equals(e.getAsJsonObject().get("channel_type").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The channel's titles, best rated first. */
    List<JsonObject> titles(String type) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject t : server.titles()) {
            if (type.equals(t.get("channel").getAsString())) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparingDouble((JsonObject t) -> t.get("rating").getAsDouble()).reversed());
        return list;
    }

    /** InfoHotData of one channel: its two best titles in the carousel, then a block of all of them. */
    private JsonObject channelHome(String type) {
        JsonArray top = new JsonArray();
        JsonArray movies = new JsonArray();
        for (JsonObject t : titles(type)) {
            if (top.size() < 2) {
                top.add(server.movie(t));
            }
            movies.add(server.movie(t));
        }
        JsonObject block = new JsonObject();
        block.addProperty("type", "L");
        block.addProperty("block_id", "c_" + type);
        block.add("data", movies);
        JsonArray blocks = new JsonArray();
        blocks.add(block);
        JsonObject config = new JsonObject();
        config.addProperty("block_type", type);
        config.addProperty("block_id", "c_" + type);
        config.addProperty("block_title", "精选" + channel(type).get("title").getAsString());
        config.addProperty("is_heng_tu", false);
        config.addProperty("is_app_recommend", false);
        JsonArray configs = new JsonArray();
        configs.add(config);
        JsonObject body = new JsonObject();
        body.add("top_block", top);
        body.add("blocks", blocks);
        body.addProperty("radarEnabled", false);
        body.add("block_config", configs);
        return body;
    }
}
