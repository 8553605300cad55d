package com.lorribex.helpers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.lorribex.ui.ActivityHUD;
import com.lorribex.ui.AlertDialogFragment;
import com.crashlytics.android.Crashlytics;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.AppManager;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;

import trikita.log.Log;

/**
 *
 * Helper class to display various types of alert messages.  Alert types
 * can be define by enumeration type AlertHelper.AlertType.
 *
 */
public class AlertHelper {
    private static String TAG = "AlertHelper";

    /**
     * These track the one dialog on screen. They are set only after a show succeeds and are
     * cleared by hideCurrentDialog.
     */
    private static Activity currentActivity;
    private static AlertDialogFragment currentDialog;
    /**
     * Crouton duration in milliseconds. Toasts use Toast.LENGTH_LONG instead.
     */
    private static int duration = 3000;
    private static int height = 100;
    private static int textSize = 14;
    private static AlertType defaultAlertType = AlertType.AlertTypeInformation;
    private static AlertStyle defaultAlertStyle = AlertStyle.AlertStylePopup;
    /**
     * Holds color resource IDs. Every AlertType passed to showCrouton needs an entry: a missing
     * key yields null, and unboxing it to int throws.
     */
    private static HashMap<AlertType, Integer> colors = new HashMap<AlertType, Integer>();

    /**
     * Alert style enumeration
     */
    public enum AlertStyle {
        AlertStylePopup,
        AlertStyleNotificationCrouton,
        AlertStyleNotificationToast,
    }

    /**
     * Alert type enumeration
     */
    public enum AlertType {
        AlertTypeError,
        AlertTypeWarning,
        AlertTypeInformation,
        AlertTypeStandard,
        AlertTypeExit,
        AlertTypeRetry,
        AlertTypeConfirm,
        AlertTypeCustom,
    }

    /**
     * Set default alert type
     */
    public static void setDefaultAlertType(AlertType newAlertType) { defaultAlertType = newAlertType; }

    /**
     * Set default alert style
     */
    public static void setDefaultAlertStyle(AlertStyle newAlertStyle) { defaultAlertStyle = newAlertStyle; }

    /**
     * Set color resource for given alert type
     */
    public static void setColorForAlertType(int color, AlertType alertType) { colors.put(alertType, color); }

    /**
     * Displays given alert message with the default "ALERT" title
     */
    public static void showAlert(String message) { showAlert("ALERT", message); }

    /**
     * Hide the current alert dialog
     */
    public static void hideCurrentDialog() {
        Log.d(TAG, "hideCurrentDialog");

        // There is nothing to hide unless a dialog was shown successfully.
        if (currentDialog == null) return;
        if (currentActivity == null) return;

        // Dismissal must run on the UI thread. currentDialog is checked again inside the runnable,
        // because by the time it runs another call may have cleared it.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                /* Log IllegalStateException to Crashlytics instead of crashing */
                try {
                    // The dialog is dismissed only while it is still attached to a fragment
                    // manager.
                    if ((currentDialog != null) && (currentDialog.getFragmentManager() != null)) {
                        currentDialog.dismiss();
                    }

                    // Tracking is cleared even when the dialog was not dismissed, so a detached
                    // dialog is not tried again.
                    currentDialog = null;
                    currentActivity = null;
                } catch (IllegalStateException e) {
                    // If dismiss throws, the lines above that clear tracking are skipped, so the
                    // dialog and activity stay tracked.
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Display alert message popup as a toast
     *
     * @param context Content context
     * @param message Alert message
     * @param duration Duration to show the message
     */
    public static void showToast(Context context, String message, final int duration) {
        // Empty messages and a backgrounded app show nothing. Callers that fire callbacks still do
        // so.
        if ((message == null) || message.isEmpty()) return;

        if (AppManager.isBackground) return;

        // Make sure we dismiss the HUD if there is any before we show a Toast
        ActivityHUD.sharedInstance().hideHUD(AppController.currentContext, true);
        // duration here is passed straight to Toast, so it must be LENGTH_SHORT or LENGTH_LONG,
        // not milliseconds.
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Display crouton message
     *
     * @param context Content context
     * @param message Alert message
     * @param duration Duration to show the message
     * @param alertType Alert type
     */
    public static void showCrouton(final Context context, final String message, final int duration, final AlertType alertType) {
        if ((message == null) || message.isEmpty()) return;

        if (AppManager.isBackground) return;

        // A crouton needs an Activity, so the application context falls back to a long toast.
        if (context == AppController.contextOfApplication) {
            showToast(context, message, Toast.LENGTH_LONG);
            return;
        }

        // Like the dialog path, a null or non-Activity context shows nothing.
        if (!(context instanceof Activity)) return;

        final Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Throws if no color was registered for this alert type.
                int colorResource = colors.get(alertType);
                int color = context.getResources().getColor(colorResource);

                Configuration croutonConfiguration = new Configuration.Builder().setDuration(duration).build();

                // Style.INFO is only a base. Background, duration, gravity, 20 px padding and text
                // size all replace its values.
                Style croutonStyle = new Style.Builder(Style.INFO)
                        .setBackgroundColorValue(color)
                        .setConfiguration(croutonConfiguration)
                        .setGravity(Gravity.CENTER_VERTICAL)
                        .setPaddingInPixels(20)
                        .setTextSize(textSize)
                        .build();

                Crouton croutonView = Crouton.makeText(activity, message, croutonStyle);
                croutonView.show();
            }
        });
    }

