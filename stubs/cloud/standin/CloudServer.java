// Test-scope stand-in of the app's cloud service: the in-memory store, the door controller's cloud
// side, the two listeners (portals API + RPC + log + probe on 18080, rules/sharing API on 18081) and
// the seeding/inspection methods that tests and the launcher use. Compiled for tests only; the app
// never links it.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps users, portals, devices, rules and invites in in-memory maps guarded by the server's own
 * monitor, which the HTTP handlers, the timer tasks and the public seeding and inspection methods
 * all synchronize on. Each device gets a datasource per alias, holding timestamped points, oldest
 * first; write() appends a point converted to the datasource's integer or string type, and the
 * latest point is the current value. Each request on either loopback listener is logged and
 * handled under the lock, or answered 503 while the server is marked unavailable. afterWrite turns
 * desired_status and command writes into door changes, and a door movement is two timer steps of
 * STEP_MS each. A one-second fixed-delay task runs evaluateRules under the same lock, and an
 * accepted rule that fires writes desired_status through that same path.
 */
public class CloudServer {
    public static final int PORTALS_PORT = 18080;
    public static final int SHARING_PORT = 18081;
    public static final String PORTALS_BASE = "/api/portals/v1";
    public static final String RPC_BASE = "/onep:v1";
    /** The user name recorded for rule-driven door commands (the app's R.string.USERNAME_RULE). */
    public static final String RULE_USERNAME = "rule";
    /** Delay of each door movement step, in ms: at least a second, as a real door takes, since points are stamped in whole seconds. */
    public static final int STEP_MS = 1000;

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final List<String> INT_ALIASES = Arrays.asList("dcm.status", "dcm.command", "dcm.wifi_rssi",
            "dcm.push_notif_sound_disabled", "dcm.door_status_updated");
    static final List<String> STR_ALIASES = Arrays.asList("dcm.command_param", "dcm.timezone", "dcm.zip_code",
            "dcm.serial", "dcm.model", "dcm.wifi_ssid", "dcm.mobile_device_token", "dcm.push_notif_history", "app.version");
    static final List<String> DOOR_INT = Arrays.asList("icon", "door_status", "door_status_changed", "link_status",
            "desired_status", "fault", "battery_level", "ble_strength");
    static final List<String> DOOR_STR = Arrays.asList("name", "desired_status_user");
    static final int DOORS = 3;

    static class User {
        String id, rid, email, password, fullName;
        JsonObject meta;
        boolean sharesAllowed = true;
        final Map<String, JsonObject> invitees = new LinkedHashMap<>();  // lower-case e-mail -> invitee
    }

    static class Portal {
        String id, rid, name, key, ownerId, planId;
        final Set<String> sharedWith = new LinkedHashSet<>();
        final List<String> deviceRids = new ArrayList<>();
    }

    static class Device {
        String rid, sn, key, name, portalId, vendor, model;
        boolean activated = true;
        final Map<String, Datasource> byAlias = new LinkedHashMap<>();
    }

    static class Datasource {
        String rid, alias;
        boolean integer;
        Device device;
        final List<Object[]> points = new ArrayList<>();   // {Long seconds, Integer|String}, oldest first
    }

    /** A rule or an invite: the JSON as served plus its owner. */
    static class Item {
        int lid;
        String ownerId;
        JsonObject json;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();       // token -> user id
    final Map<String, String> resetKeys = new HashMap<>();    // key -> user id
    final Map<String, Portal> portals = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Datasource> datasources = new HashMap<>();
    final Map<Integer, Item> rules = new LinkedHashMap<>();
    final Map<Integer, Item> invites = new LinkedHashMap<>();
    final Map<String, String> joinedEarly = new HashMap<>();  // serial -> ssid of controllers not created yet
    final List<Map<String, String>> logs = new ArrayList<>();
    final List<String> requests = new ArrayList<>();            // "METHOD /path body", oldest first
    private int nextId = 1;
    private int nextLid = 1;
    private final SecureRandom random = new SecureRandom();
    volatile boolean available = true;
    private final AtomicInteger refused = new AtomicInteger();

