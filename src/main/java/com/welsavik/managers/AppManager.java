/*
 * Coordinates the app's lifecycle: its event methods start crash reporting and analytics, register
 * local broadcast receivers, initialize the other managers once, and react to foreground,
 * background, memory and termination events. Readiness is reached through checkAppReady, a staged
 * gate driven by the static readyCount. Each stage either advances the count in place or waits for
 * an asynchronous callback or broadcast, which then re-enters the gate through checkAgain or a
 * receiver. State is shared through public static flags and DCMManager's pendingSetup, which pause
 * and stop save as JSON in settings and onActive reads back.
 */
package com.welsavik.managers;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lorribex.account.Account;
import com.lorribex.account.AccountManager;
import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.notifications.NotificationManager;
import com.lorribex.reachability.ReachabilityManager;
import com.lorribex.service.ServiceAgentBase;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.session.Session;
import com.lorribex.session.SessionManager;
import com.lorribex.settings.SettingsManager;
import com.lorribex.test.TestAgent;
import com.lorribex.ui.ActivityHUD;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.models.Device;
import com.welsavik.models.Location;
import com.welsavik.models.PendingSetup;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import trikita.log.Log;

/**
 * Almost all state is static, and most event methods call through sharedInstance(), so the work
 * runs on the singleton even when a method is reached on another instance.
 */
public class AppManager extends ServiceAgentBase {

    // *********************************************************************
    // PRIVATE CONSTANTS
    // *********************************************************************
    private static final String TAG = "AppManager";
    // *********************************************************************
    // PUBLIC CONSTANTS
    // *********************************************************************
    final static public String appInfo = "os=" + "android" + "&osversion=" + Build.VERSION.RELEASE + "&device=" + Build.MODEL + "&app=" + AppHelper.getAppName() + "&appversion=" + AppHelper.getAppVersion() + "&buildversion=" + AppHelper.getBuildVersion();
    // *********************************************************************
    // PRIVATE VARIABLES
    // *********************************************************************
    private static AppManager instance;
    /**
     * Current stage of checkAppReady. 0 waits for push registration and is advanced only by
     * registrationCompleteEventReceiver. 1 is the settings placeholder, 2 the session and token, 3
     * the account, 4 the user data, and 5 calls ready(). ready, pause and resume set it back to 0.
     */
    private static int readyCount;
    // *********************************************************************
    // PUBLIC VARIABLES
    // *********************************************************************
    public HashMap<String, Object> globals = new HashMap<>();
    /**
     * Set in onUIAvailable from AppHelper's check; it stays false until the UI has been reported
     * available.
     */
    public static boolean isGooglePlayServicesAvailable;
    public static boolean justFinishedSerialScan;
    /**
     * Cleared on every pause.
     */
    public static boolean didForceNavigationToTab;
    /**
     * Assigned in onCreate from AppHelper.getUniqueID before anything else uses it.
     */
    public static String uniqueID;
    /**
     * isInitialized is set by initializeManagers; isStarted is set by start; isStopped is set by
     * stop and cleared by start; isBackground is set by onBackground and cleared in onActive;
     * isReady is set by ready and cleared by pause and resume.
     */
    public static boolean isInitialized, isStarted, isStopped, isBackground, isUIAvailable, isReady;
    /**
     * Makes onActive run its body once per foreground period; onBackground clears it.
     */
    public static boolean onActivePerformed;
    /**
     * Loaded from assets in onCreate; it is null before that.
     */
    public static Typeface typefaceFontAwesome;
    /**
     * Set by startSetup just before NOTIF_GO_DOORS is broadcast.
     */
    public static boolean shouldAutoStartSetup;
    public static String resetPasswordKey;
    // *********************************************************************
    // CONSTRUCTOR
    // *********************************************************************

    public AppManager(Context context) {
        super(context);
        Log.i(TAG, "CONSTRUCTOR");
    }

    // *********************************************************************
    // SINGLETON REFERENCE
    // *********************************************************************

    public static synchronized AppManager sharedInstance() {
        // Lazily builds the singleton with AppController.currentContext. The synchronized modifier
        // stops two threads from each creating one.
        if (instance == null) {
            instance = new AppManager(AppController.currentContext);
        }

        return instance;
    }

    /**
     * Captured when the instance is built, before registerErrorHandlers replaces the default
     * handler, so the replacement can still pass crashes on to the previous handler.
     */
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    // *********************************************************************
    // PUBLIC METHODS
    // *********************************************************************
    public void initialize() {
        // Only logs. Manager setup happens in initializeManagers, which onCreate calls.
        Log.i(TAG, "initialize");
    }

