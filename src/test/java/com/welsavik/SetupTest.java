/*
 * Drives the app's controller setup and add-door flows end to end under Robolectric, with a local
 * cloud and a DeviceServer playing the door controller. Each test seeds a cloud user, may start a
 * DeviceServer whose join is reported to the cloud through onJoined, and fakes the phone's Wi-Fi
 * radio with radio before signing in. It then steps a SetupActivity by clicking its Next menu item
 * and checking which step fragment the setup frame holds. The fields controller and setup are
 * shared with stopController, which cleans both up after every test. The step helpers read setup,
 * so it must be assigned before any of them runs.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Spinner;

import com.welsavik.views.DeviceEditActivity;
import com.welsavik.views.DoorsFragment;
import com.welsavik.views.HomeFragment;
import com.welsavik.views.SetupActivity;
import com.welsavik.views.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DeviceServer;

/** Setting up a controller through the Setup* steps, against the cloud and controller stand-ins. */
public class SetupTest extends AppTest {

    /**
     * The phone starts connected to this network, and the controller also offers it, so the
     * cloud's stored ssid can be compared with it after a setup.
     */
    private static final String HOME = "HomeNet";
    /**
     * Left null by tests that start no controller, which is why stopController checks it.
     */
    private DeviceServer controller;
    private SetupActivity setup;

    /**
     * Runs after each test, failing ones included, so neither a running server nor a setup screen
     * outlives its test.
     */
    @After
    public void stopController() {
        if (controller != null) controller.stop();
        // Android destroys the finished setup screen
        if (setup != null) AppRun.destroy(setup);
    }

