// Stand-in for the maker's hot-video servers (the hot tab's video list pages, the play links of
// short videos, the album lists): answers from the short videos (titles of type 101..106) in
// stubs/host/catalogue.json.
package com.quavelio.kankan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HotEndpoints implements ContentServer.Endpoints {

    /** hot_video_<type>.json is page 1; page n is hot_video_<type>_0<n>.json. */
    private static final Pattern FEED = Pattern.compile("/android/hot_video_([a-z]+)(?:_0(\\d+))?\\.json");
    private static final int PAGE_SIZE = 20;

    private final ContentServer server;
    private final CoreEndpoints core;

    HotEndpoints(ContentServer server) {
        this.server = server;
        this.core = new CoreEndpoints(server);
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        Matcher feed = FEED.matcher(path);
        if (feed.matches()) {
            int page = feed.group(2) == null ? 1 : Integer.parseInt(feed.group(2));
            ContentServer.send(exchange, "application/json", ContentServer.json(feedPage(feed.group(1), page)));
        } else if (path.equals("/playLink.php")) {
            String ids = CoreEndpoints.query(exchange).get("movieid_str");
            ContentServer.send(exchange, "application/json", ContentServer.json(playLinks(ids == null ? "" : ids)));
        } else if (path.equals("/album.php")) {
            Map<String, String> q = CoreEndpoints.query(exchange);
            ContentServer.send(exchange, "application/json", ContentServer.json(album(q.get("albumid"),
                    CoreEndpoints.parseInt(q.get("perpage")), CoreEndpoints.parseInt(q.get("page")))));
        } else {
            return false;
        }
        return true;
    }

    /** RecommendResponse: one page of an album's videos; an unknown album has none. */
    private JsonObject album(String albumId, int perPage, int page) {
        JsonArray videos = new JsonArray();
        int count = 0;
        for (JsonObject t : server.titles()) {
            if (t.has("album") && t.get("album").getAsString().equals(albumId)) {
                if (count >= (page - 1) * perPage && count < page * perPage) {
                    videos.add(core.flv(t));
                }
                count++;
            }
        }
        JsonObject albums = server.catalogue.getAsJsonObject("albums");
        JsonObject body = new JsonObject();
        body.addProperty("albumid", albumId);
        body.addProperty("title", albums.has(albumId) ? albums.get(albumId).getAsString() : "");
        body.addProperty("total_count", videos.size());
        body.addProperty("page", page);
        body.add("videos", videos);
        return body;
    }

    private List<JsonObject> channelVideos(String channel) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject t : server.titles()) {
            if (channel.equals(t.get("channel").getAsString()) && CoreEndpoints.isShort(t)) {
                list.add(t);
            }
        }
        return list;
    }

    /** HotVideoBean: one page of a hot channel's videos; a page past the end has an empty list. */
    private JsonObject feedPage(String channel, int page) {
        List<JsonObject> videos = channelVideos(channel);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(videos.size(), page * PAGE_SIZE); i++) {
            JsonObject t = videos.get(i);
            JsonObject v = new JsonObject();
            v.addProperty("videoid", t.get("id").getAsString());
            v.addProperty("title", t.get("title").getAsString());
            v.addProperty("img", posterUrl(t));
            int seconds = t.get("seconds").getAsInt();
            v.addProperty("playtime", String.format("%02d:%02d", seconds / 60, seconds % 60));
            if (t.has("album")) {
                v.addProperty("albumid", t.get("album").getAsString());
                v.addProperty("album_title", server.catalogue.getAsJsonObject("albums")
                        .get(t.get("album").getAsString()).getAsString());
            }
            list.add(v);
        }
        JsonObject body = new JsonObject();
        body.add("video_list", list);
        return body;
    }

    /** HotVideoLinksBean: each known id's type and play address; the others in unknow_ids. */
    private JsonObject playLinks(String ids) {
        JsonArray data = new JsonArray();
        StringBuilder unknown = new StringBuilder();
        for (String id : ids.split(",")) {
            JsonObject t = id.matches("\\d+") ? server.title(Integer.parseInt(id)) : null;
            if (t == null || !CoreEndpoints.isShort(t)) {
                unknown.append(unknown.length() > 0 ? "," : "").append(id);
                continue;
            }
            JsonObject url = new JsonObject();
            url.addProperty("url_play", CoreEndpoints.mediaUrl(t, 0, 0, 1));
            url.addProperty("display_level", 1);
            JsonArray urls = new JsonArray();
            urls.add(url);
            JsonObject link = new JsonObject();
            link.addProperty("episode_title", t.get("title").getAsString());
            link.addProperty("videoid", id);
            link.addProperty("img", posterUrl(t));
            link.addProperty("type", t.get("type").getAsInt());
            link.add("urls", urls);
            data.add(link);
        }
        JsonObject body = new JsonObject();
        body.addProperty("allnums", data.size());
        body.addProperty("unknow_ids", unknown.toString());
        body.add("data", data);
        return body;
    }

    private String posterUrl(JsonObject t) {
        return server.catalogue.get("image_host").getAsString() + "/poster/" + t.get("id").getAsString() + ".png";
    }
}