    public void clear() {
        Log.i(TAG, "clear");
    }

    // *********************************************************************
    // PRIVATE METHODS
    // *********************************************************************

    private void initializeManagers() {
        // Initialize settings manager.
        Log.i(TAG, "Initialize settings manager");
        // Settings come first so the stored notification-sound flag can be read straight after.
        // The remaining managers are then initialized one after another in this fixed order.
        SettingsManager.sharedInstance().initialize();
        SettingsManager.sharedInstance().log();

        String isNotificationSoundDisabledString = SettingsManager.sharedInstance().getValue("isNotificationSoundDisabled");
        // A missing or empty value keeps the AppSettings default. Boolean.valueOf is true only for
        // "true" in any letter case, so a stored "yes" or "1" becomes false.
        if (isNotificationSoundDisabledString != null && !isNotificationSoundDisabledString.isEmpty()) {
            AppSettings.isNotificationSoundDisabled = Boolean.valueOf(isNotificationSoundDisabledString);
        }
        Log.i(TAG, "isNotificationSoundDisabled=" + AppSettings.isNotificationSoundDisabled);

        // Initialize reachability manager.
        Log.i(TAG, "Initialize reachability manager");
        ReachabilityManager.sharedInstance().initialize();

        // Initialize network manager.
        Log.i(TAG, "Initialize network manager");
        NetworkManager.sharedInstance().initialize();

        // Initialize session manager.
        Log.i(TAG, "Initialize session manager");
        SessionManager.sharedInstance().initialize();

        // Initialize account manager.
        Log.i(TAG, "Initialize account manager");
        AccountManager.sharedInstance().initialize();

        // Initialize notification manager.
        Log.i(TAG, "Initialize notification manager");
        NotificationManager.sharedInstance().initialize();

        // Initialize DCM manager.
        Log.i(TAG, "Initialize DCM manager");
        DCMManager.sharedInstance().initialize();

        // Initialize cloud service(s).
        Log.i(TAG, "Initialize cloud agent(s)");

        // Initialize Exosite agent.
        ExositeAgent.sharedInstance().initialize();

        // Set only after every initialize call returns, so if one of them throws, a later onCreate
        // tries the whole sequence again.
        isInitialized = true;
    }

    /**
     * A null account clears name, email and identifier so crash reports stop carrying the previous
     * user. Stage 3 of checkAppReady calls this after fetching the account.
     */
    public void updateCrashlyticsWithAccount(Account account) {
        if (account == null) {
            Crashlytics.setUserName(null);
            Crashlytics.setUserEmail(null);
            Crashlytics.setUserIdentifier(null);
        } else {
            Crashlytics.setUserName(account.username);
            Crashlytics.setUserEmail(account.email);
            Crashlytics.setUserIdentifier(account.userID);
        }
    }
    // *********************************************************************
    // EVENT METHODS (AppController)
    // *********************************************************************

    public void onCreate() {
        Log.d(TAG, "########## onCreate");

        Log.i(TAG, "Register error handlers");
        // Error handlers are registered first so a crash anywhere in the rest of onCreate reaches
        // the chained handler.
        sharedInstance().registerErrorHandlers();

        // Create unique id for the application.
        uniqueID = AppHelper.getUniqueID();
        Log.i(TAG, "Create unique ID -> " + uniqueID);

        // Load local resources.
        Log.i(TAG, "Load local resources");
        // createFromAsset throws a RuntimeException if the font asset cannot be loaded, which
        // would stop the rest of onCreate.
        typefaceFontAwesome = Typeface.createFromAsset(AppController.contextOfApplication.getAssets(), "fontawesome-webfont.ttf");

        // Log application information.
        Log.i(TAG, "Log application information");
        AppHelper.logApplicationInformation();

        // Setup Crashlytics.
        Log.i(TAG, "Start Crashlytics");
        // Crash reporting starts before analytics and before the receivers, so failures in the
        // later steps are reported.
        Fabric.with(AppController.contextOfApplication, new Crashlytics());

        // Setup Flurry Analytics agent.
        Log.i(TAG, "Start Flurry Analytics");
        // The Flurry key comes from string resources; onTerminate ends this session.
        FlurryAgent.onStartSession(AppController.contextOfApplication, getResourceString(R.string.FLURRY_API_KEY));

        // Register for events.
        Log.i(TAG, "Register for events");
        // All receivers go on LocalBroadcastManager, so only broadcasts sent through that same
        // local manager reach them, for example those from AppHelper.sendBroadcast if it uses it.
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(onlineEventReceiver, new IntentFilter("NOTIF_REACHABILITY_ONLINE"));
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(offlineEventReceiver, new IntentFilter("NOTIF_REACHABILITY_OFFLINE"));
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(serverAvailableEventReceiver, new IntentFilter("NOTIF_REACHABILITY_SERVER_AVAILABLE"));
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(serverUnavailableEventReceiver, new IntentFilter("NOTIF_REACHABILITY_SERVER_UNAVAILABLE"));
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(signupReceiver, new IntentFilter("NOTIF_SIGNUP"));
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(loginReceiver, new IntentFilter("NOTIF_LOGIN"));
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(logoutReceiver, new IntentFilter("NOTIF_LOGOUT"));
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).registerReceiver(registrationCompleteEventReceiver, new IntentFilter("NOTIF_REGISTRATION_COMPLETE"));