    @Test
    public void newControllerIsSetUpFromTheDoorsTab() throws Exception {
        startCloud().addUser(AppRun.EMAIL, AppRun.PASSWORD, "Owner");
        String serial = AppRun.serial("ABCDEF654321");
        // The password typed later for HOME is the "homepass1" given here, so the controller
        // accepts the second, valid entry.
        controller = DeviceServer.start(serial, "01", HOME + ":2:homepass1", "Cafe:0:");
        // Handing the cloud's deviceJoined to the server lets the cloud record the controller once
        // it joins, which the dcm.status and dcm.wifi_ssid checks at the end read back.
        controller.onJoined(cloud::deviceJoined);
        // The controller's hotspot has to be among the scan results; the no-controller tests pass
        // radio(HOME) alone and get the not-found alert instead.
        radio(HOME, hotspot(serial));
        TabbedActivity tabs = signIn();

        AppRun.clickRow(AppRun.list(tabs, DoorsFragment.class), "ADD");
        setup = AppRun.above(tabs, SetupActivity.class);
        AppRun.type(setup, R.id.editTextSerialNumber, serial);
        // Each next asserts the step that follows, so a refused entry fails here with the alert
        // text in the message.
        next("SetupDCMPlugin");
        next("SetupWifiButton");
        joinHotspot();

        // the password is held to the rule of the security type (WPA2: 8-32 characters)
        AppRun.type(setup, R.id.editTextNetworkPassword, "short");
        // A refused password leaves the same step showing, so the test waits on the alert text
        // rather than on a step change.
        pressNext();
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("8 - 32 characters")));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        AppRun.type(setup, R.id.editTextNetworkPassword, "homepass1");
        pressNext();
        // The join is reported only after the valid password is sent, which shows that the short
        // one went nowhere.
        assertTrue(AppRun.until(controller::isJoined));
        // soon rather than until, because after the join the app waits out several CONNECT_DELAY
        // timers before moving on.
        assertTrue(soon(() -> "SetupDPSSensorTab".equals(step())));
        next("SetupDPSConfirmController");
        next("SetupInstall");
        pressNext();
        AppRun.closed(setup, tabs);

        // The owner had no devices before this setup, so the first rid is the new controller's.
        String rid = cloud.deviceRids(AppRun.EMAIL).get(0);
        assertEquals(1, cloud.value(rid, "dcm.status"));
        assertEquals(HOME, cloud.value(rid, "dcm.wifi_ssid"));
        // The new controller's row is its default name with the serial, and its first door is
        // listed under it.
        AppRun.tabList(tabs, 1, DoorsFragment.class, "Door Controller #" + serial + "|Door 1");
        assertTrue(AppRun.texts(AppRun.tab(tabs, 0, HomeFragment.class).getView()).contains("Door 1"));
    }

    @Test
    public void wifiIsReconfiguredFromTheControllerPage() throws Exception {
        startCloud().addUser(AppRun.EMAIL, AppRun.PASSWORD, "Owner");
        String serial = AppRun.serial("ABCDEF12345602");
        // The controller already belongs to the owner under "Garage", so its row is there before
        // it has ever joined the cloud.
        String rid = cloud.addController(AppRun.EMAIL, serial, "Garage", false, "Left Door");
        controller = DeviceServer.start(serial, "02", HOME + ":4:homepass1", "Cafe:0:");
        controller.onJoined(cloud::deviceJoined);
        radio(HOME, hotspot(serial));
        TabbedActivity tabs = signIn();

        // Before the controller joins, its row reads "Garage - offline".
        DeviceEditActivity page = controllerPage(tabs, "Garage - offline");
        AppRun.press(page, "Configure Wifi");
        setup = AppRun.above(page, SetupActivity.class);
        joinHotspot();

        // an open network from the controller's list needs no password (C-29)
        ((Spinner) setup.findViewById(R.id.spinNetworkName)).setSelection(1);  // "Cafe"
        // A short idle lets the spinner's selection reach the step before Next reads it.
        AppRun.idle(50);
        pressNext();
        assertTrue(AppRun.until(controller::isJoined));
        // The stored value matches the "0" given for Cafe when the server started.
        assertEquals("0", controller.storedSecurity());
        // Reconfiguring Wi-Fi ends after the join with no sensor steps, so the test only waits for
        // the screen to finish.
        assertTrue(soon(setup::isFinishing));
        AppRun.closed(setup, page);
        // The controller page stays open after setup; backing out returns to the tabs, whose Doors
        // list is checked last.
        page.onBackPressed();
        AppRun.closed(page, tabs);

        assertEquals("Cafe", cloud.value(rid, "dcm.wifi_ssid"));
        AppRun.tabList(tabs, 1, DoorsFragment.class, "Garage #" + serial);
    }

    @Test
    public void setupCancelledWithNoControllerInRangeLeavesTheConnectionWatched() throws Exception {
        // seedOwner gives the owner the "Garage" controller whose page is opened below.
        AppRun.seedOwner(startCloud());
        // Only the home network is in range, so the search can find no controller hotspot.
        radio(HOME);
        DeviceEditActivity page = controllerPage(signIn(), "Garage");
        AppRun.press(page, "Configure Wifi");
        setup = AppRun.above(page, SetupActivity.class);
        pressNext();
        // The search is timed on the main looper, so advancing it 5 s lets the search run out and
        // raise the not-found alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Unable to find a door controller Wi-Fi")));
        // The negative button abandons setup and closes the screen back to the controller page.
        AppRun.pressAlert(AlertDialog.BUTTON_NEGATIVE);
        AppRun.closed(setup, page);

        // the phone loses its connection: the app still notices and says so (C-13)
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network and then broadcasting CONNECTIVITY_ACTION makes the app see
        // no connection, after the abandoned setup has touched Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains(app.getString(R.string.error_offline))));
    }

    @Test
    public void newSetupAfterACancelledOneSearchesForTheControllerAgain() throws Exception {
        startCloud().addUser(AppRun.EMAIL, AppRun.PASSWORD, "Owner");
        radio(HOME);
        TabbedActivity tabs = signIn();
        // Two rounds: the second passes only if a new setup screen runs its own search and again
        // reaches the not-found alert.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The previous round's screen is destroyed first, as Android would, before the next
            // one opens.
            if (setup != null) AppRun.destroy(setup);
            AppRun.clickRow(AppRun.list(tabs, DoorsFragment.class), "ADD");
            setup = AppRun.above(tabs, SetupActivity.class);
            // Each round types a different serial, built from "ABCDEF654320" and then
            // "ABCDEF654321".
            AppRun.type(setup, R.id.editTextSerialNumber, AppRun.serial("ABCDEF65432" + attempt));
            next("SetupDCMPlugin");
            next("SetupWifiButton");
            pressNext();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Unable to find a door controller Wi-Fi")));
            AppRun.pressAlert(AlertDialog.BUTTON_NEGATIVE);
            AppRun.closed(setup, tabs);
        }
    }

    @Test
    public void doorIsAddedFromTheControllerPage() throws Exception {
        // seedOwner returns the Garage's rid, used to pair the door and to read its name back.
        String rid = AppRun.seedOwner(startCloud());
        TabbedActivity tabs = signIn();

        DeviceEditActivity page = controllerPage(tabs, "Garage");
        AppRun.press(page, "Add Door");
        setup = AppRun.above(page, SetupActivity.class);
        // Add Door starts at the sensor step, skipping the serial and Wi-Fi steps.
        assertEquals("SetupDPSSensorTab", step());
        next("SetupDPSDoorNumber");
        setup.findViewById(R.id.btnDoor3).performClick();
        // The cloud reports a sensor paired to door 3, the door just chosen, before the confirm
        // step is reached.
        cloud.pairDoor(rid, 3);
        next("SetupDPSConfirmSensor");
        next("SetupDPSConfirmController");
        pressNext();
        AppRun.closed(setup, page);
        page.onBackPressed();
        AppRun.closed(page, tabs);

        // The new door gets the default name built from its number.
        assertEquals("Door 3", cloud.value(rid, "dps3.name"));
        AppRun.tabList(tabs, 1, DoorsFragment.class, "Door 3");
    }

    @Test
    public void serialWithABadCheckCharacterIsRefused() throws Exception {
        startCloud().addUser(AppRun.EMAIL, AppRun.PASSWORD, "Owner");
        TabbedActivity tabs = signIn();
        AppRun.clickRow(AppRun.list(tabs, DoorsFragment.class), "ADD");
        setup = AppRun.above(tabs, SetupActivity.class);
        String serial = AppRun.serial("ABCDEF654321");
        // Keeps the first 12 characters and replaces the 13th with a different one: a serial
        // ending in "0" gets "1", any other ending gets "0".
        AppRun.type(setup, R.id.editTextSerialNumber, serial.substring(0, 12) + (serial.endsWith("0") ? "1" : "0"));
        pressNext();
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Invalid serial number")));
        // The refused serial leaves setup on its first step, and no device reaches the cloud.
        assertEquals("SetupSerial", step());
        assertTrue(cloud.deviceRids(AppRun.EMAIL).isEmpty());
    }

    /**
     * The phone's Wi-Fi radio, played by Robolectric's shadows: on the home network, with the given
     * networks in range; the connection follows the network the app enables.
     */
    private static void radio(String... inRange) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration holds SSIDs in double quotes, so the name is wrapped in them.
        home.SSID = "\"" + HOME + "\"";
        // Enabling the added home network with true and reconnecting makes it the connection the
        // app sees at start.
        wifi.enableNetwork(wifi.addNetwork(home), true);
        wifi.reconnect();
        // COMPLETED makes the connection info report the phone as fully associated, not still
        // connecting.
        shadowOf(wifi.getConnectionInfo()).setSupplicantState(SupplicantState.COMPLETED);
        List<ScanResult> scan = new ArrayList<>();
        for (String ssid : inRange) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            // Every network in range is given the same signal level.
            result.level = -50;
            scan.add(result);
        }
        // Replaces the whole scan list; with no arguments besides the home network, nothing is in
        // range.
        shadowOf(wifi).setScanResults(scan);
    }

    /** The name of the controller's own Wi-Fi access point. */
    private static String hotspot(String serial) {
        // The suffix is characters 6 to 11 of the serial, so a serial starting "ABCDEF654321"
        // gives the name ending "-654321".
        return RuntimeEnvironment.getApplication().getString(R.string.ADHOC_SSID) + "-" + serial.substring(6, 12);
    }

    /** Starts the app and signs in through the More tab. */
    private static TabbedActivity signIn() {
        return AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
    }

    /**
     * Opens a controller's page by clicking its row on the Doors tab; row is the text the row
     * shows.
     */
    private static DeviceEditActivity controllerPage(TabbedActivity tabs, String row) {
        AppRun.clickRow(AppRun.list(tabs, DoorsFragment.class), row);
        return AppRun.above(tabs, DeviceEditActivity.class);
    }

    /** Presses Next on the Wi-Fi button step: the phone joins the hotspot, and the network list shows. */
    private void joinHotspot() {
        // Valid only on the Wi-Fi button step, which the assert checks first.
        assertEquals("SetupWifiButton", step());
        pressNext();
        // Advances 5 s of looper time so the timers of the hotspot join can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppRun.until(() -> "SetupWifiInfo".equals(step())));
        // A count above 1 is awaited because the tests select index 1 of the network list next.
        assertTrue(AppRun.until(() -> setup.findViewById(R.id.spinNetworkName) != null
                && ((Spinner) setup.findViewById(R.id.spinNetworkName)).getCount() > 1));
    }

    /** Like AppRun.until, for up to 40 s: the Wi-Fi steps wait on several real-time CONNECT_DELAY timers in a row. */
    private static boolean soon(BooleanSupplier condition) {
        // The second wait runs only when the first times out, doubling the limit.
        return AppRun.until(condition) || AppRun.until(condition);
    }

    private void pressNext() {
        // Next is a menu action, so it is clicked through the activity's shadow.
        shadowOf(setup).clickMenuItem(R.id.action_setup_next);
    }

    /** Presses Next; the given step shows. */
    private void next(String step) {
        pressNext();
        // The alert is put in the message so a refused step shows why it stayed.
        assertTrue(step + " not shown; alert: " + AppRun.alert(), AppRun.until(() -> step.equals(step())));
    }

    /** The step shown, by its key. */
    private String step() {
        // The step shown is whichever fragment currently fills the setup frame.
        Fragment shown = setup.getFragmentManager().findFragmentById(R.id.frame_container_setup);
        // Every "Fragment" in the class name is dropped, so SetupWifiInfoFragment gives
        // "SetupWifiInfo"; null before any step is shown.
        return shown == null ? null : shown.getClass().getSimpleName().replace("Fragment", "");
    }
}
