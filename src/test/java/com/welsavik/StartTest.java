/*
 * Checks how the app starts under Robolectric. The application object must be an AppController
 * with AppManager already initialized. The launcher SplashActivity must show a "Loading…" status,
 * and TabbedActivity must have five action-bar tabs and select the second after startSetup.
 * Pressing back on the splash must start nothing, and readiness is checked both with and without
 * startCloud. The tests rely on AppManager's static flags.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.welsavik.managers.AppManager;
import com.welsavik.views.SplashActivity;
import com.welsavik.views.TabbedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it: the application, the launcher, readiness, the tabs. */
public class StartTest extends AppTest {

    @Test
    public void applicationSplashAndTabsStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        assertTrue(AppManager.isInitialized);

        // setup() takes the activity through create, start, resume and visible, so the layout
        // holding lblStatus exists before it is read.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(((TextView) splash.findViewById(R.id.lblStatus)).getText().toString().startsWith("Loading"));

        TabbedActivity tabs = AppRun.show(TabbedActivity.class, new Intent());
        ActionBar bar = tabs.getActionBar();
        assertEquals(5, bar.getTabCount());
        assertEquals("Doors", bar.getTabAt(1).getText());
        AppManager.sharedInstance().startSetup();
        // The selection follows startSetup rather than happening inside it, so the test waits for
        // index 1 before checking that the pager shows the same page.
        AppRun.until(() -> bar.getSelectedNavigationIndex() == 1);
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.tab_pager)).getCurrentItem());
    }

    @Test
    public void backDuringTheSplashStartsNothing() {
        SplashActivity splash = AppRun.show(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        splash.onBackPressed();
        assertTrue(AppRun.until(splash::isFinishing));
        AppRun.destroy(splash);
        // Waiting after destroy gives any delayed start time to happen before the checks that
        // nothing started.
        AppRun.idle(2500);
        assertFalse(AppManager.isStarted);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void readinessCompletesAgainstTheCloudService() throws Exception {
        startCloud();
        AppRun.launch();
        assertTrue(AppManager.isReady);
        assertNull(AppRun.alert());
    }

    @Test
    public void readinessReportsTheServerUnavailable() {
        // startCloud is not called here, so readiness runs with no server and must end in an alert
        // that contains the server-unavailable message.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertTrue(AppRun.until(() -> AppRun.alert() != null));
        assertTrue(AppRun.alert().contains(RuntimeEnvironment.getApplication().getString(R.string.ERROR_MESG_SERVER_UNAVAILABLE)));
    }
}
