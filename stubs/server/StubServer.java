/*
 * Stand-in for the channel's API server (the smart-TV API under /api/smart-tv/v2), written only from
 * the client's own calls (common/ApiZvezdatv.java) and the parsers that read the replies. It is no
 * real service: the content comes from made-up JSON files in stubs/data, dates are made relative to
 * now (Moscow time, as the client assumes), accounts, reminders and viewing history are kept in
 * memory, the password that a real service would e-mail is printed to this server's log, and billing
 * never succeeds (orders stay "pending" for 3 polls and then turn "error"; promo codes are refused).
 * It also serves the preroll tags the data names: the VAST documents in stubs/data/ads, under /ads/.
 *
 * Start: java stubs/server/StubServer.java <port> stubs/data   (listens on 127.0.0.1 only)
 * Tests: StubServer s = StubServer.start(0, new File("stubs/data")); ... s.baseUrl() ... s.stop();
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final String BASE = "/api/smart-tv/v2";
    static final ZoneId MSK = ZoneId.of("Europe/Moscow");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    static final String[] TEXT_KEYS = {"title", "anons", "text", "age", "progtype", "genre", "studio", "country",
            "copyright", "year", "parent_title"};
    static final String MEDIA_HOST = "http://127.0.0.1";

    private final HttpServer http;
    private final File ads;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, Map<String, Object>> data = new HashMap<>();
    // e-mail -> password; token -> e-mail; e-mail -> {smarttv_notification, smarttv_premium_prolongation}
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, boolean[]> flags = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> notifications = new HashMap<>();
    // e-mail -> uid -> {time, duration}, in the order last watched
    private final Map<String, LinkedHashMap<String, long[]>> history = new HashMap<>();
    private final Map<String, int[]> orders = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    record Reply(int code, Object body) {}

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("[stub-server] serving " + server.baseUrl());
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    private StubServer(int port, File dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // preroll tags in the data are paths on this server ("/ads/..."); they are made absolute here
        String adHost = "\"http://127.0.0.1:" + port() + "/ads/";
        for (String name : new String[]{"programs", "films", "news", "broadcasts", "live", "epg"}) {
            String json = Files.readString(new File(dataDir, name + ".json").toPath()).replace("\"/ads/", adHost);
            data.put(name, map(Json.parse(json)));
        }
        ads = new File(dataDir, "ads");
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the app's API host setting (system property zvezdatv.api.host). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + BASE;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The password last issued to this e-mail by registration or auth (also printed to the log). */
    public synchronized String passwordFor(String email) {
        return passwords.get(email.trim().toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (path.startsWith("/ads/")) {
                reply = ad(path.substring("/ads/".length()));
            } else if (!path.startsWith(BASE + "/")) {
                reply = notFound();
            } else {
                String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : "";
                synchronized (this) {
                    reply = route(ex.getRequestMethod(), path.substring(BASE.length()), query, body, token);
                }
            }
            if (reply.body instanceof String s) {
                type = s.startsWith("<?xml") ? "application/xml; charset=utf-8" : "text/html; charset=utf-8";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, obj("detail", String.valueOf(e)));
        }
        byte[] bytes = (reply.body instanceof String s ? s : Json.write(reply.body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An ad tag: the VAST document of that name in data/ads. */
    private Reply ad(String name) throws IOException {
        File vast = new File(ads, name);
        return name.matches("[\\w-]+\\.xml") && vast.isFile() ? new Reply(200, Files.readString(vast.toPath())) : notFound();
    }

    private Reply route(String method, String path, Map<String, String> q, Map<String, String> body, String token) {
        String email = tokens.get(token);
        LocalDateTime now = LocalDateTime.now(MSK).truncatedTo(ChronoUnit.SECONDS);
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        boolean get = method.equals("GET");
        if (p.startsWith("/object-storage/") && get) {
            return objectStorage(path.substring("/object-storage/".length()), q, now);
        }
        if (p.startsWith("/account/")) {
            return account(method, p.substring("/account/".length()), q, body, token, now);
        }
        switch (p) {
            case "/live-stream":
                return ok(data.get("live").get("live"));
            case "/live-stream-zvezda-plus":
                return ok(data.get("live").get("live_plus"));
            case "/radio-live-stream":
                return ok(data.get("live").get("radio"));
            case "/epg":
                return ok(epg("epg", q, now));
            case "/epg-zvezda-plus":
                return ok(epg("epg_plus", q, now));
            case "/radio-epg":
                return ok(epgDay("radio_epg", now.toLocalDate()));
            case "/related":
                return page(related(q.getOrDefault("uid", ""), now), q);
            case "/browsing-history":
                return email == null ? unauthorized() : history(method, email, q, body, now);
            case "/notification":
                return email == null ? unauthorized() : notification(method, email, q, body, now);
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- content

    private Reply objectStorage(String rest, Map<String, String> q, LocalDateTime now) {
        boolean slash = rest.endsWith("/");
        String[] parts = (slash ? rest.substring(0, rest.length() - 1) : rest).split("/");
        String sec = parts[0];
        if (sec.equals("news") && parts.length > 1 && parts[1].equals("live-stream")) {
            return broadcasts(parts, q, now);
        }
        boolean child = "child".equals(q.get("tree"));
        List<Map<String, Object>> list = section(sec, child, now);
        if (list == null) {
            return notFound();
        }
        if (parts.length == 1) {
            return page(list, q);
        }
        if (parts[1].equals("f") && parts.length == 2) {
            return page(search(list, q), q);
        }
        if (parts[1].equals("r")) {
            Map<String, Object> categories = map(data.get(sec.equals("programs") ? "programs" : "films").get("categories"));
            if (parts.length == 2) {
                return ok(categories);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> item : section(sec, false, now)) {
                if (list(item.get("_cats")).contains(parts[2])) {
                    rows.add(item);
                }
            }
            return categories.containsKey(parts[2]) ? page(rows, q) : notFound();
        }
        Map<String, Object> item = find(section(sec, false, now), "key", parts[1]);
        if (item == null) {
            return notFound();
        }
        if (parts.length == 2 && slash) {
            // the folder's episodes (a film or a news item has none)
            List<Map<String, Object>> episodes = new ArrayList<>();
            for (Map<String, Object> e : section(sec, true, now)) {
                if (item.get("url").equals(e.get("_folder"))) {
                    episodes.add(e);
                }
            }
            return page(episodes, q);
        }
        if (parts.length == 3) {
            item = find(section(sec, true, now), "url", "/" + sec + "/" + parts[1] + "/" + parts[2]);
        }
        return item == null || parts.length > 3 ? notFound() : ok(clean(item));
    }

    /** The items of a section, newest first: program folders (or all episodes when child), films, news. */
    private List<Map<String, Object>> section(String sec, boolean child, LocalDateTime now) {
        List<Map<String, Object>> out = new ArrayList<>();
        switch (sec) {
            case "programs":
                for (Object o : list(data.get("programs").get("programs"))) {
                    Map<String, Object> prog = map(o);
                    String key = (String) prog.get("key");
                    LocalDateTime newest = null;
                    for (Object e : list(prog.get("episodes"))) {
                        Map<String, Object> ep = new LinkedHashMap<>(map(e));
                        ep.put("parent_title", prog.get("title"));
                        ep.putIfAbsent("age", prog.get("age"));
                        ep.putIfAbsent("copyright", prog.get("copyright"));
                        Map<String, Object> item = item("e-" + key + "-" + ep.get("key"), (String) ep.get("key"),
                                "/programs/" + key + "/" + ep.get("key"), ep, ago(ep, now), true);
                        item.put("_folder", "/programs/" + key);
                        newest = newest == null || ago(ep, now).isAfter(newest) ? ago(ep, now) : newest;
                        if (child) {
                            out.add(item);
                        }
                    }
                    if (!child) {
                        Map<String, Object> folder = item("p-" + key, key, "/programs/" + key, prog, newest, false);
                        folder.put("_cats", prog.get("cats"));
                        out.add(folder);
                    }
                }
                break;
            case "films-online":
            case "news":
                String name = sec.equals("news") ? "news" : "films";
                for (Object o : list(data.get(name).get(name))) {
                    Map<String, Object> src = map(o);
                    Map<String, Object> item = item(name.charAt(0) + "-" + src.get("key"), (String) src.get("key"),
                            "/" + sec + "/" + src.get("key"), src, ago(src, now), true);
                    item.put("_cats", src.get("cats"));
                    out.add(item);
                }
                break;
            default:
                return null;
        }
        out.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("date_published")).reversed());
        return out;
    }

    private static LocalDateTime ago(Map<String, Object> src, LocalDateTime now) {
        return now.truncatedTo(ChronoUnit.MINUTES).minusHours(((Number) src.get("ago_h")).longValue());
    }

    private static Map<String, Object> item(String uid, String key, String url, Map<String, Object> src,
                                            LocalDateTime date, boolean playable) {
        Map<String, Object> item = obj("uid", uid, "object_uid", uid, "key", key, "url", url);
        for (String k : TEXT_KEYS) {
            if (src.get(k) instanceof String s) {
                item.put(k, s);
            }
        }
        String d = DATE.format(date);
        item.put("date_create", d);
        item.put("date_update", d);
        item.put("date_published", d);
        String video = playable ? MEDIA_HOST + "/video" + url + ".mp4" : "";
        item.put("media", media(url, video, (String) src.get("preroll")));
        return item;
    }

    private static Map<String, Object> media(String url, String video, String preroll) {
        Map<String, Object> images = new LinkedHashMap<>();
        for (String size : new String[]{"16x9", "16x7", "4x3"}) {
            images.put(size, obj("path", MEDIA_HOST + "/images" + url + "-" + size + ".jpg"));
        }
        Map<String, Object> v = obj("path", video);
        if (preroll != null) {
            v.put("preroll", preroll);
        }
        return obj("images", obj("main_images", images), "video", v);
    }

    private static List<Map<String, Object>> search(List<Map<String, Object>> list, Map<String, String> q) {
        String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String uid = q.get("object_uid");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : list) {
            if (((String) item.getOrDefault("title", "")).toLowerCase(Locale.ROOT).contains(text)
                    && (uid == null || uid.equals(item.get("uid")))) {
                out.add(item);
            }
        }
        return out;
    }

    /** Broadcasts: announced (status 0, begins later), on air (1), ended (2, with a recording). */
    private Reply broadcasts(String[] parts, Map<String, String> q, LocalDateTime now) {
        List<Map<String, Object>> all = new ArrayList<>();
        LocalDateTime minute = now.truncatedTo(ChronoUnit.MINUTES);
        for (Object o : list(data.get("broadcasts").get("broadcasts"))) {
            Map<String, Object> b = map(o);
            String key = (String) b.get("key");
            LocalDateTime begin = minute.plusMinutes(((Number) b.get("start_min")).longValue());
            LocalDateTime end = begin.plusMinutes(((Number) b.get("length_min")).longValue());
            int status = now.isBefore(begin) ? 0 : now.isBefore(end) ? 1 : 2;
            Map<String, Object> item = item("b-" + key, key, "/news/live-stream/" + key, b, begin, status == 2);
            item.put("broadcast_status", status);
            item.put("broadcast_url", MEDIA_HOST + "/streams/" + key + ".m3u8");
            item.put("broadcast_preroll", b.getOrDefault("broadcast_preroll", ""));
            item.put("broadcast_date_begin", DATE.format(begin));
            item.put("broadcast_date_end", DATE.format(end));
            all.add(item);
        }
        Comparator<Map<String, Object>> byBegin = Comparator.comparing(m -> (String) m.get("broadcast_date_begin"));
        all.sort(byBegin.reversed());
        String view = parts.length > 2 ? parts[2] : "";
        if (view.isEmpty()) {
            return page(all, q);
        }
        if (view.equals("f")) {
            return page(search(all, q), q);
        }
        int wanted = view.equals("anons") ? 0 : view.equals("actual") ? 1 : view.equals("history") ? 2 : -1;
        if (wanted < 0) {
            Map<String, Object> item = find(all, "key", view);
            return item == null ? notFound() : ok(clean(item));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : all) {
            if (item.get("broadcast_status").equals(wanted)) {
                out.add(item);
            }
        }
        if (wanted != 2) {
            out.sort(byBegin);
        }
        return page(out, q);
    }

    /** The programme guide: `from` (default today) to `to` (default from), each day built from the templates. */
    private List<Map<String, Object>> epg(String kind, Map<String, String> q, LocalDateTime now) {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            LocalDate from = q.containsKey("from") ? LocalDate.parse(q.get("from")) : now.toLocalDate();
            LocalDate to = q.containsKey("to") ? LocalDate.parse(q.get("to")) : from;
            for (LocalDate d = from; !d.isAfter(to) && !d.isAfter(from.plusDays(13)); d = d.plusDays(1)) {
                // the guide reaches a week back and two weeks ahead
                if (!d.isBefore(now.toLocalDate().minusDays(7)) && !d.isAfter(now.toLocalDate().plusDays(13))) {
                    out.addAll(epgDay(kind, d));
                }
            }
        } catch (java.time.format.DateTimeParseException e) {
            // an unreadable date gives an empty guide
        }
        return out;
    }

    private List<Map<String, Object>> epgDay(String kind, LocalDate day) {
        List<Object> rows = list(data.get("epg").get(kind));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = map(rows.get(i));
            LocalDateTime start = day.atTime(LocalTime.parse((String) row.get("time")));
            LocalDateTime end = i + 1 < rows.size() ? day.atTime(LocalTime.parse((String) map(rows.get(i + 1)).get("time")))
                    : day.plusDays(1).atTime(LocalTime.parse((String) map(rows.get(0)).get("time")));
            Map<String, Object> item = obj("uid", kind.replace("_", "-") + "-" + STAMP.format(start));
            for (String k : TEXT_KEYS) {
                if (row.get(k) instanceof String s) {
                    item.put(k, s);
                }
            }
            item.putIfAbsent("text", row.get("title"));
            item.put("date_published", DATE.format(start));
            item.put("date_end", DATE.format(end));
            out.add(item);
        }
        return out;
    }

    /** Other items of the same program, or other films, or other news. */
    private List<Map<String, Object>> related(String uid, LocalDateTime now) {
        for (List<Map<String, Object>> list : List.of(section("programs", true, now), section("films-online", false, now),
                section("news", false, now))) {
            Map<String, Object> item = find(list, "uid", uid);
            if (item != null) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> other : list) {
                    if (other != item && (item.get("_folder") == null || item.get("_folder").equals(other.get("_folder")))) {
                        out.add(other);
                    }
                }
                return out;
            }
        }
        return new ArrayList<>();
    }

    private Map<String, Object> byUid(String uid, LocalDateTime now) {
        for (String sec : new String[]{"programs", "films-online", "news"}) {
            Map<String, Object> item = find(section(sec, sec.equals("programs"), now), "uid", uid);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- per user

    private Reply history(String method, String email, Map<String, String> q, Map<String, String> body, LocalDateTime now) {
        LinkedHashMap<String, long[]> seen = history.computeIfAbsent(email, k -> new LinkedHashMap<>());
        if (method.equals("POST")) {
            String uid = body.getOrDefault("uid", "");
            seen.remove(uid);
            seen.put(uid, new long[]{parseLong(body.get("time")), parseLong(body.get("duration"))});
            return ok("ok");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : seen.entrySet()) {
            Map<String, Object> item = byUid(e.getKey(), now);
            if (item != null) {
                item = new LinkedHashMap<>(item);
                item.put("time", e.getValue()[0]);
                item.put("duration", e.getValue()[1]);
                out.add(0, item);
            }
        }
        return page(out, q);
    }

    private Reply notification(String method, String email, Map<String, String> q, Map<String, String> body, LocalDateTime now) {
        List<Map<String, Object>> mine = notifications.computeIfAbsent(email, k -> new ArrayList<>());
        Map<String, String> key = method.equals("POST") ? body : q;
        String uid = key.get("uid");
        String type = key.get("type");
        if (!method.equals("GET")) {
            mine.removeIf(n -> Objects.equals(n.get("item_uid"), uid) && Objects.equals(n.get("type"), type));
        }
        if (method.equals("POST")) {
            Map<String, Object> n = obj("item_uid", uid, "type", type, "is_sent", 0, "date_event", DATE.format(eventDate(uid, now)));
            mine.add(n);
            return ok(n);
        }
        if (method.equals("DELETE")) {
            return ok("ok");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : mine) {
            if ((type == null || type.equals(n.get("type"))) && (uid == null || uid.equals(n.get("item_uid")))) {
                out.add(n);
            }
        }
        return ok(out);
    }

    /** When the reminded programme or broadcast begins (now if unknown). */
    private LocalDateTime eventDate(String uid, LocalDateTime now) {
        if (uid == null) {
            return now;
        }
        String stamp = uid.replaceAll("^.*-", "");
        if (uid.startsWith("epg") && stamp.length() == 12) {
            return LocalDateTime.parse(stamp, STAMP);
        }
        Reply all = broadcasts(new String[]{"news", "live-stream"}, Map.of("page_size", "1000"), now);
        Map<String, Object> b = find(listOfMaps(map(all.body).get("result")), "uid", uid);
        return b == null ? now : LocalDateTime.parse((String) b.get("broadcast_date_begin"), DATE);
    }

    private Reply account(String method, String what, Map<String, String> q, Map<String, String> body, String token,
                          LocalDateTime now) {
        String email = tokens.get(token);
        String address = body.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        switch (method + " " + what) {
            case "POST registration-v2":
                if (!address.matches("[^@\\s]+@[^@\\s]+")) {
                    return errors("Введите правильный адрес электронной почты.");
                }
                if (passwords.containsKey(address)) {
                    return errors("User with this email already exists.");
                }
                return ok(obj("email", address, "detail", newPassword(address)));
            case "POST auth":
                if (!passwords.containsKey(address)) {
                    return errors("User with this email not found.");
                }
                return ok(obj("email", address, "detail", newPassword(address)));
            case "POST login-v2":
                if (!passwords.containsKey(address) || !passwords.get(address).equals(body.get("password"))) {
                    return errors("Неверный e-mail или пароль.");
                }
                String issued = hex(20);
                tokens.put(issued, address);
                return ok(obj("token", issued));
            case "POST logout":
                tokens.remove(token);
                return ok("ok");
            case "GET profile":
            case "PUT profile":
                if (email == null) {
                    return new Reply(403, obj("detail", "Invalid token."));
                }
                boolean[] f = flags.computeIfAbsent(email, k -> new boolean[]{true, false});
                if (body.containsKey("smarttv_notification")) {
                    f[0] = Boolean.parseBoolean(body.get("smarttv_notification"));
                }
                if (body.containsKey("smarttv_premium_prolongation")) {
                    f[1] = Boolean.parseBoolean(body.get("smarttv_premium_prolongation"));
                }
                // Whatever the account, the profile here always reports smarttv_active_premium
                // false and access_premium_button true, because no purchase can complete in this
                // stub.
                return ok(obj("smarttv_notification", f[0], "smarttv_active_premium", false,
                        "smarttv_premium_prolongation", f[1], "access_premium_button", true, "email", email));
            default:
                break;
        }
        if (!method.equals("GET")) {
            return new Reply(405, obj("detail", "Method not allowed."));
        }
        if (email == null && !what.startsWith("pay-form/")) {
            return unauthorized();
        }
        switch (what) {
            case "premium-status":
                // no subscription was ever bought
                return ok(obj("date_end", DATE.format(now), "date_next_payment", DATE.format(now),
                        "amount_next_payment", 0, "card_name", "", "premium_type", ""));
            case "pay":
            case "pay-mobile":
                String order = hex(8);
                orders.put(order, new int[1]);
                return ok(obj("order_uid", order, "url_pay", baseUrl() + "/account/pay-form/" + order + "/"));
            case "promo-code":
                // Every promo code is refused here with status REJECTED, and the code is echoed
                // back unchecked.
                return ok(obj("status", "REJECTED", "code", q.getOrDefault("code", "")));
            default:
                break;
        }
        String[] parts = what.split("/");
        if (parts.length == 2 && parts[0].equals("orders") && orders.containsKey(parts[1])) {
            int polls = ++orders.get(parts[1])[0];
            // Billing never succeeds in this stub. Each poll of orders/<uid> counts up: polls 1 to
            // 3 report "pending", and poll 4 and every later one report "error". A client waiting
            // for a paid order therefore always ends in the error path.
            return ok(obj("order_uid", parts[1], "normal_state", polls <= 3 ? "pending" : "error"));
        }
        if (parts.length == 2 && parts[0].equals("pay-form")) {
            // the card form page for the app's WebView: no payment is taken, cancelling reports an error
            return new Reply(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                    + "<p>Оплата картой на тестовом стенде не проводится.</p>"
                    + "<button onclick=\"totDevice.postMessage('error', '')\">Отмена</button></body></html>");
        }
        return notFound();
    }

    private String newPassword(String email) {
        // A random six-digit password (100000 to 999999) is stored and logged, and the reply
        // carries only a message. Unlike the real service, which would e-mail it, nothing is sent.
        // Each call replaces the previous password for that address, so only the latest one passes
        // login-v2.
        String password = String.valueOf(100000 + random.nextInt(900000));
        passwords.put(email, password);
        System.out.println("[stub-server] password for " + email + ": " + password);
        return "Пароль отправлен на " + email;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- replies and helpers

    static Reply ok(Object result) {
        return new Reply(200, obj("result", result));
    }

    static Reply errors(String message) {
        return new Reply(200, obj("errors", List.of(message), "result", null));
    }

    static Reply notFound() {
        return new Reply(404, obj("detail", "Not found."));
    }

    static Reply unauthorized() {
        return new Reply(401, obj("detail", "Authentication credentials were not provided."));
    }

    /** One page of a list; page_size 20 by default, page 0 counts as page 1, a page past the end is empty. */
    static Reply page(List<Map<String, Object>> all, Map<String, String> q) {
        int size = (int) parseLong(q.get("page_size"));
        size = size < 1 ? 20 : size;
        long page = Math.max(1, parseLong(q.get("page")));
        List<Object> out = new ArrayList<>();
        for (long i = (page - 1) * size; i < all.size() && i < page * size; i++) {
            Map<String, Object> item = all.get((int) i);
            out.add(clean(item));
        }
        return new Reply(200, obj("result", out, "options", obj("count", all.size())));
    }

    /** The item without the server's own bookkeeping keys (those starting with "_"). */
    static Map<String, Object> clean(Map<String, Object> item) {
        Map<String, Object> out = new LinkedHashMap<>(item);
        out.keySet().removeIf(k -> k.startsWith("_"));
        return out;
    }

    static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> item : list) {
            if (value.equals(item.get(key))) {
                return item;
            }
        }
        return null;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? List.of() : (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> listOfMaps(Object o) {
        return (List<Map<String, Object>>) o;
    }

    /** Just enough JSON: objects keep their key order, integers are Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != text.length()) {
                throw new IllegalArgumentException("JSON: trailing text at " + p.i);
            }
            return v;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    space();
                    String k = (String) value();
                    space();
                    expect(':');
                    m.put(k, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("JSON: '}' expected at " + (i - 1));
                }
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("JSON: ']' expected at " + (i - 1));
                }
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n' -> sb.append('\n');
                            case 't' -> sb.append('\t');
                            case 'r' -> sb.append('\r');
                            case 'b' -> sb.append('\b');
                            case 'f' -> sb.append('\f');
                            case 'u' -> {
                                sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                                i += 4;
                            }
                            default -> sb.append(e);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                return sb.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof Map<?, ?> m) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List<?> l) {
                sb.append('[');
                for (int k = 0; k < l.size(); k++) {
                    sb.append(k == 0 ? "" : ",");
                    write(l.get(k), sb);
                }
                sb.append(']');
            } else if (v instanceof String str) {
                sb.append('"');
                for (char ch : str.toCharArray()) {
                    if (ch == '"' || ch == '\\') {
                        sb.append('\\').append(ch);
                    } else if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                }
                sb.append('"');
            } else {
                sb.append(v); // numbers, booleans, null
            }
        }
    }
}
