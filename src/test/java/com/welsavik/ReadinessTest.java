/*
 * Exercises the work the app runs by itself: the chain of readiness stages after launch, the
 * offline and server-unavailable alerts and their re-checks, reachability probes on connectivity
 * broadcasts, the request progress HUD, and what pause saves. record() watches local broadcasts,
 * and it must be called before the launch it observes, because its receiver sees only later
 * broadcasts. network() swaps the active network in the shadow connectivity manager and announces
 * the change. later() advances the main looper's clock so the splash and check timers fire without
 * real waiting.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.lorribex.account.AccountManager;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.service.ServiceError;
import com.lorribex.session.SessionManager;
import com.lorribex.settings.SettingsManager;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.managers.NetworkManager;
import com.welsavik.models.PendingSetup;
import com.welsavik.views.HomeFragment;
import com.welsavik.views.MoreFragment;
import com.welsavik.views.SplashActivity;
import com.welsavik.views.TabbedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs that run by themselves: readiness, reachability, pause and resume. */
public class ReadinessTest extends AppTest {

    @Test
    public void rememberedSessionPassesEachReadinessStage() throws Exception {
        startCloud();
        // A remembered token makes the launch sign in by itself. The test later checks that
        // readiness replaced that token with a fresh one.
        String rid = AppRun.seedOwner(cloud);
        String remembered = cloud.token(AppRun.EMAIL);
        AppRun.remember(remembered);
        // Registered before the launch, so the earliest stage broadcasts are caught.
        List<String> seen = record("NOTIF_REGISTRATION_COMPLETE", "NOTIF_LOGIN", "NOTIF_ACCOUNT_MANAGER_ACCOUNT_SAVED",
                "NOTIF_USER_DATA_REFRESH_SUCCESS", "NOTIF_APP_READY");
        TabbedActivity tabs = AppRun.launch();
        // Only the prefix up to NOTIF_APP_READY is compared, so later repeats of these actions do
        // not matter. If ready never came, indexOf gives -1, subList(0, 0) is empty, and the
        // assertion fails.
        assertEquals(Arrays.asList("NOTIF_REGISTRATION_COMPLETE", "NOTIF_LOGIN", "NOTIF_ACCOUNT_MANAGER_ACCOUNT_SAVED",
                "NOTIF_USER_DATA_REFRESH_SUCCESS", "NOTIF_APP_READY"), seen.subList(0, seen.indexOf("NOTIF_APP_READY") + 1));
        assertNotNull(SettingsManager.sharedInstance().getValue("device_token"));
        // A different access token shows the session was refreshed rather than reused.
        assertNotEquals(remembered, SessionManager.sharedInstance().session.accessToken);
        assertEquals(AppRun.EMAIL, AccountManager.sharedInstance().account.email);
        assertEquals("Garage", DCMManager.sharedInstance().configuration.deviceByRID(rid).name);
        // The signed-in email appears in the first More row, and the Home tab shows the seeded
        // door.
        assertEquals("Logout - " + AppRun.EMAIL, AppRun.rows(AppRun.list(tabs, MoreFragment.class)).get(0));
        assertTrue(AppRun.texts(AppRun.fragment(tabs, HomeFragment.class).getView()).contains("Left Door"));
    }

