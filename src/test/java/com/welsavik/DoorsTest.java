/*
 * Tests the door features end to end: the Home tab's pager of door pages, the open command, the
 * door history screen, the Doors tab's list, and push messages. Each test seeds the cloud server,
 * launches the app and usually signs in, keeping the tabs activity so that tab and door can find
 * fragments by the tags a FragmentPagerAdapter gives them. Pushes go through push, which
 * broadcasts a GCM intent, takes the service its receiver started and runs GcmIntentService on
 * that intent on the test thread, then idles so the page is redrawn before assertions read it.
 * doorPush builds a push's extras apart from delivery, so a test can alter one of them first.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorribex.notifications.GcmIntentService;
import com.lorribex.notifications.NotificationManager;
import com.welsavik.views.DeviceEditActivity;
import com.welsavik.views.DoorEditActivity;
import com.welsavik.views.DoorHistoryActivity;
import com.welsavik.views.TabbedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The door jobs: the Home tab's door pages, opening a door, its history, the Doors tab, push messages. */
public class DoorsTest extends AppTest {

    /**
     * Set by each test after launch; tab and door read fragments through it.
     */
    private TabbedActivity tabs;

    @Test
    public void homePagesEachDoorWithItsState() throws Exception {
        AppRun.seedOwner(startCloud());
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        // One pager page for each named door: the seeded Left Door and Right Door.
        assertEquals(2, ((ViewPager) tab(0).getView().findViewById(R.id.pager)).getAdapter().getCount());
        List<String> texts = AppRun.texts(door(0));
        // Texts are in view-tree order: the controller, the door, the last-change time at index 3
        // and then state, command and history labels; index 2 is not checked.
        assertEquals("Garage", texts.get(0));
        assertEquals("Left Door", texts.get(1));
        // Three-letter day and month, a two-digit day, then "@" and a time, as in "Mon Jan 05 @
        // 10:30".
        assertTrue(texts.get(3).matches("\\w{3} \\w{3} \\d\\d @ .+"));
        assertEquals(Arrays.asList("Closed", "Push to Open", "History"), texts.subList(4, 7));
        assertEquals(R.drawable.door_closed_1, drawable(door(0), R.id.imgDoorIcon));
        assertEquals(R.drawable.icon_battery_3_green, drawable(door(0), R.id.imgBatteryIndicator));
        // One radio button per door page serves as the pager's indicator; moving the pager must
        // check the matching button.
        RadioGroup dots = (RadioGroup) tab(0).getView().findViewById(R.id.radiogroup);
        assertEquals(2, dots.getChildCount());
        ((ViewPager) tab(0).getView().findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
        assertEquals("Right Door", AppRun.texts(door(1)).get(1));
    }

    @Test
    public void homeTellsWhyNoDoorIsShown() throws Exception {
        startCloud().addUser(AppRun.EMAIL, AppRun.PASSWORD, "Owner");
        tabs = AppRun.launch();
        // Before any sign-in, the Home tab shows its not-logged-in layout.
        assertEquals(View.VISIBLE, tab(0).getView().findViewById(R.id.layNotLoggedIn).getVisibility());
        AppRun.signIn(tabs, AppRun.EMAIL);
        assertEquals(View.VISIBLE, tab(0).getView().findViewById(R.id.layNoDevice).getVisibility());
        // A controller with no named doors is added while the user is signed in; it is picked up
        // after a logout through the More tab's row at tab 4 and a new sign-in.
        cloud.addController(AppRun.EMAIL, AppRun.serial("ABCDEF123456"), "Garage", true);
        AppRun.clickRow(((ListFragment) tab(4)).getListView(), "Logout");
        assertTrue(AppRun.until(() -> tab(0).getView().findViewById(R.id.layNotLoggedIn).getVisibility() == View.VISIBLE));
        AppRun.signIn(tabs, AppRun.EMAIL);
        // A controller without named doors gives the no-door layout, not the no-device one.
        assertEquals(View.VISIBLE, tab(0).getView().findViewById(R.id.layNoDoor).getVisibility());
    }

    @Test
    public void openMyDoorFromItsPage() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        door(0).findViewById(R.id.btnCommand).performClick();
        // The pending label shows at once after the press, before the server has answered.
        assertEquals("Requesting Open", label(door(0), R.id.lblDoorStatus));
        // Polls the server until dps1.door_status reaches 1 after the command; the desired status
        // and the user who asked are checked next.
        assertTrue(AppRun.until(() -> Integer.valueOf(1).equals(cloud.value(rid, "dps1.door_status"))));
        assertEquals(1, cloud.value(rid, "dps1.desired_status"));
        assertEquals(AppRun.EMAIL, cloud.value(rid, "dps1.desired_status_user"));
        pushDoor(rid, 1, 1, 0);
        // The Open label and the Push to Close command are checked after the push has been
        // delivered.
        assertEquals("Open", label(door(0), R.id.lblDoorStatus));
        assertEquals("Push to Close", label(door(0), R.id.btnCommand));
    }

