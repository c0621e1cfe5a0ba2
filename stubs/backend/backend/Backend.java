/*
 * Each request goes through handle. A path ending in png, jpg or jpeg gets the same placeholder
 * image, two named hosts get a small HTML page titled from the state's "pages", and any other
 * request has its query and form body merged into one map (body keys win) and passed to route
 * while holding the class lock, so all changes to the shared state happen one at a time. A session
 * is the cookie header value that login stores, mapped to a mobile. Every reply is sent with HTTP
 * 200 in a JSON envelope of status, msg and optional data, and a thrown exception becomes a
 * "false" status. start must run before any request, and reset brings the seed back between
 * scenarios.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the parking service's backend (stubs/), which can't be had here. One server on
 * 127.0.0.1:80 (http) and :443 (https) answers every host the app names (stubs/hosts maps them
 * here), routing by path. Its state is seeded from stubs/backend/seed.json and every answer is
 * computed from that state and the request. SMS codes are not sent anywhere: they are kept in the
 * state's "sms" object, the outbox.
 */
public final class Backend implements HttpHandler {

    /** The msg of a missing, unknown or expired session; the app's R.string.error1. */
    static final String EXPIRED = "登录已过期";
    private static final int PAGE_SIZE = 10;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean started;
    private static JSONObject state;