    @Test
    public void withoutNetworkReadinessAlertsAndChecksAgainOnOk() throws Exception {
        startCloud();
        // The network goes down before the splash opens, so the first readiness check finds the
        // phone offline.
        network(false);
        AppRun.show(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // Advances past both the splash delay and the connect delay, which is when the first check
        // reports.
        later(AppSettings.SPLASH_DELAY + AppSettings.CONNECT_DELAY);
        assertTrue(AppRun.alert().contains(text(R.string.error_offline)));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertNull(AppRun.alert());      // the same alert again proves the check ran again
        // The re-check waits CHECK_DELAY before its own connect attempt, so this much time must
        // pass before the alert can return.
        later(AppSettings.CHECK_DELAY + AppSettings.CONNECT_DELAY);
        assertTrue(AppRun.alert().contains(text(R.string.error_offline)));
    }

    @Test
    public void theOfflineAlertKeepsItsChoiceThroughBackAndRotation() throws Exception {
        startCloud();
        network(false);
        // Built through a controller rather than AppRun.show, so that the activity can be
        // recreated below.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        later(AppSettings.SPLASH_DELAY + AppSettings.CONNECT_DELAY);
        // Back is pressed on the dialog, and the offline alert must still be there afterwards, and
        // again after the activity is recreated.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppRun.idle(50);
        // String.valueOf turns a missing alert into "null", so the check fails instead of
        // throwing.
        assertTrue(String.valueOf(AppRun.alert()).contains(text(R.string.error_offline)));
        splash.recreate();
        AppRun.idle(50);
        assertTrue(String.valueOf(AppRun.alert()).contains(text(R.string.error_offline)));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertNull(AppRun.alert());
        later(AppSettings.CHECK_DELAY + AppSettings.CONNECT_DELAY);
        assertTrue(AppRun.alert().contains(text(R.string.error_offline)));
    }

    @Test
    public void reachabilityProbesOnEachConnectivityChangeAndReadinessFollows() throws Exception {
        // The cloud refuses requests from the start, so the splash ends on the server-unavailable
        // alert rather than the offline one.
        startCloud().setAvailable(false);
        List<String> seen = record("NOTIF_REACHABILITY_ONLINE", "NOTIF_REACHABILITY_OFFLINE", "NOTIF_REACHABILITY_SERVER_AVAILABLE");
        AppRun.show(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        later(AppSettings.SPLASH_DELAY + AppSettings.CONNECT_DELAY);
        assertTrue(AppRun.alert().contains(text(R.string.ERROR_MESG_SERVER_UNAVAILABLE)));

        cloud.setAvailable(true);        // the service is back, but only a connectivity change probes it again
        // Turning the network off sends the second probe, which is recorded as offline.
        network(false);
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        ServiceError[] failed = new ServiceError[1];
        // With the network down, the agent fails before the call returns. The code is read on the
        // next line with no wait, so the callback has already run.
        ExositeAgent.sharedInstance().resetPassword(AppRun.EMAIL, new ServiceAgentCallback() {
            @Override
            public void onFailure(Exception error) {
                failed[0] = (ServiceError) error;
            }
        });
        assertEquals(-66, failed[0].code);
        AppRun.idle(50);
        // After OK, the check runs again and, still without a network, shows the offline alert.
        assertTrue(AppRun.alert().contains(text(R.string.error_offline)));

        // When the network comes back, the next probe finds the service available and the app
        // moves on to the tabbed screen.
        network(true);
        AppRun.next(TabbedActivity.class);
        // One probe per connectivity change: online, offline, then online and server-available.
        // The first online probe brought no server-available broadcast because the cloud was
        // refusing requests then.
        assertEquals(Arrays.asList("NOTIF_REACHABILITY_ONLINE", "NOTIF_REACHABILITY_OFFLINE", "NOTIF_REACHABILITY_ONLINE",
                "NOTIF_REACHABILITY_SERVER_AVAILABLE"), seen);
    }

    @Test
    public void aRequestThatShowsTheHudHidesItWhenItEnds() throws Exception {
        startCloud();
        AppRun.launch();
        boolean[] ended = new boolean[1];
        // A GET to the reachability host, with a title and failure text for the HUD. Either
        // callback marks the request ended.
        NetworkManager.sharedInstance().sendStringRequest(Request.Method.GET, text(R.string.URL_REACHABILITY_HOST), null,
                "Checking", "Unable to check", true, false, false, null, 0, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                ended[0] = true;
            }

            @Override
            public void onFailure(Exception error) {
                ended[0] = true;
            }
        });
        assertTrue(AppRun.until(() -> ended[0]));
        // The HUD's dismissal can run after the callback, so the looper runs briefly before the
        // test checks that the latest dialog is a ProgressDialog that is no longer showing.
        AppRun.idle(50);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedAccountStageIsCheckedAgain() throws Exception {
        startCloud();
        AppRun.seedOwner(cloud);
        AppRun.remember(cloud.token(AppRun.EMAIL));
        // Only NOTIF_LOGIN is watched, because that stage is the point at which the cloud is
        // switched off.
        List<String> seen = record("NOTIF_LOGIN");
        AppRun.show(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.until(() -> !seen.isEmpty()));
        cloud.setAvailable(false);       // the account request, next after the token refresh, is refused
        // Waits until the cloud has refused at least one request, so the account stage has really
        // failed before the service returns.
        assertTrue(AppRun.until(() -> cloud.refused() > 0));
        cloud.setAvailable(true);
        // Reaching the tabbed screen with the account loaded shows that the failed stage was tried
        // again.
        AppRun.next(TabbedActivity.class);
        assertEquals(AppRun.EMAIL, AccountManager.sharedInstance().account.email);
    }

    @Test
    public void pauseStoresTheSetupAndResumeRunsReadinessAgain() throws Exception {
        startCloud();
        AppRun.seedOwner(cloud);
        AppRun.remember(cloud.token(AppRun.EMAIL));
        AppRun.launch();
        // Both tokens are kept to prove that resume renews them. The serial goes into the pending
        // setup that pause must store.
        String pushToken = SettingsManager.sharedInstance().getValue("device_token");
        String accessToken = SessionManager.sharedInstance().session.accessToken;
        String serial = AppRun.serial("ABCDEF654321");
        DCMManager.sharedInstance().pendingSetup.serialNumber = serial;

        // Android sends this level when the app's UI leaves the screen. The app responds by
        // clearing isReady, as the next line checks.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(AppManager.isReady);
        DCMManager.sharedInstance().pendingSetup = new PendingSetup();    // as if the process had been killed meanwhile
        AppRun.launch();
        // The serial is back only if pause stored it and the relaunch loaded it again.
        assertEquals(serial, DCMManager.sharedInstance().pendingSetup.serialNumber);
        assertNotEquals(pushToken, SettingsManager.sharedInstance().getValue("device_token"));
        assertNotEquals(accessToken, SessionManager.sharedInstance().session.accessToken);
    }

    /** The app's local broadcasts of the given actions, in the order sent. */
    private static List<String> record(String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The receiver appends each matching action to the returned list, which keeps growing
        // while the test reads it. Only local broadcasts reach it, not system ones.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }

    /** The phone's network goes down or comes back, and Android announces the change. */
    private static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network that is marked available in both cases. Only the detailed and coarse
        // states change between connected and disconnected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The shadow change alone is not noticed by the app. The app learns of it only from this
        // connectivity broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the receivers, and the probe they start, run before the test goes on.
        AppRun.idle(50);
    }

    /** Lets the app's timers run as if the given time had passed. */
    private static void later(long millis) {
        // idleFor runs every main-looper task scheduled within the span, in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(int id) {
        // Resolves a resource so the assertions match the app's own wording.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
