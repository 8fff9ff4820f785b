// Stand-in for the maker's content servers (startup image, home data, channel list, hot search
// words, hot tab list, poster images): answers from the catalogue file stubs/host/catalogue.json.
// Each area's endpoints live in an Endpoints class of their own beside this one; the address it
// binds is the host's setting "stub.ip" (127.0.0.1 unless set), which the hosts file maps to.
package com.quavelio.kankan.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {

    public static final String CATALOGUE = "stubs/host/catalogue.json";

    private static final Pattern POSTER = Pattern.compile("/poster/(\\d+)\\.png");

    /** One area's endpoints: answers the request and returns true, or returns false. */
    interface Endpoints {
        boolean handle(HttpExchange exchange, String path) throws IOException;
    }

    final JsonObject catalogue;
    private final String updateTime;
    private final HttpServer server;
    private final List<HttpServer> more = new ArrayList<HttpServer>();
    private final List<Endpoints> areas = new ArrayList<Endpoints>();

    public ContentServer(File catalogueFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(catalogueFile.toPath(), StandardCharsets.UTF_8)) {
            catalogue = new Gson().fromJson(reader, JsonObject.class);
        }
        updateTime = String.valueOf(catalogueFile.lastModified() / 1000);
        server = HttpServer.create(new InetSocketAddress(address(), port), 0);
        server.createContext("/", this::handle);
        areas.add(new CoreEndpoints(this));
        areas.add(new SearchEndpoints(this));
        areas.add(new DetailEndpoints(this));
        areas.add(new AdEndpoints(this));
        areas.add(new AccountEndpoints(this));
        areas.add(new PlayerEndpoints(this));
        areas.add(new MyEndpoints(this));
        areas.add(new HomeEndpoints(this));
        areas.add(new HotEndpoints(this));
        areas.add(new RemoteEndpoints(this));
        areas.add(new VipChannelEndpoints(this));
        areas.add(new LixianEndpoints(this));
    }

    public static String address() {
        return System.getProperty("stub.ip", "127.0.0.1");
    }

    /** Answers on another port too (hosts whose URLs name one). */
    void listen(int port) throws IOException {
        HttpServer extra = HttpServer.create(new InetSocketAddress(address(), port), 0);
        extra.createContext("/", this::handle);
        extra.start();
        more.add(extra);
    }

    /**
     * Answers https on the port too (pay and sign-in hosts), with the host's certificate: the key
     * store the host names in javax.net.ssl.trustStore.
     */
    void listenTls(int port) throws IOException {
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer extra = HttpsServer.create(new InetSocketAddress(address(), port), 0);
            extra.setHttpsConfigurator(new HttpsConfigurator(tls));
            extra.createContext("/", this::handle);
            extra.start();
            more.add(extra);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Starts a server on port 80 (the port the app's URLs use) with the catalogue file. */
    public static ContentServer start() throws IOException {
        ContentServer s = new ContentServer(new File(CATALOGUE), 80);
        s.server.start();
        s.listenTls(443);
        s.listen(MyEndpoints.PLAY);
        s.listen(MyEndpoints.COLLECTION);
        s.listen(MyEndpoints.FOLLOW);
        return s;
    }

    public void stop() {
        server.stop(0);
        for (HttpServer extra : more) {
            extra.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("content server on " + address() + ":80");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Endpoints area : areas) {
            if (area.handle(exchange, path)) {
                return;
            }
        }
        Matcher poster = POSTER.matcher(path);
        JsonObject posterTitle = poster.matches() ? title(Integer.parseInt(poster.group(1))) : null;
        if (path.equals("/android/image_3_2.json")) {
            send(exchange, "application/json", json(startupImage()));
        } else if (path.equals("/android/index_3_2.json")) {
            send(exchange, "application/json", json(homeData()));
        } else if (path.equals("/channel/channel_list.json")) {
            send(exchange, "application/json", json(channelList()));
        } else if (path.equals("/android/hot_search_keys.json")) {
            send(exchange, "application/json", json(hotWords()));
        } else if (path.equals("/android/hot_video_tab_config.json")) {
            send(exchange, "application/json", json(hotTabs()));
        } else if (path.equals("/startup.png")) {
            send(exchange, "image/png", png(catalogue.get("startup_color").getAsString(), 480, 800));
        } else if (posterTitle != null) {
            send(exchange, "image/png", png(posterTitle.get("color").getAsString(), 240, 320));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private JsonObject startupImage() {
        JsonObject data = new JsonObject();
        data.addProperty("image", catalogue.get("image_host").getAsString() + "/startup.png");
        JsonObject body = new JsonObject();
        body.addProperty("apiVersion", "1.0");
        body.add("data", data);
        return body;
    }

    /** InfoHotData: the top carousel, then one block a configured channel with its titles. */
    private JsonObject homeData() {
        JsonArray top = new JsonArray();
        for (JsonElement id : catalogue.getAsJsonArray("top")) {
            top.add(movie(title(id.getAsInt())));
        }
        JsonArray blocks = new JsonArray();
        JsonArray configs = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("home_blocks")) {
            JsonObject b = e.getAsJsonObject();
            String channel = b.has("channel") ? b.get("channel").getAsString() : "";
            JsonArray movies = new JsonArray();
            for (JsonObject t : titles()) {
                if (channel.equals(t.get("channel").getAsString())) {
                    movies.add(movie(t));
                }
            }
            JsonObject block = new JsonObject();
            block.addProperty("type", "L");
            block.addProperty("block_id", b.get("id").getAsString());
            block.add("data", movies);
            blocks.add(block);
            JsonObject config = new JsonObject();
            config.addProperty("block_type", channel);
            config.addProperty("block_id", b.get("id").getAsString());
            config.addProperty("block_title", b.get("title").getAsString());
            config.addProperty("have_more", false);
            config.addProperty("is_heng_tu", b.has("heng_tu") && b.get("heng_tu").getAsBoolean());
            config.addProperty("more_link", "");
            config.addProperty("is_app_recommend", b.has("app_recommend"));
            if (b.has("more")) {
                config.add("hot_words", moreWords(b.get("more").getAsString(), channel));
            }
            configs.add(config);
        }
        JsonObject body = new JsonObject();
        body.add("top_block", top);
        body.add("blocks", blocks);
        body.addProperty("radarEnabled", false);
        body.add("block_config", configs);
        return body;
    }

    /** A block's "more" word: it opens the block's channel (JumpRouter "channel"). */
    private JsonArray moreWords(String words, String channel) {
        JsonObject target = null;
        for (JsonElement e : channelList().getAsJsonArray("channel_list")) {
            if (channel.equals(e.getAsJsonObject().get("channel_type").getAsString())) {
                target = e.getAsJsonObject();
                target.add("url", target.get("list_url"));
            }
        }
        JsonObject word = new JsonObject();
        word.addProperty("words", words);
        word.addProperty("action", "channel");
        word.add("action_target", target);
        JsonArray list = new JsonArray();
        list.add(word);
        return list;
    }

    JsonObject movie(JsonObject t) {
        String id = t.get("id").getAsString();
        boolean vip = t.has("vip") && t.get("vip").getAsBoolean();
        JsonObject target = new JsonObject();
        target.addProperty("movieid", id);
        target.addProperty("productid", vip ? id : "0");
        target.addProperty("type", t.get("type").getAsString());
        target.addProperty("title", t.get("title").getAsString());
        JsonObject m = new JsonObject();
        m.addProperty("movieid", id);
        m.addProperty("productId", vip ? t.get("id").getAsInt() : 0);
        m.addProperty("title", t.get("title").getAsString());
        m.addProperty("subtitle", t.get("subtitle").getAsString());
        m.addProperty("poster", catalogue.get("image_host").getAsString() + "/poster/" + id + ".png");
        m.addProperty("rating", t.get("rating").getAsString());
        m.addProperty("type", t.get("type").getAsInt());
        m.addProperty("is_vip", vip);
        m.addProperty("action", "play");
        m.add("target", target);
        return m;
    }

    /** ChannelItemList: each channel with the list and recommend addresses its kind uses. */
    private JsonObject channelList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            String type = c.get("channel_type").getAsString();
            int kind = c.get("resource_type").getAsInt();
            c.addProperty("movie_type", type);
            c.addProperty("list_url", kind == 2
                    ? "http://pad.vodsite.example/ranklist_for_az/ranklist_for_az.json"
                    : "http://list.pad.vodsite.example/common_mobile_list/act,1/type," + type + "/");
            c.addProperty("recommend_url", kind == 1
                    ? "http://pad.videoapp.example/channel/channel_" + type + ".json" : "");
            list.add(c);
        }
        JsonObject body = new JsonObject();
        body.addProperty("api_version", "5.0");
        body.addProperty("update_time", updateTime);
        body.add("channel_list", list);
        return body;
    }

    /** HotSearchWordData: the best rated titles. */
    private JsonObject hotWords() {
        List<JsonObject> ranked = titles();
        ranked.sort(Comparator.comparingDouble((JsonObject t) -> t.get("rating").getAsDouble()).reversed());
        JsonArray words = new JsonArray();
        int count = catalogue.get("hot_word_count").getAsInt();
        for (JsonObject t : ranked.subList(0, Math.min(count, ranked.size()))) {
            JsonObject w = new JsonObject();
            w.addProperty("title", t.get("title").getAsString());
            words.add(w);
        }
        JsonObject data = new JsonObject();
        data.add("hotwords", words);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    /** HotTabBean: the hot categories (channels of resource type 0), each with its feed address. */
    private JsonObject hotTabs() {
        JsonArray tabs = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("resource_type").getAsInt() == 0) {
                String type = c.get("channel_type").getAsString();
                JsonObject tab = new JsonObject();
                tab.addProperty("title", c.get("title").getAsString());
                tab.addProperty("tab_type", type);
                tab.addProperty("link", "http://pad.vodsite.example/android/hot_video_" + type + ".json");
                tabs.add(tab);
            }
        }
        JsonObject body = new JsonObject();
        body.add("tab_config", tabs);
        return body;
    }

    List<JsonObject> titles() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : catalogue.getAsJsonArray("titles")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    JsonObject title(int id) {
        for (JsonObject t : titles()) {
            if (t.get("id").getAsInt() == id) {
                return t;
            }
        }
        return null;
    }

    /** The envelope {rtn, msg} of the cloud and box servers' answers. */
    static JsonObject answer(int rtn, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("rtn", rtn);
        body.addProperty("msg", msg);
        return body;
    }

    static byte[] json(JsonObject body) {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A solid-colour PNG of the given size. */
    static byte[] png(String rgb, int w, int h) throws IOException {
        int c = Integer.parseInt(rgb, 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] line = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                line[1 + 3 * x] = (byte) (c >> 16);
                line[2 + 3 * x] = (byte) (c >> 8);
                line[3 + 3 * x] = (byte) c;
            }
            for (int y = 0; y < h; y++) {
                z.write(line);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }
}
