/*
 * Keeps the app's single current Session and saves it as JSON under the "session" key through
 * SettingsManager, sending a broadcast after each step. initialize drops any session in memory and
 * reloads it from that key. login either writes the session or removes the stored copy, depending
 * on rememberMe. logout either invalidates the session and writes it again, keeping the username,
 * or removes it entirely. The query methods treat a missing session as not authenticated and as
 * needing no refresh.
 */
package com.lorribex.session;

import android.util.Base64;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.settings.SettingsManager;
import com.google.gson.Gson;

import trikita.log.Log;

public class SessionManager {

    private static SessionManager instance;

    private static final String TAG = "SessionManager";

    public Session session;

    public boolean isLoggingIn;


    // constructor
    public SessionManager() {
        Log.i(TAG, "CONSTRUCTOR");
    }

    /**
     * Created on the first call; the method is synchronized so that concurrent first calls get the
     * same instance.
     */
    public static synchronized SessionManager sharedInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    // lifecycle methods
    public void initialize() {
        Log.i(TAG, "initialize");
        this.isLoggingIn = false;
        this.session = null;
        this.loadSession();

        AppHelper.sendBroadcast("NOTIF_SESSION_MANAGER_INITIALIZED", null);
    }

    public void clear() {
        Log.i(TAG, "clear");
        this.clearSession();

        AppHelper.sendBroadcast("NOTIF_SESSION_MANAGER_CLEARED", null);
    }


    // - cache
    private boolean cacheExists() {
        // Relies on getValue returning null when the key is absent, so an empty stored string
        // still counts as an existing cache.
        String value = SettingsManager.sharedInstance().getValue("session");
        return (value != null);
    }

    private void cacheLoad() {
        Log.d(TAG, "cacheLoad");

        String sessionString = SettingsManager.sharedInstance().getValue("session");
        if (sessionString == null) {
            return;
        }
        Gson gson = new Gson();
        // A null result falls back to a blank Session, so this.session is non-null whenever a
        // stored string was found.
        Session session = gson.fromJson(sessionString, Session.class);
        this.session = (session == null ? new Session() : session);

        // a session restored from cache always gets its token refreshed
        this.session.shouldRefreshToken = true;

        AppHelper.sendBroadcast("NOTIF_SESSION_MANAGER_CACHE_LOADED", null);
    }

    private void cacheSave() {
        Log.i(TAG, "cacheSave");

        if (this.session == null) {
            return;
        }
        // Basic-auth tokens are blanked before persisting, so credentials are not written to
        // settings. The live session keeps its token and stays authenticated.
        String accessToken = session.accessToken;
        // Expects accessToken to be non-null. Non-empty tokens from getBasicAuthToken match this
        // check.
        if (accessToken.contains("Basic ")) {
            session.accessToken = "";
        }
        Gson gson = new Gson();
        String sessionString = gson.toJson(this.session);
        // The restore must come after toJson, which has already captured the blanked value.
        // Swapping these lines would either write the credentials to storage or leave the live
        // session without its token.
        session.accessToken = accessToken;
        SettingsManager.sharedInstance().setValue("session", sessionString);
        SettingsManager.sharedInstance().saveSettings();

        AppHelper.sendBroadcast("NOTIF_SESSION_MANAGER_CACHE_SAVED", null);
    }

    private void cacheClear() {
        Log.i(TAG, "cacheClear");

        SettingsManager.sharedInstance().removeValue("session");
        SettingsManager.sharedInstance().saveSettings();

        AppHelper.sendBroadcast("NOTIF_SESSION_MANAGER_CACHE_CLEARED", null);
    }


    // public methods
    public boolean sessionExists() {
        return this.session != null;
    }

    /**
     *  Create a new session object with the specified values
     */
    public void createSession(String username, String accessToken, String refreshToken) {
        Log.i(TAG, "createSession; username=" + username);

        // Replaces any earlier session. shouldRefreshToken is false here because the tokens are
        // new, whereas cacheLoad forces it to true.
        this.session = new Session();
        this.session.username = username;
        this.session.accessToken = accessToken;
        this.session.refreshToken = refreshToken;
        this.session.shouldRefreshToken = false;
    }

