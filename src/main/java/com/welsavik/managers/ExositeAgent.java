/*
 * Wraps three remote APIs behind one shared agent. The first is an RPC endpoint for reading and
 * writing a device's named datasources. The second is a portals endpoint for users, locations
 * (portals), shares, devices and datasource history. The third handles rules and invites, and its
 * requests go out through ThirdWishAgent. Network methods report through a ServiceAgentCallback,
 * and many success paths also update the DCMManager configuration of locations, devices and
 * datasources, sometimes saving it. Calls that fan out over several locations or devices count
 * finished replies against a total to decide when the caller's callback runs, and
 * refreshConfiguration chains refreshPortals, refreshDevices per location and
 * refreshDatasourceValues per device, ending in readDatasourcesForDevice.
 */
package com.welsavik.managers;

import android.content.Context;

import com.android.volley.Request;
import com.lorribex.account.Account;
import com.lorribex.account.AccountManager;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.notifications.NotificationManager;
import com.lorribex.service.GeneralServiceAgent;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.service.ServiceError;
import com.lorribex.service.VolleyErrorHelper;
import com.lorribex.session.Session;
import com.lorribex.session.SessionManager;
import com.flurry.android.FlurryAgent;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.models.Datasource;
import com.welsavik.models.DatasourceValue;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.Invite;
import com.welsavik.models.InviteDoor;
import com.welsavik.models.InviteOwnerOptions;
import com.welsavik.models.InviteUser;
import com.welsavik.models.Location;
import com.welsavik.models.Rule;
import com.welsavik.util.TimeZoneHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import trikita.log.Log;

/**
 * Builds on GeneralServiceAgent, whose sendRequest, sendJsonRequest, getEndpointUrl, headersExtra
 * and headerAuthToken it uses. The rule, invite and removal methods instead send through the
 * ThirdWishAgent singleton, while still building their URLs with this agent's getEndpointUrl.
 */
public class ExositeAgent extends GeneralServiceAgent {
    private static final String TAG = "ExositeAgent";
    /**
     * Lazily created by sharedInstance. The constructor is public, so other instances can exist,
     * and the fan-out methods call sharedInstance() rather than this for their per-device writes.
     */
    private static ExositeAgent instance = null;
    /**
     * Set only by initialize; the rule, invite, door and device-removal methods call
     * ThirdWishAgent.sharedInstance() directly and never read this field.
     */
    private static ThirdWishAgent thirdWish = null;

    /**
     * Synchronized so two threads racing on the first call cannot each build an instance. The
     * context captured is whatever AppController.currentContext holds on that first call; later
     * calls return the same object whatever the context has become since.
     */
    public static synchronized ExositeAgent sharedInstance() {
        if (instance == null) {
            instance = new ExositeAgent(AppController.currentContext);
        }
        return instance;
    }

    public ExositeAgent(Context context) {
        super(context);
    }

    /**
     * Obtains the ThirdWishAgent singleton, keeps it in the static field and initializes it;
     * calling this again repeats the ThirdWishAgent initialization.
     */
    public void initialize() {
        Log.i(TAG, "initialize");
        thirdWish = ThirdWishAgent.sharedInstance();
        thirdWish.initialize();
    }

    // =============================================================================================
    // HTTP API
    // =============================================================================================
    public void httpAPI_readDatasourcesUsingAliases(final String deviceRID, final String key, final ArrayList<String> aliases, final ServiceAgentCallback callback) {
        // Reads datasource values by alias over the plain HTTP form of the RPC endpoint. Each
        // alias becomes a request value with a null entry, and the reply is parsed as a query
        // string whose pairs are copied onto the matching configured device. The caller receives
        // null on success and reads the refreshed values from the device.
        String url = getEndpointUrl(R.string.EXOSITE_URL_RPC, R.string.urlRPCAlias);
        HashMap<String, Object> values = new HashMap<>();
        for(String alias: aliases) {
            values.put(alias, null);
        }
        // headersExtra belongs to the agent instance, not to this request, so concurrent calls
        // with different keys write into the same map and overwrite each other's key header.
        headersExtra.put("X-Exosite-CIK", key);
        headersExtra.put("Accept", "application/x-www-form-urlencoded");

        // The success payload is cast to String before parsing; a body of another type throws
        // ClassCastException inside onSuccess.
        sendRequest(Request.Method.GET, url, values, "Reading datasource values", "Unable to read datasource values", true, true, false, null, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);

                // If the device is not in the configuration the parsed values are dropped, yet the
                // caller still gets success.
                Device device = DCMManager.sharedInstance().configuration.deviceByRID(deviceRID);
                if (device != null) {
                    HashMap<String, Object> values = (HashMap<String, Object>) queryStringToMap((String)object);
                    // Null values are skipped so they never overwrite a stored value; each
                    // remaining value is applied by alias with an empty first argument to
                    // updateDatasourceValue.
                    for(String key:values.keySet()) {
                        Object value = values.get(key);
                        if (value != null) {
                            device.updateDatasourceValue("", key, value);
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("httpAPI_readDatasourcesUsingAliases", callback, error, null);
            }
        });
    }

