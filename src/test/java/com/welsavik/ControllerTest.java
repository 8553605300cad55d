/*
 * Drives the controller and door pages that rows of the Doors tab open, and checks both what they
 * show and what reaches the cloud server as recorded requests and stored values. Every test begins
 * with open, which starts the server, seeds the owner's controller, launches, signs in and sets
 * tabs and rid for the later helpers. The menu helper follows a page through its rebuild into edit
 * or view mode by watching AppController.currentContext, so tests must carry on with the instance
 * it returns. Request order is checked with index, which finds the first recorded request
 * containing a fragment.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsavik.views.DeviceEditActivity;
import com.welsavik.views.DoorEditActivity;
import com.welsavik.views.DoorsFragment;
import com.welsavik.views.TabbedActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The controller and door pages, opened from the Doors tab: view, edit and save, remove. */
public class ControllerTest extends AppTest {

    /**
     * Set by open; doorsTab brings it back to the front after a page has finished.
     */
    private TabbedActivity tabs;
    /**
     * RID returned by seedOwner, used to read server values and to build the request paths matched
     * by index.
     */
    private String rid;

    @Test
    public void controllerIsShownEditedAndSaved() throws Exception {
        // The serial is shown with a leading "#", and the timezone is read back from the server
        // rather than fixed in the test.
        DeviceEditActivity page = open(DeviceEditActivity.class, "Garage");
        assertTrue(AppRun.texts(content(page)).containsAll(Arrays.asList("Garage", "#" + AppRun.serial("ABCDEF123456"),
                String.valueOf(cloud.value(rid, "dcm.timezone")), AppRun.EMAIL, "Online", "HomeNet", "-55dB", "Left Door", "Right Door")));

        // Edit mode rebuilds the page, so the fields must be looked up on the returned instance,
        // not on the old one.
        page = menu(page, R.id.action_edit);
        // Fields are picked by their order in the view tree: the first EditText takes the name,
        // the second the zip code, as the later assertions confirm.
        views(page, EditText.class).get(0).setText("Shed");
        views(page, EditText.class).get(1).setText("12345");
        Spinner zones = views(page, Spinner.class).get(0);
        // If no entry equals America/Denver, the selection stays as it was and the timezone
        // assertions below fail.
        for (int i = 0; i < zones.getCount(); i++) {
            if (zones.getItemAtPosition(i).equals("America/Denver")) zones.setSelection(i);
        }
        // Saving rebuilds the page into view mode, so the texts are read from the new instance.
        page = menu(page, R.id.action_save);

        assertTrue(AppRun.texts(content(page)).containsAll(Arrays.asList("Shed", "12345", "America/Denver")));
        assertEquals("12345", cloud.value(rid, "dcm.zip_code"));
        assertEquals("America/Denver", cloud.value(rid, "dcm.timezone"));
        // The name reaches the server as its own PUT of the device description, while zip code and
        // timezone are checked as stored values.
        assertTrue(index("PUT /api/portals/v1/devices/" + rid + " {\"info\":{\"description\":{\"name\":\"Shed\"}}}") >= 0);

        // A door row on the controller page opens the door page.
        click(page, "Left Door");   // a door row of the controller page opens the door page (C-15)
        DoorEditActivity door = AppRun.next(DoorEditActivity.class);
        // The door page fills its views after it starts, so its name is polled for.
        assertTrue(AppRun.until(() -> AppRun.texts(content(door)).contains("Left Door")));
    }

    @Test
    public void invalidZipCodeIsRefused() throws Exception {
        DeviceEditActivity page = menu(open(DeviceEditActivity.class, "Garage"), R.id.action_edit);
        views(page, EditText.class).get(1).setText("1234");
        // Clicked directly rather than through menu: a refused save keeps the same page, and menu
        // would wait for a rebuild that never comes.
        shadowOf(page).clickMenuItem(R.id.action_save);
        AppRun.idle(200);

        assertTrue(AppRun.texts(content(page)).contains(page.getString(R.string.zipcode_validation_error)));
        // Nothing was written, so the server still holds no zip code.
        assertNull(cloud.value(rid, "dcm.zip_code"));
    }

    @Test
    public void controllerIsRemoved() throws Exception {
        DeviceEditActivity page = open(DeviceEditActivity.class, "Garage");
        click(page, "Remove Controller");
        // Confirms the removal alert; the page finishes only after this.
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.until(page::isFinishing));