    /**
     * Display alert for given error
     *
     * @param error Alert error message
     */
    public static void showError(Error error) {
        if (error == null) return;
        // getLocalizedMessage may return null. The alert is then skipped silently, but no callback
        // is involved on this path.
        showError(error.getLocalizedMessage());
    }

    /**
     * Display alert for given exception
     *
     * @param exception Alert exception message
     */
    public static void showError(Exception exception) {
        if (exception == null) return;
        showError(exception.getLocalizedMessage());
    }

    /**
     * Display alert message error
     *
     * @param message Alert error message
     */
    public static void showError(String message) {
        showError(message, false, null);
    }

    /**
     * Display alert error message
     *
     * @param message Alert message
     * @param showRetry Show retry option or not
     * @param completionCallback Display completion callback
     */
    public static void showError(String message, boolean showRetry, CompletionCallback completionCallback) {
        // Crouton and toast styles have no buttons, so the callback fires at once with success
        // true, even when nothing was shown.
        if (defaultAlertStyle == AlertStyle.AlertStyleNotificationCrouton) {
            showCrouton(AppController.currentContext, message, duration, AlertType.AlertTypeError);
            if (completionCallback != null) completionCallback.onCompletion(true, null);
        } else if (defaultAlertStyle == AlertStyle.AlertStyleNotificationToast) {
            showToast(AppController.currentContext, message, Toast.LENGTH_LONG);
            if (completionCallback != null) completionCallback.onCompletion(true, null);
        } else {
            // Only the retry dialog hands the callback to the dialog itself. In the OK case below
            // it fires right after the dialog is queued, before the user responds.
            if (showRetry)
                showAlertDialog("ERROR", message, "RETRY", "CANCEL", completionCallback);
            else {
                showAlertDialog("ERROR", message, "OK", null);
                if (completionCallback != null) completionCallback.onCompletion(true, null);
            }
        }
    }

    /**
     * Displays given alert message
     *
     * @param title Alert title
     * @param message Alert message
     */
    public static void showAlert(String title, String message) {
        // Only the popup style uses the title; croutons and toasts show the message alone.
        if (defaultAlertStyle == AlertStyle.AlertStyleNotificationCrouton) {
            showCrouton(AppController.currentContext, message, duration, AlertType.AlertTypeInformation);
        } else if (defaultAlertStyle == AlertStyle.AlertStyleNotificationToast) {
            showToast(AppController.currentContext, message, Toast.LENGTH_LONG);
        } else {
            showAlertDialog(title, message, "OK", null);
        }
    }