    private HttpServer portalsServer;
    private HttpServer sharingServer;
    private ScheduledExecutorService timer;
    private ExecutorService pool;

    // =============================================================================================
    // Start / stop
    // =============================================================================================
    public static CloudServer start() throws IOException {
        CloudServer server = new CloudServer();
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        };
        server.timer = Executors.newSingleThreadScheduledExecutor(daemons);
        server.pool = Executors.newCachedThreadPool(daemons);
        server.portalsServer = server.listen(PORTALS_PORT, new PortalsApi(server));
        server.sharingServer = server.listen(SHARING_PORT, new SharingApi(server));
        server.timer.scheduleWithFixedDelay(() -> {
            try {
                server.locked(server::evaluateRules);
            } catch (RuntimeException e) {
                e.printStackTrace();     // a bad rule must not stop the timer
            }
        }, 1, 1, TimeUnit.SECONDS);
        return server;
    }

    interface Api {
        void handle(Exchange ex) throws IOException;
        String base(String rawPath);
    }

    private HttpServer listen(int port, Api api) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", h -> {
            try {
                Exchange ex = new Exchange(h, api.base(h.getRequestURI().getPath()));
                if (!available) {
                    refused.incrementAndGet();
                    ex.text(503, "Service Unavailable");
                    return;
                }
                synchronized (this) {
                    requests.add(ex.method + " " + h.getRequestURI().getPath() + " " + ex.body);
                    api.handle(ex);
                }
                if (!ex.replied) {
                    ex.error(404, "Not found");
                }
            } catch (Exception e) {
                e.printStackTrace();
                h.sendResponseHeaders(500, -1);
                h.close();
            }
        });
        http.setExecutor(pool);
        http.start();
        return http;
    }

    public void stop() {
        portalsServer.stop(0);
        sharingServer.stop(0);
        timer.shutdownNow();
        pool.shutdownNow();
    }

    /** false: every request (the reachability probe included) gets 503 until set back to true. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** How many requests got 503 because the service was unavailable. */
    public int refused() {
        return refused.get();
    }

    private void locked(Runnable r) {
        synchronized (this) {
            r.run();
        }
    }

    // =============================================================================================
    // Seeding
    // =============================================================================================
    public synchronized String addUser(String email, String password, String fullName) {
        return createUser(email, password, fullName).id;
    }

    /**
     * A controller owned by ownerEmail (its portal is created if it has none). doorNames[i] names
     * door i+1; a null or empty name leaves that slot unpaired. Online: dcm.status 1 and the named
     * doors connected (link_status 3); offline: dcm.status 0 and the named doors paired only (2).
     */
    public synchronized String addController(String ownerEmail, String serial, String name, boolean online, String... doorNames) {
        User owner = userByEmail(ownerEmail);
        Portal portal = null;
        for (Portal p : portals.values()) {
            if (p.ownerId.equals(owner.id)) {
                portal = p;
                break;
            }
        }
        if (portal == null) {
            portal = createPortal(owner, "Home", "");
        }
        Device d = createDevice(portal, serial.toUpperCase(), name, "", "");
        write(d, "dcm.serial", serial.toUpperCase());
        write(d, "dcm.model", serial.length() == 15 ? serial.substring(12, 14) : "01");
        write(d, "dcm.timezone", ZoneId.systemDefault().getId());
        write(d, "dcm.status", online ? 1 : 0);
        for (int n = 1; n <= doorNames.length && n <= DOORS; n++) {
            String door = doorNames[n - 1];
            if (door != null && !door.isEmpty()) {
                write(d, "dps" + n + ".name", door);
                write(d, "dps" + n + ".icon", 1);
                pair(d, n);
            }
        }
        if (online) {
            write(d, "dcm.wifi_ssid", "HomeNet");
            write(d, "dcm.wifi_rssi", -55);
        }
        return d.rid;
    }

    /**
     * Called when the controller's local server finalizes provisioning: the controller joins
     * ssid and comes online; paired doors connect. A serial not yet created in the cloud comes
     * online as soon as createDevice registers it.
     */
    public synchronized void deviceJoined(String serial, String ssid) {
        Device d = deviceBySerial(serial);
        if (d == null) {
            joinedEarly.put(serial.toUpperCase(), ssid);
            return;
        }
        comeOnline(d, ssid);
    }

    /** The door sensor n is paired on the hardware (the pairing button). */
    public synchronized void pairDoor(String deviceRid, int n) {
        pair(devices.get(deviceRid), n);
    }

    /** Stores a value as the device itself would report it (no simulation is triggered). */
    public synchronized void set(String deviceRid, String alias, Object value) {
        write(devices.get(deviceRid), alias, value);
    }

    /** The controller's basic status becomes "notactivated", as after a deactivate command. */
    public synchronized void deactivate(String deviceRid) {
        devices.get(deviceRid).activated = false;
    }

    /** A session token for the user, as a sign-in issues it. */
    public synchronized String token(String email) {
        return issueToken(userByEmail(email));
    }

    /** Every session token issued so far expires: the service no longer knows it. */
    public synchronized void forgetTokens() {
        tokens.clear();
    }

    // =============================================================================================
    // Inspection
    // =============================================================================================
    /** The latest value of alias (Integer or String), or null. */
    public synchronized Object value(String deviceRid, String alias) {
        Device d = devices.get(deviceRid);
        Datasource ds = d == null ? null : d.byAlias.get(alias);
        return ds == null || ds.points.isEmpty() ? null : ds.points.get(ds.points.size() - 1)[1];
    }

    /** Every value written to alias, newest first. */
    public synchronized List<Object> history(String deviceRid, String alias) {
        List<Object> values = new ArrayList<>();
        for (Object[] p : devices.get(deviceRid).byAlias.get(alias).points) {
            values.add(0, p[1]);
        }
        return values;
    }

    /** Rids of the devices in the portals ownerEmail owns (e.g. one the app created). */
    public synchronized List<String> deviceRids(String ownerEmail) {
        List<String> rids = new ArrayList<>();
        User owner = userByEmail(ownerEmail);
        for (Portal p : portals.values()) {
            if (p.ownerId.equals(owner.id)) {
                rids.addAll(p.deviceRids);
            }
        }
        return rids;
    }

    /** The user as the portals API serves it, or null. */
    public synchronized JsonObject user(String email) {
        User u = userByEmail(email);
        return u == null ? null : userJson(u);
    }

    /** The newest password-reset key made for email (delivered out of band), or null. */
    public synchronized String resetKey(String email) {
        String key = null;
        User u = userByEmail(email);
        for (Map.Entry<String, String> e : resetKeys.entrySet()) {
            if (u != null && e.getValue().equals(u.id)) {
                key = e.getKey();
            }
        }
        return key;
    }

    public synchronized List<JsonObject> rules() {
        List<JsonObject> list = new ArrayList<>();
        for (Item i : rules.values()) {
            list.add(i.json.deepCopy());
        }
        return list;
    }

    public synchronized List<JsonObject> invites() {
        List<JsonObject> list = new ArrayList<>();
        for (Item i : invites.values()) {
            list.add(SharingApi.render(this, i));
        }
        return list;
    }

    /** Every request the service answered, oldest first, as "METHOD /path body". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // =============================================================================================
    // Store
    // =============================================================================================
    String newId(String prefix) {
        return prefix + (nextId++);
    }

    int newLid() {
        return nextLid++;
    }

    String newKey() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    User createUser(String email, String password, String fullName) {
        User u = new User();
        u.id = newId("");
        u.rid = newKey();
        u.email = email;
        u.password = password;
        u.fullName = fullName == null ? "" : fullName;
        users.put(u.id, u);
        return u;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The user named by an Authorization / X-TW-SN-TOKEN value: "Basic b64", "Token: t" or a raw token. */
    User authenticate(String header) {
        if (header == null || header.isEmpty()) {
            return null;
        }
        if (header.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), "UTF-8");
                int colon = pair.indexOf(':');
                User u = userByEmail(pair.substring(0, colon));
                return u != null && u.password.equals(pair.substring(colon + 1)) ? u : null;
            } catch (Exception e) {
                return null;
            }
        }
        String token = header.startsWith("Token:") ? header.substring(6).trim() : header.trim();
        String id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    String issueToken(User u) {
        String token = newKey();
        tokens.put(token, u.id);
        return token;
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("rid", u.rid);
        o.addProperty("email", u.email);
        o.addProperty("fullName", u.fullName);
        if (u.meta != null) {
            o.add("meta", u.meta.deepCopy());
        }
        return o;
    }

    List<Portal> portalsOf(User u) {
        List<Portal> list = new ArrayList<>();
        for (Portal p : portals.values()) {
            if (p.ownerId.equals(u.id) || p.sharedWith.contains(u.id)) {
                list.add(p);
            }
        }
        return list;
    }

    Portal createPortal(User owner, String name, String planId) {
        Portal p = new Portal();
        p.id = newId("");
        p.rid = newKey();
        p.key = newKey();
        p.name = name;
        p.ownerId = owner.id;
        p.planId = planId;
        portals.put(p.id, p);
        return p;
    }

    /** A device in portal with every datasource of the catalogue, none of them written yet. */
    Device createDevice(Portal portal, String sn, String name, String vendor, String model) {
        Device d = new Device();
        d.rid = newKey();
        d.key = newKey();
        d.sn = sn;
        d.name = name;
        d.vendor = vendor;
        d.model = model;
        d.portalId = portal.id;
        List<String> ints = new ArrayList<>(INT_ALIASES);
        List<String> strs = new ArrayList<>(STR_ALIASES);
        for (int n = 1; n <= DOORS; n++) {
            for (String a : DOOR_INT) {
                ints.add("dps" + n + "." + a);
            }
            for (String a : DOOR_STR) {
                strs.add("dps" + n + "." + a);
            }
        }
        for (String a : ints) {
            addDatasource(d, a, true);
        }
        for (String a : strs) {
            addDatasource(d, a, false);
        }
        for (int n = 1; n <= DOORS; n++) {
            write(d, "dps" + n + ".link_status", 1);
            write(d, "dps" + n + ".fault", 0);
        }
        devices.put(d.rid, d);
        portal.deviceRids.add(d.rid);
        return d;
    }

    private void addDatasource(Device d, String alias, boolean integer) {
        Datasource ds = new Datasource();
        ds.rid = newKey();
        ds.alias = alias;
        ds.integer = integer;
        ds.device = d;
        d.byAlias.put(alias, ds);
        datasources.put(ds.rid, ds);
    }

    Device deviceBySerial(String serial) {
        String s = serial.toUpperCase();
        for (Device d : devices.values()) {
            Object full = value(d, "dcm.serial");
            if (s.equals(full) || (!d.sn.isEmpty() && s.startsWith(d.sn))) {
                return d;
            }
        }
        return null;
    }

    void removeDevice(Device d) {
        portals.get(d.portalId).deviceRids.remove(d.rid);
        devices.remove(d.rid);
        for (Datasource ds : d.byAlias.values()) {
            datasources.remove(ds.rid);
        }
        SharingApi.forgetDoors(this, d.rid, 0);
    }

    JsonObject deviceJson(Device d) {
        JsonObject description = new JsonObject();
        description.addProperty("name", d.name);
        JsonObject basic = new JsonObject();
        basic.addProperty("status", d.activated ? "activated" : "notactivated");
        JsonObject aliases = new JsonObject();
        for (Datasource ds : d.byAlias.values()) {
            JsonArray a = new JsonArray();
            a.add(ds.alias);
            aliases.add(ds.rid, a);
        }
        JsonObject info = new JsonObject();
        info.addProperty("key", d.key);
        info.add("description", description);
        info.add("basic", basic);
        info.add("aliases", aliases);
        JsonObject o = new JsonObject();
        o.addProperty("rid", d.rid);
        o.addProperty("sn", d.sn);
        o.add("info", info);
        return o;
    }

    Object value(Device d, String alias) {
        Datasource ds = d.byAlias.get(alias);
        return ds == null || ds.points.isEmpty() ? null : ds.points.get(ds.points.size() - 1)[1];
    }

    int intValue(Device d, String alias, int fallback) {
        Object v = value(d, alias);
        return v instanceof Integer ? (Integer) v : fallback;
    }

    long lastTime(Device d, String alias) {
        Datasource ds = d.byAlias.get(alias);
        return ds == null || ds.points.isEmpty() ? 0 : (Long) ds.points.get(ds.points.size() - 1)[0];
    }

    /**
     * Appends a point, converting the value to the datasource's format (integer aliases keep
     * numbers). Returns false for an unknown alias or a value that is not a number where one is
     * needed.
     */
    boolean write(Device d, String alias, Object value) {
        Datasource ds = d.byAlias.get(alias);
        return ds != null && write(ds, value);
    }

    boolean write(Datasource ds, Object value) {
        Object v;
        if (ds.integer) {
            try {
                v = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            v = value == null ? "" : value.toString();
        }
        ds.points.add(new Object[] {System.currentTimeMillis() / 1000, v});
        return true;
    }

    // =============================================================================================
    // The controller's cloud side
    // =============================================================================================
    /** Reacts to the datasources one RPC write request (or a door action) has just set. */
    void afterWrite(Device d, List<String> aliases) {
        for (String alias : aliases) {
            if (alias.matches("dps[1-3]\\.desired_status")) {
                int n = alias.charAt(3) - '0';
                int desired = intValue(d, alias, -1);
                if (desired == 0 || desired == 1) {
                    moveDoor(d, n, desired == 1);
                }
            }
        }
        if (aliases.contains("dcm.command")) {
            int command = intValue(d, "dcm.command", 99);
            Object param = value(d, "dcm.command_param");
            if (command == 0) {
                write(d, "dcm.status", 0);
                d.activated = false;
            } else if (command == 4 && param != null && param.toString().matches("\\d+")) {
                int n = Integer.parseInt(param.toString()) + 1;
                if (n <= DOORS) {
                    write(d, "dps" + n + ".link_status", 1);
                    write(d, "dps" + n + ".door_status", 7);
                    write(d, "dps" + n + ".name", "");
                }
            }
        }
    }

    boolean canMove(Device d, int n) {
        return intValue(d, "dcm.status", 0) == 1 && intValue(d, "dps" + n + ".link_status", 0) == 3
                && intValue(d, "dps" + n + ".fault", 0) == 0;
    }

    private void moveDoor(Device d, int n, boolean open) {
        String status = "dps" + n + ".door_status";
        int target = open ? 1 : 4;
        if (!canMove(d, n) || intValue(d, status, 0) == target) {
            return;
        }
        timer.schedule(() -> locked(() -> {
            if (devices.containsKey(d.rid)) {
                setDoorStatus(d, n, open ? 2 : 5);
                timer.schedule(() -> locked(() -> {
                    if (devices.containsKey(d.rid)) {
                        boolean fine = intValue(d, "dps" + n + ".fault", 0) == 0;
                        setDoorStatus(d, n, fine ? target : (open ? 3 : 6));
                    }
                }), STEP_MS, TimeUnit.MILLISECONDS);
            }
        }), STEP_MS, TimeUnit.MILLISECONDS);
    }

    private void setDoorStatus(Device d, int n, int status) {
        write(d, "dps" + n + ".door_status", status);
        write(d, "dps" + n + ".door_status_changed", status);
    }

    private void pair(Device d, int n) {
        boolean online = intValue(d, "dcm.status", 0) == 1;
        write(d, "dps" + n + ".link_status", online ? 3 : 2);
        write(d, "dps" + n + ".fault", 0);
        write(d, "dps" + n + ".battery_level", 90);
        write(d, "dps" + n + ".ble_strength", -60);
        setDoorStatus(d, n, 4);
    }

    void comeOnline(Device d, String ssid) {
        d.activated = true;
        write(d, "dcm.status", 1);
        write(d, "dcm.wifi_ssid", ssid);
        write(d, "dcm.wifi_rssi", -55);
        for (int n = 1; n <= DOORS; n++) {
            if (intValue(d, "dps" + n + ".link_status", 1) >= 2) {
                write(d, "dps" + n + ".link_status", 3);
                write(d, "dps" + n + ".battery_level", 90);
                int status = intValue(d, "dps" + n + ".door_status", 0);
                if (status != 1 && status != 4) {
                    setDoorStatus(d, n, 4);
                }
            }
        }
    }

    /**
     * Rules: an enabled, accepted rule with a door action performs it on
     * its doors when the door is in condition_door_state for longer than condition_duration
     * (longer_than_duration) or at a time between start and end (during_time_range, the
     * controller's time zone). by_user rules only notify, which this stand-in does not do.
     */
    void evaluateRules() {
        long now = System.currentTimeMillis() / 1000;
        for (Item rule : new ArrayList<>(rules.values())) {
            JsonObject r = rule.json;
            String type = SharingApi.str(r, "condition_type", "invalid");
            String action = SharingApi.str(r, "door_action", "invalid");
            String state = SharingApi.str(r, "condition_door_state", "invalid");
            if (!r.get("enabled").getAsBoolean() || !SharingApi.str(r, "status", "").equals("accepted")
                    || action.equals("invalid") || state.equals("invalid")) {
                continue;
            }
            int want = state.equals("open") ? 1 : 4;
            int target = action.equals("open") ? 1 : 4;
            for (JsonElement e : r.getAsJsonArray("doors")) {
                Device d = devices.get(SharingApi.str(e.getAsJsonObject(), "rid", ""));
                int n = e.getAsJsonObject().get("door").getAsInt();
                if (d == null || n < 1 || n > DOORS || !canMove(d, n) || want == target
                        || intValue(d, "dps" + n + ".door_status", 0) != want) {
                    continue;
                }
                boolean fire;
                if (type.equals("longer_than_duration")) {
                    fire = now - lastTime(d, "dps" + n + ".door_status") >= r.get("condition_duration").getAsInt();
                } else if (type.equals("during_time_range")) {
                    ZoneId zone;
                    try {
                        zone = ZoneId.of(String.valueOf(value(d, "dcm.timezone")));
                    } catch (Exception ex) {
                        zone = ZoneId.systemDefault();
                    }
                    LocalTime t = LocalTime.now(zone);
                    LocalTime from = LocalTime.parse(SharingApi.str(r, "condition_start_time", "00:00"));
                    LocalTime to = LocalTime.parse(SharingApi.str(r, "condition_end_time", "00:00"));
                    fire = from.isBefore(to) ? !t.isBefore(from) && t.isBefore(to) : !t.isBefore(from) || t.isBefore(to);
                } else {
                    fire = false;
                }
                if (fire) {
                    write(d, "dps" + n + ".desired_status", target == 1 ? 1 : 0);
                    write(d, "dps" + n + ".desired_status_user", RULE_USERNAME);
                    afterWrite(d, Collections.singletonList("dps" + n + ".desired_status"));
                }
            }
        }
    }
}