        // The trailing space stops the pattern from matching a longer path, such as a door's share
        // path ending in "/2".
        int share = index("DELETE /v1/device/" + rid + " ");
        int deactivate = index("{\"alias\":\"dcm.command\"},\"0\"");
        int delete = index("DELETE /api/portals/v1/devices/" + rid + " ");
        // Checks the order share delete, then the write of "0" to dcm.command, then device delete;
        // since a missing request gives -1, the first test and the chained comparisons fail for
        // any of the three missing.
        assertTrue(share >= 0 && share < deactivate && deactivate < delete);
        assertTrue(cloud.deviceRids(AppRun.EMAIL).isEmpty());
        // doorsTab resumes the tabs first, so the Doors list is read after the removal.
        assertFalse(doorsTab().toString().contains("Garage"));
    }

    @Test
    public void doorIsShownEditedAndSaved() throws Exception {
        DoorEditActivity page = open(DoorEditActivity.class, "Left Door");
        assertTrue(AppRun.texts(content(page)).containsAll(Arrays.asList("Left Door", "-60dB", "Connected", "Closed")));

        page = menu(page, R.id.action_edit);
        views(page, EditText.class).get(0).setText("Bob's \"Front\" Door");     // quotes reach the server as typed
        // Position 2 is expected to be stored as icon 3, the list offering icons 1 to 4 in order.
        views(page, Spinner.class).get(0).setSelection(2);
        page = menu(page, R.id.action_save);

        assertTrue(AppRun.texts(content(page)).contains("Bob's \"Front\" Door"));
        // Quotes and the apostrophe reach the server unchanged, so the value the app sends keeps
        // them intact.
        assertEquals("Bob's \"Front\" Door", cloud.value(rid, "dps1.name"));
        assertEquals(3, cloud.value(rid, "dps1.icon"));
    }

    @Test
    public void aDoorNameNotSavedStaysInEditToBeSavedAgain() throws Exception {
        DoorEditActivity page = menu(open(DoorEditActivity.class, "Left Door"), R.id.action_edit);
        views(page, EditText.class).get(0).setText("Front Door");
        // With the server unavailable, the save fails and shows an alert; after it is confirmed,
        // the same edit page must still be the current one.
        cloud.setAvailable(false);
        shadowOf(page).clickMenuItem(R.id.action_save);
        assertTrue(AppRun.until(() -> AppRun.alert() != null));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        AppRun.idle(300);
        assertEquals(page, AppController.currentContext);

        cloud.setAvailable(true);
        // The retry goes through menu, which now does see the rebuild into view mode.
        page = menu(page, R.id.action_save);
        assertTrue(AppRun.texts(content(page)).contains("Front Door"));
        assertEquals("Front Door", cloud.value(rid, "dps1.name"));
    }

    @Test
    public void iconOutsideOneToFourIsNotWritten() throws Exception {
        DoorEditActivity page = menu(open(DoorEditActivity.class, "Left Door"), R.id.action_edit);
        // The icon list offers 1 to 4 only, so the value outside it is put in the form's model directly.
        page.getModel().setValue("doorIcon", 5);
        // The rebuilt page is not needed; only the server's values are checked.
        menu(page, R.id.action_save);

        // history lists every value dps1.icon has held; a list holding only the seeded 1 shows
        // that 5 was never written.
        assertEquals(Arrays.asList((Object) 1), cloud.history(rid, "dps1.icon"));
    }

    @Test
    public void doorIsRemoved() throws Exception {
        DoorEditActivity page = open(DoorEditActivity.class, "Right Door");
        click(page, "Remove Door");
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.until(page::isFinishing));

        // The door's share path ends in the door number, 2 for Right Door, and the space keeps the
        // pattern from matching a longer path.
        int share = index("DELETE /v1/device/" + rid + "/2 ");
        // The closing bracket limits the match to an empty name written to dps2.name.
        int clear = index("{\"alias\":\"dps2.name\"},\"\"]");
        int unpair = index("{\"alias\":\"dcm.command\"},\"4\"");
        assertTrue(share >= 0 && share < clear && clear < unpair);
        assertEquals("1", cloud.value(rid, "dcm.command_param"));
        List<String> rows = doorsTab();
        assertTrue(rows.toString().contains("Left Door"));
        assertFalse(rows.toString().contains("Right Door"));
    }

    /** Seeds the owner's controller, signs in through the More tab and opens a row of the Doors tab. */
    private <T extends Activity> T open(Class<T> type, String row) throws Exception {
        // Every test calls this first; AppTest stops the server after the test.
        startCloud();
        rid = AppRun.seedOwner(cloud);
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        AppRun.clickRow(AppRun.list(tabs, DoorsFragment.class), row);
        T page = AppRun.next(type);
        // The result of the wait is ignored; if the row never shows, the caller's own assertions
        // fail.
        AppRun.until(() -> AppRun.texts(content(page)).contains(row));
        return page;
    }

    /** The rows of the Doors tab once the tabs are in front again. */
    private List<String> doorsTab() {
        // The page above has finished, so the tabs resume before their list is read through its
        // adapter.
        AppRun.backTo(tabs);
        return AppRun.rows(AppRun.list(tabs, DoorsFragment.class));
    }

    /** Picks a menu action; the page rebuilds itself for the other mode, and the rebuilt page is returned. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T menu(T page, int action) {
        shadowOf(page).clickMenuItem(action);
        // Waits for currentContext to be a different instance of the same class, because the page
        // recreates itself on each mode change and the old instance would otherwise still match.
        assertTrue(AppRun.until(() -> AppController.currentContext != page && page.getClass().isInstance(AppController.currentContext)));
        // The extra idle lets the rebuilt page fill its views before callers read them.
        AppRun.idle(200);
        return (T) AppController.currentContext;
    }

    /**
     * Position of the first recorded request containing the part, or -1, so comparing two
     * positions shows which request came first.
     */
    private int index(String part) {
        List<String> requests = cloud.requests();
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).contains(part)) return i;
        }
        return -1;
    }

    /**
     * The content root leaves out window decor such as the action bar, so only the page's own
     * views are searched.
     */
    private static View content(Activity page) {
        return page.findViewById(android.R.id.content);
    }

    /** Clicks the view showing the text, or the nearest of its parents that takes clicks. */
    private static void click(Activity page, String text) {
        for (TextView view : views(page, TextView.class)) {
            if (!view.getText().toString().equals(text)) continue;
            // Climbs from the label to the first ancestor that has a click listener, since a row's
            // text view often has none of its own.
            View target = view;
            while (!target.hasOnClickListeners()) target = (View) target.getParent();
            target.performClick();
            AppRun.idle(50);
            return;
        }
        throw new AssertionError("no \"" + text + "\" in " + AppRun.texts(content(page)));
    }

    /**
     * Depth-first over the content root, hidden views included, unlike AppRun.texts; this stable
     * order is why tests can pick fields by index.
     */
    private static <T extends View> List<T> views(Activity page, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(content(page), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
