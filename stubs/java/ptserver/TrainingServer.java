// Stand-in for the training server's index.php, which can't be had here: a small working
// replacement on loopback, written from the app's callers. It keeps users and sessions in memory
// and computes each answer from the requests. WeChat's code exchange is played by taking
// "o_" + code as the open id.
package ptserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TrainingServer {
    /** Customer service's WeChat id, shown to users who are not authorized yet. */
    public static final String SERVICE_WECHAT = "pt-tools-kf";
    static final int TARGET = 100;

    private static HttpServer server;
    private static final Map<String, User> users = new HashMap<>(); // by open id
    private static final Set<String> authorized = new HashSet<>();

    record Session(String date, int number) {
    }

    static class User {
        String open, device, name;
        List<Session> sessions = new ArrayList<>();

        int total() {
            int sum = 0;
            for (Session s : sessions) sum += s.number;
            return sum;
        }
    }

    /** Serves base_url + index.php on 127.0.0.1 at the base url's port; once per process. */
    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) return;
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath() + "index.php", TrainingServer::handle);
        server.start();
    }

    /** Customer service's call: the user with this open id may train. */
    public static synchronized void authorize(String open) {
        authorized.add(open);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] body = answer(request, exchange).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized JsonObject answer(JsonObject request, HttpExchange exchange) {
        switch (text(request, "opt")) {
            case "wxbind":
                return bind("o_" + text(request, "wxcode"), "微信用户");
            case "bind":
                return bind(text(request, "open"), text(request, "name"));
            case "auth": {
                User user = users.get(text(request, "open"));
                if (user == null || !user.device.equals(text(request, "device")))
                    return code(501);
                if (!authorized.contains(user.open)) {
                    JsonObject answer = code(502);
                    answer.addProperty("name", SERVICE_WECHAT);
                    return answer;
                }
                exchange.getResponseHeaders().add("Set-Cookie",
                        "PHPSESSID=" + UUID.randomUUID().toString().replace("-", "") + "; path=/");
                return figures(user, LocalDate.now().toString());
            }
            case "count": {
                User user = null;
                for (User u : users.values())
                    if (u.device.equals(text(request, "device"))) user = u;
                if (user == null)
                    return code(501);
                String date = text(request, "date");
                user.sessions.add(new Session(date, request.get("number").getAsInt()));
                return figures(user, date);
            }
            default:
                return code(500);
        }
    }

    private static JsonObject bind(String open, String name) {
        User user = users.get(open);
        if (user == null) {
            user = new User();
            user.open = open;
            user.device = UUID.randomUUID().toString().replace("-", "");
            users.put(open, user);
        }
        user.name = name;
        JsonObject answer = code(200);
        answer.addProperty("opt", "bind");
        answer.addProperty("device", user.device);
        answer.addProperty("open", user.open);
        answer.addProperty("name", user.name);
        return answer;
    }

    private static JsonObject figures(User user, String date) {
        String day = date.substring(0, Math.min(10, date.length()));
        int today = 0;
        for (Session s : user.sessions)
            if (s.date.startsWith(day)) today += s.number;
        int rank = 1;
        for (User u : users.values())
            if (u.total() > user.total()) rank++;
        JsonObject answer = code(200);
        answer.addProperty("opt", "count");
        answer.addProperty("times", user.sessions.size());
        answer.addProperty("number", user.total());
        answer.addProperty("target", TARGET);
        answer.addProperty("today_count", today);
        answer.addProperty("rank", rank);
        return answer;
    }

    private static JsonObject code(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : "";
    }
}
