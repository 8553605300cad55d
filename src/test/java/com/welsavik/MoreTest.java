/*
 * Drives the app's More tab and its help links, and checks the intents the app starts and the
 * values it writes to the cloud. Each test starts the cloud from AppTest, launches the tabbed
 * screen through AppRun helpers, and clicks rows or buttons by their label text. browsed() reads
 * browser opens by draining the application's queue of started activities until a view intent
 * turns up. pushedSound() reads the notification sound by running the push service on a sample
 * message and looking at the first posted notification.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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

    /**
     * Base of every page address the app is expected to open. Each browser assertion appends a
     * page path to it and compares the whole data string, so any other host in the app's settings
     * fails them all.
     */
    private static final String WEB = "http://127.0.0.1:18082/";

    @Test
    public void notificationSoundSwitchIsKeptWrittenToControllersAndFollowedByNotifications() throws Exception {
        // seedOwner returns the controller's rid, which is used to read back the value the switch
        // writes to that controller in the cloud.
        String rid = AppRun.seedOwner(startCloud());
        // The test signs in before opening tab 4 (More), so the switch has the owner's controllers
        // to write to.
        ListView more = AppRun.tab(AppRun.signIn(AppRun.launch(), AppRun.EMAIL), 4, MoreFragment.class).getListView();

        // The first click turns the switch on. The cloud value becomes 1, the local setting
        // becomes the string "true", and a push then shows a notification whose sound is not the
        // system default. The cloud write is asynchronous, so it is awaited with until.
        AppRun.switchOf(more, "Disable Notification Sound").performClick();
        assertTrue(AppRun.until(() -> Integer.valueOf(1).equals(cloud.value(rid, "dcm.push_notif_sound_disabled"))));
        assertEquals("true", SettingsManager.sharedInstance().getValue("isNotificationSoundDisabled"));
        assertNotEquals(Settings.System.DEFAULT_NOTIFICATION_URI, pushedSound());

        // The second click turns the switch off again. The cloud value returns to 0 and pushed
        // notifications use the default notification sound again.
        AppRun.switchOf(more, "Disable Notification Sound").performClick();
        assertTrue(AppRun.until(() -> Integer.valueOf(0).equals(cloud.value(rid, "dcm.push_notif_sound_disabled"))));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, pushedSound());
    }

    @Test
    public void storeLocatorFromMoreAndSignInOpensItsUrlAndRefusesAnInvalidZip() throws Exception {
        // No owner is seeded, because the store locator is reached signed out, from both the More
        // tab and the sign-in screen.
        startCloud();
        TabbedActivity tabs = AppRun.launch();
        AppRun.clickRow(AppRun.tab(tabs, 4, MoreFragment.class).getListView(), "Store Locator");
        // A lower-case postal code with a space. The expected URL shows it as K1A+0B1, upper-cased
        // with the space encoded as +, and with country=Canada.
        findStores(AppRun.next(StoreLocatorActivity.class), "k1a 0b1");
        assertEquals(WEB + "store_locator.html?zip=K1A+0B1&country=Canada", browsed());

        AppRun.press(AppRun.signInScreen(tabs), "Find a Store");
        StoreLocatorActivity locator = AppRun.next(StoreLocatorActivity.class);
        // Four digits are refused: an alert names the invalid zip, and no activity of any kind is
        // started.
        findStores(locator, "1234");
        assertTrue(AppRun.alert().contains("Invalid zip code"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Five digits pass and are sent with country=United.
        findStores(locator, "12345");
        assertEquals(WEB + "store_locator.html?zip=12345&country=United", browsed());
    }

    @Test
    public void helpLinksOpenTheBrowserOnTheirUrls() throws Exception {
        // An owner is seeded but the app launches signed out. The More links and the sign-in
        // screen's button are checked first, and then the test signs in from that same sign-in
        // screen.
        AppRun.seedOwner(startCloud());
        TabbedActivity tabs = AppRun.launch();
        ListView more = AppRun.tab(tabs, 4, MoreFragment.class).getListView();
        AppRun.clickRow(more, "View Installation Video");
        assertEquals(WEB + "install_video.html", browsed());
        AppRun.clickRow(more, "FAQ");
        assertEquals(WEB + "faq.html", browsed());

        MainMenuActivity signIn = AppRun.signInScreen(tabs);
        AppRun.press(signIn, "Installation Video");
        assertEquals(WEB + "install_video.html", browsed());

        // tabList waits until the doors tab shows "Garage", so the tutorial row is already present
        // when it is clicked.
        ListView doors = AppRun.tabList(AppRun.signIn(tabs, signIn, AppRun.EMAIL), 1, DoorsFragment.class, "Garage");
        AppRun.clickRow(doors, "View Installation Tutorial");
        assertEquals(WEB + "install_video.html", browsed());
        // Editing the Garage controller and adding a door leads to setup. The setup help button
        // opens a PDF rather than the video.
        AppRun.clickRow(doors, "Garage");
        AppRun.press(AppRun.next(DeviceEditActivity.class), "Add Door");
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
        // The row is found by its label text, but the dialed number is checked against the
        // CUSTOMER_SERVICE_PHONE resource, not against the label.
        AppRun.clickRow(AppRun.tab(tabs, 4, MoreFragment.class).getListView(), "Customer Service - 8005550100");
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // ACTION_CALL places the call directly, rather than opening the dialer with the number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + tabs.getString(R.string.CUSTOMER_SERVICE_PHONE), call.getDataString());
    }

    /** The sound of the notification a push message shows now. */
    private static Object pushedSound() {
        // The same action that GCM delivers, with the title and message a door push carries.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Garage").putExtra("message", "Left Door opened");
        // handleIntent runs the service's work on this thread, so the notification is already
        // posted when the next line reads it.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getAllNotifications().get(0).sound;
    }

    private static void findStores(StoreLocatorActivity locator, String zip) {
        // The result is read afterwards, either by browsed() or from the alert.
        AppRun.type(locator, R.id.editTextZipCode, zip);
        AppRun.press(locator, "Find Stores");
    }

    /** The address of the next web page the app opened in the browser. */
    private static String browsed() {
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] view = new Intent[1];
        // until keeps retrying the drain, so a browser intent started after a delay still counts.
        // Started activities that are not view intents are consumed and skipped.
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
        // If no view intent came, the assertion above has already stopped the test, so view[0] is
        // never null here.
        return view[0].getDataString();
    }
}