    @Test
    public void aCommandNotSentLeavesTheDoorAsItWas() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        cloud.setAvailable(false);
        door(0).findViewById(R.id.btnCommand).performClick();
        assertTrue(AppRun.until(() -> AppRun.alert() != null));
        // A failed command leaves the state label and the command label as they were.
        assertEquals("Closed", label(door(0), R.id.lblDoorStatus));
        assertEquals("Push to Open", label(door(0), R.id.btnCommand));
        AppRun.pressAlert(android.app.AlertDialog.BUTTON_POSITIVE);

        cloud.setAvailable(true);
        // Clears the active network and sends the connectivity broadcast so the app sees it is
        // offline; with the server available again, the refusal comes from the offline check.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle(50);
        door(0).findViewById(R.id.btnCommand).performClick();
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Unable to control door because you are offline.")));
        // No command was written while offline.
        assertNull(cloud.value(rid, "dps1.desired_status"));
    }

    @Test
    public void controllerOfflineOrDoorFaultOffersNoCommand() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        // A push with door status 4 and dcm status 0 is expected to show Controller Offline and
        // make the command button INVISIBLE, which keeps its space in the layout.
        pushDoor(rid, 4, 0, 0);
        assertEquals("Controller Offline", label(door(0), R.id.lblDoorStatus));
        assertEquals(View.INVISIBLE, door(0).findViewById(R.id.btnCommand).getVisibility());
        // Tapping the icon while no command is offered must not write anything either; the null
        // desired status at the end covers this tap too.
        door(0).findViewById(R.id.imgDoorIcon).performClick();
        // The same door status with dcm status 1 and fault 1 is expected to show UL Lockout and
        // offer Operate Manually, whose press writes no desired status.
        pushDoor(rid, 4, 1, 1);
        assertEquals("UL Lockout", label(door(0), R.id.lblDoorStatus));
        assertEquals("Operate Manually", label(door(0), R.id.btnCommand));
        door(0).findViewById(R.id.btnCommand).performClick();
        AppRun.idle(300);
        assertNull(cloud.value(rid, "dps1.desired_status"));
    }

    @Test
    public void aPushWithoutItsTimestampStillRedrawsTheDoor() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        Intent push = doorPush(rid, 1, 1, 0);
        // Without its timestamp extra, the push must still update the page.
        push.removeExtra("door_status_ts");
        push(push);
        assertEquals("Open", label(door(0), R.id.lblDoorStatus));
    }

    @Test
    public void aTimeoutStaysShownWhenTheDoorThenSettles() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        // Door status 6 shows Timeout Closing; a later push of status 4 with the controller online
        // keeps that label while the button goes back to Push to Open.
        pushDoor(rid, 6, 1, 0);
        assertEquals("Timeout Closing", label(door(0), R.id.lblDoorStatus));
        pushDoor(rid, 4, 1, 0);
        assertEquals("Timeout Closing", label(door(0), R.id.lblDoorStatus));
        assertEquals("Push to Open", label(door(0), R.id.btnCommand));
    }

    @Test
    public void doorHistoryListsStatesAndWhoOperated() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        // A third named door adds a pager page that has no history on the server.
        cloud.set(rid, "dps3.name", "Side Door");
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        door(0).findViewById(R.id.btnCommand).performClick();
        assertTrue(AppRun.until(() -> Integer.valueOf(1).equals(cloud.value(rid, "dps1.door_status"))));
        door(0).findViewById(R.id.btnHistory).performClick();
        DoorHistoryActivity history = AppRun.next(DoorHistoryActivity.class);
        assertTrue(AppRun.until(() -> history.getListAdapter().getCount() > 0));
        List<String> rows = AppRun.rows(history.getListView());
        // Newest first: Open, then Opening, then Closed; only the two rows after the command end
        // with the user's email.
        assertEquals(rows.toString(), 3, rows.size());
        // Month/day and a time with an optional AM or PM, so either clock format passes.
        assertTrue(rows.get(0), rows.get(0).matches("\\d\\d/\\d\\d \\S+( [AP]M)? Open " + AppRun.EMAIL));
        assertTrue(rows.get(1), rows.get(1).endsWith(" Opening " + AppRun.EMAIL));
        assertTrue(rows.get(2), rows.get(2).endsWith(" Closed"));

        ((ViewPager) tab(0).getView().findViewById(R.id.pager)).setCurrentItem(2);
        // Page 2 exists only once the pager has moved to it; its history screen reports that no
        // history was found.
        door(2).findViewById(R.id.btnHistory).performClick();
        AppRun.next(DoorHistoryActivity.class);
        assertTrue(AppRun.until(() -> AppRun.alert() != null && AppRun.alert().contains("No history found for this door")));
    }

    @Test
    public void doorsTabListsControllersDoorsSharesAndHelp() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        cloud.set(rid, "dps3.name", "Side Door");
        // Serials are built from stems so that they pass the app's check character.
        String shed = AppRun.serial("ABCDEF654321");
        cloud.addController(AppRun.EMAIL, shed, "Shed", false, "Shed Door");
        String barn = AppRun.serial("ABCDEF777777");
        // Barn is added online and then deactivated, and it appears as inactive with no door rows.
        cloud.deactivate(cloud.addController(AppRun.EMAIL, barn, "Barn", true));
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        ListView list = ((ListFragment) tab(1)).getListView();
        // Each row's texts are joined by spaces, so a section header reads as its label followed
        // by its ADD button. Shed, added offline, is marked offline, and Side Door is marked
        // inactive.
        assertEquals(Arrays.asList("MY DOOR CONTROLLERS ADD", "Garage #" + AppRun.serial("ABCDEF123456"), "Left Door",
                "Right Door", "Side Door - inactive", "Shed - offline #" + shed, "Shed Door", "Barn - inactive #" + barn,
                "AVAILABLE SHARES", "You do not have any available shares.", "UNAVAILABLE SHARES",
                "You do not have any unavailable shares.", "HELP", "View Installation Tutorial"), AppRun.rows(list));
        // Clicking a row here only starts an activity; nextStarted reads the started intent
        // without showing the screen.
        AppRun.clickRow(list, "Garage");
        assertEquals(DeviceEditActivity.class.getName(), nextStarted());
        AppRun.clickRow(list, "Right Door");
        assertEquals(DoorEditActivity.class.getName(), nextStarted());
    }

    @Test
    public void pushNotifiesAndRedrawsTheDoor() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        String shed = cloud.addController(AppRun.EMAIL, AppRun.serial("ABCDEF654321"), "Shed", true, "Shed Door");
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        // Expected token: "A:", the brand key string, a colon, then the GCM device token.
        String token = "A:" + RuntimeEnvironment.getApplication().getString(R.string.BRAND_KEY) + ":"
                + NotificationManager.sharedInstance().deviceToken;
        // The token must be written to every controller of the user, so both controllers are
        // checked.
        assertTrue(AppRun.until(() -> token.equals(cloud.value(rid, "dcm.mobile_device_token"))
                && token.equals(cloud.value(shed, "dcm.mobile_device_token"))));

        pushDoor(rid, 1, 1, 0);
        List<Notification> shown = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The notification takes its title and text from the push's title and message extras.
        assertEquals("Garage", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Left Door is Open", shadowOf(shown.get(0)).getContentText());
        assertEquals("Open", label(door(0), R.id.lblDoorStatus));
    }

    @Test
    public void aMissingPushTokenIsNotWritten() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        tabs = AppRun.launch();
        // Cleared before sign-in, so the sign-in's writes run without a token.
        NotificationManager.sharedInstance().deviceToken = null;    // as a failed GCM registration leaves it
        AppRun.signIn(tabs, AppRun.EMAIL);
        // app.version comes from the same sign-in writes, so its arrival marks the point where a
        // token would have been written; the extra idle allows for any later write.
        assertTrue(AppRun.until(() -> cloud.value(rid, "app.version") != null));
        AppRun.idle(300);
        assertNull(cloud.value(rid, "dcm.mobile_device_token"));
    }

    /** Delivers a door push as Android does: the c2dm RECEIVE broadcast, then the service its receiver starts. */
    private void pushDoor(String rid, int doorStatus, int dcmStatus, int fault) {
        push(doorPush(rid, doorStatus, dcmStatus, fault));
    }

    private Intent doorPush(String rid, int doorStatus, int dcmStatus, int fault) {
        // The RECEIVE action with the package as category is what a GCM receiver takes; the extras
        // are strings, as GCM delivers them, and door_status_ts is in seconds with a fraction.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.welsavik")
                .putExtra("title", "Garage").putExtra("message", "Left Door is " + (doorStatus == 1 ? "Open" : "Closed"))
                .putExtra("device", rid).putExtra("door", "1").putExtra("door_status", "" + doorStatus)
                .putExtra("link_status", "3").putExtra("fault", "" + fault).putExtra("dcm_status", "" + dcmStatus)
                .putExtra("door_status_ts", "" + System.currentTimeMillis() / 1000.0);
    }

    /** Delivers a push as GCM does: to the app's receiver, which starts its intent service. */
    private void push(Intent intent) {
        // The broadcast reaches the receiver only once the looper runs, so the idle must come
        // before the started service is read.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        AppRun.idle(50);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the intent service's work on the test thread and then destroys it; the following
        // idle lets the UI updates it posted run.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent().destroy();
        AppRun.idle(50);
    }

    private Fragment tab(int position) {
        // Tag format of a FragmentPagerAdapter, so position must equal the tab's index in the tab
        // pager.
        return tabs.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_pager + ":" + position);
    }

    /** The view of the Home tab's door page at position. */
    private View door(int position) {
        // Door pages are child fragments of the Home tab, tagged by the inner pager's id, and they
        // exist only once the pager has created them, which is why page 2 is reached by moving the
        // pager first.
        return tab(0).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static String label(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int drawable(View page, int id) {
        // Compares the resource id that Robolectric records the drawable as loaded from.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String nextStarted() {
        // Consumes the next started intent, so successive calls see successive starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