    /**
     *  Load session
     */
    public void loadSession() {
        Log.i(TAG, "loadSession");
        // load cache
        if (this.cacheExists()) {
            cacheLoad();
        }

        AppHelper.sendBroadcast("NOTIF_SESSION_MANAGER_SESSION_LOADED", null);
    }

    /**
     *  Save session
     */
    public void saveSession() {
        Log.i(TAG, "saveSession");
        if (this.session == null) {
            return;
        }
        this.cacheSave();
        AppHelper.sendBroadcast("NOTIF_SESSION_MANAGER_SESSION_SAVED", null);
    }

    /**
     *  Clear session
     */
    public void clearSession() {
        Log.i(TAG, "clearSession");
        this.session = null;
        this.cacheClear();
        AppHelper.sendBroadcast("NOTIF_SESSION_MANAGER_SESSION_CLEARED", null);
    }

    /**
     *  Check if user is currently logged in
     */
    public boolean isLoggedIn() {
        return this.isAuthenticated();
    }

    /**
     *  Check if session is currently authenticated
     */
    public boolean isAuthenticated() {
        if (this.session == null) {
            return false;
        }
        return this.session.isAuthenticated();
    }

    /**
     *  Check if session needs token refresh
     */
    public boolean needsTokenRefresh() {
        if (this.session == null) {
            return false;
        }
        return this.session.needsTokenRefresh();
    }

    /**
     *  Check if session's token can be refreshed
     */
    public boolean canRefreshToken() {
        if (this.session == null) {
            return false;
        }
        return this.session.canRefreshToken();
    }


    // login/logout client interface
    public void login(String username, String accessToken, String refreshToken, boolean rememberMe) {
        Log.i(TAG, "login; username=" + username + ", rememberMe=" + rememberMe);
        this.createSession(username, accessToken, refreshToken);
        this.session.rememberMe = rememberMe;
        // The login() overload below acts on the session just created, so rememberMe must be set
        // before it runs.
        this.login();
    }

    public void login() {
        Log.i(TAG, "login");
        if (this.session == null) {
            return;
        }
        // Without rememberMe, any session stored earlier is removed, so the next initialize finds
        // no session.
        if (this.session.rememberMe) {
            this.saveSession();
        } else {
            this.cacheClear();
        }

        AppHelper.sendBroadcast("NOTIF_LOGIN", null);
    }

    public void logout(boolean keepUsername) {
        Log.i(TAG, "logout; keepUsername=" + keepUsername);

        // Does nothing when no session is authenticated, including one that is already expired;
        // not even the logout broadcast is sent.
        if (!this.isLoggedIn()) {
            return;
        }

        // Keeping the username stores a session with empty tokens and isExpired set to true, so
        // after a reload it reports unauthenticated and needing a refresh. Otherwise, clear()
        // drops both the session in memory and the stored copy.
        if (keepUsername) {
            if (this.session != null) {
                this.session.invalidate();
                this.saveSession();
            }
        }
        else {
            this.clear();
        }

        AppHelper.sendBroadcast("NOTIF_LOGOUT", null);
    }


    /**
     * Returns an empty string if either argument is empty. Otherwise it encodes
     * "username:password" as Base64 without line breaks, so "a" and "b" give "Basic YTpi".
     * cacheSave blanks such tokens before writing.
     */
    public String getBasicAuthToken(String username, String password) {
        Log.i(TAG, "getBasicAuthToken; username=" + username);

        if (ValidationHelper.isEmptyString(username)) {
            return "";
        }
        if (ValidationHelper.isEmptyString(password)) {
            return "";
        }

        return "Basic " + Base64.encodeToString(String.format("%s:%s", username, password).getBytes(), Base64.NO_WRAP);
    }

}
