package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorribex.notifications.GcmIntentService;
import com.lorribex.settings.SettingsManager;
import com.welsavik.views.DeviceEditActivity;
import com.welsavik.views.DoorsFragment;
import com.welsavik.views.MainMenuActivity;
import com.welsavik.views.MoreFragment;
import com.welsavik.views.SetupActivity;
import com.welsavik.views.StoreLocatorActivity;
import com.welsavik.views.TabbedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The More tab and the help links: notification sound, store locator, web pages, customer service. */
public class MoreTest extends AppTest {

    private static final String WEB = "http://127.0.0.1:18082/";

    @Test
    public void notificationSoundSwitchIsKeptWrittenToControllersAndFollowedByNotifications() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        ListView more = tab(signIn(signInScreen(AppRun.launch())), 4, MoreFragment.class);

        toggleSoundSwitch(more);
        assertTrue(AppRun.until(() -> Integer.valueOf(1).equals(cloud.value(rid, "dcm.push_notif_sound_disabled"))));
        assertEquals("true", SettingsManager.sharedInstance().getValue("isNotificationSoundDisabled"));
        assertNotEquals(Settings.System.DEFAULT_NOTIFICATION_URI, pushedSound());

        toggleSoundSwitch(more);
        assertTrue(AppRun.until(() -> Integer.valueOf(0).equals(cloud.value(rid, "dcm.push_notif_sound_disabled"))));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, pushedSound());
    }

    @Test
    public void storeLocatorFromMoreAndSignInOpensItsUrlAndRefusesAnInvalidZip() throws Exception {
        startCloud();
        ListView more = tab(AppRun.launch(), 4, MoreFragment.class);
        AppRun.clickRow(more, "Store Locator");
        findStores(AppRun.next(StoreLocatorActivity.class), "k1a 0b1");
        assertEquals(WEB + "store_locator.html?zip=K1A+0B1&country=Canada", browsed());

        press(signInScreen(more), "Find a Store");
        StoreLocatorActivity locator = AppRun.next(StoreLocatorActivity.class);
        findStores(locator, "1234");
        assertTrue(AppRun.alert().contains("Invalid zip code"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        findStores(locator, "12345");
        assertEquals(WEB + "store_locator.html?zip=12345&country=United", browsed());
    }

    @Test
    public void helpLinksOpenTheBrowserOnTheirUrls() throws Exception {
        AppRun.seedOwner(startCloud());
        ListView more = tab(AppRun.launch(), 4, MoreFragment.class);
        AppRun.clickRow(more, "View Installation Video");
        assertEquals(WEB + "install_video.html", browsed());
        AppRun.clickRow(more, "FAQ");
        assertEquals(WEB + "faq.html", browsed());

        MainMenuActivity signIn = signInScreen(more);
        press(signIn, "Installation Video");
        assertEquals(WEB + "install_video.html", browsed());

        ListView doors = tab(signIn(signIn), 1, DoorsFragment.class);
        AppRun.clickRow(doors, "View Installation Tutorial");
        assertEquals(WEB + "install_video.html", browsed());
        AppRun.clickRow(doors, "Garage");
        press(AppRun.next(DeviceEditActivity.class), "Add Door");
        AppRun.next(SetupActivity.class).findViewById(R.id.btnHelp).performClick();
        assertEquals(WEB + "help/dps_tab.pdf", browsed());
    }

    @Test
    public void customerServiceCallsTheNumberInTheSetting() throws Exception {
        startCloud();
        TabbedActivity tabs = AppRun.launch();
        // AppHelper.canMakeCall needs the phone's own line-1 number, which a real phone has and the
        // host's telephony leaves unset.
        shadowOf((TelephonyManager) tabs.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5551230000");
        AppRun.clickRow(tab(tabs, 4, MoreFragment.class), "Customer Service - 8005550100");
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + tabs.getString(R.string.CUSTOMER_SERVICE_PHONE), call.getDataString());
    }

    /** The sign-in screen, opened by the More tab's Login row. */
    private static MainMenuActivity signInScreen(TabbedActivity tabs) {
        return signInScreen(tab(tabs, 4, MoreFragment.class));
    }

    private static MainMenuActivity signInScreen(ListView more) {
        AppRun.clickRow(more, "Login");
        return AppRun.next(MainMenuActivity.class);
    }

    /** Signs the owner in on the sign-in screen, then returns to the tabs. */
    private static TabbedActivity signIn(MainMenuActivity signIn) {
        ((EditText) signIn.findViewById(R.id.editTextEmailAddress)).setText(AppRun.EMAIL);
        ((EditText) signIn.findViewById(R.id.editTextPassword)).setText(AppRun.PASSWORD);
        press(signIn, "Sign In");
        assertTrue(AppRun.until(signIn::isFinishing));
        return AppRun.show(TabbedActivity.class, new Intent());
    }

    /** Selects a tab and returns the list of its fragment. */
    private static ListView tab(TabbedActivity tabs, int index, Class<? extends ListFragment> type) {
        tabs.getActionBar().setSelectedNavigationItem(index);
        AppRun.idle(50);
        for (Fragment fragment : tabs.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return ((ListFragment) fragment).getListView();
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void toggleSoundSwitch(ListView more) {
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            View row = more.getAdapter().getView(i, null, more);
            if (AppRun.texts(row).contains("Disable Notification Sound")) {
                row.findViewById(R.id.switchOnOff).performClick();
                return;
            }
        }
        throw new AssertionError("no sound switch in " + AppRun.rows(more));
    }

    /** The sound of the notification a push message shows now. */
    private static Object pushedSound() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Garage").putExtra("message", "Left Door opened");
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getAllNotifications().get(0).sound;
    }

    private static void findStores(StoreLocatorActivity locator, String zip) {
        ((EditText) locator.findViewById(R.id.editTextZipCode)).setText(zip);
        press(locator, "Find Stores");
    }

    /** Clicks the button showing the given text. */
    private static void press(Activity activity, String text) {
        Button button = button(activity.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no button " + text + " in " + AppRun.texts(activity.getWindow().getDecorView()));
        button.performClick();
        AppRun.idle(50);
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The address of the next web page the app opened in the browser. */
    private static String browsed() {
        Intent[] view = new Intent[1];
        assertTrue(AppRun.until(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    view[0] = intent;
                    return true;
                }
            }
            return false;
        }));
        return view[0].getDataString();
    }
}
