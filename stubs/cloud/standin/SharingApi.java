// Test-scope stand-in of the app's cloud service: port 18081, the rules/sharing API (/v1/...):
// rules, invites, invitees, owner options, the limited-share door action and device/door removal.
// Compiled for tests only; the app never links it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import standin.CloudServer.Device;
import standin.CloudServer.Item;
import standin.CloudServer.Portal;
import standin.CloudServer.User;

class SharingApi implements CloudServer.Api {
    private final CloudServer s;

    SharingApi(CloudServer s) {
        this.s = s;
    }

    @Override
    public String base(String rawPath) {
        return "/v1";
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        User me = s.authenticate(ex.header("X-TW-SN-TOKEN"));
        if (me == null) {
            ex.error(401, "Unauthorized");
        } else if (ex.path.size() >= 1 && ex.seg(0).equals("rules")) {
            rules(ex, me);
        } else if (ex.path.size() >= 1 && ex.seg(0).equals("invite")) {
            invites(ex, me);
        } else if (ex.is("POST", "invitee")) {
            JsonObject body = ex.json();
            ex.json(200, invitee(me, str(body, "email", ""), str(body, "name", ""),
                    body.has("allowed") && body.get("allowed").getAsBoolean(),
                    body.has("override_schedule") && body.get("override_schedule").getAsBoolean(), true));
        } else if (ex.is("GET", "owner") || ex.is("POST", "owner")) {
            JsonObject body = ex.json();
            if (ex.method.equals("POST") && body.has("sharesAllowed")) {
                me.sharesAllowed = body.get("sharesAllowed").getAsBoolean();
            }
            JsonObject o = new JsonObject();
            o.addProperty("sharesAllowed", me.sharesAllowed);
            ex.json(200, o);
        } else if (ex.is("POST", "door", "*", "*")) {
            doorAction(ex, me, s.devices.get(ex.seg(1)), Integer.parseInt(ex.seg(2)), str(ex.json(), "action", ""));
        } else if (ex.is("DELETE", "device", "*") || ex.is("DELETE", "device", "*", "*")) {
            Device d = s.devices.get(ex.seg(1));
            if (d == null || !s.portals.get(d.portalId).ownerId.equals(me.id)) {
                ex.error(404, "No such device");
                return;
            }
            forgetDoors(s, d.rid, ex.path.size() == 3 ? Integer.parseInt(ex.seg(2)) : 0);
            ex.ok();
        }
    }

