// Test-scope stand-in of the app's cloud service: one HTTP request and its reply helpers.
// Compiled for tests only; the app never links it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Exchange {
    final HttpExchange http;
    final String method;
    final List<String> path;     // decoded segments after the API base
    final Map<String, String> query;
    final String body;
    boolean replied = false;

    Exchange(HttpExchange http, String base) throws IOException {
        this.http = http;
        this.method = http.getRequestMethod();
        String p = http.getRequestURI().getPath();
        p = p.startsWith(base) ? p.substring(base.length()) : p;
        this.path = new ArrayList<>();
        for (String s : p.split("/")) {
            if (!s.isEmpty()) {
                path.add(s);
            }
        }
        this.query = parseForm(http.getRequestURI().getRawQuery());
        this.body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    boolean is(String method, String... segments) {
        if (!this.method.equals(method) || path.size() != segments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (!segments[i].equals("*") && !segments[i].equals(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    String seg(int i) {
        return path.get(i);
    }

    /** The body as a JSON object; the app's content type is not trusted (headers may be missing). */
    JsonObject json() {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    void json(int code, JsonElement reply) throws IOException {
        send(code, "application/json; charset=utf-8", CloudServer.GSON.toJson(reply));
    }

    void ok() throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        json(200, o);
    }

    void error(int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        json(code, o);
    }

    void text(int code, String text) throws IOException {
        send(code, "text/plain; charset=utf-8", text);
    }

    void send(int code, String type, String text) throws IOException {
        replied = true;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", type);
        boolean noBody = method.equals("HEAD") || bytes.length == 0;
        http.sendResponseHeaders(code, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
        http.close();
    }
}
