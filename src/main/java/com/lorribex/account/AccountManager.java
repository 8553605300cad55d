package com.lorribex.account;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.session.Session;
import com.lorribex.session.SessionManager;
import com.lorribex.settings.SettingsManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import trikita.log.Log;

/**
 *
 * Account manager.  This is a singleton class handling everything related
 * to user accounts.
 *
 */
public class AccountManager {
    private static final String TAG = "AccountManager";
    private static AccountManager instance = null;

    /**
     * User account
     */
    public Account account;

    /**
     * Constructor
     */
    public AccountManager() {
        Log.i(TAG, "CONSTRUCTOR");
    }

    /**
     * The singleton method
     *
     * @return AccountManager instance
     */
    public static synchronized AccountManager sharedInstance() {
        // Synchronized so that concurrent first calls still create a single instance.
        if (instance == null) instance = new AccountManager();
        return instance;
    }

    /**
     * Initialization method
     */
    public void initialize() {
        Log.i(TAG, "initialize");

        // Reset before loading so that, with no cached entry, the manager ends up with no account
        // rather than keeping a previous one.
        account = null;
        loadAccount();

        AppHelper.sendBroadcast("NOTIF_ACCOUNT_MANAGER_INITIALIZED", null);
    }

    /**
     * Clear method
     */
    public void clear() {
        Log.i(TAG, "clear");
        clearAccount();
        AppHelper.sendBroadcast("NOTIF_ACCOUNT_MANAGER_CLEARED", null);
    }

    /**
     * Checks if cache exists
     *
     * @return does cache exist
     */
    private boolean cacheExists() {
        // Only the presence of the key is checked here; cacheLoad parses the contents.
        return SettingsManager.sharedInstance().getValue("account") != null;
    }


    /**
     * Load the account from the device cache
     */
    private void cacheLoad() {
        Log.d(TAG, "cacheLoad");

        String accountSerial = SettingsManager.sharedInstance().getValue("account");
        if ((accountSerial == null)) return;

        Gson gson = new Gson();
        // The cached JSON was written with the secrets stripped, so a loaded account has an empty
        // password and securityQuestion -1.
        account = gson.fromJson(accountSerial, Account.class);

        // Accounts cached without the 'answeredSecurity' variable are treated as
        // having answered it, and are cached again with the variable set.
        JsonObject jsonObject = gson.fromJson(accountSerial, JsonElement.class).getAsJsonObject();
        if (!jsonObject.has("answeredSecurity")) {
            account.answeredSecurity = true;
            // Re-saving writes the key, so this conversion runs at most once per cached entry.
            cacheSave();
        }

        AppHelper.sendBroadcast("NOTIF_ACCOUNT_MANAGER_CACHE_LOADED", null);
    }

    /**
     * Save the account to device cache, without password and security data
     */
    private void cacheSave() {
        Log.d(TAG, "cacheSave");
        if (account == null) return;

        String password = account.password;
        // securityQuestion must not be null here, because it is unboxed to int.
        int securityQuestion = account.securityQuestion;
        String securityAnswer = account.securityAnswer;

        // The secret fields are blanked on the live object only while it is serialized, so the
        // stored JSON never contains them.
        account.password = "";
        account.securityQuestion = -1;
        account.securityAnswer = "";

        Gson gson = new Gson();
        String accountSerial = gson.toJson(account);
        SettingsManager.sharedInstance().setValue("account", accountSerial);
        SettingsManager.sharedInstance().saveSettings();

        // Restored so the in-memory account keeps its credentials for the rest of the session.
        account.password = password;
        account.securityQuestion = securityQuestion;
        account.securityAnswer = securityAnswer;

        AppHelper.sendBroadcast("NOTIF_ACCOUNT_MANAGER_CACHE_SAVED", null);
    }