    /**
     * Display adhoc still connected
     *
     * @param positiveButtonTitle Text for positive button
     * @param negativeButtonTitle Text for negative button
     * @param callback Completion callback
     */
    public static void showConnectedToAdhocNetworkMessage(String positiveButtonTitle, String negativeButtonTitle, final CompletionCallback callback) {
        Log.w(TAG, "Application still connected to door controller Wi-Fi");

        String title = "Still Connected";
        // Both network names come from string resources, so the current name and the old one are
        // both listed.
        String message = "App is still connected to the door controller Wi-Fi (" + AppController.sharedInstance().getResources().getString(R.string.ADHOC_SSID) +
                " or " + AppController.sharedInstance().getResources().getString(R.string.ADHOC_SSID_OLD) + ").  " +
                "Please go to settings and reconnect to the Internet.";

        showAlertDialog(title, message, positiveButtonTitle, negativeButtonTitle, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object object) {
                // callback may be null; it is forwarded only when given.
                super.onCompletion(success, object);
                if (callback != null) callback.onCompletion(success, object);
            }
        });
    }

    /**
     * Display adhoc not connected
     *
     * @param positiveButtonTitle Text for positive button
     * @param negativeButtonTitle Text for negative button
     * @param callback Completion callback
     */
    public static void showNotConnectedToAdhocNetworkMessage(String positiveButtonTitle, String negativeButtonTitle, final CompletionCallback callback) {
        Log.w(TAG, "Application is not connected to door controller Wi-Fi");

        String title = "Not Connected";
        String message = "App is not connected to the door controller Wi-Fi (" + AppController.sharedInstance().getResources().getString(R.string.ADHOC_SSID) +
                " or " + AppController.sharedInstance().getResources().getString(R.string.ADHOC_SSID_OLD) + ").  " +
                "Please go to settings and reconnect to the door controller Wi-Fi.";

        showAlertDialog(title, message, positiveButtonTitle, negativeButtonTitle, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object object) {
                super.onCompletion(success, object);
                if (callback != null) callback.onCompletion(success, object);
            }
        });
    }

    /**
     * Display alert with given dialog buttons
     *
     * @param title Title
     * @param message Message
     * @param positiveText Text for positive button
     * @param negativeText Text for negative button
     */
    public static void showAlertDialog(String title, String message, String positiveText, String negativeText) {
        showAlertDialog(title, message, positiveText, negativeText, null, null);
    }

    /**
     * Display alert with given dialog buttons and completion callback
     *
     * @param title Title
     * @param message Message
     * @param positiveText Text for positive button
     * @param negativeText Text for negative button
     * @param completionCallback Completion callback
     */
    public static void showAlertDialog(String title, String message, String positiveText, String negativeText, final CompletionCallback completionCallback) {
        showAlertDialog(title, message, positiveText, negativeText, null, completionCallback);
    }

    /**
     * Display alert with given dialog buttons and completion callback
     *
     * @param title Title
     * @param message Message
     * @param positiveText Text for positive button
     * @param negativeText Text for negative button
     * @param neutralText Text for neutral button
     * @param completionCallback Completion callback
     */
    public static void showAlertDialog(String title, String message, String positiveText, String negativeText, String neutralText, final CompletionCallback completionCallback) {
        // The current context must be an Activity other than the application context; otherwise
        // nothing is shown and no callback fires.
        if (AppController.currentContext == null) return;
        if (AppController.currentContext == AppController.contextOfApplication) return;

        if (!(AppController.currentContext instanceof Activity)) return;

        Activity activity = (Activity)AppController.currentContext;
        showAlertDialog(activity, title, message, positiveText, negativeText, neutralText, completionCallback);
    }

    /**
     * Display alert with given dialog buttons and completion callback
     *
     * @param activity Activity
     * @param title Title
     * @param message Message
     * @param positiveText Text for positive button
     * @param negativeText Text for negative button
     * @param completionCallback Completion callback
     */
    public static void showAlertDialog(final Activity activity, final String title, final String message, final String positiveText, final String negativeText, final CompletionCallback completionCallback) {
        showAlertDialog(activity, title, message, positiveText, negativeText, null, completionCallback);
    }

    /**
     * Display alert with given dialog buttons and completion callback
     *
     * @param activity Activity
     * @param title Title
     * @param message Message
     * @param positiveText Text for positive button
     * @param negativeText Text for negative button
     * @param neutralText Text for neutral button
     * @param completionCallback Completion callback
     */
    public static void showAlertDialog(final Activity activity, final String title, final String message, final String positiveText, final String negativeText, final String neutralText, final CompletionCallback completionCallback) {
        // Each guard returns silently, so completionCallback is never invoked in these cases.
        if ((message == null) || message.isEmpty()) return;
        if (AppManager.isBackground) return;
        if (!AppManager.isUIAvailable) return;
        if (activity == null) return;

        // Taken on the calling thread and used later inside the UI-thread runnable.
        final FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This already runs on the UI thread, so the runOnUiThread call inside executes at
                // once, and the previous dialog is dismissed before the new one is built.
                hideCurrentDialog();

                final AlertDialogFragment dialogFragment = new AlertDialogFragment();
                dialogFragment.title = title;
                dialogFragment.callback = completionCallback;
                dialogFragment.message = message;
                dialogFragment.positiveButtonTitle = positiveText;
                dialogFragment.negativeButtonTitle = negativeText;
                dialogFragment.neutralButtonTitle = neutralText;

                /* Log IllegalStateException to Crashlytics instead of crashing */
                try {
                    // show throws IllegalStateException once the activity has saved its state; in
                    // that case nothing is tracked.
                    dialogFragment.show(fragmentManager, "AlertDialogFragment");
                    // Tracking is set only after show succeeds, so hideCurrentDialog never acts on
                    // a dialog that failed to show.
                    currentDialog = dialogFragment;
                    currentActivity = activity;
                } catch (IllegalStateException e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }
}
