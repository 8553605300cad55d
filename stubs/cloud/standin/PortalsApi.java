// Test-scope stand-in of the app's cloud service: port 18080, i.e. the portals REST API
// (/api/portals/v1), the RPC data store (/onep:v1), the remote log (POST /log) and a 200 for the
// reachability probe. Compiled for tests only; the app never links it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.CloudServer.Datasource;
import standin.CloudServer.Device;
import standin.CloudServer.Portal;
import standin.CloudServer.User;

class PortalsApi implements CloudServer.Api {
    private final CloudServer s;

    PortalsApi(CloudServer s) {
        this.s = s;
    }

    @Override
    public String base(String rawPath) {
        if (rawPath.startsWith(CloudServer.PORTALS_BASE + "/") || rawPath.equals(CloudServer.PORTALS_BASE)) {
            return CloudServer.PORTALS_BASE;
        }
        return rawPath.startsWith(CloudServer.RPC_BASE + "/") ? CloudServer.RPC_BASE : "";
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String raw = ex.http.getRequestURI().getPath();
        if (!base(raw).isEmpty()) {
            if (base(raw).equals(CloudServer.RPC_BASE)) {
                rpc(ex);
            } else {
                portals(ex);
            }
        } else if (ex.is("POST", "log")) {
            s.logs.add(Exchange.parseForm(ex.body));
            ex.ok();
        } else {
            ex.text(200, "OK");    // the reachability probe, and any other page
        }
    }

    // =============================================================================================
    // Portals REST API
    // =============================================================================================
    private void portals(Exchange ex) throws IOException {
        User me = s.authenticate(ex.header("Authorization"));
        if (ex.is("POST", "users", "password-reset")) {
            User u = s.userByEmail(SharingApi.str(ex.json(), "email", ""));
            if (u == null) {
                ex.error(404, "No account uses that e-mail address");
                return;
            }
            s.resetKeys.put(s.newKey(), u.id);
            ex.error(200, "An e-mail with a link to reset your password has been sent to " + u.email);
            return;
        }
        if (ex.is("PUT", "users", "password-reset")) {
            JsonObject body = ex.json();
            String key = SharingApi.str(body, "resetPasswordRegkey", "");
            String password = SharingApi.str(body, "newPassword", "");
            String id = s.resetKeys.remove(key);
            if (id == null || password.isEmpty()) {
                ex.error(400, "Invalid or used password reset key");
                return;
            }
            s.users.get(id).password = password;
            ex.error(200, "Password changed");
            return;
        }
        if (ex.is("POST", "users")) {
            JsonObject body = ex.json();
            String email = SharingApi.str(body, "email", SharingApi.str(body, "username", ""));
            String password = SharingApi.str(body, "password", "");
            if (email.isEmpty() || password.isEmpty()) {
                ex.error(400, "email and password are required");
            } else if (s.userByEmail(email) != null) {
                ex.error(409, "A user with that e-mail address already exists");
            } else {
                ex.json(200, s.userJson(s.createUser(email, password, SharingApi.str(body, "fullName", ""))));
            }
            return;
        }
        if (me == null) {
            ex.error(401, "Unauthorized");
            return;
        }
        if (ex.is("GET", "users", "_this", "token")) {
            ex.text(200, s.issueToken(me));
        } else if (ex.is("GET", "users", "*") || ex.is("PUT", "users", "*")) {
            User u = userParam(ex, me);
            if (u == null) {
                return;
            }
            if (ex.method.equals("PUT")) {
                mergeUser(u, ex.json());
            }
            ex.json(200, s.userJson(u));
        } else if (ex.is("GET", "user-names", "*")) {
            User u = s.userByEmail(ex.seg(1));
            if (u == null) {
                ex.error(404, "No such user");
            } else {
                ex.json(200, s.userJson(u));
            }
        } else if (ex.is("GET", "users", "*", "portals") || ex.is("GET", "portals")) {
            User u = ex.path.size() == 1 ? me : userParam(ex, me);
            if (u == null) {
                return;
            }
            JsonArray list = new JsonArray();
            for (Portal p : s.portalsOf(u)) {
                JsonObject o = new JsonObject();
                o.addProperty("PortalID", p.id);
                o.addProperty("PortalRID", p.rid);
                o.addProperty("PortalName", p.name);
                o.addProperty("UserEmail", s.users.get(p.ownerId).email);
                list.add(o);
            }
            if (list.size() == 0) {
                ex.error(404, "No portals");      // never an empty list (the app would wait forever)
            } else {
                ex.json(200, list);
            }
        } else if (ex.is("POST", "users", "*", "portals")) {
            User u = userParam(ex, me);
            if (u != null) {
                Portal p = s.createPortal(u, "Home", SharingApi.str(ex.json(), "planID", ""));
                ex.json(200, portalJson(p, u));
            }
        } else if (ex.path.size() >= 2 && ex.seg(0).equals("portals")) {
            portal(ex, me, s.portals.get(ex.seg(1)));
        } else if (ex.path.size() == 2 && ex.seg(0).equals("devices")) {
            device(ex, me, s.devices.get(ex.seg(1)));
        } else if (ex.is("GET", "data-sources", "*", "data")) {
            history(ex, me, s.datasources.get(ex.seg(1)));
        }
    }

