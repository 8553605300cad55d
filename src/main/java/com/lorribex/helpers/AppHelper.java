/*
 * Static helpers that act through the app-wide contexts held in AppController.
 * contextOfApplication serves resources, package info and local broadcasts. currentContext, when
 * it is an Activity other than the application context, is used for UI work such as dialogs,
 * keyboard hiding, ringtones and vibration. Activity transitions first hide the shared ActivityHUD
 * on the UI thread, then start or finish an activity after a delay, and they do nothing while
 * AppManager.isBackground is set. The remaining methods wrap intents for mail, calls, maps and the
 * web, and read version data from the package manager.
 */
package com.lorribex.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.UUID;

import trikita.log.Log;

public class AppHelper {

    private static final String TAG = "AppHelper";
    /**
     * Request code handed to the Play Services error dialog, so the Activity's onActivityResult
     * can recognise the result of the resolution flow by this value.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Looks a resource up by name and type in this app's package, e.g. ("ic_launcher",
     * "drawable"); getIdentifier returns 0 when no such resource exists.
     */
    public static int getResourceId(Context context, String name, String type){
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. On any other code it logs the code and
     * returns false, whether or not a dialog is shown. A user-recoverable code gets the Play
     * Services resolution dialog; any other code gets an error alert.
     */
    public static boolean checkIfGooglePlayServicesAvailable() {
        boolean ret = false;

        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppController.contextOfApplication);
        if (errorCode == ConnectionResult.SUCCESS) {
            ret = true;
        } else {
            Log.e(TAG, AppController.contextOfApplication.getResources().getString(R.string.google_play_services_unavailable) + " - " + errorCode);

            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                // The three nested checks gate every UI step: a dialog needs an Activity window,
                // so nothing is shown from the application context or from a non-Activity context.
                if (AppController.currentContext != null) {
                    if (AppController.currentContext != AppController.contextOfApplication) {
                        if (AppController.currentContext instanceof Activity) {
                            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, (Activity) AppController.currentContext, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                            if (errorDialog != null) {
                                errorDialog.show();
                            }
                        }
                    }
                }
            } else {
                String text = AppController.contextOfApplication.getResources().getString(R.string.device_not_supported) + " - " + errorCode;
                Log.e(TAG, text);

                if (AppController.currentContext != null) {
                    if (AppController.currentContext != AppController.contextOfApplication) {
                        if (AppController.currentContext instanceof Activity) {
                            AlertHelper.showError(text);
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Delivered only to receivers registered with LocalBroadcastManager in this process; receivers
     * must read the payload from the "data" extra.
     */
    public static void sendBroadcast(String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(AppController.contextOfApplication).sendBroadcast(intent);
    }

    public static void closeActivity(Activity activity) {
        // Default delay of 500 ms between hiding the HUD and finishing.
        closeActivity(activity, 500);
    }

    /**
     * Does nothing while the app is marked as in the background. Otherwise, on the UI thread, it
     * hides the HUD and finishes the activity delayedMillis later, so the HUD is dismissed before
     * the screen goes away.
     */
    public static void closeActivity(final Activity activity, final long delayMillis) {
        if (AppManager.isBackground) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityHUD.sharedInstance().hideHUD(activity, true);

                // new Handler() binds to the current thread's Looper; it works here because this
                // code already runs on the UI thread through runOnUiThread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }, delayMillis);
            }
        });
    }

    public static void openActivity(Context context, Class<?> clazz) {
        Log.d(TAG, "openActivity - " + clazz.getSimpleName());

        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, clazz);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if clazz is already in the task, the activities above it
     * are finished and it is brought forward instead of a second copy being stacked.
     */
    public static void openActivityClearingTop(final Context context, Class<?> clazz) {
        Log.d(TAG, "openActivityClearingTop - " + clazz.getSimpleName());

        if (context == null) {
            return;
        }

        final Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // This relies on currentContext being an Activity. It is only used to reach the UI thread
        // and hide the HUD, while the launch itself goes through the context argument after a
        // fixed 500 ms.
        final Activity activity = (Activity) AppController.currentContext;
        if (AppManager.isBackground) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityHUD.sharedInstance().hideHUD(activity, true);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(intent);
                    }
                }, 500);
            }
        });
    }

    /**
     * Same as openActivity, but it launches from whatever AppController.currentContext holds at
     * call time.
     */
    public static void openActivityFromCurrentContext(Class<?> clazz) {
        Log.d(TAG, "openActivityFromCurrentContext - " + clazz.getSimpleName());

        Context context = AppController.currentContext;

        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, clazz);
        context.startActivity(intent);
    }

    /**
     * Can be called from any thread. The work is posted to the main Looper explicitly, and it only
     * runs when currentContext is a real Activity.
     */
    public static void hideKeyboard() {
        if (AppController.currentContext == null) {
            return;
        }

        if (AppController.currentContext == AppController.contextOfApplication) {
            return;
        }

        if (!(AppController.currentContext instanceof Activity)) {
            return;
        }

        final Activity activity = (Activity) AppController.currentContext;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) AppController.currentContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View view = activity.getCurrentFocus();
                // With no focused view there is no window token to hide the keyboard from, so
                // nothing is done.
                if (view == null) {
                    return;
                }
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly. Focus
                // is then cleared from the view that held it.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                view.clearFocus();
            }
        });
    }

    /**
     * Writes one info-level line per item: project identifiers from string resources, package and
     * version data, android.os.Build fields and the JVM os.name and os.version properties.
     */
    public static void logApplicationInformation() {
        Log.i(TAG, "Project ID: " + AppController.contextOfApplication.getResources().getString(R.string.PROJECT_ID));
        Log.i(TAG, "Project Number: " + AppController.contextOfApplication.getResources().getString(R.string.PROJECT_NUMBER));
        Log.i(TAG, "App Name: " + getAppName());
        Log.i(TAG, "App URL: " + AppController.contextOfApplication.getResources().getString(R.string.APP_URL));
        Log.i(TAG, "Bundle Name: " + getBundleName());
        Log.i(TAG, "App Version: " + getAppVersion());
        Log.i(TAG, "Build Version: " + getBuildVersion());
        Log.i(TAG, "SDK: " + Build.VERSION.RELEASE);
        Log.i(TAG, "SDK Codename: " + Build.VERSION.CODENAME);
        Log.i(TAG, "SDK Incremental: " + Build.VERSION.INCREMENTAL);
        Log.i(TAG, "SDK Version: " + Build.VERSION.SDK_INT);
        Log.i(TAG, "Device Name: " + Build.DEVICE);
        Log.i(TAG, "Device Display: " + Build.DISPLAY);
        Log.i(TAG, "Device Hardware: " + Build.HARDWARE);
        Log.i(TAG, "Device Model: " + Build.MODEL);
        Log.i(TAG, "Device Manufacturer: " + Build.MANUFACTURER);
        Log.i(TAG, "Device Brand: " + Build.BRAND);
        Log.i(TAG, "Device Serial: " + Build.SERIAL);
        Log.i(TAG, "Device ID: " + Build.ID);
        Log.i(TAG, "Device Fingerprint: " + Build.FINGERPRINT);
        Log.i(TAG, "Device User: " + Build.USER);
        Log.i(TAG, "Device Host: " + Build.HOST);
        Log.i(TAG, "Device Product: " + Build.PRODUCT);
        Log.i(TAG, "Device CPU_ABI: " + Build.CPU_ABI);
        Log.i(TAG, "Device CPU_ABI2: " + Build.CPU_ABI2);
        Log.i(TAG, "Device Bootloader: " + Build.BOOTLOADER);
        Log.i(TAG, "Device Board: " + Build.BOARD);
        Log.i(TAG, "Device Radio: " + Build.getRadioVersion());
        Log.i(TAG, "Build Tags: " + Build.TAGS);
        Log.i(TAG, "Build Type: " + Build.TYPE);
        Log.i(TAG, "Time: " + Build.TIME);
        Log.i(TAG, "OS Name: " + System.getProperty("os.name"));
        Log.i(TAG, "OS Version: " + System.getProperty("os.version"));
    }

    public static String getAppName() {
        return AppController.contextOfApplication.getResources().getString(R.string.APP_NAME);
    }

    public static String getBundleName() {
        return AppController.contextOfApplication.getPackageName();
    }

    /**
     * Reads versionName of this package; any failure is swallowed and gives null.
     */
    public static String getAppVersion() {
        try {
            String packageName = AppController.contextOfApplication.getPackageName();
            PackageInfo packageInfo = AppController.contextOfApplication.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Package name and versionCode joined by a slash, e.g. build 42 gives "<package>/42", or
     * "<package>/-1" when the version lookup fails.
     */
    public static String getUserAgent() {
        return getBundleName() + "/" + getBuildVersion();
    }

    /**
     * Reads the integer versionCode of this package; any failure gives -1.
     */
    public static int getBuildVersion() {
        try {
            String packageName = AppController.contextOfApplication.getPackageName();
            PackageInfo packageInfo = AppController.contextOfApplication.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (Throwable ignored) {
        }

        return -1;
    }

    public static String getUniqueID() {
        // A fresh random UUID on every call, so repeated calls never return the same identifier
        // for the device or install.
        return UUID.randomUUID().toString();
    }

    /**
     * Returns without doing anything for a null or empty recipient array. All recipients go into
     * EXTRA_EMAIL, and the "message/rfc822" type limits the chooser to apps that handle mail.
     */
    public static void openEmail(Context context, String[] recipients, String subject, String body, boolean isHtml) {
        if (recipients == null) {
            return;
        }

        if (recipients.length == 0) {
            return;
        }

        Uri uri = Uri.fromParts("mailto", recipients[0], null);
        final Intent emailIntent = new Intent(Intent.ACTION_SEND, uri);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        if (subject != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            // When isHtml is set, the body is converted to styled Spanned text; otherwise it is
            // passed as a plain String.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, isHtml ? Html.fromHtml(body) : body);
        }
        // NEW_TASK opens the chosen mail app in a task of its own.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // A chooser is shown instead of launching one app directly; if no activity can take
            // it, a short toast is shown instead of the exception propagating.
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            AlertHelper.showToast(context, "There are no email clients installed", Toast.LENGTH_SHORT);
        }
    }

    public static boolean canMakeCall(Context context) {
        Object object = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (object == null) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) object;
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        String phoneNumber = telephonyManager.getLine1Number();
        if (phoneNumber == null) {
            return false;
        }
        if (phoneNumber.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * ACTION_CALL places the call directly without a confirmation screen, which needs the
     * CALL_PHONE permission. Example: "5551234" becomes "tel:5551234". Empty input or a failing
     * canMakeCall check returns silently.
     */
    public static void makeCall(Context context, String phone) {
        Log.d(TAG, "makeCall - " + phone);

        if (!ValidationHelper.isNonEmptyString(phone)) {
            return;
        }

        if (!canMakeCall(context)) {
            return;
        }

        phone = "tel:" + phone;
        Log.d(TAG, "makeCall - " + phone);

        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(phone)));
    }

    public static void openMaps(Context context, String location) {
        Log.d(TAG, "openMaps - " + location);

        if (!ValidationHelper.isNonEmptyString(location)) {
            return;
        }

        // "geo:0,0?q=" asks the maps app to search for the query text. Example: "Main St" gives
        // "geo:0,0?q=Main St".
        String findString = "geo:0,0?q=" + location;
        Log.d(TAG, "openMaps - " + findString);

        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(findString)));
    }

    public static void openWeb(Context context, String path) {
        Log.d(TAG, "openWeb - " + path);

        if (!ValidationHelper.isNonEmptyString(path)) {
            return;
        }

        if (!path.toUpperCase().startsWith("HTTP://") && !path.toUpperCase().startsWith("HTTPS://")) {
            path = "http://" + path;
        }
        Log.d(TAG, "openWeb - " + path);

        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
    }

    /**
     * The Handler binds to the calling thread's Looper, so the caller must be on a thread that has
     * one, such as the main thread. After delayMillis the callback receives (true, null); a null
     * callback makes the delay a no-op.
     */
    public static void delay(int delayMillis, final CompletionCallback callback) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onCompletion(true, null);
                }
            }
        }, delayMillis);
    }

    public static void playNotificationRingtone() {
        if (AppController.currentContext == null) {
            return;
        }

        if (AppController.currentContext == AppController.contextOfApplication) {
            return;
        }

        if (!(AppController.currentContext instanceof Activity)) {
            return;
        }

        // Same gating as hideKeyboard. The default notification sound is resolved immediately and
        // played on the UI thread; exceptions during the lookup are logged and swallowed.
        final Activity activity = (Activity) AppController.currentContext;

        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final Ringtone ringtone = RingtoneManager.getRingtone(AppController.currentContext, uri);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ringtone.play();
                }
            });
        } catch (final Exception e) {
            Log.e(TAG, "Exception occurred - " + e);
            e.printStackTrace();
        }
    }

    /**
     * Single vibration of the given length, run on the UI thread. It is skipped on devices without
     * a vibrator or when no Activity is current.
     */
    public static void vibrate(final int milliseconds) {
        if (AppController.currentContext == null) {
            return;
        }

        if (AppController.currentContext == AppController.contextOfApplication) {
            return;
        }

        if (!(AppController.currentContext instanceof Activity)) {
            return;
        }

        final Activity activity = (Activity) AppController.currentContext;
        final Vibrator vibrator = (Vibrator) AppController.currentContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vibrator.vibrate(milliseconds);
            }
        });
    }

    public static void vibrate(boolean repeat) {
        // Android vibration patterns alternate wait and on durations starting with a wait: wait 0,
        // buzz 200 ms, pause 100, buzz 300, pause 400.
        long[] pattern = {0, 200, 100, 300, 400};
        vibrate(pattern, repeat);
    }

    public static void vibrate(final long[] pattern, final boolean repeat) {
        if (AppController.currentContext == null) {
            return;
        }

        if (AppController.currentContext == AppController.contextOfApplication) {
            return;
        }

        if (!(AppController.currentContext instanceof Activity)) {
            return;
        }

        final Activity activity = (Activity) AppController.currentContext;
        final Vibrator vibrator = (Vibrator) AppController.currentContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return;
        }


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeat index 0 loops the pattern from its start until cancelVibrate is called,
                // while -1 plays it once.
                vibrator.vibrate(pattern, repeat ? 0 : -1);
            }
        });
    }

    /**
     * Stops any running vibration, including a repeating pattern started by vibrate(pattern,
     * true). It uses the same Activity gating as the other vibration methods.
     */
    public static void cancelVibrate() {
        if (AppController.currentContext == null) {
            return;
        }

        if (AppController.currentContext == AppController.contextOfApplication) {
            return;
        }

        if (!(AppController.currentContext instanceof Activity)) {
            return;
        }

        final Activity activity = (Activity) AppController.currentContext;
        final Vibrator vibrator = (Vibrator) AppController.currentContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        });
    }
}