    public void httpAPI_writeDatasourcesUsingAliases(final String deviceRID, final String key, final ArrayList<Datasource> datasources, final ServiceAgentCallback callback) {
        // Writes datasource values by alias over the plain HTTP form, sending each value as its
        // toString text under its alias. A Datasource whose dataValue is null throws
        // NullPointerException here, before any request is sent.
        String url = getEndpointUrl(R.string.EXOSITE_URL_RPC, R.string.urlRPCAlias);
        HashMap<String, Object> values = new HashMap<>();
        for(Datasource datasource:datasources) {
            values.put(datasource.alias, datasource.dataValue.toString());
        }
        headersExtra.put("X-Exosite-CIK", key);
        headersExtra.put("Accept", "application/x-www-form-urlencoded");

        sendRequest(Request.Method.POST, url, values, "Writing datasource values", "Unable to write datasource values", true, true, false, null, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);

                // The local copy is updated from the request's own Datasource objects, not from
                // the reply, so the device mirrors what was sent.
                Device device = DCMManager.sharedInstance().configuration.deviceByRID(deviceRID);
                if (device != null) {
                    for(Datasource datasource:datasources) {
                        device.updateDatasource(datasource);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("httpAPI_writeDatasourcesUsingAliases", callback, error, null);
            }
        });
    }

    // =============================================================================================
    // RPC: Device
    // =============================================================================================
    private String RPC_authJSON(String key) {
        // Builds only the opening of an RPC body: the auth object is closed but the outer object
        // is not, so callers must append further members or a closing brace. The key is inserted
        // without JSON escaping.
        return "{\"auth\":{\"cik\":\"" + key + "\"}";
    }

    /**
     * Same unclosed prefix with client_id added; the read and write batch methods pass the device
     * RID as the client id. With key k and RID r it yields {"auth":{"cik":"k","client_id":"r"}
     * before the caller appends its closing brace.
     */
    private String RPC_authJSONWithClientID(String key, String clientID) {
        return "{\"auth\":{\"cik\":\"" + key + "\",\"client_id\":\"" + clientID + "\"}";
    }

    /**
     * Same unclosed prefix with resource_id in place of client_id.
     */
    private String RPC_authJSONWithResourceID(String key, String resourceID) {
        return "{\"auth\":{\"cik\":\"" + key + "\",\"resource_id\":\"" + resourceID + "\"}";
    }

    /**
     * Batches one RPC read call per datasource into a single POST and maps each result back by its
     * call id, which is the datasource's position in the list. A one-item body looks like
     * {"auth":{...},"calls":[{"id":0,"procedure":"read","arguments":[{"alias":"dps1.name"},{}]}]}.
     * The caller gets null on success and finds the values on the passed Datasource objects and on
     * the configured device.
     */
    public void readDatasourcesForDevice(final String deviceRID, final String key, final ArrayList<Datasource> datasources, final ServiceAgentCallback callback) {
        String url = getEndpointUrl(R.string.EXOSITE_URL_RPC, R.string.urlRPCProcess);
        String json = RPC_authJSONWithClientID(key, deviceRID);
        JSONObject jSon = new JSONObject();
        try {
            // Closing the prefix from RPC_authJSONWithClientID gives a complete object that holds
            // only auth; calls is added below.
            jSon = new JSONObject(json + "}");    // End auth

            JSONArray array = new JSONArray();
            // The id is the loop position, so the response handler can find each call's Datasource
            // with datasources.get(id).
            int id = 0;
            for(Datasource datasource:datasources) {
                String readJSON = "{\"id\":" + id + ",\"procedure\":\"read\",\"arguments\":[";
                // An alias wins over a rid when both are set; the alias form is an object
                // {"alias":...}, the rid form a bare string.
                if (datasource.alias != null && (! datasource.alias.isEmpty())) {
                    readJSON += "{\"alias\":\"" + datasource.alias + "\"}";
                } else if (datasource.rid != null && (! datasource.rid.isEmpty())) {
                    readJSON += "\"" + datasource.rid + "\"";
                }
                // Empty read options
                readJSON += ",{}";
                readJSON += "]}";
                JSONObject jSonRead = new JSONObject(readJSON);
                array.put(jSonRead);
                id++;
            }

            jSon.put("calls", array);

        }
        catch (Exception error){
            callbackOnFailureOrShowError("readDatasourcesForDevice", callback, error, null);
        }

        Log.d(TAG, "reading datasources for deviceRID=" + deviceRID);

        // The reply is expected to be a JSON array holding one {id, result} entry per call sent.
        sendJsonRequest(Request.Method.POST, url, jSon, "Reading datasource values", "Unable to read datasource values", false, false, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);

                // Anything other than an array, such as an error object, is logged and reported as
                // a ServiceError with code -99 instead of being parsed.
                if (!(object instanceof JSONArray)) {
                    ServiceError error = new ServiceError(-99, "Expecting JSONArray; value=" + object);
                    logErrorMessage("readDatasourcesForDevice", error, "");
                    callbackOnFailureOrShowError("readDatasourcesForDevice", callback, error, null);
                    return;
                }

                JSONArray array = (JSONArray) object;
                // A device missing from the configuration means nothing is applied, yet the caller
                // still gets success below.
                Device device = DCMManager.sharedInstance().configuration.deviceByRID(deviceRID);
                Log.d(TAG, "updating datasources for deviceRID=" + deviceRID);
                if (device != null) {
                    try {
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject jSon = array.getJSONObject(i);
                            int id = jSon.getInt("id");
                            JSONArray result = jSon.getJSONArray("result");
                            // An empty result means the datasource has no recorded value; it is
                            // skipped and keeps whatever it held before.
                            if (result.length() == 0) {
                                continue;
                            }

                            // The response id picks the request's Datasource; an id outside the
                            // list throws, which lands in the catch after earlier entries have
                            // already been applied.
                            Datasource datasource = datasources.get(id);
                            // Each result entry is a [timestamp, value] pair and only the first
                            // pair is used, so with result [[5,"on"],[3,"off"]] the value becomes
                            // "on" with a 5-second timestamp.
                            JSONArray value = result.getJSONArray(0);
                            datasource.dataValue = value.get(1);
                            long timestamp = value.getLong(0);        // Seconds since January 1, 1970
                            // The timestamp is in seconds and Date takes milliseconds; getLong
                            // makes the product long arithmetic, so 5 becomes 5000 without int
                            // overflow.
                            datasource.dataValueDate = new Date(timestamp * 1000);
                            Log.v(TAG, "id=" + id + ", rid=" + datasource.rid + ", alias=" + datasource.alias + ", value=" + datasource.dataValue + ", result=" + result);

                            device.updateDatasource(datasource);
                        }
                    }
                    catch (Exception error) {
                        ServiceError serviceError = new ServiceError(-99, "Unable to update local data; error=" + error.getLocalizedMessage());
                        callbackOnFailureOrShowError("readDatasourcesForDevice", callback, serviceError, null);
                        return;
                    }
                }

                if (callback != null) {
                    // Success carries null; the new values live on the Datasource objects passed
                    // in and on the configured device.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("readDatasourcesForDevice", callback, error, null);
            }
        });
    }

    /**
     * Convenience for a single datasource built from the rid and an empty string, read through the
     * batch method.
     */
    public void readDatasourceUsingRID(String deviceRID, String key, String rid, ServiceAgentCallback callback) {
        ArrayList<Datasource> datasources = new ArrayList<>();
        datasources.add(new Datasource(rid, ""));
        readDatasourcesForDevice(deviceRID, key, datasources, callback);
    }

    /**
     * Same as readDatasourceUsingRID, except the empty string comes first and the alias second.
     */
    public void readDatasourceUsingAlias(String deviceRID, String key, String alias, ServiceAgentCallback callback) {
        ArrayList<Datasource> datasources = new ArrayList<>();
        datasources.add(new Datasource("", alias));
        readDatasourcesForDevice(deviceRID, key, datasources, callback);
    }

    /**
     * Batches one RPC write call per datasource into a single POST, each with arguments [target,
     * value], where the target is {"alias":...} or a bare rid string. Names and values pass
     * through JSONObject.quote, so quotes inside them are escaped.
     */
    public void writeDatasourcesForDevice(final String deviceRID, final String key, final ArrayList<Datasource> datasources, final ServiceAgentCallback callback) {
        String url = getEndpointUrl(R.string.EXOSITE_URL_RPC, R.string.urlRPCProcess);
        String json = RPC_authJSONWithClientID(key, deviceRID);
        JSONObject jSon = new JSONObject();
        try {
            jSon = new JSONObject(json + "}");    // End auth

            JSONArray array = new JSONArray();
            int id = 0;
            for(Datasource datasource:datasources) {
                String setJSON = "{\"id\":" + id + ",\"procedure\":\"write\",\"arguments\":[";
                if (datasource.alias != null && (! datasource.alias.isEmpty())) {
                    setJSON += "{\"alias\":" + JSONObject.quote(datasource.alias) + "}";
                } else if (datasource.rid != null && (! datasource.rid.isEmpty())) {
                    setJSON += JSONObject.quote(datasource.rid);
                }
                // String.valueOf makes every value a JSON string, so integer 2 is sent as "2" and
                // a null value as the text "null". For alias dps1.name and value Garage the call
                // reads {"id":0,"procedure":"write","arguments":[{"alias":"dps1.name"},"Garage"]}.
                setJSON += "," + JSONObject.quote(String.valueOf(datasource.dataValue)) + "]}";
                JSONObject jSonSet = new JSONObject(setJSON);
                array.put(jSonSet);
                id++;
            }

            jSon.put("calls", array);
        }
        catch (Exception error){
            // If the body cannot be built, the failure is reported and no request is sent.
            callbackOnFailureOrShowError("writeDatasourcesForDevice", callback, error, null);
            return;
        }

        Log.d(TAG, "writing datasources for deviceRID=" + deviceRID);
        sendJsonRequest(Request.Method.POST, url, jSon, "Writing datasource values", "Unable to write datasource values", false, false, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                // Only the array shape is checked; the individual call results inside it are not
                // inspected.
                if (! (object instanceof JSONArray)) {
                    ServiceError error = new ServiceError(-99, "Expecting JSONArray; value=" + object);
                    logErrorMessage("writeDatasourcesForDevice", error, "");
                    callbackOnFailureOrShowError("writeDatasourcesForDevice", callback, error, null);
                    return;
                }

                // update local copy
                Log.d(TAG, "updating datasources for deviceRID=" + deviceRID);
                // The local device is updated from the request objects, so it reflects the values
                // sent; a device missing from the configuration is skipped and the caller still
                // gets success.
                Device device = DCMManager.sharedInstance().configuration.deviceByRID(deviceRID);
                if (device != null) {
                    for (Datasource datasource:datasources) {
                        device.updateDatasource(datasource);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("writeDatasourcesForDevice", callback, error, null);
            }
        });
    }

    /**
     * Wraps one value for the rid, typed "object", into a single-call write batch.
     */
    public void writeDatasourceUsingRID(String deviceRID, String key, String rid, Object value, ServiceAgentCallback callback) {
        ArrayList<Datasource> datasources = new ArrayList<>();
        datasources.add(new Datasource(rid, "", "object", value));
        writeDatasourcesForDevice(deviceRID, key, datasources, callback);
    }

    /**
     * Same as writeDatasourceUsingRID, addressed by alias instead of rid.
     */
    public void writeDatasourceUsingAlias(String deviceRID, String key, String alias, Object value, ServiceAgentCallback callback) {
        ArrayList<Datasource> datasources = new ArrayList<>();
        datasources.add(new Datasource("", alias, "object", value));
        writeDatasourcesForDevice(deviceRID, key, datasources, callback);
    }

    /**
     * Sends the command code and its parameter as two calls in one RPC batch, so both aliases go
     * out in a single request; command.value is turned into its string text by the write path.
     */
    public void writeDeviceCommand(String deviceRID, String key, Device.DeviceCommand command, String param, ServiceAgentCallback callback) {
        ArrayList<Datasource> datasources = new ArrayList<>();
        datasources.add(new Datasource("", "dcm.command", "integer", command.value));
        datasources.add(new Datasource("", "dcm.command_param", "string", param));
        writeDatasourcesForDevice(deviceRID, key, datasources, callback);
    }

    /**
     * Builds per-door aliases from the index, so index 2 writes dps2.desired_status and
     * dps2.desired_status_user in one batch. The status is sent as the enum ordinal, so reordering
     * the Door.DesiredStatus constants changes the numbers the device receives. The current
     * account must be non-null, since its username is read here.
     */
    public void writeDoorCommand(String deviceRID, int index, String key, Door.DesiredStatus desiredStatus, ServiceAgentCallback callback) {
        String username = AccountManager.sharedInstance().account.username;
        ArrayList<Datasource> datasources = new ArrayList<>();
        datasources.add(new Datasource("", "dps" + index + ".desired_status", "integer", desiredStatus.ordinal()));
        datasources.add(new Datasource("", "dps" + index + ".desired_status_user", "string", username));
        writeDatasourcesForDevice(deviceRID, key, datasources, callback);
    }

    public void saveDeviceToken(String deviceToken, final ServiceAgentCallback callback) {
        // finishCount is the total number of active devices over all locations. The caller's
        // callback is tied to the device counted last in loop order. Failures for other devices are
        // only logged.
        final int finishCount = DCMManager.sharedInstance().configuration.activeDeviceCount();
        // With no active devices the caller succeeds at once and no request is sent.
        if (finishCount == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        int count = 0;
        for(Location location:DCMManager.sharedInstance().configuration.locations) {
            for(Device device:location.activeDevices()) {
                count++;
                final String deviceRID = device.rid;
                String key = location.key;
                // The location key is preferred; only an empty location key falls back to the
                // device's own key.
                if (ValidationHelper.isEmptyString(key)) {
                    key = device.key;
                }
                // When the last-counted device has no key, the caller gets success and that write
                // is skipped. Because requests finish in any order, the caller can be told before
                // earlier devices' writes return.
                if ((key == null) || (key.isEmpty())) {
                    if (count == finishCount) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                        continue;
                    }
                }
                // A final copy of count is needed inside the anonymous callback and freezes this
                // device's position in the loop.
                final int currentCount = count;
                sharedInstance().writeDatasourceUsingAlias(deviceRID, key, "dcm.mobile_device_token", deviceToken, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        super.onSuccess(object);
                        // Only the callback for the last-counted device reaches the caller; other
                        // devices' outcomes are logged on failure and otherwise dropped.
                        if ((currentCount == finishCount) && (callback != null)) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        super.onFailure(error);
                        logErrorMessage("saveDeviceToken", error, null);
                        if ((currentCount == finishCount) && (callback != null)) {
                            callback.onFailure(error);
                        }
                    }
                });
            }
        }
    }

    // =============================================================================================
    // RPC: Account
    // =============================================================================================
    public Account accountFromResponse(Object object) {
        // Maps a user JSON reply to an Account. The cast sits outside the try, so a reply of
        // another type throws ClassCastException to the caller, while a null reply fails inside
        // the try and returns null. The email field fills both username and email.
        JSONObject jSon = (JSONObject) object;
        Account acct = new Account();
        try {
            if (jSon.has("email")) {
                acct.username = jSon.getString("email");
            }
            if (jSon.has("id")) {
                acct.userID = jSon.getString("id");
            }
            if (jSon.has("rid")) {
                acct.userRID = jSon.getString("rid");
            }
            if (jSon.has("email")) {
                acct.email = jSon.getString("email");
            }
            if (jSon.has("fullName")) {
                acct.name = jSon.getString("fullName");
            }
            // A JSON null for meta prints as "null", so this guard skips an explicit null as well
            // as a missing meta, either of which would make getJSONObject throw.
            if (jSon.has("meta") && (jSon.get("meta") != null) && ! jSon.get("meta").toString().equals("null")) {
                JSONObject jSonMeta = jSon.getJSONObject("meta");
                if (jSonMeta.has("acceptTerms")) {
                    acct.acceptTerms = jSonMeta.getBoolean("acceptTerms");
                }
                if (jSonMeta.has("securityQuestion")) {
                    acct.securityQuestion = jSonMeta.getInt("securityQuestion");
                }
                if (jSonMeta.has("securityAnswer")) {
                    acct.securityAnswer = jSonMeta.getString("securityAnswer");
                }
            }
        }
        catch (Exception error) {
            Log.e(TAG, "Error parsing account response; error" + error);
            return null;
        }
        // answeredSecurity is derived from the parsed fields: true only when securityQuestion is
        // not -1 and the answer is non-empty, so a reply with a question but an empty answer
        // leaves it false.
        acct.answeredSecurity = false;
        if (acct.securityQuestion != -1 && !acct.securityAnswer.isEmpty()) {
            acct.answeredSecurity = true;
        }

        return acct;
    }

    // =============================================================================================
    // RPC: Device
    // =============================================================================================
    private Device deviceFromResponse(Object object) {
        // Builds a Device from a portals device reply. getString and getJSONObject throw when a
        // key is missing, so a reply lacking rid, info, key, description, name or aliases returns
        // null rather than a partial device. Each alias contributes one Datasource built from the
        // alias and the first element of its array.
        JSONObject jSon = (JSONObject) object;
        try {
            Device device = new Device();
            device.rid = jSon.getString("rid");

            JSONObject jSonInfo = jSon.getJSONObject("info");
            device.key = (jSonInfo != null ? jSonInfo.getString("key") : "");

            JSONObject jSonDescription = (jSonInfo != null ? jSonInfo.getJSONObject("description") : null);
            device.name = (jSonDescription != null ? jSonDescription.getString("name") : "");

            JSONObject jSonAliases = (jSonInfo != null ? jSonInfo.getJSONObject("aliases") : null);
            if (jSonAliases != null) {
                Iterator<String> keys = jSonAliases.keys();
                while (keys.hasNext()) {
                    String alias = keys.next();
                    if (ValidationHelper.isEmptyString(alias)) {
                        // Ignore keys with empty alias names
                        continue;
                    }

                    JSONArray array = jSonAliases.getJSONArray(alias);
                    // Only the first element of each alias array is kept, as a string; an empty
                    // array throws and turns the whole result into null.
                    String dataValue = (array != null ? array.getString(0) : "");
                    device.updateDatasource(new Datasource(alias, dataValue));
                }
            }

            return device;
        }
        catch (Exception error) {
            Log.e(TAG, "Error parsing device response; error" + error);
            return null;
        }
    }

    // =============================================================================================
    // RPC: Location
    // =============================================================================================
    private Location locationFromResponse(Object object) {
        // Builds a Location from a portal reply using id, info.key and info.description.name, with
        // rid set blank; any missing key throws and yields null. createPortal relies on this and
        // then overrides the name.
        JSONObject jSon = (JSONObject) object;
        try {
            Location location = new Location();
            location.id = jSon.getString("id");
            location.rid = "";
            JSONObject jSonInfo = jSon.getJSONObject("info");
            location.key = (jSonInfo != null ? jSonInfo.getString("key") : "");
            JSONObject jSonDescription = (jSonInfo != null ? jSonInfo.getJSONObject("description") : null);
            location.name = (jSonDescription != null ? jSonDescription.getString("name") : "");

            return location;
        }
        catch (Exception error) {
            Log.e(TAG, "Error parsing location response; error" + error);
            return null;
        }
    }

    // =============================================================================================
    // RPC: Services
    // =============================================================================================
    public void getServerTime(final ServiceAgentCallback callback) {
        // Passes the reply body to the caller unchanged; the String cast only tests its type, and
        // a body of another type lands in the catch as a failure.
        Log.d(TAG, "");
        String url = getEndpointUrl(R.string.EXOSITE_URL_RPC, R.string.urlGetTime);
        sendRequest(Request.Method.GET, url, "Fetching server time", "Unable to fetch server time", true, true, false, null, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                try {
                    String timeStr = (String) object;
                    if (callback != null) {
                        callback.onSuccess(object);
                    }
                }
                catch(Exception error) {
                    callbackOnFailureOrShowError("getServerTime", callback, error, null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("getServerTime", callback, error, null);
            }
        });
    }

    /**
     * Answers synchronously: onSuccess runs before this method returns, carrying a fixed String[]
     * of five questions, and nothing is fetched.
     */
    public void fetchSecurityQuestions(ServiceAgentCallback callback) {
        String questions[] = {
                "What is your mother's maiden name?",
                "What was your first car?",
                "What city were you born in?",
                "What was the name of your high school?",
                "What city were you married in?"
        };
        if (callback != null) {
            callback.onSuccess(questions);
        }
    }

    /**
     * Logs a LOGOUT analytics event through FlurryAgent with the session's username, then writes
     * the value "19" to dcm.door_status_updated on every active device that has a key. As in
     * saveDeviceToken, only the last-counted device's outcome reaches the caller and failures on
     * other devices are only logged.
     */
    public void logout(final ServiceAgentCallback callback) {
        Session session = SessionManager.sharedInstance().session;
        // With no session the event is skipped, but the device writes still run.
        if (session != null) {
            Map<String, String> eventParams = new HashMap<String, String>();
            if (session.username != null) {
                eventParams.put("Username", session.username);
            }
            FlurryAgent.logEvent("LOGOUT", eventParams);
        }
        // Total of active devices across all locations; zero means the caller succeeds at once
        // with no requests.
        final int finishCount = DCMManager.sharedInstance().configuration.activeDeviceCount();
        if (finishCount == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        int count = 0;
        for(Location location:DCMManager.sharedInstance().configuration.locations) {
            for(Device device:location.activeDevices()) {
                count++;
                final String deviceRID = device.rid;
                String key = location.key;
                if (ValidationHelper.isEmptyString(key)) {
                    key = device.key;
                }
                // Keyless devices send nothing; if the keyless one is the last counted, the caller
                // gets success at once, possibly before the other writes return.
                if ((key == null) || (key.isEmpty())) {
                    if (count != finishCount) {
                        continue;
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    continue;
                }

                final int currentCount = count;
                sharedInstance().writeDatasourceUsingAlias(deviceRID, key, "dcm.door_status_updated", "19", new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        super.onSuccess(object);
                        if ((currentCount == finishCount) && (callback != null)) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        super.onFailure(error);
                        logErrorMessage("logout", error, null);
                        if ((currentCount == finishCount) && (callback != null)) {
                            callback.onFailure(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does no credential check itself: it stores a basic-auth token built from the pair on the
     * session and then calls getAccessToken, whose result goes to the caller.
     */
    public void loginWithCredentials(String username, String password, ServiceAgentCallback callback) {
        Log.i(TAG, "loginWithCredentials");

        // An empty username or password fails before the session is touched.
        if (ValidationHelper.isEmptyString(username) || ValidationHelper.isEmptyString(password)) {
            callbackOnFailureOrShowError("loginWithCredentials", callback, null, "Invalid credentials");
            return;
        }

        String token = SessionManager.sharedInstance().getBasicAuthToken(username, password);
        // An existing session is reused and only its accessToken is replaced.
        if (! SessionManager.sharedInstance().sessionExists()) {
            SessionManager.sharedInstance().session = new Session();
        }
        SessionManager.sharedInstance().session.accessToken = token;
        getAccessToken(callback);
    }

    public void getAccessToken(final ServiceAgentCallback callback) {
        Log.d(TAG, "getAccessToken");
        // Fetches the auth token from the portals endpoint; the body must be a String, otherwise
        // the cast throws and the caller gets the fixed failure message.
        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlGetAuthToken);
        sendRequest(Request.Method.GET, url, "Fetching access token", "Unable to fetch access token", true, false, false, null, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                try {
                    String authToken = (String) object;
                    if (callback != null) {
                        callback.onSuccess(authToken);
                    }
                }
                catch (Exception error) {
                    callbackOnFailureOrShowError("getAccessToken", callback, error, "Unable to fetch access token");
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("getAccessToken", callback, error, "Unable to fetch access token");
            }
        });
    }

    /**
     * POSTs {"email": username}; the caller's callback is handed straight to sendJsonRequest, so
     * it receives whatever that delivers.
     */
    public void resetPassword(String username, final ServiceAgentCallback callback) {
        Log.d(TAG, "resetPassword");

        HashMap<String, String> params = new HashMap<>();
        params.put("email", username);

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlResetPassword);
        sendJsonRequest(Request.Method.POST, url, new JSONObject(params), "Requesting password reset", "Unable to request password reset", true, true, 0, callback);
    }

    /**
     * Uses the same URL as resetPassword, told apart by PUT; the body carries the reset key and
     * the new password.
     */
    public void resetPasswordChange(String regKey, String password, final ServiceAgentCallback callback) {
        Log.d(TAG, "resetPasswordChange");

        HashMap<String, String> params = new HashMap<>();
        params.put("resetPasswordRegkey", regKey);
        params.put("newPassword", password);

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlResetPassword);
        sendJsonRequest(Request.Method.PUT, url, new JSONObject(params), "Resetting password", "Unable to reset password", true, true, 0, callback);
    }

    // =============================================================================================
    // RPC: User
    // =============================================================================================
    public void getCurrentUser(final ServiceAgentCallback callback) {
        Log.d(TAG, "getCurrentUser");

        // Fetches a user account and passes the reply through unchanged; the template's _userID_
        // is filled with the literal _this rather than an id, as getPortalShares() also does.
        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlUser);
        url = url.replace("_userID_", "_this");

        sendJsonRequest(Request.Method.GET, url, null, "Fetching user account", "Unable to fetch user account", true, true, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public void getUserByUsername(String username, final ServiceAgentCallback callback) {
        Log.d(TAG, "getUserByUsername");

        // An empty username fails without a request; otherwise the name is substituted as given
        // into the _username_ placeholder.
        if (ValidationHelper.isEmptyString(username)) {
            Log.e(TAG, "getUserByUsername; error=Invalid username parameter value");
            if (callback != null) {
                callback.onFailure(new Exception("Invalid username parameter value"));
            }
            return;
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlGetUserByUsername);
        url = url.replace("_username_", username);

        sendJsonRequest(Request.Method.GET, url, null, "Fetching user account", "Unable to fetch user account", true, false, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public void getUserByUserID(String userID, final ServiceAgentCallback callback) {
        Log.d(TAG, "getUserByUserID");

        // Same guard-then-substitute pattern as getUserByUsername, filling _userID_ in the user
        // URL template.
        if (ValidationHelper.isEmptyString(userID)) {
            Log.e(TAG, "getUserByUserID; error=Invalid userID parameter value");
            if (callback != null) {
                callback.onFailure(new Exception("Invalid userID parameter value"));
            }
            return;
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlUser);
        url = url.replace("_userID_", userID);

        sendJsonRequest(Request.Method.GET, url, null, "Fetching user account", "Unable to fetch user account", true, true, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Registers a new account. Empty username or password fails before any request; otherwise the
     * body carries fullName, email, username and password, and the caller gets the raw reply.
     */
    public void createUser(Account userAccount, final ServiceAgentCallback callback) {
        Log.d(TAG, "createUser");

        if (ValidationHelper.isEmptyString(userAccount.username) || ValidationHelper.isEmptyString(userAccount.password)) {
            callbackOnFailureOrShowError("createUser", callback, null, "Invalid credentials");
            return;
        }

        // The token is built from the new account's own credentials. headerAuthToken is an
        // instance field and this method does not restore it, so it is left holding the new
        // account's token after the call.
        String userToken = SessionManager.sharedInstance().getBasicAuthToken(userAccount.username, userAccount.password);
        // Use the new user's token for this request
        headerAuthToken = userToken;

        HashMap<String, String> params = new HashMap<>();
        if (userAccount != null) {
            params.put("fullName", userAccount.name);
            params.put("email", userAccount.email);
            params.put("username", userAccount.username);
            params.put("password", userAccount.password);
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlCreateUser);
        sendJsonRequest(Request.Method.POST, url, new JSONObject(params), "Creating user account", "Unable to create user account", true, true, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                Log.e(TAG, "createUser; error=" + error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Validates the id and that updateProperties is non-null, then PUTs updateProperties unchanged
     * as the body; the caller gets the raw reply.
     */
    public void updateUser(String userID, JSONObject updateProperties, final ServiceAgentCallback callback) {
        Log.d(TAG, "updateUser");

        if (ValidationHelper.isEmptyString(userID)) {
            Log.e(TAG, "updateUser; error=Invalid userID parameter value");
            if (callback != null) {
                callback.onFailure(new Exception("Invalid userID parameter value"));
            }
            return;
        }

        if (updateProperties == null) {
            Log.e(TAG, "updateUser; error=Invalid update parameters");
            if (callback != null) {
                callback.onFailure(new Exception("Invalid update parameters"));
            }
            return;
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlUser);
        url = url.replace("_userID_", userID);

        sendJsonRequest(Request.Method.PUT, url, updateProperties, "Updating user account", "Unable to update user account", true, true, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                Log.e(TAG, "createUser; error=" + error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    // =============================================================================================
    // RPC: Portal CRUD
    // =============================================================================================
    public void createPortal(String planID, String userID, final String email, String locationName, final ServiceAgentCallback callback) {
        // Creates a location as a portal for the user under planID. On success the reply becomes a
        // Location, which is given the chosen name and the email, stored in the configuration and
        // saved, and then passed to the caller.
        Log.d(TAG, "createPortal");

        String defaultName = AppController.sharedInstance().getResources().getString(R.string.DEFAULT_LOCATION_NAME);
        // An empty locationName falls back to the DEFAULT_LOCATION_NAME resource; a null one
        // throws here, before any request.
        final String customName = (locationName.isEmpty() ? defaultName : locationName);
        JSONObject values = new JSONObject();
        try {
            values.put("planID", planID);
        } catch (Exception error) {
            callbackOnFailureOrShowError("createPortal", callback, error, null);
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlUserPortals);
        url = url.replace("_userID_", userID);

        sendJsonRequest(Request.Method.POST, url, values, "Creating location", "Unable to create location", true, true, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                Location location = locationFromResponse(object);
                // A reply that cannot be parsed fails the call and nothing is stored.
                if (location == null) {
                    // Location object not properly created
                    if (callback != null) {
                        callback.onFailure(new Exception("Unable to create location object from response"));
                    }
                    return;
                }

                // The name is applied locally only; the POST body carries just planID, so the
                // server portal keeps its own name until updatePortal is called.
                location.name = customName;
                location.email = email;
                DCMManager.sharedInstance().configuration.updateLocation(location);
                DCMManager.sharedInstance().saveConfiguration();

                if (callback != null) {
                    callback.onSuccess(location);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("createPortal", callback, error, null);
            }
        });
    }

    public void updatePortal(final String portalID, final String name, final ServiceAgentCallback callback) {
        // Renames a portal with body {"info":{"description":{"name":name}}}. On success the name
        // is read back from the reply, not from the argument, and applied to the matching local
        // location. The configuration is saved even if no location matches, and the caller then
        // receives null.
        Log.d(TAG, "updatePortal");

        JSONObject values = new JSONObject();
        try {
            JSONObject description = new JSONObject();
            description.put("name", name);
            JSONObject info = new JSONObject();
            info.put("description", description);
            values.put("info", info);
        } catch (Exception error) {
            callbackOnFailureOrShowError("updatePortal", callback, error, null);
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlPortal);
        url = url.replace("_portalID_", portalID);

        sendJsonRequest(Request.Method.PUT, url, values, "Updating location", "Unable to update location", true, true, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                JSONObject portal = (JSONObject) object;
                try {
                    JSONObject info = portal.getJSONObject("info");
                    JSONObject description = (info != null ? info.getJSONObject("description") : null);
                    String name = (info != null ? description.getString("name") : "");

                    Location location = DCMManager.sharedInstance().configuration.locationByID(portalID);
                    if (location != null) {
                        location.name = name;
                    }
                    DCMManager.sharedInstance().saveConfiguration();

                    if (callback != null) {
                        callback.onSuccess(location);
                    }
                }
                catch (Exception error) {
                    callbackOnFailureOrShowError("updatePortal", callback, error, null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("updatePortal", callback, error, null);
            }
        });
    }

    public void getPortals(final ServiceAgentCallback callback) {
        Log.d(TAG, "getPortals");

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlPortals);
        sendJsonRequest(Request.Method.GET, url, null, "Fetching locations", "Unable to fetch locations", true, true, 0, callback);
    }

    /**
     * Passes ignoreStatusCodes and an extra true flag on to sendJsonRequest; refreshPortals calls
     * this with {404}.
     */
    public void getPortalsByUserID(String userID, final int[] ignoreStatusCodes, final ServiceAgentCallback callback) {
        Log.d(TAG, "getPortalsByUserID");

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlUserPortals);
        url = url.replace("_userID_", userID);

        sendJsonRequest(Request.Method.GET, url, null, "Fetching locations", "Unable to fetch locations", true, true, true, ignoreStatusCodes, 0, callback);
    }

    /**
     * The raw portal JSON goes straight to the caller; refreshPortals reads info.key and devices
     * from it.
     */
    public void getPortal(final String portalID, final ServiceAgentCallback callback) {
        Log.d(TAG, "getPortal");

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlPortal);
        url = url.replace("_portalID_", portalID);
        sendJsonRequest(Request.Method.GET, url, null, "Fetching location", "Unable to fetch location", true, true, 0, callback);
    }

    // =============================================================================================
    // RPC: Portal sharing
    // =============================================================================================
    public void getPortalShares(final ServiceAgentCallback callback) {
        // Lists shares with _userID_ filled by _this. A 404 is turned into success with null, so
        // callers must treat a null payload as no shares; other errors go through
        // callbackOnFailureOrShowError.
        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlUserPortalShares);
        url = url.replace("_userID_", "_this");
        sendJsonRequest(Request.Method.GET, url, null, "Fetching user shares", "Unable to fetch user shares", true, false, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                if (extractErrorStatusCodeFromError(error) == 404) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    callbackOnFailureOrShowError("getPortalShares", callback, error, null);
                }
            }
        });
    }

    /**
     * Overload for one location's shares; the callback is handed to sendJsonRequest directly, so a
     * 404 here is not turned into success.
     */
    public void getPortalShares(String locationID, final ServiceAgentCallback callback) {
        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlPortalShares);
        url = url.replace("_portalID_", locationID);
        sendJsonRequest(Request.Method.GET, url, null, "Fetching user shares", "Unable to fetch user shares", true, true, 0, callback);
    }

    public void addPortalShare(String locationID, String username, final ServiceAgentCallback callback) {
        // Grants p_manage access on the location to the named user, with body
        // {"access":"p_manage","oid":{"type":"User","id":username}}; a failure building it is
        // reported without a request.
        JSONObject values = new JSONObject();
        try {
            JSONObject oid = new JSONObject();
            oid.put("type", "User");
            oid.put("id", username);
            values.put("access", "p_manage");
            values.put("oid", oid);
        } catch (Exception error) {
            if (callback != null) {
                callback.onFailure(error);
            }
            return;
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlPortalShares);
        url = url.replace("_portalID_", locationID);

        sendJsonRequest(Request.Method.POST, url, values, "Adding user share", "Unable to add user share", true, true, 0, callback);
    }

    public void removePortalShare(String locationID, String username, ServiceAgentCallback callback) {
        // Same body and URL as addPortalShare, sent with DELETE.
        JSONObject values = new JSONObject();
        try {
            JSONObject oid = new JSONObject();
            oid.put("type", "User");
            oid.put("id", username);
            values.put("access", "p_manage");
            values.put("oid", oid);
        } catch (Exception error) {
            if (callback != null) {
                callback.onFailure(error);
            }
            return;
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlPortalShares);
        url = url.replace("_portalID_", locationID);

        sendJsonRequest(Request.Method.DELETE, url, values, "Removing user share", "Unable to remove user share", true, true, 0, callback);
    }

    // =============================================================================================
    // RPC: Device CRUD
    // =============================================================================================
    public void createDevice(final String vendor, final String model, String serial, String deviceName, final String userKey, final String locationID, final ServiceAgentCallback callback) {
        // Registers a device under a location and then sets it up in stages. The POST creates it,
        // and the reply becomes a Device that is stored locally and saved. updateDevice then sets
        // its name on the server, and one RPC batch writes serial, model, timezone, door 1 name
        // and icon, app version and, outside debug mode, the push token. Only a failed POST or a
        // parse error reports failure; once the device is stored, the caller gets the Device even
        // if the rename or the batch fails.
        Log.d(TAG, "createDevice");

        // Get all of the datasource information available to include
        final Device.DcmModel dcmModel = Device.modelForSerial(serial);
        // An empty deviceName falls back to the default name for the model derived from the
        // serial.
        final String customDeviceName = (deviceName.isEmpty() ? Device.defaultNameForModel(dcmModel) : deviceName);
        final String doorName = AppManager.getResourceString(R.string.DEFAULT_DOOR_NAME) + " 1";
        final int doorIcon = AppManager.getResourceInteger(R.integer.DEFAULT_DOOR_ICON);
        // The serial needs at least 12 characters or substring throws here, before any callback.
        // For abcdef123456xyz the server gets ABCDEF123456, while the Device keeps the full
        // original serial.
        final String serialNumber = serial.substring(0, 12).toUpperCase();

        JSONObject values = new JSONObject();
        try {
            values.put("sn", serialNumber);
            values.put("vendor", vendor);
            values.put("model", model);
            values.put("type", "vendor");
        } catch (Exception error) {
            callbackOnFailureOrShowError("createDevice", callback, error, null);
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlPortalDevices);
        url = url.replace("_portalID_", locationID);

        sendJsonRequest(Request.Method.POST, url, values, "Creating device", "Unable to create device", true, false, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                JSONObject jSon = (JSONObject) object;
                try {
                    // Create new Device object with data supplied from server
                    Device device = deviceFromResponse(object);
                    device.serial = serial;
                    device.model = dcmModel;
                    device.name = customDeviceName;
                    // A blank timezone is replaced with the phone's current zone identifier before
                    // being recorded as dcm.timezone.
                    if (device.timezone.isEmpty()) {
                        device.timezone = TimeZoneHelper.timezoneCurrentIdentifier();
                    }
                    device.updateDatasourceValue("", "dcm.timezone", device.timezone);
                    device.updateDatasourceValue("", "app.version", AppManager.appInfo);

                    // Door 1's local name and icon are set only if the device already has that
                    // door, yet the batch below writes dps1.name and dps1.icon either way.
                    Door door = device.doorByIndex(1);
                    if (door != null) {
                        door.name = doorName;
                        door.icon = doorIcon;
                        device.updateDatasourceValue("", "dps1.name", doorName);
                        device.updateDatasourceValue("", "dps1.icon", doorIcon);
                    }

                    Location location = DCMManager.sharedInstance().configuration.locationByID(locationID);
                    if (location != null) {
                        location.updateDevice(device);
                    }
                    // Saved before the server-side rename and writes, so the local device persists
                    // even if they fail.
                    DCMManager.sharedInstance().saveConfiguration();

                    // The Device returned by updateDevice is ignored; the locally built device is
                    // used throughout.
                    updateDevice(device.rid, customDeviceName, new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            super.onSuccess(object);

                            // Update data to server
                            ArrayList<Datasource> datasources = new ArrayList<Datasource>();
                            datasources.add(new Datasource("", "dcm.serial", "string", device.serial));
                            datasources.add(new Datasource("", "dcm.model", "string", device.model.toDigits()));
                            datasources.add(new Datasource("", "dcm.timezone", "string", device.timezone));
                            datasources.add(new Datasource("", "dps1.name", "string", doorName));
                            datasources.add(new Datasource("", "dps1.icon", "integer", doorIcon));
                            datasources.add(new Datasource("", "app.version", "string", AppManager.appInfo));
                            // With a known token outside debug mode, the value sent is A:, the
                            // brand key, a colon and the token; brand key b and token t1 give
                            // A:b:t1.
                            if (! AppSettings.DEBUG_MODE) {
                                // Attach device token to be able to send push notifications to user's device from server
                                String deviceToken = NotificationManager.sharedInstance().deviceToken;
                                if (deviceToken != null) {
                                    String value = "A:" + AppSettings.BRAND_KEY + ":" + deviceToken;
                                    datasources.add(new Datasource("", "dcm.mobile_device_token", "string", value));
                                }
                            }

                            // The batch is authorized with userKey from the arguments, not with
                            // the key from the device reply.
                            writeDatasourcesForDevice(device.rid, userKey, datasources, new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    super.onSuccess(object);
                                    if (callback != null) {
                                        callback.onSuccess(device);
                                    }
                                }

                                @Override
                                public void onFailure(Exception error) {
                                    super.onFailure(error);
                                    if (callback != null) {
                                        // A failed write still reports success with the device,
                                        // which is already stored locally.
                                        callback.onSuccess(device);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Exception error) {
                            super.onFailure(error);
                            if (callback != null) {
                                // A failed rename also reports success, and the datasource batch
                                // is then never sent.
                                callback.onSuccess(device);
                            }
                        }
                    });
                }
                catch(Exception error) {
                    callbackOnFailureOrShowError("createDevice", callback, error, null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("createDevice", callback, error, null);
            }
        });
    }

    public void updateDevice(final String deviceRID, String name, final ServiceAgentCallback callback) {
        // PUTs the same {"info":{"description":{"name":...}}} body as updatePortal to the device
        // URL and passes the parsed Device, or null if the reply cannot be parsed, to the caller.
        Log.d(TAG, "updateDevice");

        JSONObject values = new JSONObject();
        try {
            JSONObject description = new JSONObject();
            description.put("name", name);
            JSONObject info = new JSONObject();
            info.put("description", description);
            values.put("info", info);
        } catch (Exception error) {
            callbackOnFailureOrShowError("updateDevice", callback, error, null);
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlDevice);
        url = url.replace("_deviceRID_", deviceRID);

        sendJsonRequest(Request.Method.PUT, url, values, "Updating device", "Unable to update device", true, true, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                Device device = deviceFromResponse(object);
                if (callback != null) {
                    callback.onSuccess(device);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("updateDevice", callback, error, null);
            }
        });
    }

    public void deleteDevice(String deviceRID, final ServiceAgentCallback callback) {
        Log.d(TAG, "deleteDevice");

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlDevice);
        url = url.replace("_deviceRID_", deviceRID);
        sendJsonRequest(Request.Method.DELETE, url, null, "Removing device", "Unable to remove device", false, false, 30, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                // A timeout, or a null error, is reported as success with null; any other error
                // fails.
                if ((error != null) && (!VolleyErrorHelper.isTimeoutError(error))) {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    public void getDevice(String deviceRID, final ServiceAgentCallback callback) {
        Log.d(TAG, "getDevice");

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlDevice);
        url = url.replace("_deviceRID_", deviceRID);
        sendJsonRequest(Request.Method.GET, url, null, "Fetching device", "Unable to fetch device", true, true, 0, callback);
    }

    public void getDevice(String vendor, String model, String serial, final ServiceAgentCallback callback) {
        Log.d(TAG, "getDevice");

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlClientModelDevice);
        // Fills vendor, model and the upper-cased serial into the template; the serial is not cut
        // to 12 characters here as createDevice does.
        url = url.replace("_vendor_", vendor).replace("_model_", model).replace("_serial_", serial.toUpperCase());
        sendJsonRequest(Request.Method.GET, url, null, "Fetching device", "Unable to fetch device", true, true, 0, callback);
    }

    public void getDevices(ArrayList<String> deviceRIDs, ServiceAgentCallback callback) {
        Log.d(TAG, "getDevices");

        // An empty list fails without a request; otherwise the RIDs are joined with commas, so
        // [r1, r2] becomes r1,r2 in the _devices_ placeholder.
        if (deviceRIDs.size() == 0) {
            callbackOnFailureOrShowError("getDevices", callback, null, "Invalid device list");
            return;
        }

        String values = "";
        for(String rid:deviceRIDs) {
            if (values.length() > 0) {
                values += ",";
            }
            values += rid;
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlUserDevices);
        url = url.replace("_userID_", "_this").replace("_devices_", values);
        sendJsonRequest(Request.Method.GET, url, null, "Fetching devices", "Unable to fetch devices", true, true, 0, callback);
    }

    public void getDevices(String portalID, ServiceAgentCallback callback) {
        Log.d(TAG, "getDevices");

        // An empty portal id fails without a request.
        if (ValidationHelper.isEmptyString(portalID)) {
            callbackOnFailureOrShowError("getDevices", callback, null, "Invalid portal ID");
            return;
        }

        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlPortalDevices);
        url = url.replace("_portalID_", portalID);
        sendJsonRequest(Request.Method.GET, url, null, "Fetching devices", "Unable to fetch devices", true, true, 0, callback);
    }

    // =============================================================================================
    // RPC: Data (history) CRUD
    // =============================================================================================
    public void deleteDatasourceData(String datasourceID, ServiceAgentCallback callback) {
        // Clears a datasource's stored data with DELETE; the reply passes through unchanged.
        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlDatasourceData);
        url = url.replace("_datasourceRID_", datasourceID);
        sendRequest(Request.Method.DELETE, url, "Clearing datasource data", "Unable to clear datasource data", true, true, false, null, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("portalAPI_deleteDatasourceData", callback, error, null);
            }
        });
    }

    /**
     * Fetches up to count history points for a datasource and turns them into DatasourceValue
     * objects in reply order.
     */
    public void readDatasourceHistoryUsingDatasourceID(final String datasourceID, int count, final ServiceAgentCallback callback) {
        String url = getEndpointUrl(R.string.EXOSITE_URL_PORTALS, R.string.urlDatasourceData);
        url = url.replace("_datasourceRID_", datasourceID);
        // The limit is appended as a query string, so count 10 adds ?limit=10; the URL template
        // must not already carry a query string.
        url += "?limit=" + count;

        sendRequest(Request.Method.GET, url, "Reading datasource history", "Unable to read datasource history", true, true,false, null, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                ArrayList<DatasourceValue> history = new ArrayList<>();
                try {
                    // A reply that is not a JSONArray throws on the cast and is reported as a
                    // failure.
                    JSONArray array = (JSONArray) object;
                    for(int i = 0; i < array.length(); i++) {
                        JSONArray dataValue = array.getJSONArray(i);
                        // Only entries of exactly two elements, [timestamp, value], are kept; the
                        // timestamp is passed to DatasourceValue as received.
                        if (dataValue.length() == 2) {
                            long ts = dataValue.getLong(0);
                            Object v = dataValue.get(1);
                            DatasourceValue datasourcevalue = new DatasourceValue(datasourceID, "", v, ts);
                            history.add(datasourcevalue);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(history);
                    }
                }
                catch (Exception error) {
                    callbackOnFailureOrShowError("portalAPI_readDatasourceHistory", callback, error, null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("portalAPI_readDatasourceHistory", callback, error, null);
            }
        });
    }

    // =============================================================================================
    // RPC: PortalAPI data link
    // =============================================================================================
    public void refreshPortals(String userID, final ServiceAgentCallback callback) {
        // Rebuilds the configuration's locations from the user's portal list; each entry triggers
        // a getPortal call whose reply supplies the key and the device RIDs. Every entry adds one
        // tally to portalFinishList, whether skipped, parsed, failed to parse or failed to fetch.
        // The callback that brings the tally to the list length tells the caller success, and
        // individual portal failures are only logged.
        Log.d(TAG, "refreshPortals");

        if (ValidationHelper.isEmptyString(userID)) {
            callbackOnFailureOrShowError("refreshPortals", callback, null, "Invalid user ID");
            return;
        }

        // 404 is both passed as an ignored status and mapped to success in onFailure, so a user
        // with no portals is not an error.
        getPortalsByUserID(userID, new int[]{404}, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                try {
                    JSONArray array = (JSONArray) object;
                    final int portalFinishCount = array.length();
                    // The list serves only as a counter: each add(0) records one finished portal,
                    // and its size is compared with portalFinishCount.
                    final ArrayList<Integer> portalFinishList = new ArrayList<>();
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject portalJSon = array.getJSONObject(i);
                        // The list entries must carry PortalID, PortalRID, PortalName and
                        // UserEmail; a missing field throws and the refresh fails through the
                        // outer catch.
                        String portalID = portalJSon.getString("PortalID");
                        String portalRID = portalJSon.getString("PortalRID");
                        String portalName = portalJSon.getString("PortalName");
                        String email = portalJSon.getString("UserEmail");
                        // A null id is tallied as done without fetching the portal.
                        if (portalID == null) {
                            portalFinishList.add(0);
                            continue;
                        }
                        getPortal(portalID, new ServiceAgentCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                super.onSuccess(object);
                                portalFinishList.add(0);
                                try {
                                    JSONObject portalJSon = (JSONObject) object;
                                    JSONObject info = portalJSon.getJSONObject("info");
                                    String key = (info != null ? info.getString("key") : "");
                                    // getString renders a JSON null as the text "null"; that case
                                    // is stored as an empty key, so the fan-out methods fall back
                                    // to each device's own key.
                                    if (key.equalsIgnoreCase("null")) {
                                        key = "";
                                    }

                                    Location location = new Location(portalID, portalRID, key, portalName, email);
                                    DCMManager.sharedInstance().configuration.updateLocation(location);

                                    JSONArray devices = portalJSon.optJSONArray("devices");
                                    // A portal with no devices ends here when it supplies the last
                                    // tally.
                                    if ((devices == null || devices.length() == 0) && (portalFinishList.size() == portalFinishCount)) {
                                        if (callback != null) {
                                            callback.onSuccess(null);
                                        }
                                        return;
                                    }

                                    // Each RID becomes a placeholder Device with empty key, name
                                    // and serial; refreshDevices fills them in when
                                    // refreshConfiguration runs it next.
                                    for(int i = 0; i < devices.length(); i++) {
                                        String rid = devices.getString(i);
                                        Device tempDevice = new Device(rid, "", "", "");
                                        location.devices.add(tempDevice);
                                    }

                                    if ((portalFinishList.size() == portalFinishCount) && (callback != null)) {
                                        callback.onSuccess(null);
                                    }
                                }
                                catch (Exception error) {
                                    // A parse failure is logged and still counted, and the caller
                                    // still gets success if it was the last tally.
                                    logErrorMessage("refreshPortals", error, null);
                                    if ((portalFinishList.size() == portalFinishCount) && (callback != null)) {
                                        callback.onSuccess(null);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Exception error) {
                                super.onFailure(error);
                                portalFinishList.add(0);
                                logErrorMessage("refreshPortals", error, null);
                                if ((portalFinishList.size() == portalFinishCount) && (callback != null)) {
                                    callback.onSuccess(null);
                                }
                            }
                        });
                    }
                }
                catch (Exception error) {
                    callbackOnFailureOrShowError("refreshPortals", callback, error, null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                // A 404 on the portal list means no portals and is success with the configuration
                // unchanged.
                if (extractErrorStatusCodeFromError(error) == 404) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    callbackOnFailureOrShowError("refreshPortals", callback, error, null);
                }
            }
        });
    }

    public void refreshDevices(final String locationID, final ServiceAgentCallback callback) {
        // Replaces the devices of one location from the portal's device list. Each device with a
        // RID is rebuilt with its key, name, serial and activation status, then given one
        // Datasource per alias, taking the first value of each alias array.
        Log.d(TAG, "refreshDevices");

        if (ValidationHelper.isEmptyString(locationID)) {
            callbackOnFailureOrShowError("refreshDevices", callback, null, "Invalid location ID");
            return;
        }

        // The location must already exist in the configuration, which refreshPortals populates;
        // otherwise this fails without a request.
        Location location = DCMManager.sharedInstance().configuration.locationByID(locationID);
        if (location == null) {
            callbackOnFailureOrShowError("refreshDevices", callback, null, "Invalid location");
            return;
        }

        getDevices(locationID, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                try {
                    JSONArray array = (JSONArray) object;
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject jSonDevice = array.getJSONObject(i);

                        String rid = jSonDevice.getString("rid");
                        if (ValidationHelper.isEmptyString(rid)) {
                            continue;
                        }

                        JSONObject jSonInfo = jSonDevice.getJSONObject("info");
                        JSONObject jSonDescription = (jSonInfo != null ? jSonInfo.getJSONObject("description") : null);
                        JSONObject jSonBasic = (jSonInfo != null ? jSonInfo.getJSONObject("basic") : null);
                        String name = (jSonDescription != null ? jSonDescription.getString("name") : null);
                        String serial = jSonDevice.getString("sn");
                        String key = (jSonInfo != null ? jSonInfo.getString("key") : "");
                        String status = (jSonBasic != null ? jSonBasic.getString("status") : "");
                        // Only the exact status text activated marks a device active; any other
                        // status, or an empty one, leaves it inactive.
                        boolean isActivated = status.equals("activated");
                        Log.d(TAG, "status=" + status);

                        Device device = new Device(rid, key, name, serial);
                        device.isActivated = isActivated;
                        location.updateDevice(device);

                        JSONObject jSonAliases = new JSONObject();
                        if (jSonInfo != null) {
                            jSonAliases = jSonInfo.getJSONObject("aliases");
                            if (jSonAliases == null) {
                                continue;
                            }
                        }

                        Iterator<String> keys = jSonAliases.keys();
                        while (keys.hasNext()) {
                            String alias = keys.next();
                            if (ValidationHelper.isEmptyString(alias)) {
                                // Ignore keys with empty alias names
                                continue;
                            }
                            JSONArray aliasArray = jSonAliases.getJSONArray(alias);
                            String dataValue = "";
                            // A JSON null first value becomes an empty string; other values keep
                            // their text, so the number 3 becomes "3".
                            if (aliasArray != null && (! aliasArray.isNull(0))) {
                                dataValue = aliasArray.get(0).toString();
                            }
                            device.updateDatasource(new Datasource(alias, dataValue));
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
                catch (Exception error) {
                    callbackOnFailureOrShowError("refreshDevices", callback, error, null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("refreshDevices", callback, error, null);
            }
        });
    }

    public void refreshDatasourceValues(String deviceRID, String userKey, final ServiceAgentCallback callback) {
        // Re-reads every datasource the configured device already holds, except the push token and
        // notification history, in one batched RPC read. Each datasource needs a non-null alias,
        // since the skip test calls equalsIgnoreCase on it.
        Log.d(TAG, "refreshDatasourceValues");

        if (ValidationHelper.isEmptyString(userKey)) {
            callbackOnFailureOrShowError("refreshDatasourceValues", callback, null, "Invalid authentication key");
            return;
        }
        if (ValidationHelper.isEmptyString(deviceRID)) {
            callbackOnFailureOrShowError("refreshDatasourceValues", callback, null, "Invalid device RID");
            return;
        }

        Device device = DCMManager.sharedInstance().configuration.deviceByRID(deviceRID);
        if (device == null) {
            callbackOnFailureOrShowError("refreshDatasourceValues", callback, null, "Invalid device");
            return;
        }

        ArrayList<Datasource> datasources = new ArrayList<>();
        for(Datasource datasource:device.datasources) {
            // Skip the device token and notification history datasources
            if (datasource.alias.equalsIgnoreCase("dcm.mobile_device_token") || datasource.alias.equalsIgnoreCase("dcm.push_notif_history")) {
                continue;
            }
            datasources.add(datasource);
        }

        Log.d(TAG, "reading datasources for deviceRID=" + deviceRID);
        // The filtered list is what readDatasourcesForDevice indexes by call id, so results map
        // back onto the objects the device holds.
        readDatasourcesForDevice(deviceRID, userKey, datasources, callback);
    }

    public void refreshConfiguration(final ServiceAgentCallback callback) {
        // Refreshes everything for the logged-in user on three levels: locations, then devices per
        // location, then datasource values per device. Each location adds one tally to
        // portalFinishList when it has no devices, when its device refresh fails, or when its last
        // device read finishes. The tally that reaches the location count notifies the caller and,
        // on success, broadcasts NOTIF_CONFIG_REFRESH.
        Log.d(TAG, "refreshConfiguration");

        if (! SessionManager.sharedInstance().isLoggedIn()) {
            callbackOnFailureOrShowError("refreshConfiguration", callback, null, "User is not logged in");
            return;
        }

        // The account must be loaded; its userID selects the portal list.
        String userID = AccountManager.sharedInstance().account.userID;
        refreshPortals(userID, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                // Counted after refreshPortals has updated the configuration, so it covers the
                // locations just fetched.
                final int portalFinishCount = DCMManager.sharedInstance().configuration.locations.size();
                final ArrayList<Integer> portalFinishList = new ArrayList<>();
                if (portalFinishCount == 0) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    AppHelper.sendBroadcast("NOTIF_CONFIG_REFRESH", null);
                    return;
                }

                for(final Location location:DCMManager.sharedInstance().configuration.locations) {
                    refreshDevices(location.id, new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            super.onSuccess(object);
                            // Read after refreshDevices, so it counts the devices just refreshed.
                            // With locations A (no devices) and B (two devices), A adds tally 1 at
                            // once; B's two reads fill deviceFinishList to 2, which adds tally 2
                            // and completes the refresh.
                            final int deviceFinishCount = location.devices.size();
                            final ArrayList<Integer> deviceFinishList = new ArrayList<>();
                            if (deviceFinishCount == 0) {
                                portalFinishList.add(0);
                            }

                            // Fires only when a device-less location supplies the final tally;
                            // otherwise the loop below starts the device reads.
                            if (portalFinishList.size() == portalFinishCount) {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                                AppHelper.sendBroadcast("NOTIF_CONFIG_REFRESH", null);
                                return;
                            }

                            for(Device device:location.devices) {
                                // Location key first, device key as fallback, as in
                                // saveDeviceToken.
                                String key = location.key;
                                if (ValidationHelper.isEmptyString(key)) {
                                    key = device.key;
                                }
                                refreshDatasourceValues(device.rid, key, new ServiceAgentCallback() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        super.onSuccess(object);
                                        deviceFinishList.add(0);
                                        if (deviceFinishList.size() == deviceFinishCount) {
                                            portalFinishList.add(0);
                                        }
                                        if (portalFinishList.size() == portalFinishCount) {
                                            if (callback != null) {
                                                callback.onSuccess(null);
                                            }
                                            AppHelper.sendBroadcast("NOTIF_CONFIG_REFRESH", null);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception error) {
                                        super.onFailure(error);
                                        deviceFinishList.add(0);
                                        if (deviceFinishList.size() == deviceFinishCount) {
                                            portalFinishList.add(0);
                                        }
                                        if (portalFinishList.size() == portalFinishCount) {
                                            // If the last tally comes from a failed read, the
                                            // caller gets that failure and no broadcast is sent.
                                            callbackOnFailureOrShowError("refreshConfiguration", callback, error, null);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Exception error) {
                            super.onFailure(error);
                            // A failed device refresh counts its whole location as done.
                            portalFinishList.add(0);
                            if (portalFinishList.size() == portalFinishCount) {
                                callbackOnFailureOrShowError("refreshConfiguration", callback, error, null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                callbackOnFailureOrShowError("refreshConfiguration", callback, error, null);
            }
        });
    }


    /* 3rd Wish backend responses */

    public JSONObject responseToJSONObject(Object object) {
        // Returns the reply as a JSONObject, or null when it is null or of another type.
        if ((object == null) || (! (object instanceof JSONObject))) {
            return null;
        }

        return (JSONObject) object;
    }

    /**
     * Returns the reply as a JSONArray, or null when it is null or of another type.
     */
    public JSONArray responseToJSONArray(Object object) {
        if ((object == null) || ! (object instanceof JSONArray)) {
            return null;
        }

        return (JSONArray) object;
    }

	/**
	 * Lists all rules. The reply must be an object with a rules array; each non-null entry becomes
	 * a Rule via Rule.fromJSONObject, and the caller gets a List<Rule>. The request is sent by
	 * ThirdWishAgent, with the URL built here from the third base URL and a literal path.
	 */
	public void getAllRules(final ServiceAgentCallback callback)
	{
		Log.d(TAG, "getAllRules");

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/rules");
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.GET, endpoint, null, "Fetching rules", "Unable to fetch rules", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (object == null)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Empty rules response object"));
					}
					return;
				}

				try
				{
					List<Rule> rules = new ArrayList<>();
					// getJSONArray throws when rules is missing, which becomes a parse failure
					// rather than an empty list.
					JSONArray rulesArray = ((JSONObject) object).getJSONArray("rules");
					if (rulesArray != null)
					{
						for (int index = 0; index < rulesArray.length(); index++)
						{
							JSONObject ruleJson = rulesArray.getJSONObject(index);
							if (ruleJson != null)
							{
								Rule rule = Rule.fromJSONObject(ruleJson);
								rules.add(rule);
							}
						}
					}

					if (callback != null)
					{
						callback.onSuccess(rules);
					}
				}
				catch (Exception error)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Unable to parse rules; error=" + error.getLocalizedMessage()));
					}
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to get all rules; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Fetches one rule by id and passes the Rule to the caller; a null reply or a null parse
	 * result is reported as failure.
	 */
	public void getRule(int ruleID, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "getRule");

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/rules/" + ruleID);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.GET, endpoint, null, "Fetching rule", "Unable to fetch rule", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (object == null)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Empty rule response object"));
					}
					return;
				}

				try
				{
					Rule rule = new Rule();
					if (object != null)
					{
						rule = Rule.fromJSONObject((JSONObject) object);
					}

					if (rule != null)
					{
						if (callback != null)
						{
							callback.onSuccess(rule);
						}
					}
					else
					{
						if (callback != null)
						{
							callback.onFailure(new Exception("Unable to parse rule; response=" + object));
						}
					}
				}
				catch (Exception error)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Unable to parse rule; error=" + error.getLocalizedMessage()));
					}
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to get rule; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Serializes the rule, strips the fields cleanRuleJson removes, and POSTs the result; the
	 * caller gets the raw reply.
	 */
	public void createRule(Rule rule, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "createRule");

		JSONObject values = new JSONObject();
		try
		{
			values = rule.toJSONObject();
		} catch (Exception error)
		{
			callbackOnFailureOrShowError("createRule", callback, error, null);
		}
		// cleanRuleJson edits the object in place and returns it, so values remains the same
		// JSONObject the rule produced.
		values = cleanRuleJson(rule, values);

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/rules");
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.POST, endpoint, values, "Creating rule", "Unable to create rule", true, false, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to create rule; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Same body preparation as createRule, sent with PUT to the rule's own URL.
	 */
	public void updateRule(Rule rule, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "updateRule");

		JSONObject values = new JSONObject();
		try
		{
			values = rule.toJSONObject();
		} catch (Exception error)
		{
			callbackOnFailureOrShowError("updateRule", callback, error, null);
		}
		values = cleanRuleJson(rule, values);

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/rules/" + rule.id);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.PUT, endpoint, values, "Updating rule", "Unable to update rule", true, false, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to update rule; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Always removes lid and the two owner fields, then the condition fields that do not fit the
	 * rule's condition type. LongerThanDuration keeps only condition_duration, DuringTimeRange
	 * keeps the start and end times, and ByUser keeps condition_user_email. Any other condition
	 * type loses only the three common fields.
	 */
	private JSONObject cleanRuleJson(Rule rule, JSONObject json)
	{
		// Do NOT send certain properties
		json.remove("lid");
		json.remove("owner_name");
		json.remove("owner_email");

		if (rule.conditionType == Rule.RuleConditionType.LongerThanDuration)
		{
			json.remove("condition_start_time");
			json.remove("condition_end_time");
			json.remove("condition_user_email");
		}
		else if (rule.conditionType == Rule.RuleConditionType.DuringTimeRange)
		{
			json.remove("condition_duration");
			json.remove("condition_user_email");
		}
		else if (rule.conditionType == Rule.RuleConditionType.ByUser)
		{
			json.remove("condition_duration");
			json.remove("condition_start_time");
			json.remove("condition_end_time");
		}
		return json;
	}

	/**
	 * DELETEs the rule by id; the reply passes through unchanged.
	 */
	public void deleteRule(Rule rule, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "deleteRule");

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/rules/" + rule.id);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.DELETE, endpoint, null, "Deleting rule", "Unable to delete rule", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to delete rule; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * POSTs {"enabled": true} to the same rule URL that updateRule PUTs to; disableRule sends
	 * false.
	 */
	public void enableRule(Rule rule, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "enableRule");

		JSONObject values = new JSONObject();
		try
		{
			values.put("enabled", true);
		}
		catch (Exception error)
		{
			callbackOnFailureOrShowError("enableRule", callback, error, null);
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/rules/" + rule.id);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.POST, endpoint, values, "Enabling rule", "Unable to enable rule", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to enable rule; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	public void disableRule(Rule rule, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "disableRule");

		JSONObject values = new JSONObject();
		try
		{
			values.put("enabled", false);
		}
		catch (Exception error)
		{
			callbackOnFailureOrShowError("disableRule", callback, error, null);
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/rules/" + rule.id);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.POST, endpoint, values, "Disabling rule", "Unable to disable rule", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to disable rule; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * The reply must hold both recv and sent arrays, each entry parsed with Invite.fromJSONObject.
	 * The caller receives a HashMap whose recv and sent keys map to List<Invite>; a missing array
	 * throws and is reported as a parse failure.
	 */
	public void getAllInvites(final ServiceAgentCallback callback)
	{
		Log.d(TAG, "getAllInvites");

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/invite");
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.GET, endpoint, null, "Fetching invites", "Unable to fetch invites", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (object == null)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Empty invites response object"));
					}
					return;
				}

				try
				{
					HashMap<String, Object> jSonHash = new HashMap<>();
					List<Invite> receivedInvites = new ArrayList<>();
					List<Invite> sentInvites = new ArrayList<>();

					JSONObject json = (JSONObject) object;
					JSONArray recvArray = json.getJSONArray("recv");
					if (recvArray != null)
					{
						for (int index = 0; index < recvArray.length(); index++)
						{
							JSONObject inviteJson = recvArray.getJSONObject(index);
							if (inviteJson != null)
							{
								Invite invite = Invite.fromJSONObject(inviteJson);
								receivedInvites.add(invite);
							}
						}
					}

					JSONArray sentArray = json.getJSONArray("sent");
					if (sentArray != null)
					{
						for (int index = 0; index < sentArray.length(); index++)
						{
							JSONObject inviteJson = sentArray.getJSONObject(index);
							if (inviteJson != null)
							{
								Invite invite = Invite.fromJSONObject(inviteJson);
								sentInvites.add(invite);
							}
						}
					}

					// Pass any data back through the jSonHash
					jSonHash.put("recv", receivedInvites);
					jSonHash.put("sent", sentInvites);

					if (callback != null)
					{
						callback.onSuccess(jSonHash);
					}
				} catch (Exception error)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Unable to parse invitees; error=" + error.getLocalizedMessage()));
					}
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to get all invites; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Fetches one invite by id; a null reply or parse result is a failure, otherwise the Invite
	 * goes to the caller.
	 */
	public void getInvite(int inviteID, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "getInvite");

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/invite/" + inviteID);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.GET, endpoint, null, "Fetching invite", "Unable to fetch invite", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (object == null)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Empty invite response object"));
					}
					return;
				}

				try
				{
					Invite invite = new Invite();
					if (object != null)
					{
						invite = Invite.fromJSONObject((JSONObject) object);
					}

					if (invite != null)
					{
						if (callback != null)
						{
							callback.onSuccess(invite);
						}
					}
					else
					{
						if (callback != null)
						{
							callback.onFailure(new Exception("Unable to parse invite; response=" + object));
						}
					}
				}
				catch (Exception error)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Unable to parse invite; error=" + error.getLocalizedMessage()));
					}
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to get invite; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Refuses invites that fail isProperlyPopulated before any request. After a successful POST
	 * the reply is parsed back into an Invite, and a reply that is not an object or does not parse
	 * is reported as failure even though the server accepted the request.
	 */
	public void createInvite(Invite invite, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "createInvite");

		if (! invite.isProperlyPopulated())
		{
			if (callback != null)
			{
				callback.onFailure(new Exception("Invite is missing required information"));
			}
			return;
		}

		JSONObject values = new JSONObject();
		try
		{
			values = invite.toJSONObject();
		} catch (Exception error)
		{
			callbackOnFailureOrShowError("createInvite", callback, error, null);
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/invite");
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.POST, endpoint, values, "Creating invite", "Unable to create invite", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				// responseToJSONObject returns null for any non-object body, which falls through
				// to the failure below.
				JSONObject jSon = responseToJSONObject(object);
				if (jSon != null)
				{
					Invite invite = Invite.fromJSONObject(jSon);
					if (invite != null)
					{
						if (callback != null)
						{
							callback.onSuccess(invite);
						}
						return;
					}
				}

				Log.e(TAG, "Unable to convert response to invite.");
				if (callback != null)
				{
					callback.onFailure(new Exception("Created Invite not parsed when returned from server"));
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to create invite; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Same check as createInvite, then PUTs the invite to its own URL and passes the raw reply
	 * through.
	 */
	public void updateInvite(Invite invite, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "updateInvite");

		if (! invite.isProperlyPopulated())
		{
			if (callback != null)
			{
				callback.onFailure(new Exception("Invite is missing required information"));
			}
			return;
		}

		JSONObject values = new JSONObject();
		try
		{
			values = invite.toJSONObject();
		} catch (Exception error)
		{
			callbackOnFailureOrShowError("updateInvite", callback, error, null);
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/invite/" + invite.id);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.PUT, endpoint, values, "Updating invite", "Unable to update invite", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to update invite; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * POSTs {"action": ...} from action.toJsonString to the invite's URL; the action's readable
	 * form appears only in the failure log.
	 */
	public void actionOnInvite(Invite invite, Invite.InviteAction action, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "actionOnInvite");

		JSONObject values = new JSONObject();
		try
		{
			values.put("action", action.toJsonString());
		}
		catch (Exception error)
		{
			callbackOnFailureOrShowError("actionOnInvite", callback, error, null);
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/invite/" + invite.id);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.POST, endpoint, values, "Performing action on invite", "Unable to perform action on invite", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to perform action on invite; action=" + action.toReadableString() + "; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * DELETEs the invite by id; the reply passes through unchanged.
	 */
	public void deleteInvite(Invite invite, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "deleteInvite");

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/invite/" + invite.id);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.DELETE, endpoint, null, "Deleting invite", "Unable to delete invite", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to delete invite; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Lists invitees. The reply is cast to JSONArray, each entry becomes an InviteUser, and
	 * entries that parse to null are left out; a non-array reply throws on the cast and is
	 * reported as a parse failure.
	 */
	public void getAllInvitees(final ServiceAgentCallback callback)
	{
		Log.d(TAG, "getAllInvitees");

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/invitee");
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.GET, endpoint, null, "Fetching invitees", "Unable to fetch invites", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				try
				{
					ArrayList<InviteUser> users = new ArrayList<>();
					JSONArray usersArray = (JSONArray) object;
					if (usersArray != null)
					{
						for (int index = 0; index < usersArray.length(); index++)
						{
							JSONObject userJson = usersArray.getJSONObject(index);
							InviteUser user = InviteUser.fromJSONObject(userJson);
							if (user != null)
							{
								users.add(user);
							}
						}
					}

					if (callback != null)
					{
						callback.onSuccess(users);
					}
				} catch (Exception error)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Unable to parse invitees; error=" + error.getLocalizedMessage()));
					}
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to get all invitees; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Sets the flag on the caller's object before the request, and it is not reverted if the
	 * update fails; the same holds for the three methods below.
	 */
	public void allowInvitee(InviteUser invitee, final ServiceAgentCallback callback)
	{
		invitee.allowed = true;
		updateInvitee(invitee, callback);
	}

	public void disallowInvitee(InviteUser invitee, final ServiceAgentCallback callback)
	{
		invitee.allowed = false;
		updateInvitee(invitee, callback);
	}

	public void enableOverrideScheduleForInvitee(InviteUser invitee, final ServiceAgentCallback callback)
	{
		invitee.overrideSchedule = true;
		updateInvitee(invitee, callback);
	}

	public void disableOverrideScheduleForInvitee(InviteUser invitee, final ServiceAgentCallback callback)
	{
		invitee.overrideSchedule = false;
		updateInvitee(invitee, callback);
	}

	/**
	 * Refuses invitees that fail isIncluded, then POSTs the invitee's JSON to the invitee
	 * collection URL rather than a per-invitee URL.
	 */
	public void updateInvitee(InviteUser invitee, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "updateInvitee");

		if (! invitee.isIncluded())
		{
			if (callback != null)
			{
				callback.onFailure(new Exception("Invitee is not included"));
			}
			return;
		}

		JSONObject values = new JSONObject();
		try
		{
			values = invitee.toJSONObject();
		} catch (Exception error)
		{
			callbackOnFailureOrShowError("updateInvitee", callback, error, null);
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/invitee");
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.POST, endpoint, values, "Updating invitee", "Unable to update invitee", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to update invitee; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Fetches the owner options object; a null reply or parse result is a failure, otherwise the
	 * parsed InviteOwnerOptions goes to the caller.
	 */
	public void getOwnerOptions(final ServiceAgentCallback callback)
	{
		Log.d(TAG, "getOwnerOptions");

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/owner");
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.GET, endpoint, null, "Fetching owner options", "Unable to fetch owner options", false, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (object == null)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Empty owner options response object"));
					}
					return;
				}

				try
				{
					InviteOwnerOptions options = new InviteOwnerOptions();
					if (object != null)
					{
						options = InviteOwnerOptions.fromJSONObject((JSONObject) object);
					}

					if (options != null)
					{
						if (callback != null)
						{
							callback.onSuccess(options);
						}
					}
					else
					{
						if (callback != null)
						{
							callback.onFailure(new Exception("Unable to parse owner options; response=" + object));
						}
					}
				}
				catch (Exception error)
				{
					if (callback != null)
					{
						callback.onFailure(new Exception("Unable to parse owner options; error=" + error.getLocalizedMessage()));
					}
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to fetch owner options; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Refuses options that fail isIncluded, then POSTs them to the owner URL.
	 */
	public void updateOwnerOptions(InviteOwnerOptions options, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "updateOwnerOptions");

		if (! options.isIncluded())
		{
			if (callback != null)
			{
				callback.onFailure(new Exception("Owner options is not included"));
			}
			return;
		}

		JSONObject values = new JSONObject();
		try
		{
			values = options.toJSONObject();
		} catch (Exception error)
		{
			callbackOnFailureOrShowError("updateOwnerOptions", callback, error, null);
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/owner");
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.POST, endpoint, values, "Updating owner options", "Unable to update owner options", true, true, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to update owner options; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Sends an open or close action for one door of an invite, addressed by the door's RID and
	 * door number. The failure text handed to sendJsonRequest reads Door already open for Open and
	 * Door already closed for any other action. A blank RID fails without a request.
	 */
	public void doorActionOnInvite(Invite invite, InviteDoor door, Invite.InviteDoorAction action, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "doorActionOnInvite");

		if ((door.rid != null) && (! ValidationHelper.isEmptyString(door.rid)))
		{
			JSONObject values = new JSONObject();
			try
			{
				values.put("action", action.toJsonString());
			}
			catch (Exception error)
			{
				callbackOnFailureOrShowError("doorActionOnInvite", callback, error, null);
			}

			String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/door/" + door.rid + "/" + door.door_num);
			String message = "Door already " + (action == Invite.InviteDoorAction.Open ? "open" : "closed");
			ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.POST, endpoint, values, "Sending door action", message, true, true, 0, new ServiceAgentCallback()
			{
				@Override
				public void onSuccess(Object object)
				{
					super.onSuccess(object);
					if (callback != null)
					{
						callback.onSuccess(object);
					}
				}

				@Override
				public void onFailure(Exception error)
				{
					super.onFailure(error);
					Log.e(TAG, "Unable to perform door action; action=" + action.toReadableString() + "; error=" + error.getLocalizedMessage());
					if (callback != null)
					{
						callback.onFailure(error);
					}
				}
			});
		}
		else
		{
			if (callback != null)
			{
				callback.onFailure(new Exception("Invalid RID for invite"));
			}
		}
	}

	/**
	 * DELETEs the device by RID through ThirdWishAgent; an empty RID fails without a request.
	 */
	public void removeDevice3W(String deviceRID, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "removeDevice3W");

		if (ValidationHelper.isEmptyString(deviceRID))
		{
			if (callback != null)
			{
				callback.onFailure(new Exception("Invalid RID for device"));
			}
			return;
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/device/" + deviceRID);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.DELETE, endpoint, null, "Sending device delete", "Unable to delete device", false, false, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "removeDevice3W: Unable to perform device delete; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}

	public void removeDoor3W(String deviceRID, int doorIndex, final ServiceAgentCallback callback)
	{
		Log.d(TAG, "removeDoor3W");

		if (ValidationHelper.isEmptyString(deviceRID))
		{
			if (callback != null)
			{
				callback.onFailure(new Exception("Invalid RID for device"));
			}
			return;
		}

		// Valid indexes run from 1 to MAX_DOOR_SENSORS inclusive; with a maximum of 3, indexes 1
		// to 3 pass and 0 or 4 fail without a request. The path is /v1/device/, the RID, a slash
		// and the index.
		int maxDoors = AppController.currentContext.getResources().getInteger(R.integer.MAX_DOOR_SENSORS);
		if ((doorIndex < 1) || (doorIndex > maxDoors))
		{
			if (callback != null)
			{
				callback.onFailure(new Exception("Invalid index for door"));
			}
			return;
		}

		String endpoint = getEndpointUrl(R.string.EXOSITE_URL_THIRDWISH, "/v1/device/" + deviceRID + "/" + doorIndex);
		ThirdWishAgent.sharedInstance().sendJsonRequest(Request.Method.DELETE, endpoint, null, "Sending door delete", "Unable to delete door", false, false, 0, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				super.onSuccess(object);
				if (callback != null)
				{
					callback.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception error)
			{
				super.onFailure(error);
				Log.e(TAG, "Unable to perform door delete; error=" + error.getLocalizedMessage());
				if (callback != null)
				{
					callback.onFailure(error);
				}
			}
		});
	}
}