    /** The user named in the path ("_this" = the caller); only the caller itself may be named. */
    private User userParam(Exchange ex, User me) throws IOException {
        String id = ex.seg(1);
        if (id.equals("_this") || id.equals(me.id)) {
            return me;
        }
        ex.error(s.users.containsKey(id) ? 403 : 404, "Not your account");
        return null;
    }

    /** A partial update: only the given keys change, and "meta" is merged key by key. */
    private void mergeUser(User u, JsonObject body) {
        u.fullName = SharingApi.str(body, "fullName", u.fullName);
        if (body.has("meta") && body.get("meta").isJsonObject()) {
            if (u.meta == null) {
                u.meta = new JsonObject();
            }
            for (Map.Entry<String, JsonElement> m : body.getAsJsonObject("meta").entrySet()) {
                u.meta.add(m.getKey(), m.getValue());
            }
        }
    }

    private boolean canSee(User me, Portal p) {
        return p != null && (p.ownerId.equals(me.id) || p.sharedWith.contains(me.id));
    }

    private JsonObject portalJson(Portal p, User me) {
        JsonObject description = new JsonObject();
        description.addProperty("name", p.name);
        JsonObject info = new JsonObject();
        // Owners get the portal key; a sharee gets null, which the app reads as a shared location.
        info.add("key", p.ownerId.equals(me.id) ? new JsonPrimitive(p.key) : JsonNull.INSTANCE);
        info.add("description", description);
        JsonArray rids = new JsonArray();
        for (String rid : p.deviceRids) {
            rids.add(rid);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("rid", p.rid);
        o.add("info", info);
        o.add("devices", rids);
        return o;
    }

    private void portal(Exchange ex, User me, Portal p) throws IOException {
        if (!canSee(me, p)) {
            ex.error(404, "No such portal");
            return;
        }
        boolean owner = p.ownerId.equals(me.id);
        if (ex.is("GET", "portals", "*")) {
            ex.json(200, portalJson(p, me));
        } else if (ex.is("PUT", "portals", "*") && owner) {
            JsonObject info = ex.json().getAsJsonObject("info");
            if (info != null && info.has("description")) {
                p.name = SharingApi.str(info.getAsJsonObject("description"), "name", p.name);
            }
            ex.json(200, portalJson(p, me));
        } else if (ex.is("GET", "portals", "*", "devices")) {
            JsonArray list = new JsonArray();
            for (String rid : p.deviceRids) {
                list.add(s.deviceJson(s.devices.get(rid)));
            }
            ex.json(200, list);
        } else if (ex.is("POST", "portals", "*", "devices") && owner) {
            JsonObject body = ex.json();
            String sn = SharingApi.str(body, "sn", "").toUpperCase();
            if (sn.isEmpty() || s.deviceBySerial(sn) != null) {
                ex.error(sn.isEmpty() ? 400 : 409, sn.isEmpty() ? "sn is required" : "Device already exists");
                return;
            }
            Device d = s.createDevice(p, sn, sn, SharingApi.str(body, "vendor", ""), SharingApi.str(body, "model", ""));
            // A new controller's kit comes with its first door sensor paired (not connected yet).
            s.write(d, "dps1.link_status", 2);
            for (String serial : new ArrayList<>(s.joinedEarly.keySet())) {
                if (serial.startsWith(sn)) {
                    s.comeOnline(d, s.joinedEarly.remove(serial));
                }
            }
            ex.json(200, s.deviceJson(d));
        } else {
            ex.error(owner ? 404 : 403, "Not allowed");
        }
    }

    private void device(Exchange ex, User me, Device d) throws IOException {
        Portal p = d == null ? null : s.portals.get(d.portalId);
        if (!canSee(me, p)) {
            ex.error(404, "No such device");
            return;
        }
        if (ex.method.equals("GET")) {
            ex.json(200, s.deviceJson(d));
        } else if (!p.ownerId.equals(me.id)) {
            ex.error(403, "Only the owner can change a device");
        } else if (ex.method.equals("PUT")) {
            JsonObject info = ex.json().getAsJsonObject("info");
            if (info != null && info.has("description")) {
                d.name = SharingApi.str(info.getAsJsonObject("description"), "name", d.name);
            }
            ex.json(200, s.deviceJson(d));
        } else if (ex.method.equals("DELETE")) {
            s.removeDevice(d);
            ex.ok();
        }
    }

    private void history(Exchange ex, User me, Datasource ds) throws IOException {
        if (ds == null || !canSee(me, s.portals.get(ds.device.portalId))) {
            ex.error(404, "No such datasource");
            return;
        }
        int limit = ex.query.containsKey("limit") ? Integer.parseInt(ex.query.get("limit")) : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        for (int i = ds.points.size() - 1; i >= 0 && list.size() < limit; i--) {
            list.add(point(ds.points.get(i)));
        }
        ex.json(200, list);
    }

    private static JsonArray point(Object[] p) {
        JsonArray a = new JsonArray();
        a.add((Long) p[0]);
        if (p[1] instanceof Integer) {
            a.add((Integer) p[1]);
        } else {
            a.add((String) p[1]);
        }
        return a;
    }

    // =============================================================================================
    // RPC data store
    // =============================================================================================
    private void rpc(Exchange ex) throws IOException {
        if (!ex.is("POST", "rpc", "process")) {
            return;
        }
        JsonObject body = ex.json();
        JsonObject auth = body.getAsJsonObject("auth");
        Device d = auth == null ? null : s.devices.get(SharingApi.str(auth, "client_id", ""));
        String cik = auth == null ? "" : SharingApi.str(auth, "cik", "");
        // Either the device's own key or the key of its portal authorises it.
        if (d == null || cik.isEmpty() || !(cik.equals(d.key) || cik.equals(s.portals.get(d.portalId).key))) {
            ex.text(401, "Invalid client key");
            return;
        }
        JsonArray replies = new JsonArray();
        List<String> written = new ArrayList<>();
        JsonArray calls = body.has("calls") ? body.getAsJsonArray("calls") : new JsonArray();
        for (JsonElement e : calls) {
            JsonObject call = e.getAsJsonObject();
            JsonArray args = call.getAsJsonArray("arguments");
            Datasource ds = null;
            if (args != null && args.size() > 0) {
                JsonElement target = args.get(0);
                if (target.isJsonObject()) {
                    ds = d.byAlias.get(SharingApi.str(target.getAsJsonObject(), "alias", ""));
                } else if (target.isJsonPrimitive()) {
                    Datasource byRid = s.datasources.get(target.getAsString());
                    ds = byRid != null && byRid.device == d ? byRid : null;
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("id", call.get("id"));
            String procedure = SharingApi.str(call, "procedure", "");
            if (procedure.equals("read")) {
                JsonArray result = new JsonArray();
                if (ds != null && !ds.points.isEmpty()) {
                    result.add(point(ds.points.get(ds.points.size() - 1)));
                }
                reply.addProperty("status", ds != null ? "ok" : "invalid");
                reply.add("result", result);
            } else if (procedure.equals("write") && ds != null && args.size() > 1
                    && s.write(ds, args.get(1).isJsonNull() ? "" : args.get(1).getAsString())) {
                written.add(ds.alias);
                reply.addProperty("status", "ok");
            } else {
                reply.addProperty("status", "invalid");
            }
            replies.add(reply);
        }
        s.afterWrite(d, written);
        ex.json(200, replies);
    }
}
