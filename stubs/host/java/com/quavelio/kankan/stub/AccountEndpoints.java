// Stand-in for the maker's pay server (pay.example: VIP prices, products, orders and their states),
// its VIP business calls (busi.vip: vouchers, activation and exchange codes, balance), the phone-bill
// pay page (vip.videopay.example/topics/phonePay), the
// third-party sign-in hand-off (thirdlogin2/entrance.php) and the cross-device click count
// (count.ads.example/UClick, kept as received). Prices and products come from the
// catalogue; orders, vouchers and codes live in memory. An order is unpaid unless vouchers and
// balance cover it or a test marks it paid; codes, vouchers, balances and sign-in tokens exist only
// once a test adds them.
package com.quavelio.kankan.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountEndpoints implements ContentServer.Endpoints {

    static final String VIP_BIZ = "000001032";
    static final String MOVIE_BIZ = "000001043";

    /** An order as the server keeps it. */
    public static class Order {
        public final String orderId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        public String userId;
        public String bizNo;
        public String productId;
        public int months;
        public int amount;
        public String ticket;
        public String payType;
        public String rand;
        public boolean paid;
        /** How often the app asked for the order's state (verifyOrder). */
        public int verifications;
    }

    private static class Ticket {
        String ticketId;
        int point;
        int type;
        LocalDate expires;
        boolean used;

        /** Past its last day and not used: listed as expired, and no order takes it. */
        boolean expired() {
            return !used && expires.isBefore(LocalDate.now());
        }
    }

    private static final List<Order> orders = new CopyOnWriteArrayList<Order>();
    private static final Map<String, List<Ticket>> tickets = new ConcurrentHashMap<String, List<Ticket>>();
    static final Map<String, Integer> balances = new ConcurrentHashMap<String, Integer>();
    private static final Map<String, Integer> activationCodes = new ConcurrentHashMap<String, Integer>();
    private static final Map<String, String> exchangeCodes = new ConcurrentHashMap<String, String>();
    private static final Map<String, String[]> thirdTokens = new ConcurrentHashMap<String, String[]>();
    private static final List<String> crossDeviceClicks = new CopyOnWriteArrayList<String>();
    private static final Set<String> endedSessions = ConcurrentHashMap.newKeySet();

    private final ContentServer server;

    AccountEndpoints(ContentServer server) {
        this.server = server;
    }

    // ---- a test's own calls ----

    /** The orders the app placed, oldest first. */
    public static List<Order> orders() {
        return orders;
    }

    /** Marks an order paid (as the payment provider would report it); a VIP order makes the user VIP. */
    public static void markPaid(Order order) {
        order.paid = true;
        if (VIP_BIZ.equals(order.bizNo)) {
            extendVip(order.userId, order.months);
        }
    }

    /** Gives the user a voucher worth point (cents) of the TicketInfo type, valid through the day it expires. */
    public static void addTicket(String userId, String ticketId, int point, int type, LocalDate expires) {
        Ticket t = new Ticket();
        t.ticketId = ticketId;
        t.point = point;
        t.type = type;
        t.expires = expires;
        tickets.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<Ticket>()).add(t);
    }

    /** The cross-device click reports count.ads.example received, oldest first. */
    public static List<String> crossDeviceClicks() {
        return crossDeviceClicks;
    }

    /** The user's account balance in cents (getUserInfo's balance); an order it pays spends it. */
    public static void setBalance(String userId, int cents) {
        balances.put(userId, cents);
    }

    /** An activation code that gives the given months of VIP, once. */
    public static void addActivationCode(String code, int months) {
        activationCodes.put(code, months);
    }

    /** An exchange code, once, answered with the message. */
    public static void addExchangeCode(String code, String msg) {
        exchangeCodes.put(code, msg);
    }

    /** A third-party sign-in (partner qqClient, sinaClient or weixin) whose token belongs to the user. */
    public static void addThirdToken(String partner, String token, String userId) {
        thirdTokens.put(partner + ":" + token, new String[] {userId, UUID.randomUUID().toString().replace("-", "")});
    }

    /** The server no longer knows this session: its requests answer as a signed-out user's (11). */
    public static void endSession(String sessionId) {
        endedSessions.add(sessionId);
    }

    public static void reset() {
        orders.clear();
        endedSessions.clear();
        tickets.clear();
        balances.clear();
        activationCodes.clear();
        exchangeCodes.clear();
        thirdTokens.clear();
        crossDeviceClicks.clear();
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = CoreEndpoints.query(exchange);
        String user = user(exchange);
        JsonObject body;
        if (path.equals("/mobile/verifyVipForAndroid")) {
            body = prices();
        } else if (path.equals("/pay/submit")) {
            body = user == null ? rtn(11, "请先登录") : submit(user, q);
        } else if (path.equals("/pay/verifyOrder")) {
            body = user == null ? rtn(11, "请先登录") : verifyOrder(user, q);
        } else if (path.equals("/pay/verifyProduct")) {
            body = product(q.get("productId"));
        } else if (path.equals("/tickets/getUserTickets")) {
            body = user == null ? rtn(11, "请先登录") : tickets(user, CoreEndpoints.parseInt(q.get("type")));
        } else if (path.equals("/pay/useTicket")) {
            body = user == null ? rtn(11, "请先登录") : useTicket(user, q.get("ticketId"));
        } else if (path.equals("/pay/exchange")) {
            String msg = user == null ? null : exchangeCodes.remove(String.valueOf(q.get("ticketId")));
            body = user == null ? rtn(11, "请先登录") : msg == null ? rtn(13, "兑换码无效") : rtn(0, msg);
        } else if (path.equals("/topics/phonePay")) {
            phonePayPage(exchange);
            return true;
        } else if (path.equals("/thirdlogin2/entrance.php")) {
            body = thirdLogin(exchange, q);
        } else if (path.equals("/UClick") && "crossDevicesAndroid".equals(q.get("entryid"))) {
            crossDeviceClicks.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return true;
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
        if (id == null || id.isEmpty() || id.equals("0") || id.equals("null")
                || session == null || session.isEmpty() || session.equals("null") || endedSessions.contains(session)) {
            return null;
        }
        return id;
    }

    private static JsonObject rtn(int code, String msg) {
        JsonObject data = new JsonObject();
        data.addProperty("msg", msg);
        JsonObject body = new JsonObject();
        body.addProperty("rtn", code);
        body.add("data", data);
        return body;
    }

    private JsonObject prices() {
        JsonObject body = rtn(0, "");
        body.getAsJsonObject("data").add("prices", server.catalogue.getAsJsonArray("vip_prices").deepCopy());
        return body;
    }

    private JsonObject vipPrice(int months) {
        for (JsonElement e : server.catalogue.getAsJsonArray("vip_prices")) {
            if (e.getAsJsonObject().get("months").getAsInt() == months) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject catalogueProduct(String productId) {
        for (JsonElement e : server.catalogue.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("productId").getAsString().equals(productId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** VipProduct: the product's price, which is also the user's price. */
    private JsonObject product(String productId) {
        JsonObject p = productId == null ? null : catalogueProduct(productId);
        if (p == null) {
            return rtn(13, "该影片不存在");
        }
        JsonObject data = new JsonObject();
        data.addProperty("productId", p.get("productId").getAsLong());
        data.addProperty("movieId", p.get("movieId").getAsLong());
        data.addProperty("saleType", 1);
        data.addProperty("price", p.get("price").getAsLong());
        data.addProperty("saleLimit", 0);
        data.addProperty("ticketLimit", p.get("ticketLimit").getAsLong());
        data.addProperty("expireTime", p.get("expireTime").getAsString());
        JsonObject userPrice = new JsonObject();
        userPrice.addProperty("priceType", 0);
        userPrice.addProperty("price", p.get("price").getAsLong());
        data.add("userPrice", userPrice);
        JsonObject body = rtn(0, "");
        body.getAsJsonObject("data").add("prices", data);
        return body;
    }

    /**
     * Places the order: the amount is the package's or product's price less the voucher (at most
     * its limit) and the balance used (at most the user's); the app's needAmount must agree. An order with nothing left to
     * pay is paid at once.
     */
    private JsonObject submit(String user, Map<String, String> q) {
        Order o = new Order();
        o.userId = user;
        o.bizNo = q.get("bizNo");
        o.productId = q.get("productId");
        o.months = CoreEndpoints.parseInt(q.get("month"));
        o.payType = q.getOrDefault("payType", "N1");
        o.rand = q.get("rand");
        int price;
        long limit;
        if (VIP_BIZ.equals(o.bizNo) && vipPrice(o.months) != null) {
            price = vipPrice(o.months).get("price").getAsInt();
            limit = vipPrice(o.months).get("ticketLimit").getAsLong();
        } else if (MOVIE_BIZ.equals(o.bizNo) && catalogueProduct(o.productId) != null) {
            price = catalogueProduct(o.productId).get("price").getAsInt();
            limit = catalogueProduct(o.productId).get("ticketLimit").getAsLong();
        } else {
            return rtn(13, "商品不存在");
        }
        int amount = price;
        Ticket ticket = null;
        String ticketId = q.get("ticket");
        if (ticketId != null && !ticketId.isEmpty()) {
            ticket = validTicket(user, ticketId);
            if (ticket == null || ticket.point > limit) {
                return rtn(13, "代金券不可用");
            }
            amount -= ticket.point;
        }
        int balanceUsed = Math.max(CoreEndpoints.parseInt(q.get("balance")), 0);
        if (balanceUsed > balances.getOrDefault(user, 0)) {
            return rtn(13, "余额不足");
        }
        amount -= balanceUsed;
        amount = Math.max(amount, 0);
        if (CoreEndpoints.parseInt(q.get("needAmount")) != amount) {
            return rtn(13, "订单金额有误");
        }
        o.amount = amount;
        o.ticket = ticketId;
        orders.add(o);
        if (amount == 0) {
            if (ticket != null) {
                ticket.used = true;
            }
            balances.merge(user, -balanceUsed, Integer::sum);
            markPaid(o);
        }
        JsonObject body = rtn(0, "");
        JsonObject data = body.getAsJsonObject("data");
        data.addProperty("orderId", o.orderId);
        data.addProperty("paid", o.paid ? 1 : 0);
        data.addProperty("orderType", o.bizNo);
        if (o.paid && CoreEndpoints.vipUsers.containsKey(user)) {
            data.addProperty("expireDate", CoreEndpoints.vipUsers.get(user));
        }
        if ("W1".equals(o.payType)) {
            data.addProperty("appId", "YOUR_WECHAT_APP_ID");
            data.addProperty("partnerId", "stub-partner");
            data.addProperty("prepayId", "wx" + o.orderId);
            data.addProperty("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            data.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.addProperty("packageValue", "Sign=WXPay");
            data.addProperty("sign", "");
        } else {
            data.addProperty("ext", "partner=\"stub-partner\"&out_trade_no=\"" + o.orderId + "\"&total_fee=\""
                    + String.format("%.2f", amount / 100.0) + "\"");
        }
        return body;
    }

    /** OrderInfo: the state of the user's order, found by its id or, without one, by the rand it was placed with. */
    private JsonObject verifyOrder(String user, Map<String, String> q) {
        for (Order o : orders) {
            boolean match = q.containsKey("orderId") ? o.orderId.equals(q.get("orderId"))
                    : o.rand != null && o.rand.equals(q.get("rand"));
            if (match && o.userId.equals(user)) {
                o.verifications++;
                JsonObject body = rtn(0, "");
                JsonObject data = body.getAsJsonObject("data");
                data.addProperty("orderId", o.orderId);
                data.addProperty("paid", o.paid ? 1 : 0);
                data.addProperty("orderType", o.bizNo);
                if (o.paid && CoreEndpoints.vipUsers.containsKey(user)) {
                    data.addProperty("expireDate", CoreEndpoints.vipUsers.get(user));
                }
                return body;
            }
        }
        return rtn(13, "订单不存在");
    }

    private static Ticket validTicket(String user, String ticketId) {
        for (Ticket t : tickets.getOrDefault(user, new ArrayList<Ticket>())) {
            if (t.ticketId.equals(ticketId) && !t.used && !t.expired()) {
                return t;
            }
        }
        return null;
    }

    /** TicketList: type 1 the usable vouchers, 3 the used ones, 2 the expired ones, 0 all. */
    private static JsonObject tickets(String user, int type) {
        JsonArray list = new JsonArray();
        for (Ticket t : tickets.getOrDefault(user, new ArrayList<Ticket>())) {
            if (type == 0 || (type == 1 && !t.used && !t.expired()) || (type == 2 && t.expired()) || (type == 3 && t.used)) {
                JsonObject j = new JsonObject();
                j.addProperty("ticketId", t.ticketId);
                j.addProperty("ticketName", "代金券");
                j.addProperty("ticketType", t.type);
                j.addProperty("point", t.point);
                j.addProperty("expired", String.valueOf(t.expired()));
                j.addProperty("expiredDate", t.expires.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
                j.addProperty("status", 1);
                j.addProperty("used", t.used ? 1 : 0);
                list.add(j);
            }
        }
        JsonObject body = rtn(0, "");
        body.getAsJsonObject("data").addProperty("count", list.size());
        body.getAsJsonObject("data").add("ticketList", list);
        return body;
    }

    /** An activation code gives its months of VIP once; any other code is refused. */
    private static JsonObject useTicket(String user, String code) {
        Integer months = code == null ? null : activationCodes.remove(code);
        if (months == null) {
            return rtn(13, "激活码无效");
        }
        String expire = extendVip(user, months);
        JsonObject body = rtn(0, "激活成功");
        body.getAsJsonObject("data").addProperty("orderType", 1);
        body.getAsJsonObject("data").addProperty("startDate", LocalDate.now().toString());
        body.getAsJsonObject("data").addProperty("expireDate", expire);
        return body;
    }

    /** Adds the months to the later of today and the user's current VIP end; returns the new end. */
    private static String extendVip(String user, int months) {
        LocalDate from = CoreEndpoints.isVip(user) ? LocalDate.parse(CoreEndpoints.vipUsers.get(user)) : LocalDate.now();
        String expire = from.plusMonths(months).toString();
        CoreEndpoints.setVip(user, expire);
        return expire;
    }

    /**
     * The phone-bill pay page: one row a VIP package, whose button has the page's "smshelper" send
     * the package's SMS order (to the pay number, the months and the signed-in user from getCookies).
     */
    private void phonePayPage(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><script>"
                + "function buy(m){var c=smshelper.getCookies();if(!c){smshelper.showDialog('提示','请先登录',false);return;}"
                + "smshelper.sendSms('10660000','KKVIP'+m+' '+c.split(';')[0].split('=')[1]);}"
                + "</script></head><body><h3>话费支付</h3>");
        for (JsonElement e : server.catalogue.getAsJsonArray("vip_prices")) {
            JsonObject p = e.getAsJsonObject();
            html.append("<p>").append(p.get("description").getAsString()).append(" ￥")
                    .append(String.format("%.2f", p.get("price").getAsInt() / 100.0))
                    .append(" <button onclick=\"buy(").append(p.get("months").getAsInt()).append(")\">短信支付</button></p>");
        }
        html.append("</body></html>");
        ContentServer.send(exchange, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The sign-in hand-off: a known token (QQ/Weibo access_token, WeChat code) gives a web session. */
    private static JsonObject thirdLogin(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, String> form = new java.util.HashMap<String, String>(q);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            in.transferTo(raw);
            for (String pair : raw.toString(StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String token = form.containsKey("code") ? form.get("code") : form.get("access_token");
        String[] session = thirdTokens.get(form.get("partner") + ":" + token);
        JsonObject body = new JsonObject();
        body.addProperty("retCode", session == null ? 1 : 0);
        if (session != null) {
            body.addProperty("userid", session[0]);
            body.addProperty("sessionid", session[1]);
        }
        return body;
    }
}
