// Stand-in for the ad server (the dated host yyyyMMdd.logic.cpm.cm.adserver.example): answers
// adlistrequest per positionid from the "ads" section of the catalogue, serves the ad media
// (image, GIF, video) and landing pages, and records each report URL it receives (start, end,
// click, PV).
package com.quavelio.kankan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class AdEndpoints implements ContentServer.Endpoints {

    /** The ad host's name after the day ("yyyyMMdd."). */
    public static final String HOST = "logic.cpm.cm.adserver.example";

    private static final List<String> reports = new ArrayList<String>();

    private final ContentServer server;

    AdEndpoints(ContentServer server) {
        this.server = server;
    }

    /** The report URLs the server received, oldest first. */
    public static List<String> reports() {
        synchronized (reports) {
            return Collections.unmodifiableList(new ArrayList<String>(reports));
        }
    }

    /** A new run of the app: no report received yet. */
    public static void reset() {
        synchronized (reports) {
            reports.clear();
        }
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !host.endsWith(HOST)) {
            return false;
        }
        URI uri = exchange.getRequestURI();
        if (path.equals("/adlistrequest")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(adList(host, query(uri, "positionid"))));
        } else if (path.startsWith("/report/")) {
            synchronized (reports) {
                reports.add("http://" + host + uri);
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else if (path.startsWith("/media/") && item(path) != null) {
            media(exchange, path, item(path));
        } else if (path.startsWith("/landing/") && item(path) != null) {
            String page = "<html><body><h1>" + item(path).get("title").getAsString() + "</h1></body></html>";
            ContentServer.send(exchange, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            return false;
        }
        return true;
    }

    /** The position's ads; a position without ads gets an empty list. */
    private JsonObject adList(String host, String position) {
        JsonArray items = new JsonArray();
        JsonObject ads = server.catalogue.getAsJsonObject("ads");
        JsonArray list = position != null && ads.has(position) ? ads.getAsJsonArray(position) : new JsonArray();
        int total = 0;
        for (JsonElement e : list) {
            JsonObject ad = e.getAsJsonObject();
            String order = ad.get("order").getAsString();
            String base = "http://" + host;
            JsonObject item = new JsonObject();
            item.addProperty("orderId", order);
            item.addProperty("fileUrl", base + "/media/" + order + "." + ad.get("kind").getAsString());
            item.addProperty("adTime", ad.get("time").getAsInt());
            item.addProperty("clicklink", ad.has("apk") ? base + "/media/" + order + ".apk" : base + "/landing/" + order);
            int send = ad.has("send") ? ad.get("send").getAsInt() : 0;
            // the Admaster / Miaozhen monitors take their own links; the others come here
            String link = send == 1 || send == 2 ? "http://monitor.example/" : base + "/report/";
            item.addProperty("startLink", link + "start?o=" + order + (send == 3 ? "&t=[timestamp]" : ""));
            item.addProperty("endLink", link + "end?o=" + order);
            item.addProperty("sendType", send);
            item.addProperty("packageUrl", base + "/report/click?o=" + order);
            item.addProperty("startPv", base + "/report/startpv?o=" + order);
            item.addProperty("endPv", base + "/report/endpv?o=" + order);
            item.addProperty("dlLink", base + "/report/download?o=" + order);
            item.addProperty("areano", 1);
            item.addProperty("index", items.size());
            total += ad.get("time").getAsInt();
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("positionId", position == null ? 0 : Long.parseLong(position));
        body.addProperty("len", total);
        body.addProperty("width", 640);
        body.addProperty("height", 360);
        body.add("items", items);
        return body;
    }

    /** The catalogue ad a media or landing path names by its order id. */
    private JsonObject item(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String order = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        for (java.util.Map.Entry<String, JsonElement> position : server.catalogue.getAsJsonObject("ads").entrySet()) {
            for (JsonElement e : position.getValue().getAsJsonArray()) {
                if (order.equals(e.getAsJsonObject().get("order").getAsString())) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** An image ad is a solid PNG or GIF of the ad's colour; a video or APK file is filler bytes. */
    private void media(HttpExchange exchange, String path, JsonObject ad) throws IOException {
        String color = ad.get("color").getAsString();
        if (path.endsWith(".png")) {
            ContentServer.send(exchange, "image/png", ContentServer.png(color, 640, 360));
        } else if (path.endsWith(".gif")) {
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(Integer.parseInt(color, 16)));
            g.fillRect(0, 0, 320, 180);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "gif", out);
            ContentServer.send(exchange, "image/gif", out.toByteArray());
        } else {
            String type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "video/mp4";
            exchange.getResponseHeaders().set("X-Content-Duration", ad.get("time").getAsString());
            ContentServer.send(exchange, type, new byte[64 * 1024]);
        }
    }

    private static String query(URI uri, String name) {
        String q = uri.getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
