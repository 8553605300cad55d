package com.welsavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormWithAppCompatActivity;
import com.lorribex.session.SessionManager;
import com.welsavik.views.MainMenuActivity;
import com.welsavik.views.MoreFragment;
import com.welsavik.views.SplashActivity;
import com.welsavik.views.TabbedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
        Activity splash = show(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        TabbedActivity tabs = next(TabbedActivity.class);
        destroy(splash);
        return tabs;
    }

    /** Destroys a screen that has finished, as Android does. */
    public static void destroy(Activity activity) {
        controller(activity).pause().stop().destroy();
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

    /** The switch of the first list row whose texts contain the given text, as its adapter draws it. */
    public static Switch switchOf(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) return (Switch) list.getAdapter().getView(i, null, list).findViewById(R.id.switchOnOff);
        }
        throw new AssertionError("no row with \"" + text + "\" in " + rows);
    }

    /** The first view under a view, itself included, that passes the test, or null. */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** Types the text into the screen's field with that id. */
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Presses the screen's button showing the given text; fails if there is none or it does nothing. */
    public static void press(Activity screen, String text) {
        View decor = screen.getWindow().getDecorView();
        View button = find(decor, v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
        if (button == null || !button.performClick()) throw new AssertionError("no button " + text + " in " + texts(decor));
        idle(50);
    }

    /** The fragment of that type among the tabs' fragments. */
    public static <T extends Fragment> T fragment(Activity tabs, Class<T> type) {
        for (Fragment fragment : tabs.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The list of the tabs' list fragment of that type. */
    public static ListView list(Activity tabs, Class<? extends ListFragment> type) {
        return fragment(tabs, type).getListView();
    }

    /** Brings the tabs to the front (backTo) and selects the tab at the index; returns its fragment. */
    public static <T extends Fragment> T tab(TabbedActivity tabs, int index, Class<T> type) {
        backTo(tabs);
        tabs.getActionBar().setSelectedNavigationItem(index);
        idle(50);
        return fragment(tabs, type);
    }

    /** The list of the tab at the index, brought to the front, once its rows (joined by "|") show the text. */
    public static ListView tabList(TabbedActivity tabs, int index, Class<? extends ListFragment> type, String showing) {
        ListView list = tab(tabs, index, type).getListView();
        if (!until(() -> String.join("|", rows(list)).contains(showing))) throw new AssertionError("no \"" + showing + "\" in " + rows(list));
        return list;
    }

    /** The activity comes back to the front, as Android resumes it when the one above it finishes. */
    public static void backTo(Activity activity) {
        controller(activity).pause().resume();
        idle(50);
    }

    /** The screen the activity opened, shown over it as Android does: the activity pauses, the screen starts, the activity stops. */
    public static <T extends Activity> T above(Activity below, Class<T> type) {
        controller(below).pause();
        T screen = next(type);
        controller(below).stop();
        return screen;
    }

    /** Waits for the screen over the activity to close; the activity comes back to the front, restarted as Android does. */
    public static void closed(Activity screen, Activity below) {
        if (!until(screen::isFinishing)) throw new AssertionError(screen.getClass().getSimpleName() + " did not close; alert: " + alert());
        controller(below).restart().resume();
        idle(50);
    }

    private static ActivityController<?> controller(Activity activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** The sign-in screen, opened over the tabs by the More tab's "Login" row. */
    public static MainMenuActivity signInScreen(TabbedActivity tabs) {
        clickRow(list(tabs, MoreFragment.class), "Login");
        return above(tabs, MainMenuActivity.class);
    }

    /** Signs the user in (PASSWORD) on the sign-in screen; returns the tabs, in front again once it closes. */
    public static TabbedActivity signIn(TabbedActivity tabs, MainMenuActivity screen, String email) {
        type(screen, R.id.editTextEmailAddress, email);
        type(screen, R.id.editTextPassword, PASSWORD);
        press(screen, "Sign In");
        closed(screen, tabs);
        return tabs;
    }

    /** Signs the user in (PASSWORD) through the More tab's "Login" row; returns the tabs, in front again. */
    public static TabbedActivity signIn(TabbedActivity tabs, String email) {
        return signIn(tabs, signInScreen(tabs), email);
    }

    /** The session a remembered sign-in left behind, loaded as the next process start loads it. */
    public static void remember(String token) {
        SessionManager.sharedInstance().login(EMAIL, token, "", true);
        SessionManager.sharedInstance().initialize();
    }

    /** Enters a value in a field of a form: the text, the position of a choice, or ticks the box with that text. */
    public static void fill(FormWithAppCompatActivity form, String field, Object value) {
        View row = form.getFormController().getElement(field).getView();
        if (value instanceof Integer) {
            ((Spinner) find(row, v -> v instanceof Spinner)).setSelection((Integer) value);
        } else if (find(row, v -> v instanceof EditText) != null) {
            ((EditText) find(row, v -> v instanceof EditText)).setText((String) value);
        } else {
            find(row, v -> v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(value)).performClick();
        }
        idle(150);
    }

    /** Presses the button of a form's element. */
    public static void pressElement(FormWithAppCompatActivity form, String element) {
        find(form.getFormController().getElement(element).getView(), v -> v instanceof Button).performClick();
        idle(100);
    }

    /** Picks the form's Save action. */
    public static void save(FormWithAppCompatActivity form) {
        shadowOf(form).clickMenuItem(R.id.action_save);
        idle(100);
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