    /** Starts the servers once per JVM; a second Robolectric sandbox finds the ports taken. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        reset();
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
            http.createContext("/", new Backend());
            http.start();
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            // Robolectric puts Conscrypt first JVM-wide, which breaks a SunJSSE server engine, so
            // the server uses a Conscrypt provider of its own.
            SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https.createContext("/", new Backend());
            https.start();
        } catch (BindException e) {
            // already serving in this JVM
        }
        started = true;
    }

    /** Reloads the seed: every account, session and record as shipped. */
    public static synchronized void reset() throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        state.put("sms", new JSONObject());
        state.put("installs", new JSONArray());
        state.put("orders", new JSONArray());
        long now = System.currentTimeMillis();
        JSONArray parkings = state.getJSONArray("parkings");
        for (int i = 0; i < parkings.length(); i++) {
            JSONObject p = parkings.getJSONObject(i);
            p.put("begined", time(now - p.getLong("begined_ago") * 1000));
        }
    }

    /** The live state, to look into. */
    public static synchronized JSONObject state() throws Exception {
        return state;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json;charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (path.matches(".*\\.(png|jpg|jpeg)$")) {
                body = Files.readAllBytes(Paths.get("stubs/backend/placeholder.png"));
                type = path.endsWith("png") ? "image/png" : "image/jpeg";
            } else if ("m.service.example".equals(host(ex)) || "www.service.example".equals(host(ex))) {
                type = "text/html;charset=utf-8";
                body = page(path).getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, String> form = params(ex.getRequestURI().getRawQuery());
                form.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                JSONObject reply;
                synchronized (Backend.class) {
                    reply = route(ex, path, form);
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = "{\"status\":\"false\",\"msg\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String host(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceAll(":\\d+$", "");
    }

    private static String page(String path) throws Exception {
        String title = state.getJSONObject("pages").optString(path, "城市停车");
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
    }

    private static JSONObject route(HttpExchange ex, String path, Map<String, String> form) throws Exception {
        switch (path) {
            case "/login":
                return login(ex, form);
            case "/sendsms":
                return sendSms(form.get("mobile"));
            case "/recover":
            case "/register":
                return setPassword(ex, path, form);
            case "/installlog":
                state.getJSONArray("installs").put(new JSONObject(form).put("time", time(System.currentTimeMillis())));
                return ok(null);
            case "/androidupdate":
                return ok(state.getJSONObject("version"));
            case "/recharge/config":
                return user(ex) == null ? fail(EXPIRED) : ok(state.getJSONArray("recharge_config"));
        }
        JSONObject user = user(ex);
        if (user == null) {
            return fail(EXPIRED);
        }
        String[] part = path.split("/");
        String last = part[part.length - 1];
        int page = form.containsKey("page") ? Integer.parseInt(form.get("page")) : 1;
        if (path.startsWith("/parking/spotinfo/")) {
            return spotInfo(user, lot(last), form);
        } else if (path.startsWith("/i/collection/")) {
            return collect(user, last, path.startsWith("/i/collection/add/"));
        } else if (path.startsWith("/parking/rule/")) {
            JSONObject lot = lotOfBerth(last);
            return lot == null ? fail("泊位不存在") : ok(new JSONObject().put("cap_price", lot.getString("cap_price"))
                    .put("weekrules", lot.getJSONArray("weekrules")));
        } else if (path.startsWith("/i/coupon/")) {
            return paged("coupons", filter(user.getJSONArray("coupons"), "status", last), page, true);
        }
        switch (path) {
            case "/logout":
                state.getJSONObject("sessions").remove(ex.getRequestHeaders().getFirst("cookie"));
                return ok(null);
            case "/i/userinfo":
                return ok(new JSONObject().put("mobile", user.getString("mobile")).put("balance", user.getString("balance"))
                        .put("invoice_amount", user.getString("invoice_amount")));
            case "/i/changepassword":
                if (!user.getString("password").equals(form.get("old_password"))) {
                    return fail("原密码错误");
                }
                return newPassword(user, form.get("password"), "密码修改成功");
            case "/i/unsubscribe":
                return unsubscribe(user, form);
            case "/i/inviteinfo":
                return ok(new JSONObject().put("user_id", user.getInt("user_id")).put("coupon_amount", user.getInt("invite_coupon"))
                        .put("invite_num", user.getInt("invite_num")).put("amount", user.getInt("invite_amount")));
            case "/i/invoices":
                return paged("invoice", user.getJSONArray("invoices"), page, false);
            case "/i/applyinvoice":
                return applyInvoice(user, form);
            case "/i/record":
                return paged("records", withLot(user.getJSONArray("records"), "lot", "parking_img_url", "img_url",
                        "parking_lot_name", "name", "parking_lot_address", "address"), page, false);
            case "/i/recordlog":
                return paged("recordlogs", user.getJSONArray("recordlogs"), page, false);
            case "/i/rechargelog":
                return paged("recharges", user.getJSONArray("recharges"), page, false);
            case "/i/collection":
                return lots(user, form, true);
            case "/parking/nearby":
                return lots(user, form, false);
            case "/parking/info":
                return currentParking(user);
            case "/parking/getcard":
                return ok(cardsAt(user, form.get("berth_sn")));
            case "/parking":
                return startParking(user, form);
            case "/i/arrears":
                return ok(withLot(user.getJSONArray("arrears"), "lot", "parking_lot_name", "name", "parking_lot_address", "address"));
            case "/i/card":
                return ok(cards(user));
            case "/card/parks":
                return monthCardParks(form);
            case "/recharge":
                return order(user, form.get("amount"), form, "recharge");
            case "/card/recharge":
                return cardRecharge(user, form);
            case "/card/buy":
                return cardBuy(user, form);
            case "/i/message":
                return ok(sorted(user.getJSONArray("messages"), java.util.Comparator.comparing((JSONObject m) -> m.optString("add_time")).reversed()));
            case "/i/plates":
                return ok(user.getJSONArray("plates"));
            case "/i/plate/edit":
            case "/i/plate/del":
                return plate(user, form, path.endsWith("edit"));
        }
        return fail("接口不存在");
    }

    // ---- accounts

    private static JSONObject login(HttpExchange ex, Map<String, String> form) throws Exception {
        JSONObject user = account(form.get("mobile"));
        if (user == null || !user.getString("password").equals(form.get("password"))) {
            return fail("账号或密码错误");
        }
        String session = "SID=" + token();
        state.getJSONObject("sessions").put(session, user.getString("mobile"));
        ex.getResponseHeaders().add("Set-Cookie", "lang=zh-CN; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", session + "; Path=/; HttpOnly");
        return ok(null).put("msg", "登录成功");
    }

    private static JSONObject sendSms(String mobile) throws Exception {
        if (mobile == null || !mobile.matches("1[3-9]\\d{9}")) {
            return fail("手机号有误");
        }
        state.getJSONObject("sms").put(mobile, String.format("%06d", RANDOM.nextInt(1000000)));
        return ok(null).put("msg", "验证码已发送");
    }

    /**
     * /register makes a new account with the new-user coupon and logs it in, /recover resets the
     * password of an existing one.
     */
    private static JSONObject setPassword(HttpExchange ex, String path, Map<String, String> form) throws Exception {
        String mobile = form.get("mobile");
        if (!state.getJSONObject("sms").optString(mobile, "-").equals(form.get("vcode"))) {
            return fail("验证码错误");
        }
        JSONObject user = account(mobile);
        if ("/register".equals(path)) {
            if (user != null) {
                return fail("该手机号已注册");
            }
            user = new JSONObject().put("mobile", mobile).put("balance", "0.00").put("invoice_amount", "0")
                    .put("user_id", 1000 + state.getJSONArray("users").length() + 1).put("invite_num", 0)
                    .put("invite_amount", 0).put("invite_coupon", 5);
            for (String list : new String[]{"records", "arrears", "coupons", "cards", "invoices", "recharges",
                    "recordlogs", "messages", "favourites", "plates"}) {
                user.put(list, new JSONArray());
            }
            JSONObject result = newPassword(user, form.get("password"), "注册成功");
            if (!user.has("password")) {
                return result;
            }
            JSONObject coupon = new JSONObject(state.getJSONObject("new_user_coupon").toString());
            user.getJSONArray("coupons").put(coupon.put("user_coupon_id", "9" + user.getInt("user_id")));
            state.getJSONArray("users").put(user);
            return login(ex, form).put("msg", result.getString("msg")).put("data", new JSONObject().put("coupon_amount", coupon.getString("value")));
        }
        return user == null ? fail("该手机号未注册") : newPassword(user, form.get("password"), "密码重置成功");
    }

    private static JSONObject newPassword(JSONObject user, String password, String done) throws Exception {
        if (password == null || password.length() < 6) {
            return fail("密码至少6位");
        }
        user.put("password", password);
        state.getJSONObject("sms").remove(user.getString("mobile"));
        return ok(null).put("msg", done);
    }

    private static JSONObject unsubscribe(JSONObject user, Map<String, String> form) throws Exception {
        double balance = Double.parseDouble(user.getString("balance"));
        if (balance < 0) {
            return fail("账户已欠费,请先充值");
        }
        if (balance > 0 && (form.getOrDefault("channel", "").isEmpty() || form.getOrDefault("account", "").isEmpty())) {
            return fail("请填写退款渠道和账号");
        }
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i) == user) {
                users.remove(i);
            }
        }
        return ok(null).put("msg", balance > 0 ? "注销成功,余额将退至" + form.get("channel") : "注销成功");
    }

    // ---- lots

    private static JSONObject spotInfo(JSONObject user, JSONObject lot, Map<String, String> form) throws Exception {
        if (lot == null) {
            return fail("停车场不存在");
        }
        JSONObject data = lotRow(user, lot, form);
        data.put("parking_type", lot.getString("parking_type")).put("img_url", lot.getString("img_url"))
                .put("rule", lot.isNull("rule") ? new JSONArray() : lot.get("rule"));
        return ok(data);
    }

    private static JSONObject collect(JSONObject user, String id, boolean add) throws Exception {
        if (lot(id) == null) {
            return fail("停车场不存在");
        }
        JSONArray favourites = user.getJSONArray("favourites");
        int at = indexOf(favourites, id);
        if (add && at < 0) {
            favourites.put(id);
        } else if (!add && at >= 0) {
            favourites.remove(at);
        }
        return ok(null).put("msg", add ? "收藏成功" : "已取消收藏");
    }

    /** The favourites, or every lot, nearest the posted position first. */
    private static JSONObject lots(JSONObject user, Map<String, String> form, boolean favourites) throws Exception {
        JSONArray all = state.getJSONArray("lots");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject lot = all.getJSONObject(i);
            if (!favourites || indexOf(user.getJSONArray("favourites"), lot.getString("id")) >= 0) {
                rows.put(lotRow(user, lot, form));
            }
        }
        return ok(byDistance(rows, form));
    }

    private static JSONObject lotRow(JSONObject user, JSONObject lot, Map<String, String> form) throws Exception {
        int taken = 0;
        JSONArray parkings = state.getJSONArray("parkings");
        for (int i = 0; i < parkings.length(); i++) {
            taken += lot.getString("id").equals(parkings.getJSONObject(i).getString("lot")) ? 1 : 0;
        }
        return new JSONObject().put("collector_id", lot.getString("id")).put("parking_name", lot.getString("name"))
                .put("distance", distance(lot, form)).put("parking_form", "1".equals(lot.getString("parking_form")) ? "计时收费" : "包月收费")
                .put("address", lot.getString("address")).put("total_parking_space", String.valueOf(lot.getInt("total")))
                .put("free_parking_space", String.valueOf(lot.getInt("total") - taken))
                .put("is_collection", indexOf(user.getJSONArray("favourites"), lot.getString("id")) >= 0 ? "1" : "0")
                .put("lat", String.valueOf(lot.getDouble("lat"))).put("lng", String.valueOf(lot.getDouble("lng")));
    }

    private static JSONObject monthCardParks(Map<String, String> form) throws Exception {
        JSONArray all = state.getJSONArray("lots");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject lot = all.getJSONObject(i);
            rows.put(new JSONObject().put("parking_lot_id", lot.getString("id")).put("parking_name", lot.getString("name"))
                    .put("card_month_amount", lot.getString("card_month_amount")).put("img_url", lot.getString("img_url"))
                    .put("lat", String.valueOf(lot.getDouble("lat"))).put("lng", String.valueOf(lot.getDouble("lng"))));
        }
        return ok(byDistance(rows, form));
    }

    /** "" without a position, else kilometres from it. */
    private static String distance(JSONObject lot, Map<String, String> form) throws Exception {
        double km = km(lot.getDouble("lat"), lot.getDouble("lng"), form);
        return km < 0 ? "" : String.format("%.1fkm", km);
    }

    private static double km(double lat, double lng, Map<String, String> form) throws Exception {
        String fromLat = form.get("lat"), fromLng = form.get("lng");
        if (fromLat == null || fromLat.isEmpty() || fromLng == null || fromLng.isEmpty()) {
            return -1;
        }
        double dLat = Math.toRadians(lat - Double.parseDouble(fromLat));
        double dLng = Math.toRadians(lng - Double.parseDouble(fromLng));
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(Double.parseDouble(fromLat))) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static JSONArray byDistance(JSONArray rows, final Map<String, String> form) throws Exception {
        final Map<JSONObject, Double> km = new HashMap<JSONObject, Double>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            km.put(row, km(Double.parseDouble(row.getString("lat")), Double.parseDouble(row.getString("lng")), form));
        }
        return sorted(rows, java.util.Comparator.comparingDouble(km::get));
    }

    private static JSONArray sorted(JSONArray rows, java.util.Comparator<JSONObject> order) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
        for (int i = 0; i < rows.length(); i++) {
            list.add(rows.getJSONObject(i));
        }
        list.sort(order);
        return new JSONArray(list);
    }

    // ---- parking

    private static JSONObject currentParking(JSONObject user) throws Exception {
        JSONArray parkings = state.getJSONArray("parkings");
        JSONArray rows = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < parkings.length(); i++) {
            JSONObject p = parkings.getJSONObject(i);
            if (!p.getString("mobile").equals(user.getString("mobile"))) {
                continue;
            }
            JSONObject lot = lot(p.getString("lot"));
            int seconds = (int) ((now - parse(p.getString("begined"))) / 1000);
            rows.put(new JSONObject().put("parking_img_url", lot.getString("img_url")).put("parking_lot_name", lot.getString("name"))
                    .put("berth_sn", p.getString("berth_sn")).put("licence_plate", p.getString("licence_plate"))
                    .put("parking_lot_address", lot.getString("address")).put("begined", p.getString("begined"))
                    .put("parkingtime", seconds).put("price", fee(lot, seconds)).put("day_price", lot.getString("day_price"))
                    .put("night_price", lot.getString("night_price")).put("type", p.getString("type")).put("card_id", p.getString("card_id")));
        }
        return ok(rows);
    }

    /** Free for the lot's free minutes, then its price for each hour begun, up to its cap. */
    private static String fee(JSONObject lot, int seconds) throws Exception {
        if (seconds <= Integer.parseInt(lot.getString("free_time")) * 60) {
            return "0.00";
        }
        double fee = Math.ceil(seconds / 3600.0) * Double.parseDouble(lot.getString("price"));
        return String.format("%.2f", Math.min(fee, Double.parseDouble(lot.getString("cap_price"))));
    }

    /** The user's unexpired month cards for the lot of a berth. */
    private static JSONArray cardsAt(JSONObject user, String berth) throws Exception {
        JSONObject lot = lotOfBerth(berth);
        JSONArray cards = user.getJSONArray("cards");
        JSONArray rows = new JSONArray();
        String today = time(System.currentTimeMillis()).substring(0, 10);
        for (int i = 0; lot != null && i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            if (card.getString("parking_lot_id").equals(lot.getString("id")) && card.getString("expiry").compareTo(today) >= 0) {
                rows.put(new JSONObject().put("parking_lot_name", lot.getString("name")).put("card_sn", card.getString("card_sn"))
                        .put("expiry", card.getString("expiry")).put("card_id", card.getString("card_id")));
            }
        }
        return rows;
    }

    private static JSONObject startParking(JSONObject user, Map<String, String> form) throws Exception {
        String berth = form.get("berth_sn");
        JSONObject lot = lotOfBerth(berth);
        if (lot == null) {
            return fail("泊位不存在");
        }
        JSONArray parkings = state.getJSONArray("parkings");
        for (int i = 0; i < parkings.length(); i++) {
            if (parkings.getJSONObject(i).getString("berth_sn").equals(berth)) {
                return fail("该泊位已被占用");
            }
        }
        String cardId = form.get("card_id");
        boolean card = false;
        JSONArray cards = cardsAt(user, berth);
        for (int i = 0; i < cards.length(); i++) {
            card |= cards.getJSONObject(i).getString("card_id").equals(cardId);
        }
        if (!card && user.getJSONArray("arrears").length() > 0) {
            return fail("您有欠费未缴,请先缴费");
        }
        String couponId = form.get("user_coupon_id");
        if (!couponId.isEmpty()) {
            JSONArray coupons = user.getJSONArray("coupons");
            int at = -1;
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject coupon = coupons.getJSONObject(i);
                at = couponId.equals(coupon.getString("user_coupon_id")) && "1".equals(coupon.getString("status")) ? i : at;
            }
            if (at < 0) {
                return fail("停车券不可用");
            }
            coupons.getJSONObject(at).put("status", "2");
        }
        JSONArray plates = user.getJSONArray("plates");
        parkings.put(new JSONObject().put("mobile", user.getString("mobile")).put("lot", lot.getString("id")).put("berth_sn", berth)
                .put("licence_plate", plates.length() > 0 ? plates.getJSONObject(0).getString("license_plate_no") : "")
                .put("begined", time(System.currentTimeMillis())).put("card_id", card ? cardId : "0")
                .put("type", "1").put("user_coupon_id", couponId));
        return ok(null).put("msg", "停车成功");
    }

    /** Copies of rows, each with fields of the lot that its lotKey names: pairs of row key and lot key. */
    private static JSONArray withLot(JSONArray rows, String lotKey, String... keys) throws Exception {
        JSONArray copies = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject copy = new JSONObject(rows.getJSONObject(i).toString());
            JSONObject lot = lot(copy.getString(lotKey));
            for (int k = 0; k < keys.length; k += 2) {
                copy.put(keys[k], lot.getString(keys[k + 1]));
            }
            copies.put(copy);
        }
        return copies;
    }

    // ---- money

    private static JSONArray cards(JSONObject user) throws Exception {
        return withLot(user.getJSONArray("cards"), "parking_lot_id", "parking_lot_name", "name", "card_month_amount", "card_month_amount");
    }

    private static JSONObject cardRecharge(JSONObject user, Map<String, String> form) throws Exception {
        JSONArray cards = cards(user);
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("card_sn").equals(form.get("card_sn"))) {
                return monthsOrder(user, cards.getJSONObject(i).getString("card_month_amount"), form, "card_recharge");
            }
        }
        return fail("月卡不存在");
    }

    private static JSONObject cardBuy(JSONObject user, Map<String, String> form) throws Exception {
        JSONObject lot = lot(form.get("parking_lot_id"));
        return lot == null ? fail("停车场不存在") : monthsOrder(user, lot.getString("card_month_amount"), form, "card_buy");
    }

    private static JSONObject monthsOrder(JSONObject user, String monthAmount, Map<String, String> form, String kind) throws Exception {
        String months = form.get("months");
        if (!"1".equals(months) && !"3".equals(months) && !"6".equals(months) && !"12".equals(months)) {
            return fail("请选择月数");
        }
        if (Integer.parseInt(monthAmount) * Integer.parseInt(months) != Integer.parseInt(form.get("amount"))) {
            return fail("金额不正确");
        }
        return order(user, form.get("amount"), form, kind);
    }

    /** Records an unpaid order and answers what the pay way needs to pay it. */
    private static JSONObject order(JSONObject user, String amount, Map<String, String> form, String kind) throws Exception {
        if (amount == null || !amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
            return fail("金额不正确");
        }
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + RANDOM.nextInt(10000);
        state.getJSONArray("orders").put(new JSONObject(form).put("order_no", no).put("kind", kind)
                .put("mobile", user.getString("mobile")).put("status", "unpaid"));
        if ("1".equals(form.get("pay_way"))) {
            return ok("app_id=2021000000000001&method=alipay.trade.app.pay&biz_content={\"out_trade_no\":\"" + no
                    + "\",\"total_amount\":\"" + amount + "\"}&sign=" + token());
        } else if ("2".equals(form.get("pay_way"))) {
            return ok(new JSONObject().put("appid", "wx0000000000000001").put("partnerid", "1900000001").put("prepayid", "wx" + no)
                    .put("package", "Sign=WXPay").put("noncestr", token()).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("sign", token()));
        }
        return fail("请选择支付方式");
    }

    private static JSONObject applyInvoice(JSONObject user, Map<String, String> form) throws Exception {
        String amount = form.get("amount");
        BigDecimal asked = amount != null && amount.matches("\\d+(\\.\\d{1,2})?") ? new BigDecimal(amount) : BigDecimal.ZERO;
        if (asked.signum() <= 0) {
            return fail("请输入开票金额");
        }
        BigDecimal available = new BigDecimal(user.getString("invoice_amount"));
        if (asked.compareTo(available) > 0) {
            return fail("超出可开票金额");
        }
        user.put("invoice_amount", available.subtract(asked).stripTrailingZeros().toPlainString());
        JSONArray invoices = user.getJSONArray("invoices");
        JSONArray updated = new JSONArray().put(new JSONObject().put("status", "0").put("amount", amount)
                .put("addressee", form.get("addressee")).put("mobile", form.get("mobile")).put("address", form.get("address"))
                .put("add_time", time(System.currentTimeMillis())).put("exp_com", "").put("exp_sn", ""));
        for (int i = 0; i < invoices.length(); i++) {
            updated.put(invoices.get(i));
        }
        user.put("invoices", updated);
        return ok(null).put("msg", "申请成功");
    }

    private static JSONObject plate(JSONObject user, Map<String, String> form, boolean edit) throws Exception {
        JSONArray plates = user.getJSONArray("plates");
        for (int i = 0; i < plates.length(); i++) {
            if (!plates.getJSONObject(i).getString("license_plate_no").equals(form.get("license_plate_no"))) {
                continue;
            }
            if (!edit) {
                plates.remove(i);
                return ok(null).put("msg", "已删除");
            }
            String plate = form.get("new_license_plate_no");
            if (plate == null || !plate.matches("[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6}")) {
                return fail("车牌号有误");
            }
            plates.getJSONObject(i).put("license_plate_no", plate).put("status", "1");
            return ok(null).put("msg", "已提交审核");
        }
        return fail("车牌不存在");
    }

    // ---- helpers

    private static JSONObject paged(String key, JSONArray all, int page, boolean asText) throws Exception {
        int maxpage = Math.max(1, (all.length() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(all.length(), page * PAGE_SIZE); i++) {
            rows.put(all.get(i));
        }
        return ok(new JSONObject().put(key, asText ? rows.toString() : rows).put("pages", new JSONObject().put("maxpage", maxpage)));
    }

    private static JSONArray filter(JSONArray all, String key, String value) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (value.equals(all.getJSONObject(i).getString(key))) {
                rows.put(all.get(i));
            }
        }
        return rows;
    }

    private static JSONObject user(HttpExchange ex) throws Exception {
        String cookie = ex.getRequestHeaders().getFirst("cookie");
        return cookie == null ? null : account(state.getJSONObject("sessions").optString(cookie, null));
    }

    private static JSONObject account(String mobile) throws Exception {
        return find("users", "mobile", mobile);
    }

    private static JSONObject lot(String id) throws Exception {
        return find("lots", "id", id);
    }

    /** The first object of a state list whose key holds value, or null. */
    private static JSONObject find(String list, String key, String value) throws Exception {
        JSONArray all = state.getJSONArray(list);
        for (int i = 0; value != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString(key).equals(value)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject lotOfBerth(String berth) throws Exception {
        JSONArray lots = state.getJSONArray("lots");
        for (int i = 0; i < lots.length(); i++) {
            if (indexOf(lots.getJSONObject(i).getJSONArray("berths"), berth) >= 0) {
                return lots.getJSONObject(i);
            }
        }
        return null;
    }

    private static int indexOf(JSONArray array, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> params(String encoded) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static String token() throws Exception {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    private static String time(long millis) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static long parse(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
    }

    private static JSONObject ok(Object data) throws Exception {
        JSONObject reply = new JSONObject().put("status", "true").put("msg", "成功");
        return data == null ? reply : reply.put("data", data);
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("status", "false").put("msg", msg);
    }
}
