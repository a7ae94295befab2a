/*
 * Stand-in for the forum's server, which can't be had here: a small HTTP server on loopback that
 * answers the app's forum calls from its own data file (forum-data.txt beside this file says the
 * format). Every answer is JSON: {"success": true, "data": {...}} or {"success": false,
 * "message": "..."}.
 *   GET  /settings     the forum's settings
 *   POST /login        user=NAME&password=PASSWORD: a token (also set as a cookie) and the user
 *   POST /logout       ends the session of the token or cookie sent; the token stops working
 *   GET  /statistics   counts from the data and from who is online now
 *   GET  /avatars/F    an avatar file from avatars/ beside the data file
 * Run: java stubs/server/forum/ForumServer.java [port, 8085] [data file, forum-data.txt here]
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads a whitespace-separated data file once at construction, keyed by each line's first word:
 * settings by name; users by their third field, with the password in the fourth and flags such as
 * avatar=, message, converse and pending anywhere on the line; thread names as a set; and post
 * authors as a list. It then answers every path through handle on a loopback HttpServer. Sign-ins
 * map a random UUID token to the user name in a concurrent map, and each request without a known
 * token stamps its client address as a guest. The statistics call drops guests unseen for fifteen
 * minutes and counts distinct signed-in names plus those guests as online. The statistics setting,
 * a comma list, filters which counts are sent, and an empty value refuses them with 403.
 */
public final class ForumServer {
    private static final long ONLINE_MILLIS = 15 * 60 * 1000;
    private static final List<String> COUNTS = Arrays.asList("totalThreads", "totalPosts", "totalMembers", "activeMembers", "totalOnline", "guestOnline");

    private final HttpServer server;
    private final Path folder;
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, List<String>> users = new HashMap<>();
    private final Set<String> threads = new HashSet<>();
    private final List<String> postAuthors = new ArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> guestsSeen = new ConcurrentHashMap<>();

    public ForumServer(int port, Path data) throws IOException {
        folder = data.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            List<String> fields = Arrays.asList(line.trim().split("\\s+"));
            switch (fields.get(0)) {
            case "setting":
                settings.put(fields.get(1), fields.size() > 2 ? fields.get(2) : "");
                break;
            case "user":
                users.put(fields.get(2), fields);
                break;
            case "thread":
                threads.add(fields.get(1));
                break;
            case "post":
                postAuthors.add(fields.get(2));
                break;
            default:
                break;
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Path data = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs/server/forum/forum-data.txt");
        new ForumServer(port, data).start();
        System.out.println("Forum stand-in on http://localhost:" + port + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = token(exchange);
        if (token == null || !tokens.containsKey(token)) guestsSeen.put(exchange.getRemoteAddress().getAddress().getHostAddress(), System.currentTimeMillis());
        if (path.startsWith("/avatars/") && Files.isRegularFile(folder.resolve("avatars").resolve(path.substring(9)))) {
            byte[] image = Files.readAllBytes(folder.resolve("avatars").resolve(path.substring(9)));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        } else if (path.equals("/settings")) {
            send(exchange, 200, "{\"success\":true,\"data\":{\"peopleEnabled\":" + quote(settings.get("peopleEnabled")) + ",\"signUpEnabled\":" + quote(settings.get("signUpEnabled")) + ",\"searchEnabled\":" + quote(settings.get("searchEnabled")) + "}}");
        } else if (path.equals("/login")) {
            login(exchange);
        } else if (path.equals("/logout")) {
            if (token != null && tokens.remove(token) != null) send(exchange, 200, "{\"success\":true}");
            else send(exchange, 401, "{\"success\":false,\"message\":\"Not signed in\"}");
        } else if (path.equals("/statistics")) {
            statistics(exchange);
        } else {
            send(exchange, 404, "{\"success\":false,\"message\":\"Not found\"}");
        }
    }

    /** The token of the Authorization header, else of the session cookie. */
    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) return authorization.substring(7);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        return cookie != null && cookie.startsWith("forum_session=") ? cookie.substring(14) : null;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
        }
        List<String> user = users.get(form.get("user"));
        if (user == null || !user.get(3).equals(form.get("password"))) {
            send(exchange, 401, "{\"success\":false,\"message\":\"Wrong user name or password\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get(2));
        String avatar = null;
        for (String flag : user) {
            if (flag.startsWith("avatar=")) avatar = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatars/" + flag.substring(7);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "forum_session=" + token + "; Path=/; HttpOnly");
        send(exchange, 200, "{\"success\":true,\"data\":{\"token\":" + quote(token) + ",\"user\":{\"userId\":" + quote(user.get(1)) + ",\"userName\":" + quote(user.get(2))
                + (avatar == null ? "" : ",\"avatarUrl\":" + quote(avatar)) + ",\"canMessage\":" + user.contains("message") + ",\"canConverse\":" + user.contains("converse")
                + ",\"pending\":" + user.contains("pending") + "}}}");
    }

    /** Counts from the data and from the sessions and guests seen lately; the setting "statistics" lists the counts shown. */
    private void statistics(HttpExchange exchange) throws IOException {
        String shown = settings.getOrDefault("statistics", String.join(",", COUNTS));
        if (shown.isEmpty()) {
            send(exchange, 403, "{\"success\":false,\"message\":\"This forum keeps its statistics private\"}");
            return;
        }
        long now = System.currentTimeMillis();
        guestsSeen.values().removeIf(seen -> now - seen > ONLINE_MILLIS);
        long guests = guestsSeen.size();
        Map<String, Long> counts = new HashMap<>();
        counts.put("totalThreads", (long) threads.size());
        counts.put("totalPosts", (long) postAuthors.size());
        counts.put("totalMembers", (long) users.size());
        counts.put("activeMembers", (long) new HashSet<>(postAuthors).size());
        counts.put("totalOnline", new HashSet<>(tokens.values()).size() + guests);
        counts.put("guestOnline", guests);
        StringBuilder json = new StringBuilder();
        for (String name : COUNTS) {
            if (Arrays.asList(shown.split(",")).contains(name)) json.append(json.length() == 0 ? "" : ",").append(quote(name)).append(':').append(counts.get(name));
        }
        send(exchange, 200, "{\"success\":true,\"data\":{" + json + "}}");
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