        // Initialize managers.
        Log.i(TAG, "Initialize managers");
        // Guards against initializing the managers twice if onCreate runs again in the same
        // process.
        if (!isInitialized) {
            initializeManagers();
        }
    }

    /**
     * Unregisters the receivers and ends the analytics session, then stops the app, which saves
     * the pending setup and broadcasts NOTIF_APP_STOP.
     */
    public void onTerminate() {
        Log.i(TAG, "########## Application is terminating");

        // Unregister for events.
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).unregisterReceiver(registrationCompleteEventReceiver);
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).unregisterReceiver(onlineEventReceiver);
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).unregisterReceiver(offlineEventReceiver);
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).unregisterReceiver(serverAvailableEventReceiver);
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).unregisterReceiver(serverUnavailableEventReceiver);
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).unregisterReceiver(signupReceiver);

        // Cleanup Flurry Analytics agent.
        FlurryAgent.onEndSession(AppController.contextOfApplication);

        // Stop application.
        sharedInstance().stop();
    }

    public void onLowMemory() {
        Log.w(TAG, "########## onLowMemory");
        // clean only logs, so low memory frees nothing here.
        sharedInstance().clean();
    }

    public void onTrimMemory(int level) {
        Log.w(TAG, "########## onTrimMemory - level=" + level);

        // UI is hidden; treat as entering background.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            sharedInstance().onBackground();
        } else {
            sharedInstance().clean();
        }
    }

    public void onForeground() {
        Log.i(TAG, "Application is entering foreground");
        // onActive reaches this only when isBackground was set. resume resets readiness, so the
        // next checkAppReady starts again from stage 0.
        sharedInstance().resume();
    }

    public void onBackground() {
        Log.i(TAG, "########## Application is entering background");
        // Pauses first, then sets the flags. Clearing onActivePerformed lets the next onActive run
        // its body and bring the app back to the foreground.
        sharedInstance().pause();
        isBackground = true;
        onActivePerformed = false;
    }

    public void onUIAvailable() {
        Log.i(TAG, "########## Application UI is available");

        // Other components hear NOTIF_APP_UI_AVAILABLE before the Play Services check and alert
        // setup, and hear NOTIF_APP_LAUNCHED after them.
        AppHelper.sendBroadcast("NOTIF_APP_UI_AVAILABLE", null);
        isUIAvailable = true;

        // Check to see if Google Play services are available.
        Log.i(TAG, "Check to see if Google Play Services are available");
        isGooglePlayServicesAvailable = AppHelper.checkIfGooglePlayServicesAvailable();
        Log.d(TAG, "googlePlayServicesAvailable=" + isGooglePlayServicesAvailable);

        // Customize UI appearance.
        Log.i(TAG, "Customize appearance");
        // Sets the default alert type and style and the alert colors before NOTIF_APP_LAUNCHED, so
        // alerts shown after launch use them.
        sharedInstance().customizeAppearance();

        Log.i(TAG, "Start monitoring orientation");

        Log.i(TAG, "Application is launched");
        AppHelper.sendBroadcast("NOTIF_APP_LAUNCHED", null);
    }

    public void onActive() {
        // A repeated onActive in the same foreground period returns at once; only onBackground
        // clears this flag.
        if (onActivePerformed) {
            return;
        } else {
            Log.i(TAG, "########## Application is becoming active");
        }

        // Coming back from background resumes first, which resets readyCount and isReady before
        // the pending setup is read.
        if (isBackground) {
            sharedInstance().onForeground();
            isBackground = false;
        }

        String pendingSetupJson = SettingsManager.sharedInstance().getValue("pendingSetup");
        // Restores the setup state saved as JSON by pause or stop. If no value is stored,
        // DCMManager keeps its current pendingSetup.
        if (pendingSetupJson != null) {
            PendingSetup pendingSetup = new Gson().fromJson(pendingSetupJson, PendingSetup.class);
            DCMManager.sharedInstance().pendingSetup = pendingSetup;
        }
        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        // Reads isSetupInProgress directly, so this line needs DCMManager's pendingSetup to be
        // non-null.
        if (pendingSetup.isSetupInProgress) {
            Log.i(TAG, "Setup in progress - stepKey=" + pendingSetup.stepKey);
        }

        // Reachability monitoring is started only off the adhoc network; the Try Again callback in
        // checkAppReady uses the same rule.
        if (!NetworkManager.sharedInstance().isConnectedToAdhocNetwork()) {
            ReachabilityManager.sharedInstance().startMonitoring();
        }

        onActivePerformed = true;
    }

    /**
     * Also reached with no session or an unauthenticated one, so being ready does not mean being
     * logged in. Setting readyCount back to 0 makes the next full check start at push
     * registration.
     */
    private void ready() {
        Log.i(TAG, "########## Application ready");
        ActivityHUD.sharedInstance().hideHUD(this);
        isReady = true;
        readyCount = 0;

        AppHelper.sendBroadcast("NOTIF_APP_READY", null);

        // The test agent is initialized only in test mode, and only after NOTIF_APP_READY has been
        // sent.
        if (AppSettings.TEST_MODE) {
            TestAgent.sharedInstance().initialize();
        }
    }

    private void clean() {
        Log.i(TAG, "########## Application performing clean");
    }

    public void start() {
        // Clearing isStopped lets checkAppReady get past its stopped branch. The check runs before
        // NOTIF_APP_START, so on a bypass path NOTIF_APP_READY is broadcast first.
        Log.i(TAG, "########## Application started");
        isStarted = true;
        isStopped = false;

        // Check if application is ready.
        sharedInstance().checkAppReady();

        AppHelper.sendBroadcast("NOTIF_APP_START", null);
    }

    private void stop() {
        Log.i(TAG, "########## Application stopped");

        // Store pending setup.
        String pendingSetupJson = new Gson().toJson(DCMManager.sharedInstance().pendingSetup);
        // The pending setup is stored as JSON and saved at once, so onActive can restore it after
        // the process is recreated. pause stores it the same way.
        SettingsManager.sharedInstance().setValue("pendingSetup", pendingSetupJson);
        SettingsManager.sharedInstance().saveSettings();

        NotificationManager.sharedInstance().updateBadge();

        ReachabilityManager.sharedInstance().stopMonitoring();

        sharedInstance().clean();

        // Once isStopped is set, every checkAppReady shows the stopped alert and loops through
        // checkAgain until start clears the flag.
        isStopped = true;
        ActivityHUD.sharedInstance().hideHUD(this);

        AppHelper.sendBroadcast("NOTIF_APP_STOP", null);
    }

    private void pause() {
        // Does the same saving as stop, but leaves isStopped alone and does not call clean.
        // Setting isReady and readyCount back means readiness is fully checked again later.
        Log.i(TAG, "########## Application paused");
        readyCount = 0;
        isReady = false;

        didForceNavigationToTab = false;

        // Store pending setup.
        String pendingSetupJson = new Gson().toJson(DCMManager.sharedInstance().pendingSetup);
        SettingsManager.sharedInstance().setValue("pendingSetup", pendingSetupJson);
        SettingsManager.sharedInstance().saveSettings();

        NotificationManager.sharedInstance().updateBadge();

        ReachabilityManager.sharedInstance().stopMonitoring();
        ActivityHUD.sharedInstance().hideHUD(this);

        AppHelper.sendBroadcast("NOTIF_APP_PAUSE", null);
    }

    private void resume() {
        Log.i(TAG, "########## Application resumed");
        // Does not call checkAppReady itself. It clears the settings, push registration and token
        // flags so the next check fetches, registers and refreshes again.
        readyCount = 0;
        isReady = false;

        // Fetch settings when app resumes.
        SettingsManager.sharedInstance().didFetchSettings = false;

        // Register for remote notifications when application returns from background.
        NotificationManager.didRegisterForRemoteNotifications = false;

        // Refresh token when application returns from background.
        if (SessionManager.sharedInstance().session != null) {
            SessionManager.sharedInstance().session.shouldRefreshToken = true;
        }

        ActivityHUD.sharedInstance().hideHUD(this);

        AppHelper.sendBroadcast("NOTIF_APP_RESUME", null);
    }

    public void fatal(String error) {
        Log.e(TAG, "Application fatal error occurred; error=" + error);
        // Stops the app before showing the message, so later readiness checks hit the stopped
        // branch.
        sharedInstance().stop();
        AlertHelper.showError("A fatal error has occurred.  Application is unable to continue.  Please close down the app fully and restart.");
    }

    /**
     * The no-argument Handler binds to the Looper of the calling thread, so checkAgain must run on
     * a thread that has one, such as the main thread, or the constructor throws. The recheck
     * happens after AppSettings.CHECK_DELAY.
     */
    private void checkAgain() {
        Log.i(TAG, "checkAgain");

        // Schedule check app after a delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAppReady();
            }
        }, AppSettings.CHECK_DELAY);
    }

    /**
     * Each call handles as many stages as it can. Example: started and online with readyCount 0
     * and not yet registered, it starts push registration and returns. The registration-complete
     * broadcast sets readyCount to 1 and calls again. Stage 1 moves to 2 in place. An
     * authenticated session needing no refresh logs in and moves to 3. A valid account moves to 4.
     * With shouldRefreshUserData false it moves to 5, and ready() runs.
     */
    private void checkAppReady() {
        Log.d(TAG, "checkAppReady");

        // Each pass first closes any dialog an earlier pass opened, so retries do not stack
        // alerts.
        AlertHelper.hideCurrentDialog();

        if (isReady) {
            // Application is already ready.
            Log.i(TAG, "Application already ready");
            return;
        }

        if (!AppSettings.shouldCheckAppReady) {
            // Bypass application ready checks.
            Log.i(TAG, "Bypassing application ready checks");
            ready();
            return;
        }

        // Pressing OK only schedules another check, so while stopped this alert comes back after
        // every delay.
        if (isStopped) {
            // Application is stopped.
            Log.i(TAG, "Application is stopped");
            AlertHelper.showAlertDialog("Error", "Application is stopped", "OK", null, new CompletionCallback() {
                public void onCompletion(boolean success, Object resultObject) {
                    super.onCompletion(success, resultObject);

                    checkAgain();
                }
            });
            // Cancel out until we get called again.
            return;
        }

        // Returns quietly; start() calls the check again after setting isStarted.
        if (!isStarted) {
            // Application is not yet started.
            Log.i(TAG, "Application is not yet started");
            // Cancel out until start event is received and we get called again.
            return;
        }

        // Check to see if a setup is in progress.
        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        // Checked before the general adhoc test, so a new setup in progress on the adhoc network
        // becomes ready without the Try Again prompt.
        if (pendingSetup.isSetupInProgress && pendingSetup.isNewSetup && NetworkManager.sharedInstance().isConnectedToAdhocNetwork()) {
            // Bypass application ready checks.
            Log.i(TAG, "Bypassing application ready checks because connected to adhoc network");
            ready();
            return;
        }

        if (NetworkManager.sharedInstance().isConnectedToAdhocNetwork()) {
            // Application is connected to door controller wifi.
            Log.i(TAG, "Application is connected to door controller Wi-Fi");
            AlertHelper.showConnectedToAdhocNetworkMessage("Try Again", null, new CompletionCallback() {
                public void onCompletion(boolean success, Object resultObject) {
                    super.onCompletion(success, resultObject);

                    // If the user has left the adhoc network, reachability monitoring restarts
                    // here before the next check.
                    if (!NetworkManager.sharedInstance().isConnectedToAdhocNetwork()) {
                        ReachabilityManager.sharedInstance().startMonitoring();

                    }

                    checkAgain();
                }
            });
            // Cancel out until we get called again.
            return;
        }

        // The alert appears only after CONNECT_DELAY and only if the app is still offline and
        // alerts are allowed. If not, nothing here schedules a retry, and the next check comes
        // from another caller such as the server-available receiver.
        if (!ReachabilityManager.sharedInstance().isInternetReachable) {
            // Application is not online.
            Log.i(TAG, "Application is not online");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ReachabilityManager.sharedInstance().isInternetReachable && ReachabilityManager.sharedInstance().shouldShowReachabilityAlerts) {
                        Log.i(TAG, "show error message - internet not reachable");
                        AlertHelper.showAlertDialog("Not Connected", getResourceString(R.string.error_offline), "OK", null, new CompletionCallback() {
                            public void onCompletion(boolean success, Object resultObject) {
                                super.onCompletion(success, resultObject);

                                checkAgain();
                            }
                        });
                    }
                }
            }, AppSettings.CONNECT_DELAY);

            // Cancel out until we get called again.
            return;
        }

        // Uses the same delayed alert as the offline branch, with the server-unavailable message.
        if (!ReachabilityManager.sharedInstance().isServerAvailable) {
            // Application is not connected to server.
            Log.i(TAG, "Application is not connected to server");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ReachabilityManager.sharedInstance().isServerAvailable && ReachabilityManager.sharedInstance().shouldShowReachabilityAlerts) {
                        Log.i(TAG, "show error message - server unavailable");
                        AlertHelper.showAlertDialog("Not Connected", getResourceString(R.string.ERROR_MESG_SERVER_UNAVAILABLE), "OK", null, new CompletionCallback() {
                            public void onCompletion(boolean success, Object resultObject) {
                                super.onCompletion(success, resultObject);

                                checkAgain();
                            }
                        });
                    }
                }
            }, AppSettings.CONNECT_DELAY);

            // Cancel out until we get called again.
            return;
        }

        // At stage 0, if registration has already been done, the code skips the request. It then
        // returns at the next test and waits for registrationCompleteEventReceiver to raise the
        // count.
        if (readyCount == 0) {
            // Application should register for push notifications.
            Log.d(TAG, "checkAppReady - readyCount=" + readyCount);

            if (!NotificationManager.didRegisterForRemoteNotifications) {
                // Application is registering for push notifications.
                Log.i(TAG, "Application is registering for push notifications");
                NotificationManager.sharedInstance().registerForRemoteNotifications();
                // Cancel out until we get called again when notification(s) are registered.
                return;
            }
        }
        if (readyCount < 1) {
            // Cancel out until we get called again when registration is complete.
            return;
        }

        // Settings fetching is not done yet, so this stage moves straight to 2 and the same call
        // goes on to the session stage.
        if (readyCount == 1) {
            // Application should sync settings.
            Log.d(TAG, "checkAppReady - readyCount=" + readyCount);

            // Application is fetching settings from the server.
            Log.i(TAG, "Application is fetching settings from the server - NOT YET IMPLEMENTED");

            // Callback immediately - for now.
            readyCount++;
        }

        if (readyCount < 2) {
            // Cancel out until we get called again when settings was fetched.
            return;
        }

        if (readyCount == 2) {
            // Application should check session.
            Log.d(TAG, "checkAppReady - readyCount=" + readyCount);

            // With no session, or an unauthenticated one, the app becomes ready without logging
            // in, and login is left to the user.
            if (!SessionManager.sharedInstance().sessionExists()) {
                // Session does not yet exist; create new session.
                Log.w(TAG, "Application needs to create session; prompting for manual login");
                ready();
                return;
            } else if (!SessionManager.sharedInstance().isAuthenticated()) {
                // Session is not yet authenticated.
                Log.w(TAG, "Application needs to authenticate session; prompting for manual login");
                ready();
                return;
            } else {
                // Session is authenticated.
                Log.i(TAG, "Application session is authenticated");

                // Kept final so the token callback can store the new access token on the same
                // session.
                final Session session = SessionManager.sharedInstance().session;

                if (SessionManager.sharedInstance().needsTokenRefresh()) {
                    // Session needs to refresh token.
                    Log.i(TAG, "Application needs to refresh authentication token");

                    // When the token cannot be refreshed, the user is logged out after pressing OK
                    // and the app becomes ready without a session.
                    if (!SessionManager.sharedInstance().canRefreshToken()) {
                        Log.w(TAG, "Application is missing information needed to refresh token; prompting for manual login");
                        AlertHelper.showAlertDialog("Alert", "Application is missing required session information.  Please login again.", "OK", null, new CompletionCallback() {
                            public void onCompletion(boolean success, Object resultObject) {
                                super.onCompletion(success, resultObject);

                                // Log out immediately.
                                SessionManager.sharedInstance().logout(true);

                                ready();
                            }
                        });

                        // Cancel out until we get called again.
                        return;
                    }

                    // Attempt to refresh the token.
                    ExositeAgent.sharedInstance().getAccessToken(new ServiceAgentCallback() {
                        // While the request is pending, readyCount stays 2, so the check below
                        // returns. On success it goes from 2 to 3 and checkAgain resumes at the
                        // account stage.
                        public void onSuccess(Object object) {
                            super.onSuccess(object);

                            session.accessToken = object.toString();

                            Log.i(TAG, "Application refreshed token");

                            SessionManager.sharedInstance().login();

                            // Call ready again.
                            readyCount++;
                            checkAgain();
                        }

                        public void onFailure(Exception error) {
                            super.onFailure(error);

                            // A connectivity failure leaves readyCount at 2, so the refresh is
                            // tried again after OK. Any other failure logs the user out and
                            // becomes ready.
                            if (ExositeAgent.sharedInstance().isConnectivityError(error)) {
                                Log.w(TAG, "Application is unable to refresh token due to connectivity problem; prompt user to retry");
                                AlertHelper.showAlertDialog("Alert", "Application is unable to automatically refresh session.  Please check your network connection and then retry by pressing OK.", "OK", null, new CompletionCallback() {
                                    public void onCompletion(boolean success, Object resultObject) {
                                        super.onCompletion(success, resultObject);

                                        checkAgain();
                                    }
                                });
                            } else {
                                Log.w(TAG, "Application is unable to refresh token due to error; error=" + error);
                                AlertHelper.showAlertDialog("Alert", "Application session has expired.  Please login again.", "OK", null, new CompletionCallback() {
                                    public void onCompletion(boolean success, Object resultObject) {
                                        super.onCompletion(success, resultObject);

                                        SessionManager.sharedInstance().logout(true);

                                        // Call ready again.
                                        ready();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Session is authenticated
                    // Perform login now.
                    SessionManager.sharedInstance().login();

                    // Callback immediately.
                    readyCount++;
                }
            }
        }

        if (readyCount < 3) {
            // Cancel out until we get called again.
            return;
        }

        if (readyCount == 3) {
            // Application should wait for account data to be received.
            Log.d(TAG, "checkAppReady - readyCount=" + readyCount);

            // The account is fetched only when the current one is not valid and a session exists;
            // otherwise the stage advances in place.
            if (!AccountManager.sharedInstance().isAccountValid() && SessionManager.sharedInstance().session != null) {
                final String username = SessionManager.sharedInstance().session.username;
                ExositeAgent.sharedInstance().getUserByUsername(username, new ServiceAgentCallback() {
                    public void onSuccess(Object object) {
                        super.onSuccess(object);

                        // Get the account object.
                        final Account account = ExositeAgent.sharedInstance().accountFromResponse(object);
                        // The fetched account is stored and tagged on crash reports before the
                        // count moves from 3 to 4.
                        AccountManager.sharedInstance().updateAccount(account);
                        sharedInstance().updateCrashlyticsWithAccount(account);

                        // Call ready again.
                        readyCount++;
                        checkAgain();
                    }

                    // On failure readyCount stays at 3 and the account stage is checked again.
                    public void onFailure(Exception error) {
                        super.onFailure(error);

                        checkAgain();
                    }
                }

                );
            } else {
                // Callback immediately.
                readyCount++;
            }
        }

        if (readyCount < 4) {
            // Cancel out until we get called again.
            return;
        }

        if (readyCount == 4) {
            // Application should refresh user data.
            Log.d(TAG, "checkAppReady - readyCount=" + readyCount);

            // When user-data refresh is turned off, the stage moves from 4 to 5 at once and
            // ready() runs in this same call.
            if (AppSettings.shouldRefreshUserData) {
                Log.i(TAG, "Application is refreshing user data");
                DCMManager.sharedInstance().refreshUserData(true, new CompletionCallback() {
                    public void onCompletion(boolean success, Object result) {
                        super.onCompletion(success, result);

                        // Only a successful refresh advances to stage 5. On failure the count
                        // stays at 4 and the user-data stage is checked again.
                        if (success) {
                            Log.i(TAG, "Application refreshed user data");
                            readyCount++;
                            checkAgain();
                        } else {
                            Log.i(TAG, "Application was unable to refresh user data");
                            checkAgain();
                        }
                    }
                });
            } else {
                Log.i(TAG, "Application should not refresh user data");
                readyCount++;
            }
        }

        if (readyCount < 5) {
            // Cancel out until we get called again.
            return;
        }

        // Reached only with readyCount at 5 or more after every gate above has passed.
        ready();
    }

    public void startSetup() {
        // The flag is set before the broadcast, so anything handling NOTIF_GO_DOORS already sees
        // it as true.
        shouldAutoStartSetup = true;
        AppHelper.sendBroadcast("NOTIF_GO_DOORS", null);
    }

    public void updateNotificationDisabled() {
        // Looks at every active device in every location that is not shared. Any positive value
        // for the sound alias turns the sound off. Nothing here sets it back to false, so a "0"
        // leaves the current value, and a value that is not an integer throws
        // NumberFormatException.
        for (Location location : DCMManager.sharedInstance().configuration.locations) {
            if (!location.isShare()) {
                for (Device device : location.activeDevices()) {
                    Object notificationSoundDisabled = device.datasourceValueByAlias("dcm.push_notif_sound_disabled");
                    if (notificationSoundDisabled != null) {
                        if (Integer.parseInt(notificationSoundDisabled.toString()) > 0) {
                            AppSettings.isNotificationSoundDisabled = true;
                        }
                    }
                }
            }
        }
    }
    // *********************************************************************
    // PRIVATE METHODS
    // *********************************************************************

    private void registerErrorHandlers() {
        // Passes each uncaught exception to the earlier default handler, if there was one, and
        // then kills the process, so the app never keeps running after an uncaught crash.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.d(TAG, "Partial restart not supported; killing process!");

                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }

    private void customizeAppearance() {
        Log.i(TAG, "customizeAppearance");

        // Called from onUIAvailable. Information popups become the default, and error and
        // information alerts get their own colors.
        AlertHelper.setDefaultAlertType(AlertHelper.AlertType.AlertTypeInformation);
        AlertHelper.setDefaultAlertStyle(AlertHelper.AlertStyle.AlertStylePopup);
        AlertHelper.setColorForAlertType(R.color.alizarin, AlertHelper.AlertType.AlertTypeError);
        AlertHelper.setColorForAlertType(R.color.carrot, AlertHelper.AlertType.AlertTypeInformation);
    }

    private void monitorOrientationChanges() {
    }

    // *********************************************************************
    // UTILITY METHODS
    // *********************************************************************

    public static boolean getResourceBoolean(int id) {
        // These helpers read through AppController's resources; an unknown id throws
        // Resources.NotFoundException.
        return AppController.sharedInstance().getResources().getBoolean(id);
    }

    public static int getResourceInteger(int id) {
        return AppController.sharedInstance().getResources().getInteger(id);
    }

    public static String getResourceString(int id) {
        return AppController.sharedInstance().getResources().getString(id);
    }

    public static int getResourceColor(int id) {
        return AppController.sharedInstance().getResources().getColor(id);
    }

    // *********************************************************************
    // RECEIVERS
    // *********************************************************************

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only logs the action.
            Log.i(TAG, "#################### " + intent.getAction());
        }
    };

    private final BroadcastReceiver registrationCompleteEventReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());
            // This is the only place readyCount leaves stage 0. If the broadcast comes before
            // start, the raised count is kept and the first check after start skips the
            // registration request.
            readyCount++;
            if (isStarted && !isReady) {
                checkAppReady();
            }
        }
    };

    /**
     * Only logs. Going online or offline does not re-run the readiness check; only the
     * server-available receiver does.
     */
    private final BroadcastReceiver onlineEventReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());
        }
    };

    private final BroadcastReceiver offlineEventReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());
        }
    };

    private final BroadcastReceiver serverAvailableEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());

            // Restarts a readiness check that stopped at the offline or server checks when no
            // alert was shown. It does nothing once the app is ready or before start.
            if (isStarted && !isReady) {
                checkAppReady();
            }
        }
    };

    private final BroadcastReceiver serverUnavailableEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs; readiness is not touched when the server becomes unavailable.
            Log.i(TAG, "#################### " + intent.getAction());
        }
    };

    private final BroadcastReceiver signupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs.
            Log.i(TAG, "#################### " + intent.getAction());
        }
    };

    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs.
            Log.i(TAG, "#################### " + intent.getAction());
        }
    };

    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs.
            Log.i(TAG, "#################### " + intent.getAction());
        }
    };

}
