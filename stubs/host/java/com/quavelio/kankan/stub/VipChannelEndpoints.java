// Stand-in for the maker's VIP business host (busi.vip.vodsite.example), the VIP channel's part
// (issue 7): getCategoryList (types, areas, years and orders of the catalogue's VIP titles),
// getMovieInfoList (those titles by category/area/year, ordered and paged) and getHome (the cinema
// home: headline posters, new releases, hot ranking, one module a type), from the ContentServer's
// catalogue it is registered in.
package com.quavelio.kankan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class VipChannelEndpoints implements ContentServer.Endpoints {

    /** Orders of the VIP list: id, name; 1 best rated, 2 newest, 3 by title. */
    private static final String[][] ORDERS = {{"1", "最热"}, {"2", "最新"}, {"3", "片名"}};

    private final ContentServer server;

    VipChannelEndpoints(ContentServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = CoreEndpoints.query(exchange);
        if (path.equals("/mobile/getCategoryList")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(CoreEndpoints.envelope(categories())));
        } else if (path.equals("/mobile/getMovieInfoList")) {
            ContentServer.send(exchange, "application/json", ContentServer.json(CoreEndpoints.envelope(movieList(q))));
        } else if (path.equals("/mobile/getHome")) {
            JsonObject body = new JsonObject();
            body.addProperty("rtn", 0);
            body.add("data", home());
            ContentServer.send(exchange, "application/json", ContentServer.json(body));
        } else {
            return false;
        }
        return true;
    }

    /** The VIP titles of the catalogue, each id once. */
    private List<JsonObject> vipTitles() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        Set<String> ids = new LinkedHashSet<String>();
        for (JsonObject t : server.titles()) {
            if (t.has("vip") && t.get("vip").getAsBoolean() && ids.add(t.get("id").getAsString())) {
                list.add(t);
            }
        }
        return list;
    }

    /** Distinct values of a field over the VIP titles, in catalogue order; id = position + 1 (0 = all). */
    private List<String> values(String field) {
        Set<String> set = new LinkedHashSet<String>();
        for (JsonObject t : vipTitles()) {
            set.add(t.get(field).getAsString());
        }
        return new ArrayList<String>(set);
    }

    private static JsonObject named(String name, int id) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("id", id);
        return o;
    }

    /** VipCategory: type (genre), area and year lists, each led by "全部" (id 0), and the orders. */
    private JsonObject categories() {
        JsonArray types = new JsonArray();
        JsonArray areas = new JsonArray();
        JsonArray years = new JsonArray();
        types.add(named("全部", 0));
        areas.add(named("全部", 0));
        years.add(named("全部", 0));
        List<String> genres = values("genre");
        for (int i = 0; i < genres.size(); i++) {
            types.add(named(genres.get(i), i + 1));
        }
        List<String> areaNames = values("area");
        for (int i = 0; i < areaNames.size(); i++) {
            areas.add(named(areaNames.get(i), i + 1));
        }
        List<String> yearNames = values("year");
        for (int i = 0; i < yearNames.size(); i++) {
            JsonObject y = named(yearNames.get(i), i + 1);
            y.addProperty("beginTime", Integer.parseInt(yearNames.get(i)));
            y.addProperty("endTime", Integer.parseInt(yearNames.get(i)));
            years.add(y);
        }
        JsonArray orders = new JsonArray();
        for (String[] o : ORDERS) {
            orders.add(named(o[1], Integer.parseInt(o[0])));
        }
        JsonObject data = new JsonObject();
        data.add("movieTypeList", types);
        data.add("movieAreaList", areas);
        data.add("movieYearList", years);
        data.add("viewTypeList", orders);
        return data;
    }

    /** True when the title's field is the value of the given id in its list (or the id is 0 / absent). */
    private boolean matches(JsonObject t, String field, String id) {
        int i = CoreEndpoints.parseInt(id == null ? "0" : id);
        List<String> names = values(field);
        return i == 0 || (i > 0 && i <= names.size() && names.get(i - 1).equals(t.get(field).getAsString()));
    }

    /** VipMovieList: the VIP titles of the category, area and year asked for, in the order asked, one page. */
    private JsonObject movieList(Map<String, String> q) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject t : vipTitles()) {
            if (matches(t, "genre", q.get("category")) && matches(t, "area", q.get("area"))
                    && matches(t, "year", q.get("year"))) {
                found.add(t);
            }
        }
        String order = q.getOrDefault("order", "1");
        if (order.equals("2")) {
            found.sort(Comparator.comparing((JsonObject t) -> t.get("year").getAsString()).reversed());
        } else if (order.equals("3")) {
            found.sort(Comparator.comparing((JsonObject t) -> t.get("title").getAsString()));
        } else {
            found.sort(Comparator.comparingDouble((JsonObject t) -> t.get("rating").getAsDouble()).reversed());
        }
        int page = Math.max(1, CoreEndpoints.parseInt(q.getOrDefault("pageNo", "1")));
        int size = Math.max(1, CoreEndpoints.parseInt(q.getOrDefault("pagesize", "20")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            JsonObject t = found.get(i);
            JsonObject m = new JsonObject();
            m.addProperty("movieId", t.get("id").getAsInt());
            m.addProperty("movieName", t.get("title").getAsString());
            m.addProperty("movieEnName", "");
            m.addProperty("movieDesc", t.get("subtitle").getAsString());
            m.addProperty("image", poster(t));
            m.addProperty("movieScore", t.get("rating").getAsDouble());
            m.addProperty("productId", t.get("id").getAsInt());
            m.addProperty("productType", t.get("type").getAsInt());
            m.addProperty("movieStatus", 0);
            m.addProperty("hasBlueray", 0);
            items.add(m);
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalNum", found.size());
        data.add("movieResultList", items);
        return data;
    }

    private String poster(JsonObject t) {
        return server.catalogue.get("image_host").getAsString() + "/poster/" + t.get("id").getAsString() + ".png";
    }

    private JsonArray homeMovies(List<JsonObject> titles, String group) {
        JsonArray list = new JsonArray();
        for (JsonObject t : titles) {
            JsonObject m = new JsonObject();
            m.addProperty("movieId", t.get("id").getAsLong());
            m.addProperty("image", poster(t));
            m.addProperty("title", t.get("title").getAsString());
            m.addProperty("subTitle", t.get("subtitle").getAsString());
            m.addProperty("score", t.get("rating").getAsString());
            m.addProperty("groupTitle", group);
            list.add(m);
        }
        return list;
    }

    /** InfoCinemaHome.Data: headline posters (best rated), new releases (newest), the hot ranking, one module a type. */
    private JsonObject home() {
        List<JsonObject> byRating = vipTitles();
        byRating.sort(Comparator.comparingDouble((JsonObject t) -> t.get("rating").getAsDouble()).reversed());
        List<JsonObject> byYear = vipTitles();
        byYear.sort(Comparator.comparing((JsonObject t) -> t.get("year").getAsString()).reversed());
        JsonArray types = new JsonArray();
        JsonArray modules = new JsonArray();
        List<String> genres = values("genre");
        for (int i = 0; i < genres.size(); i++) {
            types.add(named(genres.get(i), i + 1));
            List<JsonObject> ofType = new ArrayList<JsonObject>();
            for (JsonObject t : byRating) {
                if (genres.get(i).equals(t.get("genre").getAsString())) {
                    ofType.add(t);
                }
            }
            JsonObject module = new JsonObject();
            module.addProperty("indexRec", i);
            module.addProperty("moduleName", genres.get(i));
            module.add("movies", homeMovies(ofType, genres.get(i)));
            modules.add(module);
        }
        JsonObject data = new JsonObject();
        data.add("movieTypes", types);
        data.add("headlinePics", homeMovies(byRating.subList(0, Math.min(3, byRating.size())), ""));
        data.add("newRelease", homeMovies(byYear, "最新上线"));
        data.add("hotVodRank", homeMovies(byRating, "热播排行"));
        data.add("modules", modules);
        return data;
    }
}