    /**
     * Clear the account from device cache
     */
    private void cacheClear() {
        Log.d(TAG, "cacheClear");

        SettingsManager.sharedInstance().removeValue("account");
        SettingsManager.sharedInstance().saveSettings();

        AppHelper.sendBroadcast("NOTIF_ACCOUNT_MANAGER_CACHE_CLEARED", null);
    }

    /**
     * Check if account exists - 1st validation
     *
     * @return does account exist
     */
    public boolean accountExists() {
        return account != null;
    }

    /**
     * Check if account is valid - 2nd validation
     *
     * @return is account valid
     */
    public boolean isAccountValid() {
        if (account == null) return false;
        return account.isValid();
    }

    /**
     * Create a new account with given username and password
     *
     * @param username Username
     * @param password Password
     */
    public void createAccount(String username, String password) {
        Log.i(TAG, "createAccount");

        // Both values must be non-empty; otherwise nothing changes and nothing is saved.
        if (ValidationHelper.isEmptyString(username)) return;
        if (ValidationHelper.isEmptyString(password)) return;

        // An existing account is reused. Only username and password are overwritten, and every
        // other field keeps its value.
        if (account == null) account = new Account();

        account.username = username;
        account.password = password;

        saveAccount();
    }

    /**
     * Update the account given the passed in account
     *
     * @param newAccount The new account service provides
     */
    public void updateAccount(Account newAccount) {
        Log.i(TAG, "updateAccount");
        if (account == null) account = new Account();

        // newAccount must not be null. Copying field by field keeps the same Account object, so
        // anything already holding it sees the update.
        account.userID = newAccount.userID;
        account.userRID = newAccount.userRID;
        account.userKey = newAccount.userKey;
        account.username = newAccount.username;
        account.password = newAccount.password;
        account.name = newAccount.name;
        account.firstName = newAccount.firstName;
        account.lastName = newAccount.lastName;
        account.email = newAccount.email;
        account.phone = newAccount.phone;
        account.acceptTerms = newAccount.acceptTerms;
        account.answeredSecurity = newAccount.answeredSecurity;
        account.securityQuestion = newAccount.securityQuestion;
        account.securityAnswer = newAccount.securityAnswer;

        saveAccount();
    }

    /**
     * Load the account from cache
     */
    public void loadAccount() {
        Log.i(TAG, "loadAccount");
        // With nothing cached the account is left as it was, but the loaded broadcast is still
        // sent.
        if (cacheExists()) cacheLoad();
        AppHelper.sendBroadcast("NOTIF_ACCOUNT_MANAGER_ACCOUNT_LOADED", null);
    }

    /**
     * Save the account to cache (if account exists)
     */
    public void saveAccount() {
        Log.i(TAG, "saveAccount");

        if (account == null) return;

        Session session = SessionManager.sharedInstance().session;
        // The account is cached only when a session exists with rememberMe set. Otherwise any
        // earlier cache entry is removed, and the account lives in memory only.
        if ((session != null) && session.rememberMe) {
            cacheSave();
        } else {
            cacheClear();
        }

        AppHelper.sendBroadcast("NOTIF_ACCOUNT_MANAGER_ACCOUNT_SAVED", null);
    }

    /**
     * Clear the account and the cache
     */
    public void clearAccount() {
        Log.i(TAG, "clearAccount");

        account = null;
        cacheClear();

        AppHelper.sendBroadcast("NOTIF_ACCOUNT_MANAGER_ACCOUNT_CLEARED", null);
    }

    /**
     * Agree to terms
     */
    public void agreeToTerms() {
        Log.i(TAG, "agreeToTerms");

        // Without an account this does nothing and saves nothing.
        if (account == null) return;

        account.acceptTerms = true;
        saveAccount();
    }

    /**
     * Disagree to terms
     */
    public void disagreeToTerms() {
        Log.i(TAG, "disagreeToTerms");

        if (account == null) return;

        account.acceptTerms = false;
        saveAccount();
    }
}
