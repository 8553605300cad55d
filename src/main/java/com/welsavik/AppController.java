/*
 * Application subclass that registers itself for activity lifecycle callbacks in onCreate and
 * forwards process lifecycle and memory events to the AppManager singleton. It keeps
 * currentContext pointing at the most recently created, started or resumed activity, and
 * onTerminate resets it to the application context. contextOfApplication and currentContext are
 * static, so code without an activity can reach a Context through them. Crouton messages for an
 * activity are cleared each time it pauses, stops or is destroyed.
 */
package com.welsavik;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.welsavik.managers.AppManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import trikita.log.Log;

/**
 * The AppController takes care of the application environment.
 */
@SuppressWarnings("WeakerAccess")
public class AppController extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "AppController";

    /**
     * sharedInstance builds its own object with new while this is null, and onCreate later
     * replaces it with the framework-created application.
     */
    private static AppController instance;
    public static Context contextOfApplication;
    public static Context currentContext;

    public AppController() {
        super();
        Log.i(TAG, "CONSTRUCTOR");
    }

    public static synchronized AppController sharedInstance() {
        if (null == instance) {
            instance = new AppController();
        }
        return instance;
    }

    @Override
    public void onCreate () {
        Log.d(TAG, "########## onCreate");
        super.onCreate();
        // Replaces any object sharedInstance built earlier, so later calls return the
        // framework-managed application.
        instance = this;
        Log.i(TAG, "Get application context");
        contextOfApplication = getApplicationContext();
        // Starts as the application context until the first activity callback replaces it.
        currentContext = contextOfApplication;
        // Reading LOGGING_LEVEL initializes AppSettings if it has not been initialized already, so
        // its resource reads run no later than this line.
        Log.level(AppSettings.LOGGING_LEVEL);
        Log.i(TAG, "Register lifecycle callbacks");
        registerActivityLifecycleCallbacks(this);
        AppManager.sharedInstance().onCreate();
    }

    @Override
    public void onTerminate() {
        currentContext = contextOfApplication;
        AppManager.sharedInstance().onTerminate();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        AppManager.sharedInstance().onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        AppManager.sharedInstance().onTrimMemory(level);
        super.onTrimMemory(level);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "########## onActivityCreated; activity=" + activity);
        if (activity == null) {
            return;
        }
        currentContext = activity;
        // onUIAvailable is called on each activity creation while AppManager.isUIAvailable is
        // false; this class never sets that flag itself.
        if (!AppManager.isUIAvailable)
            AppManager.sharedInstance().onUIAvailable();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "########## onActivityDestroyed; activity=" + activity);
        if (activity == null) {
            return;
        }
        // clear out Crouton objects related to this activity (if any)
        Crouton.clearCroutonsForActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "########## onActivityStarted; activity=" + activity);
        if (activity == null) {
            return;
        }
        currentContext = activity;
        // Same pattern as in onActivityCreated: onActive runs on each activity start until
        // AppManager.onActivePerformed is true.
        if (!AppManager.onActivePerformed)
            AppManager.sharedInstance().onActive();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "########## onActivityStopped; activity=" + activity);
        if (activity == null) {
            return;
        }
        // clear out Crouton objects related to this activity (if any)
        Crouton.clearCroutonsForActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "########## onActivityResumed; activity=" + activity);
        if (activity == null) {
            return;
        }
        currentContext = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "########## onActivityPaused; activity=" + activity);
        if (activity == null) {
            return;
        }
        // clear out Crouton objects related to this activity (if any)
        Crouton.clearCroutonsForActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d(TAG, "########## onActivitySaveInstanceState; activity=" + activity);
        if (activity == null) {
            return;
        }

    }

}
