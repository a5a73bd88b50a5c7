// Stand-in for the portal server the app talks to: a small in-memory stub (JDK only) for local runs and tests.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * In-memory portal stub.
 * Every {@link #start(int)} gives a new instance with freshly seeded state.
 */
public class PortalServer {
    private static final int MESSAGE_GROUP = 7;
    private static final Set<String> TOKEN_PATHS = Set.of("/api/logout", "/api/password", "/api/user/edit",
            "/api/user/head", "/api/activate", "/api/messages", "/api/messages/read", "/api/purchases", "/api/services");
    private static final Map<String, String> PAGES = Map.of("agreement", "User agreement", "privacy", "Privacy policy",
            "vip", "VIP agreement", "dict", "Dictionary manual", "news", "News");
    private static final Pattern HEAD_PATH = Pattern.compile("/head/(\\d+)\\.png");
    private static final Pattern PAGE_PATH = Pattern.compile("/page/(\\w+)\\.html");
    private static final Pattern COVER_PATH = Pattern.compile("/cover/.+\\.png");

    /** One JSON answer: {"code":..,"message":..,"data":..}. */
    private record Result(int code, String message, Object data) {}

    private final HttpServer http;
    private final int port;
    private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Boolean> codes = new HashMap<>();              // code -> used
    private final Map<Integer, Map<String, Object>> books = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();    // descending by id
    private final Set<Integer> readMessages = new HashSet<>();
    private final Map<Integer, List<Map<String, Object>>> purchases = new HashMap<>();
    private final List<List<Map<String, Object>>> services = new ArrayList<>();
    private final Map<Integer, byte[]> heads = new HashMap<>();

    private PortalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.port = http.getAddress().getPort();
        seed();
        http.createContext("/", this::handle);
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1:port (0 = any free port) with fresh seed data. */
    public static PortalServer start(int port) {
        try {
            PortalServer s = new PortalServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() { http.stop(0); }

    /** A copy of the user's current fields (including "password" digest and "head"), or null. */
    public synchronized Map<String, Object> user(int id) {
        Map<String, Object> u = users.get(id);
        return u == null ? null : new LinkedHashMap<>(u);
    }

    public synchronized byte[] head(int id) {
        byte[] b = heads.get(id);
        return b == null ? null : b.clone();
    }

    public synchronized boolean tokenValid(String token) { return token != null && tokens.containsKey(token); }

    public synchronized boolean messageRead(int id) { return readMessages.contains(id); }

    public synchronized boolean codeUsed(String code) { return Boolean.TRUE.equals(codes.get(code)); }

    public static void main(String[] args) {
        PortalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Portal stub server running at http://localhost:" + s.port + "/");
    }

    // ---------------------------------------------------------------- seed data

    private void seed() {
        addUser(1001, "reader", md5("secret1"), 1, 1, "Lily", 946684800000L, 3, 2, "S20230001", "Lily Chen", "", 7);
        addUser(1002, "taken", md5("secret2"), 1, 1, "Max", 0, 0, 1, "", "", "taken@example.com", 7);
        addUser(1003, "frozen", md5("secret3"), 1, 2, "Ice", 0, 0, 0, "", "", "", 8);
        addUser(2001, "guest-2001", "", 2, 1, "Guest 2001", 0, 0, 0, "", "", "", 7);

        codes.put("VV-1000-2000", false);
        codes.put("VV-3000-4000", false);
        codes.put("VV-USED-0001", true);

        addBook(501, "Sea Stories", "Ann Lee", 1, 0, 0);
        addBook(502, "Star Atlas", "Bo Ren", 2, 0, 0);
        addBook(503, "Song Box", "Cai Yu", 3, 1, 0);
        addBook(504, "Square Tales", "Du Fei", 4, 0, 2);
        addBook(505, "Old Map", "En Wu", 1, 0, 1);

        addMessage(6, 6, 1, "Buy the series", "", "", 503);
        addMessage(5, 5, 2, "Welcome", "Hello from the portal", "", 0);
        addMessage(4, 4, 1, "Quiz", "12", "3&qiuheti&q77", 0);
        addMessage(3, 3, 2, "On sale", "", "", 502);
        addMessage(2, 2, 1, "Read the news", base() + "/page/news.html", "", 0);
        addMessage(1, 1, 1, "New book", "", "", 501);

        for (int uid : new int[] {1001, 1002}) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 1; i <= 5; i++) list.add(purchase(i, 1, "Books", books.get(500 + i), "", "", 0));
            list.add(purchase(6, 1, "Books", null, "Unlinked", "x600", 0));
            list.add(purchase(7, 2, "Micro libraries", null, "Science Corner", "", 42));
            purchases.put(uid, list);
        }

        services.add(List.of(service(301, "Reading club", 1), service(302, "Story hour", 2)));
        services.add(List.of(service(303, "Homework help", 1)));
    }

    private void addUser(int id, String account, String pw, int loginType, int status, String nick, long birthday,
                         int province, int gender, String stuNo, String stuName, String primary, int group) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", id);
        u.put("account", account);
        u.put("password", pw);
        u.put("loginType", loginType);
        u.put("accountStatus", status);
        u.put("nickName", nick);
        u.put("birthday", birthday);
        u.put("province", province);
        u.put("gender", gender);
        u.put("studentNumber", stuNo);
        u.put("studentName", stuName);
        u.put("primaryAccount", primary);
        u.put("secondaryAccount", "");
        u.put("accountName", "");
        u.put("studyGroupId", group);
        u.put("studentInfoHidden", false);
        u.put("head", "");
        users.put(id, u);
    }

    private void addBook(int id, String name, String author, int type, int mediaType, int status) {
        books.put(id, obj("id", id, "companyId", 11, "companyIdentifier", "c11", "itemIdentifier", "i" + id,
                "identifier", "b" + id, "name", name, "author", author, "type", type, "mediaType", mediaType,
                "status", status));
    }

    private void addMessage(int id, int type, int status, String title, String value, String params, int bookId) {
        messages.add(obj("id", id, "type", type, "title", title, "value", value, "params", params,
                "time", 1700000000000L + id * 3600000L, "book", books.get(bookId)));
        if (status == 2) readMessages.add(id);
    }

    private static Map<String, Object> purchase(int id, int type, String category, Map<String, Object> book,
                                                String name, String identifier, int libraryId) {
        return obj("id", id, "type", type, "category", category,
                "name", book != null ? book.get("name") : name,
                "identifier", book != null ? book.get("identifier") : identifier,
                "companyId", 11, "companyIdentifier", "c11", "libraryId", libraryId,
                "detailType", 1, "detailCompanyId", 11, "detailIdentifier", "d" + id,
                "time", 1690000000000L + id * 86400000L, "book", book);
    }

    private static Map<String, Object> service(int id, String name, int type) {
        return obj("id", id, "name", name, "type", type);
    }

    // ---------------------------------------------------------------- API logic

    private synchronized Result api(String path, Map<String, String> p, byte[] body) {
        if (path.equals("/api/company"))
            return ok(obj("name", "Bravano Reading", "logo", base() + "/logo.png", "tel", "400-800-1234",
                    "mail", "hello@bravano.example"));
        if (path.equals("/api/login")) return login(p);
        if (!TOKEN_PATHS.contains(path)) return null;

        String token = p.get("token");
        Integer uid = token == null ? null : tokens.get(token);
        if (uid == null) return err(1215, "token invalid");
        Map<String, Object> u = users.get(uid);
        switch (path) {
            case "/api/logout":
                tokens.remove(token);
                return ok(null);
            case "/api/password":
                if (!u.get("password").equals(p.getOrDefault("oldPassword", "").toLowerCase()))
                    return err(1101, "old password is wrong");
                String np = p.getOrDefault("newPassword", "").toLowerCase();
                if (np.isEmpty()) return err(1002, "bad value");
                u.put("password", np);
                return ok(null);
            case "/api/user/edit":
                return edit(u, p, token);
            case "/api/user/head":
                if (body.length == 0) return err(1002, "bad value");
                heads.put(uid, body.clone());
                u.put("head", base() + "/head/" + uid + ".png");
                return ok(userJson(u, token));
            case "/api/activate": {
                Boolean used = codes.get(p.getOrDefault("code", "").trim());
                if (used == null) return err(4005, "activation code not found");
                if (used) return err(5002, "activation code already used");
                codes.put(p.get("code").trim(), true);
                return ok(null);
            }
            case "/api/messages": {
                int group;
                try {
                    String g = p.get("groupId");
                    group = g == null || g.isBlank() ? (Integer) u.get("studyGroupId") : Integer.parseInt(g.trim());
                } catch (NumberFormatException e) {
                    return err(1002, "bad value");
                }
                List<Map<String, Object>> list = new ArrayList<>();
                if (group == MESSAGE_GROUP) for (Map<String, Object> m : messages) list.add(messageJson(m));
                return ok(list);
            }
            case "/api/messages/read":
                for (Map<String, Object> m : messages) {
                    if (String.valueOf(m.get("id")).equals(p.getOrDefault("id", "").trim())) {
                        readMessages.add((Integer) m.get("id"));
                        return ok(null);
                    }
                }
                return err(1003, "message not found");
            case "/api/purchases":
                return ok(purchases.getOrDefault(uid, List.of()));
            case "/api/services":
                return ok(services);
            default:
                return null;
        }
    }

    private Result login(Map<String, String> p) {
        String account = p.getOrDefault("account", "");
        String pw = p.getOrDefault("password", "").toLowerCase();
        for (Map<String, Object> u : users.values()) {
            if (u.get("account").equals(account) && u.get("password").equals(pw)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, (Integer) u.get("id"));
                return ok(userJson(u, token));
            }
        }
        return err(1101, "account or password is wrong");
    }

    private Result edit(Map<String, Object> u, Map<String, String> p, String token) {
        String v = p.getOrDefault("value", "");
        try {
            switch (Integer.parseInt(p.getOrDefault("field", "").trim())) {
                case 0 -> u.put("birthday", Long.parseLong(v.trim()));
                case 1 -> u.put("province", Integer.parseInt(v.trim()));
                case 2 -> u.put("gender", Integer.parseInt(v.trim()));
                case 3 -> {
                    for (Map<String, Object> other : users.values())
                        if (other != u && v.equals(other.get("nickName"))) return err(1160, "nick name already used");
                    u.put("nickName", v);
                }
                case 5 -> u.put("studentNumber", v);
                case 6 -> u.put("studentName", v);
                default -> { return err(1002, "bad value"); }
            }
        } catch (NumberFormatException e) {
            return err(1002, "bad value");
        }
        return ok(userJson(u, token));
    }

    private static Map<String, Object> userJson(Map<String, Object> u, String token) {
        Map<String, Object> m = new LinkedHashMap<>(u);
        m.remove("password");
        if (token != null) m.put("token", token);
        return m;
    }

    private Map<String, Object> messageJson(Map<String, Object> m) {
        return obj("id", m.get("id"), "type", m.get("type"), "status", readMessages.contains((Integer) m.get("id")) ? 2 : 1,
                "title", m.get("title"), "value", m.get("value"), "params", m.get("params"), "time", m.get("time"),
                "book", m.get("book"));
    }

    private static Result ok(Object data) { return new Result(1, "success", data); }

    private static Result err(int code, String message) { return new Result(code, message, null); }

    private String base() { return "http://localhost:" + port; }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api/")) {
                Map<String, String> params = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                if (!path.equals("/api/user/head")) parseForm(new String(body, StandardCharsets.UTF_8), params);
                Result r = api(path, params, body);
                if (r == null) send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
                else send(ex, 200, "application/json; charset=utf-8", bytes(toJson(obj("code", r.code,
                        "message", r.message, "data", r.data))));
                return;
            }
            Matcher m;
            if (path.equals("/logo.png") || COVER_PATH.matcher(path).matches()) {
                send(ex, 200, "image/png", png(48, 64, path.hashCode() & 0xFFFFFF | 0x404040));
            } else if ((m = HEAD_PATH.matcher(path)).matches() && head(parseId(m.group(1))) != null) {
                byte[] b = head(parseId(m.group(1)));
                boolean jpeg = b.length > 1 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
                send(ex, 200, jpeg ? "image/jpeg" : "image/png", b);
            } else if ((m = PAGE_PATH.matcher(path)).matches() && PAGES.containsKey(m.group(1))) {
                String t = PAGES.get(m.group(1));
                send(ex, 200, "text/html; charset=utf-8", bytes("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                        + "<title>" + t + "</title></head>\n<body><h1>" + t + "</h1>\n<p>Stand-in page of the portal stub."
                        + "</p></body></html>\n"));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", bytes("error: " + e));
        } finally {
            ex.close();
        }
    }

    private static int parseId(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) { // malformed %-escape: skip the pair
            }
        }
    }

    // ---------------------------------------------------------------- helpers: JSON, PNG, MD5

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map<?, ?> map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            boolean first = true;
            for (Object x : c) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, x);
            }
            sb.append(']');
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    /** A solid-colour 8-bit RGB PNG, written by hand. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
