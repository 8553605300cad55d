// Test-scope stand-in of the door controller's local web server, the one the app reaches on the
// controller's own Wi-Fi access point at URL_CONFIG_SERVER_IP (http://127.0.0.1:18090). The EDCM
// family serves HTML pages and form posts, the IDCM family a JSON service under /sys. The
// controller keeps the profile it is given and joins the home network only if the password matches
// one it can see; it then reports to the cloud through the onJoined listener. The app never links it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class DeviceServer {
    public static final int PORT = 18090;

    private final String serial;
    private final boolean idcm;
    // each {ssid, security, password}; security in the family's codes (EDCM 2/1/1h/0, IDCM 5/4/3/1/0)
    private final List<String[]> networks = new ArrayList<String[]>();
    private HttpServer server;
    private BiConsumer<String, String> joinedListener;

    // the stored profile (null = NO_PROFILE) and the provisioning state
    private String ssid;
    private String security;
    private String password;
    private String install = "1";
    private boolean finalized;
    private boolean joined;

    /**
     * model is the model digits as in the dcm.model datasource: "02" and "06" are the IDCM family,
     * anything else EDCM. Each visible network is "ssid:security:password" (password may be empty).
     */
    public static DeviceServer start(String serial, String model, String... visibleNetworks) throws IOException {
        DeviceServer device = new DeviceServer(serial, model.equals("02") || model.equals("06"), visibleNetworks);
        device.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        device.server.createContext("/", device::handle);
        device.server.start();
        return device;
    }

    private DeviceServer(String serial, boolean idcm, String... visibleNetworks) {
        this.serial = serial;
        this.idcm = idcm;
        for (String network : visibleNetworks) {
            String[] parts = network.split(":", 3);
            networks.add(new String[] { parts[0], parts[1], parts.length > 2 ? parts[2] : "" });
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Called with (serial, ssid) when the controller joins the home network, e.g. cloud::deviceJoined. */
    public void onJoined(BiConsumer<String, String> listener) {
        joinedListener = listener;
    }

    /** The security code as the app posted it (EDCM __SL_P_P.B, IDCM "security"). */
    public synchronized String storedSecurity() {
        return security;
    }

    public synchronized boolean isJoined() {
        return joined;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String joinedSsid = null;
        String html = null;
        JsonObject json = null;

        synchronized (this) {
            if (!idcm && method.equals("GET") && path.equals("/main.html")) {
                html = mainPage();
            } else if (!idcm && method.equals("POST") && path.equals("/profiles_add.html")) {
                Map<String, String> form = parseForm(body);
                if (form.containsKey("__SL_P_P.A")) {
                    storeProfile(form.get("__SL_P_P.A"), form.get("__SL_P_P.B"), form.get("__SL_P_P.C"));
                    if (form.containsKey("__SL_P_CST")) install = form.get("__SL_P_CST");
                }
                if ("1".equals(form.get("__SL_P_US0"))) {
                    // done provisioning: reboot into station mode and try the stored profile
                    finalized = true;
                    joinedSsid = join();
                }
                html = "<html><body>OK</body></html>";
            } else if (!idcm && method.equals("GET") && path.equals("/param_status.html")) {
                html = "<html><body><span id=\"Device_Status\">" + (profileMatches() ? "TRUE" : "FALSE") + "</span></body></html>";
            } else if (idcm && method.equals("GET") && path.equals("/sys/scan")) {
                JsonArray list = new JsonArray();
                for (int n = 0; n < networks.size(); n++) {
                    JsonArray entry = new JsonArray();
                    entry.add(networks.get(n)[0]);
                    entry.add(-40 - 10 * n);
                    entry.add(networks.get(n)[1]);
                    list.add(entry);
                }
                json = new JsonObject();
                json.add("networks", list);
            } else if (idcm && method.equals("POST") && path.equals("/sys/network")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                storeProfile(request.get("ssid").getAsString(), request.get("security").getAsString(), request.get("key").getAsString());
                // the app never sends the client_ack, so the controller tries the profile right away
                if (profileMatches()) {
                    finalized = true;
                    joinedSsid = join();
                }
                json = new JsonObject();
            } else if (idcm && method.equals("POST") && path.equals("/sys")) {
                JsonObject prov = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("prov");
                if (prov != null && prov.has("client_ack") && prov.get("client_ack").getAsInt() == 1) {
                    finalized = true;
                    joinedSsid = join();
                }
                json = new JsonObject();
            } else if (idcm && method.equals("GET") && path.equals("/sys")) {
                JsonObject station = new JsonObject();
                station.addProperty("configured", ssid == null ? 0 : 1);
                station.addProperty("status", profileMatches() ? 2 : (ssid == null ? 0 : 3));
                if (ssid != null && !profileMatches()) {
                    station.addProperty("failure", knownNetwork(ssid) == null ? "network not found" : "authentication failed");
                }
                JsonObject connection = new JsonObject();
                connection.add("station", station);
                json = new JsonObject();
                json.add("connection", connection);
            }
        }

        if (html != null) {
            reply(exchange, 200, "text/html; charset=utf-8", html);
        } else if (json != null) {
            reply(exchange, 200, "application/json; charset=utf-8", json.toString());
        } else {
            reply(exchange, 404, "text/plain; charset=utf-8", "Not Found");
        }
        if (joinedSsid != null && joinedListener != null) {
            joinedListener.accept(serial, joinedSsid);
        }
    }

    private String mainPage() {
        StringBuilder scan = new StringBuilder();
        for (String[] network : networks) {
            if (scan.length() > 0) scan.append(",");
            scan.append("\"").append(network[0]).append("\"");
        }
        return "<html><head><script>\n"
                + "var SSID = \"" + (ssid == null ? "NO_PROFILE" : ssid) + "\";\n"
                + "var CLOUD_SERVER_TYPE = \"" + install + "\";\n"
                + "var CLOUD_TYPES = [\"Not Configured\",\"Standard Install\",\"Other Install\"];\n"
                + "var SCAN_RESULTS = [" + scan + "];\n"
                + "var SCAN_COUNT = " + networks.size() + ";\n"
                + "</script></head><body></body></html>\n";
    }

    // a new profile puts the controller back into provisioning
    private void storeProfile(String ssid, String security, String password) {
        this.ssid = ssid;
        this.security = security;
        this.password = password == null ? "" : password;
        finalized = false;
        joined = false;
    }

    // the ssid newly joined, or null when already joined or the profile fits no visible network
    private String join() {
        boolean before = joined;
        joined = profileMatches();
        return joined && !before ? ssid : null;
    }

    private boolean profileMatches() {
        String[] network = ssid == null ? null : knownNetwork(ssid);
        return network != null && (network[1].equals("0") || network[2].equals(password));
    }

    private String[] knownNetwork(String name) {
        for (String[] network : networks) {
            if (network[0].equals(name)) return network;
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