    // =============================================================================================
    // Rules
    // =============================================================================================
    private void rules(Exchange ex, User me) throws IOException {
        if (ex.is("GET", "rules")) {
            JsonArray list = new JsonArray();
            for (Item i : s.rules.values()) {
                if (i.ownerId.equals(me.id)) {
                    list.add(i.json);
                }
            }
            JsonObject o = new JsonObject();
            o.add("rules", list);
            ex.json(200, o);
            return;
        }
        Item rule = null;
        if (ex.path.size() == 2) {
            rule = s.rules.get(lid(ex.seg(1)));
            if (rule == null || !rule.ownerId.equals(me.id)) {
                ex.error(404, "No such rule");
                return;
            }
        }
        if (ex.is("POST", "rules") || ex.is("PUT", "rules", "*")) {
            JsonObject body = ex.json();
            // Every key the app reads is stored, with defaults for the ones it leaves out.
            JsonObject r = new JsonObject();
            r.addProperty("name", "");
            r.addProperty("enabled", true);
            r.addProperty("status", "accepted");
            r.addProperty("condition_type", "invalid");
            r.addProperty("condition_user_email", "");
            r.addProperty("condition_door_state", "invalid");
            r.addProperty("condition_duration", 0);
            r.addProperty("condition_start_time", "00:00");
            r.addProperty("condition_end_time", "00:00");
            r.addProperty("door_action", "invalid");
            r.addProperty("notify_condition", false);
            r.add("doors", new JsonArray());
            for (String key : body.keySet()) {
                if (r.has(key) && !body.get(key).isJsonNull()) {
                    r.add(key, body.get(key));
                }
            }
            r.add("doors", doors(r.getAsJsonArray("doors")));
            String email = str(r, "condition_user_email", "");
            if (str(r, "condition_type", "").equals("by_user") && !me.invitees.containsKey(email.toLowerCase())) {
                ex.text(400, email + " is not a known invitee");
                return;
            }
            boolean ownDoors = true;
            for (JsonElement d : r.getAsJsonArray("doors")) {
                Device device = s.devices.get(str(d.getAsJsonObject(), "rid", ""));
                ownDoors &= device != null && s.portals.get(device.portalId).ownerId.equals(me.id);
            }
            r.addProperty("status", ownDoors ? "accepted" : "invalid");
            if (rule == null) {
                rule = new Item();
                rule.lid = s.newLid();
                rule.ownerId = me.id;
                s.rules.put(rule.lid, rule);
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("lid", rule.lid);
            stored.addProperty("owner_name", me.fullName);
            stored.addProperty("owner_email", me.email);
            for (String key : r.keySet()) {
                if (!stored.has(key)) {
                    stored.add(key, r.get(key));
                }
            }
            rule.json = stored;
            ex.json(200, stored);
        } else if (ex.is("DELETE", "rules", "*")) {
            s.rules.remove(rule.lid);
            ex.ok();
        }
    }

    // =============================================================================================
    // Invites
    // =============================================================================================
    private void invites(Exchange ex, User me) throws IOException {
        if (ex.is("GET", "invite")) {
            JsonArray recv = new JsonArray();
            JsonArray sent = new JsonArray();
            for (Item i : s.invites.values()) {
                if (i.ownerId.equals(me.id)) {
                    sent.add(render(s, i));
                }
                if (recipient(i).equalsIgnoreCase(me.email)) {
                    recv.add(render(s, i));
                }
            }
            JsonObject o = new JsonObject();
            o.add("recv", recv);
            o.add("sent", sent);
            ex.json(200, o);
        } else if (ex.is("POST", "invite")) {
            JsonObject body = ex.json();
            JsonObject to = body.has("to") && body.get("to").isJsonObject() ? body.getAsJsonObject("to") : new JsonObject();
            String email = str(to, "email", "");
            if (email.isEmpty()) {
                ex.error(400, "An invite needs a recipient e-mail");
                return;
            }
            invitee(me, email, str(to, "name", ""), !to.has("allowed") || to.get("allowed").getAsBoolean(),
                    to.has("override_schedule") && to.get("override_schedule").getAsBoolean(), false);
            Item i = new Item();
            i.lid = s.newLid();
            i.ownerId = me.id;
            JsonObject schedule = body.has("schedule") && body.get("schedule").isJsonObject()
                    ? body.getAsJsonObject("schedule") : new JsonObject();
            // The keys the app requires, where the app left them out (never JSON null).
            schedule.entrySet().removeIf(e -> e.getValue().isJsonNull());
            putDefault(schedule, "name", new JsonPrimitive(str(body, "name", "")));
            putDefault(schedule, "status", new JsonPrimitive("pending"));
            putDefault(schedule, "shareUserPortal", new JsonPrimitive(false));
            putDefault(schedule, "repeatFreq", new JsonPrimitive("none"));
            putDefault(schedule, "repeatEvery", new JsonPrimitive(0));
            putDefault(schedule, "repeatDays", new JsonArray());
            JsonObject json = new JsonObject();
            json.addProperty("lid", i.lid);
            json.addProperty("name", str(body, "name", str(schedule, "name", "")));
            json.addProperty("to", email);     // rendered from the owner's invitee record
            json.add("doors", doors(body.getAsJsonArray("doors")));
            json.add("schedule", schedule);
            json.addProperty("owner_name", me.fullName);
            json.addProperty("owner_email", me.email);
            i.json = json;
            s.invites.put(i.lid, i);
            ex.json(200, render(s, i));
        } else if (ex.path.size() == 2) {
            Item i = s.invites.get(lid(ex.seg(1)));
            boolean owner = i != null && i.ownerId.equals(me.id);
            boolean recipient = i != null && recipient(i).equalsIgnoreCase(me.email);
            if (!owner && !recipient) {
                ex.error(404, "No such invite");
            } else if (ex.method.equals("DELETE")) {
                s.invites.remove(i.lid);
                share(i, false);
                ex.ok();
            } else if (ex.method.equals("POST")) {
                String action = str(ex.json(), "action", "");
                String status;
                if (recipient && action.equals("accept")) {
                    status = "accepted";
                } else if (recipient && action.equals("decline")) {
                    status = "canceled";
                } else if (owner && action.equals("enable")) {
                    status = "accepted";
                } else if (owner && action.equals("disable")) {
                    status = "paused";
                } else {
                    ex.error(400, "Action not allowed: " + action);
                    return;
                }
                i.json.getAsJsonObject("schedule").addProperty("status", status);
                share(i, status.equals("accepted"));
                ex.json(200, render(s, i));
            }
        }
    }

    /** Adds or updates an invitee of owner; an existing invitee keeps its allowed flag unless set. */
    private JsonObject invitee(User owner, String email, String name, boolean allowed, boolean override, boolean set) {
        JsonObject o = owner.invitees.get(email.toLowerCase());
        if (o == null) {
            o = new JsonObject();
            o.addProperty("allowed", allowed);
            owner.invitees.put(email.toLowerCase(), o);
        } else if (set) {
            o.addProperty("allowed", allowed);
        }
        o.addProperty("name", name.isEmpty() ? str(o, "name", email) : name);
        o.addProperty("email", email);
        o.addProperty("override_schedule", override);
        JsonObject ordered = new JsonObject();
        for (String k : Arrays.asList("name", "email", "allowed", "override_schedule")) {
            ordered.add(k, o.get(k));
        }
        owner.invitees.put(email.toLowerCase(), ordered);
        return ordered;
    }

    private static String recipient(Item i) {
        return i.json.get("to").getAsString();
    }

    /** The invite as served: "to" is the owner's current invitee record. */
    static JsonObject render(CloudServer s, Item i) {
        JsonObject o = i.json.deepCopy();
        o.add("to", s.users.get(i.ownerId).invitees.get(recipient(i).toLowerCase()).deepCopy());
        return o;
    }

    /** A full-share invite (shareUserPortal) grants or withdraws the recipient's share of the doors' portals. */
    private void share(Item i, boolean grant) {
        User u = s.userByEmail(recipient(i));
        if (u == null || !i.json.getAsJsonObject("schedule").get("shareUserPortal").getAsBoolean()) {
            return;
        }
        for (JsonElement e : i.json.getAsJsonArray("doors")) {
            Device d = s.devices.get(str(e.getAsJsonObject(), "rid", ""));
            Portal p = d == null ? null : s.portals.get(d.portalId);
            if (p != null && p.ownerId.equals(i.ownerId)) {
                if (grant) {
                    p.sharedWith.add(u.id);
                } else {
                    p.sharedWith.remove(u.id);
                }
            }
        }
    }

    /** Removes a device (door 0) or one of its doors from every invite and rule; emptied ones go. */
    static void forgetDoors(CloudServer s, String rid, int door) {
        for (java.util.Map<Integer, Item> items : Arrays.asList(s.invites, s.rules)) {
            for (Item i : new ArrayList<>(items.values())) {
                JsonArray doors = i.json.getAsJsonArray("doors");
                for (Iterator<JsonElement> it = doors.iterator(); it.hasNext(); ) {
                    JsonObject d = it.next().getAsJsonObject();
                    if (str(d, "rid", "").equals(rid) && (door == 0 || d.get("door").getAsInt() == door)) {
                        it.remove();
                    }
                }
                if (doors.size() == 0) {
                    items.remove(i.lid);
                }
            }
        }
    }

    // =============================================================================================
    // Limited-share door action
    // =============================================================================================
    private void doorAction(Exchange ex, User me, Device d, int n, String action) throws IOException {
        if (d == null || !(action.equals("open") || action.equals("close"))) {
            ex.error(400, "Unknown door or action");
            return;
        }
        Item granted = null;
        for (Item i : s.invites.values()) {
            JsonObject schedule = i.json.getAsJsonObject("schedule");
            if (recipient(i).equalsIgnoreCase(me.email) && str(schedule, "status", "").equals("accepted")
                    && render(s, i).getAsJsonObject("to").get("allowed").getAsBoolean()
                    && !schedule.get("shareUserPortal").getAsBoolean() && hasDoor(i, d.rid, n) && inWindow(schedule)) {
                granted = i;
            }
        }
        if (granted == null) {
            ex.error(403, "No accepted invite gives access to this door now");
            return;
        }
        if (!s.users.get(granted.ownerId).sharesAllowed) {
            ex.error(403, "The owner has disabled limited access shares");
            return;
        }
        int status = s.intValue(d, "dps" + n + ".door_status", 0);
        if (status == (action.equals("open") ? 1 : 4)) {
            ex.error(409, "Door already " + (action.equals("open") ? "open" : "closed"));
            return;
        }
        s.write(d, "dps" + n + ".desired_status", action.equals("open") ? 1 : 0);
        s.write(d, "dps" + n + ".desired_status_user", me.email);
        s.afterWrite(d, Arrays.asList("dps" + n + ".desired_status", "dps" + n + ".desired_status_user"));
        ex.ok();
    }

    private static boolean hasDoor(Item i, String rid, int n) {
        for (JsonElement e : i.json.getAsJsonArray("doors")) {
            if (str(e.getAsJsonObject(), "rid", "").equals(rid) && e.getAsJsonObject().get("door").getAsInt() == n) {
                return true;
            }
        }
        return false;
    }

    /** Whether now lies in the schedule's window, in its time zone (the app's Schedule rules). */
    static boolean inWindow(JsonObject sc) {
        ZoneId zone;
        try {
            zone = ZoneId.of(str(sc, "timezone", ZoneId.systemDefault().getId()));
        } catch (Exception e) {
            zone = ZoneId.systemDefault();
        }
        LocalDateTime now = LocalDateTime.now(zone);
        LocalDate date = LocalDate.parse(str(sc, "date", now.toLocalDate().toString()));
        LocalTime start = LocalTime.parse(str(sc, "startTime", "00:00"));
        LocalTime end = LocalTime.parse(str(sc, "endTime", "23:59"));
        long gap = Duration.between(start, end).getSeconds();
        if (gap >= 0 && gap <= 65) {
            end = LocalTime.MAX;     // an end within a minute of the start means "no end time"
        }
        LocalDateTime startAt = date.atTime(start);
        LocalDateTime endAt = LocalDate.parse(str(sc, "endDate", date.toString())).atTime(end);
        String freq = str(sc, "repeatFreq", "none");
        if (now.isBefore(startAt)) {
            return false;
        }
        if (freq.equals("none")) {
            return !now.isAfter(endAt);
        }
        if (sc.has("repeatEnd") && !str(sc, "repeatEnd", "").isEmpty()
                && now.toLocalDate().isAfter(LocalDate.parse(str(sc, "repeatEnd", "")))) {
            return false;
        }
        Duration span = Duration.between(startAt, endAt);
        for (int back = 0; back < (freq.equals("weekly") ? 8 : 1); back++) {
            LocalDate day = now.toLocalDate().minusDays(back);
            LocalDateTime occurrence = day.atTime(start);
            if (freq.equals("weekly") && !(repeatsOn(sc, day.getDayOfWeek()) && occurrence.isBefore(now))) {
                continue;
            }
            return !now.isBefore(occurrence) && !now.isAfter(occurrence.plus(span));
        }
        return false;
    }

    private static boolean repeatsOn(JsonObject sc, DayOfWeek day) {
        String name = day.getDisplayName(TextStyle.SHORT, Locale.US).toLowerCase();
        for (JsonElement e : sc.getAsJsonArray("repeatDays")) {
            if (e.getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================
    /** Door entries with all four keys the app requires ("" where the sender left a name out). */
    private JsonArray doors(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement e : in == null ? new JsonArray() : in) {
            JsonObject d = e.getAsJsonObject();
            Device device = s.devices.get(str(d, "rid", ""));
            int n = d.has("door") ? d.get("door").getAsInt() : 1;
            JsonObject o = new JsonObject();
            o.addProperty("rid", str(d, "rid", ""));
            o.addProperty("door", n);
            o.addProperty("dcm_name", str(d, "dcm_name", device == null ? "" : device.name));
            Object doorName = device == null ? null : s.value(device, "dps" + n + ".name");
            o.addProperty("door_name", str(d, "door_name", doorName == null ? "" : doorName.toString()));
            out.add(o);
        }
        return out;
    }

    private static void putDefault(JsonObject o, String key, JsonElement value) {
        if (!o.has(key)) {
            o.add(key, value);
        }
    }

    private static int lid(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A string member, or fallback when it is missing, JSON null or empty. */
    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().isEmpty()) {
            return fallback;
        }
        return e.getAsString();
    }
}
