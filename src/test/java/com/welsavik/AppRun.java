package com.welsavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsavik.views.SplashActivity;
import com.welsavik.views.TabbedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudServer;

/**
 * Runs the app in Robolectric the way Android does (the launcher, then each activity the app starts),
 * against the stand-in cloud service, and reads what its screens show.
 */
public final class AppRun {

    public static final String EMAIL = "owner@example.com";
    public static final String PASSWORD = "Secret123!";

    private AppRun() {
    }

    /** Runs the main looper for the given real time, its clock keeping pace. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            sleep(10);
        }
        return false;
    }

    /** The next activity the app started, created and shown as Android would; fails after 20 s. */
    public static <T extends Activity> T next(Class<T> type) {
        final Intent[] started = new Intent[1];
        if (!until(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        })) throw new AssertionError(type.getSimpleName() + " was not started; alert: " + alert());
        return show(type, started[0]);
    }

    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(50);
        return activity;
    }

    /** Starts the app from its launcher and waits for the main screen. */
    public static TabbedActivity launch() {
        show(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        return next(TabbedActivity.class);
    }

    /** Message of the alert dialog showing now, or null. */
    public static String alert() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
        }
        return null;
    }

    /** Presses a button of the alert dialog showing now (AlertDialog.BUTTON_POSITIVE, ...). */
    public static void pressAlert(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(50);
    }

    /** The texts of the visible text views under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The texts of each row of a list, as its adapter draws them. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(" ", texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** Clicks the first list row whose texts contain the given text. */
    public static void clickRow(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle(50);
                return;
            }
        }
        throw new AssertionError("no row with \"" + text + "\" in " + rows);
    }

    /** A 13-character serial that passes the app's check character, from a 12-character stem. */
    public static String serial(String stem) {
        for (char c : "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) {
            if (new com.welsavik.util.LuhnModN().validateCheckCharacter(stem + c)) return stem + c;
        }
        throw new IllegalArgumentException(stem);
    }

    /** Seeds the stand-in with the owner, one online controller and two named doors; returns its RID. */
    public static String seedOwner(CloudServer cloud) {
        cloud.addUser(EMAIL, PASSWORD, "Owner");
        return cloud.addController(EMAIL, serial("ABCDEF123456"), "Garage", true, "Left Door", "Right Door");
    }

    /**
     * Forgets the app's process-wide state, as a new process would start without it: Robolectric keeps
     * one class loader for all tests, so the app's singletons and flags would carry over.
     */
    public static void forgetProcess() {
        String[] holders = {"com.welsavik.AppController", "com.welsavik.managers.AppManager",
                "com.welsavik.managers.DCMManager", "com.welsavik.managers.ExositeAgent",
                "com.welsavik.managers.ThirdWishAgent", "com.welsavik.managers.NetworkManager",
                "com.lorribex.reachability.ReachabilityManager", "com.lorribex.session.SessionManager",
                "com.lorribex.account.AccountManager", "com.lorribex.settings.SettingsManager",
                "com.lorribex.notifications.NotificationManager", "com.lorribex.ui.ActivityHUD",
                "com.welsavik.views.MainMenuActivity", "com.welsavik.views.SecurityQuestionActivity",
                "com.welsavik.views.RuleAddActivity", "com.lorribex.helpers.FileHandler"};
        try {
            for (String name : holders) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue;
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    field.set(null, type == boolean.class ? false : type == int.class ? 0 : null);
                }
            }
            for (String name : new String[] {"currentActivity", "currentDialog"}) {
                Field field = com.lorribex.helpers.AlertHelper.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppSettings.shouldDelayForSplash = true;
        AppSettings.shouldCheckAppReady = true;
        AppSettings.shouldWaitForAppReady = true;
        AppSettings.shouldRefreshUserData = true;
        AppSettings.isNotificationSoundDisabled = false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
