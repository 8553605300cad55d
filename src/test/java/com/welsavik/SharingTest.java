/*
 * Exercises sharing between an owner and an invitee under Robolectric against a local cloud and
 * its sharing API. seed and seedWithBob create the users and the Garage and set rid. share then
 * creates invites directly over HTTP through call, and it needs rid to build its door entries. The
 * tests sign in, read the Users, Doors and Home tabs through usersTab, doorsTab and homePages, and
 * drive InviteAddActivity through form, answer, pickDate and error. Every schedule window is built
 * from the system clock and the default zone at run time, so a share is open or closed relative to
 * when the test runs.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.github.dkharrat.nexusdialog.FormModel;
import com.welsavik.views.DoorControlLimitedFragment;
import com.welsavik.views.DoorsFragment;
import com.welsavik.views.HomeFragment;
import com.welsavik.views.InviteAddActivity;
import com.welsavik.views.MoreFragment;
import com.welsavik.views.TabbedActivity;
import com.welsavik.views.UsersFragment;
import com.welsavik.views.forms.CheckBoxSetController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Sharing: the owner's Users tab and share form, the invitee's Doors and Home tabs, against the stand-in sharing API. */
public class SharingTest extends AppTest {

    /**
     * The second user, and the default invitee of share.
     */
    private static final String BOB = "bob@example.com";
    /**
     * The window runs from yesterday 00:00 to tomorrow 23:59, so a share made with it is open
     * whenever the test runs.
     */
    private static final String ALL_DAYS = "'date':'" + LocalDate.now().minusDays(1) + "','startTime':'00:00','endDate':'"
            + LocalDate.now().plusDays(1) + "','endTime':'23:59'";

    /**
     * Set by seed; share writes it into every door entry it builds.
     */
    private String rid;

    // ---------------------------------------------------------------------------------------------
    // The owner
    // ---------------------------------------------------------------------------------------------

    @Test
    public void usersTabListsSharesBySectionAndItsSwitchesPostTheChangeUpToTheLimit() throws Exception {
        seedWithBob();
        // Doors 1 and 2 of the Garage, shared in full and already accepted by Bob.
        share("Family", true, ALL_DAYS, "accept", 1, 2);
        share("Dog walker", false, ALL_DAYS, "accept", 1);
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        ListView users = usersTab(tabs, "Dog walker");
        // Rows come in this order: the add row, the full section, then the limited section headed
        // by its disable-all switch.
        assertEquals(Arrays.asList("Add shared access", "FULL ACCESS SHARES", BOB + " Family", "LIMITED ACCESS SHARES",
                "Disable All Limited Access Shares", BOB + " Dog walker"), AppRun.rows(users));

        AppRun.switchOf(users, "Family").performClick();
        assertTrue(AppRun.until(() -> "Shared access disabled successfully.".equals(ShadowToast.getTextOfLatestToast())));
        // The switch sets the share's stored schedule status to "paused".
        assertEquals("paused", status("Family"));
        AppRun.switchOf(users, "Disable All Limited Access Shares").performClick();
        assertTrue(AppRun.until(() -> "All shared access disabled successfully.".equals(ShadowToast.getTextOfLatestToast())));
        // Disabling all limited shares is stored as the owner's sharesAllowed flag, read back from
        // the owner endpoint.
        assertFalse(call(AppRun.EMAIL, "GET", "owner", null).get("sharesAllowed").getAsBoolean());

        // With Family, Dog walker and Share 3 to Share 10 there are ten shares, after which the
        // add row is no longer offered.
        for (int i = 3; i <= 10; i++) share("Share " + i, false, ALL_DAYS, null, 2);   // max_shares (C-25)
        assertFalse(AppRun.rows(usersTab(tabs, "Share 10")).contains("Add shared access"));
    }

    @Test
    public void addFullShareSharesEveryDoorOfTheLocationWithDoorsAndTheUsersTabShowsIt() throws Exception {
        seed();
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        AppRun.clickRow(usersTab(tabs, "Add shared access"), "Add shared access");
        InviteAddActivity form = form();
        AppRun.fill(form, "inviteName", "Family");
        AppRun.fill(form, "inviteeName", "Bob");
        AppRun.fill(form, "inviteeEmail", BOB);
        AppRun.save(form);
        assertTrue(AppRun.until(form::isFinishing));
        assertEquals("Shared access created successfully", ShadowToast.getTextOfLatestToast());
        // The form asked for no doors, yet the saved full share holds both doors of the seeded
        // Garage.
        JsonObject made = cloud.invites().get(0);
        assertTrue(made.getAsJsonObject("schedule").get("shareUserPortal").getAsBoolean());
        assertEquals(2, made.getAsJsonArray("doors").size());
        assertEquals(BOB, made.getAsJsonObject("to").get("email").getAsString());
        // A share Bob has not answered is listed as PENDING.
        assertTrue(AppRun.rows(usersTab(tabs, "Family")).contains(BOB + " Family PENDING"));
    }

    @Test
    public void addLimitedShareSavesItsScheduleAndDoorsAndTheUsersTabShowsIt() throws Exception {
        seedWithBob();
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        AppRun.clickRow(usersTab(tabs, "Add shared access"), "Add shared access");
        InviteAddActivity form = form();
        AppRun.fill(form, "inviteName", "Dog walker");
        AppRun.fill(form, "inviteeName", "Bob");
        AppRun.fill(form, "inviteeEmail", BOB);
        AppRun.fill(form, "accessType", 1);             // Recurring
        AppRun.fill(form, "repeat", 2);                 // Weekly
        String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);    // the share is open now
        AppRun.fill(form, "daysOfWeek", today);
        pickDate(form, "repeatEndDate", LocalDate.now().plusMonths(2));
        AppRun.fill(form, "doors", "Garage : Left Door");
        AppRun.save(form);
        assertTrue(AppRun.until(form::isFinishing));
        JsonObject made = cloud.invites().get(0);
        JsonObject schedule = made.getAsJsonObject("schedule");
        assertFalse(schedule.get("shareUserPortal").getAsBoolean());
        assertEquals("weekly", schedule.get("repeatFreq").getAsString());
        // The stored day is the first three letters of the weekday, lowercased, so "Monday" is
        // saved as ["mon"].
        assertEquals("[\"" + today.substring(0, 3).toLowerCase() + "\"]", schedule.get("repeatDays").toString());
        assertEquals(LocalDate.now().plusMonths(2).toString(), schedule.get("repeatEnd").getAsString());
        // A limited share stores each door with the controller's rid and name and the door's
        // number and name.
        assertEquals("[{\"rid\":\"" + rid + "\",\"door\":1,\"dcm_name\":\"Garage\",\"door_name\":\"Left Door\"}]",
                made.getAsJsonArray("doors").toString());
        assertTrue(AppRun.rows(usersTab(tabs, "Dog walker")).contains(BOB + " Dog walker PENDING"));

        // Bob accepts through the API so that, once signed in, he sees the share as his own.
        call(BOB, "POST", "invite/" + made.get("lid").getAsInt(), "{'action':'accept'}");
        // Logging out and waiting for the Login row lets Bob sign in on the same activity.
        AppRun.clickRow(AppRun.tabList(tabs, 4, MoreFragment.class, "Logout"), "Logout");
        AppRun.tabList(tabs, 4, MoreFragment.class, "Login");
        AppRun.signIn(tabs, BOB);
        // Bob's only Home page is the shared door, and its texts are joined for the failure
        // message.
        String shown = String.join("|", AppRun.texts(homePages(tabs, 1).get(0).getView()));
        assertTrue(shown, shown.contains("every week on "));
    }

    @Test
    public void shareFormRefusesBadFields() throws Exception {
        seed();
        // A second controller lets the doors field be given doors on two controllers.
        cloud.addController(AppRun.EMAIL, AppRun.serial("ABCDEF654321"), "Shed", true, "Back Door");
        cloud.addUser("carol@example.com", AppRun.PASSWORD, "Carol");
        // Carol already holds a full share, so inviting her again is refused later.
        share("Family", true, ALL_DAYS, null, 1, 2, "carol@example.com");
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        // Waiting for the Family row means the shares have loaded before the form opens.
        AppRun.clickRow(usersTab(tabs, "Family"), "Add shared access");
        InviteAddActivity form = form();
        // Saving the empty form reports every required field at once.
        AppRun.save(form);
        assertEquals("Invite Name is required", error(form, "inviteName"));
        assertEquals("Invitee Name is required", error(form, "inviteeName"));
        assertEquals("Invitee Email is required", error(form, "inviteeEmail"));

        // The name check ignores case: "family" clashes with the existing "Family".
        AppRun.fill(form, "inviteName", "family");
        AppRun.fill(form, "inviteeEmail", "not-an-email");
        AppRun.save(form);
        assertEquals("An invite with this name already exists.", error(form, "inviteName"));
        assertEquals("Invalid email address", error(form, "inviteeEmail"));

        AppRun.fill(form, "inviteeEmail", AppRun.EMAIL);
        AppRun.save(form);
        assertEquals("You cannot invite yourself.", error(form, "inviteeEmail"));

        AppRun.fill(form, "inviteeEmail", "carol@example.com");
        AppRun.fill(form, "accessType", 1);             // Recurring
        AppRun.fill(form, "repeat", 2);                 // Weekly, no day
        AppRun.fill(form, "doors", "Garage : Left Door");
        AppRun.fill(form, "doors", "Shed : Back Door");
        AppRun.save(form);
        // Four fields are wrong at once, and each shows its own error.
        assertEquals("This user already has full access.", error(form, "inviteeEmail"));
        assertEquals("Select at least one day of the week.", error(form, "daysOfWeek"));
        assertEquals("All doors must be on the same door controller.", error(form, "doors"));
        // None of the refused saves reached the cloud, so only Carol's share exists.
        assertEquals(1, cloud.invites().size());
    }

    @Test
    public void checkBoxSetWithItsOwnValuesShowsTheStoredOnesChecked() {
        // the share form's only check-box set uses its labels as values, so this one is built here
        CheckBoxSetController days = new CheckBoxSetController(RuntimeEnvironment.getApplication(), "days", "", false,
                Arrays.asList("Mon", "Tue"), new LinkedHashSet<>(Arrays.asList(1, 2)));
        days.setModel(new FormModel());
        // The stored set holds 2, so only the second box, labelled "Tue", should be checked.
        days.getModel().setValue("days", new HashSet<Object>(Arrays.asList(2)));
        ViewGroup boxes = (ViewGroup) days.getView().findViewById(R.id.form_checkbox_container);
        assertFalse(((CheckBox) boxes.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) boxes.getChildAt(1)).isChecked());
    }

    @Test
    public void sentShareOpensInViewModeAndRemoveSharedAccessDeletesIt() throws Exception {
        seed();
        share("Dog walker", false, ALL_DAYS, null, 1);
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        AppRun.clickRow(usersTab(tabs, "Dog walker"), "Dog walker");
        InviteAddActivity form = form();
        // An existing share opens with this title and shows its stored values instead of an empty
        // form.
        assertEquals("Shared Access", form.getTitle());
        assertTrue(AppRun.texts(form.getWindow().getDecorView()).containsAll(Arrays.asList("Dog walker", "Garage - Left Door")));
        AppRun.pressElement(form, "deleteButton");
        // Removal asks for confirmation before deleting.
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.until(form::isFinishing));
        assertTrue(cloud.invites().isEmpty());
        ListView users = usersTab(tabs, "Add shared access");
        // The list refreshes after the delete, so the test waits until only the add row is left.
        assertTrue(AppRun.until(() -> AppRun.rows(users).equals(Arrays.asList("Add shared access"))));
    }

    // ---------------------------------------------------------------------------------------------
    // The invitee
    // ---------------------------------------------------------------------------------------------

    @Test
    public void inviteeAcceptsDeclinesAndRemovesReceivedSharesOnTheDoorsTab() throws Exception {
        seedWithBob();
        share("Cleaner", false, ALL_DAYS, null, 2);
        share("Dog walker", false, ALL_DAYS, null, 1);
        share("Painter", false, ALL_DAYS, null, 2);
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), BOB);
        // Bob's unanswered invites appear under this section.
        AppRun.clickRow(doorsTab(tabs, "PENDING INVITES"), "Dog walker");
        answer("acceptButton", false);
        assertEquals("Shared access accepted successfully", ShadowToast.getTextOfLatestToast());
        // An accepted share's row reads as the owner's name followed by the share's name.
        AppRun.clickRow(doorsTab(tabs, "Owner Dog walker"), "Cleaner");
        // Declining asks for confirmation; accepting did not.
        answer("declineButton", true);
        assertEquals("accepted", status("Dog walker"));
        // A declined share is stored as "canceled".
        assertEquals("canceled", status("Cleaner"));
        String rows = String.join("|", AppRun.rows(doorsTab(tabs, "Owner Cleaner")));
        // Pending invites come first; accepted shares sit under AVAILABLE SHARES and declined ones
        // under UNAVAILABLE SHARES.
        assertTrue(rows, rows.startsWith("PENDING INVITES|Owner Painter|MY DOOR CONTROLLERS"));
        assertTrue(rows, rows.endsWith("AVAILABLE SHARES|Owner Dog walker|UNAVAILABLE SHARES|Owner Cleaner|HELP|View Installation Tutorial"));

        AppRun.clickRow(doorsTab(tabs, "Owner Dog walker"), "Dog walker");
        answer("deleteButton", true);
        // Removing deletes the invite, so no share of that name is left.
        assertNull(status("Dog walker"));
        assertFalse(String.join("|", AppRun.rows(doorsTab(tabs, "Owner Cleaner"))).contains("Dog walker"));
    }

    @Test
    public void acceptedFullShareBringsTheOwnersLocationAndDoorsToTheInviteesTabs() throws Exception {
        seedWithBob();
        share("Family", true, ALL_DAYS, null, 1, 2);
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), BOB);
        AppRun.clickRow(doorsTab(tabs, "PENDING INVITES"), "Family");
        answer("acceptButton", false);
        // Bob owns no controllers, and the accepted full share is listed under available shares.
        doorsTab(tabs, "controllers.|AVAILABLE SHARES|Owner Family");
        // One Home page per shared door, two for the Garage.
        List<Fragment> home = homePages(tabs, 2);
        assertTrue(AppRun.texts(home.get(0).getView()).containsAll(Arrays.asList("Garage", "Left Door")));
        assertTrue(AppRun.texts(home.get(1).getView()).contains("Right Door"));
    }

    @Test
    public void limitedShareInItsWindowOperatesTheDoorThroughTheSharingApiWhileTheOwnerAllowsShares() throws Exception {
        seedWithBob();
        share("Dog walker", false, ALL_DAYS, "accept", 1);
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), BOB);
        DoorControlLimitedFragment page = (DoorControlLimitedFragment) homePages(tabs, 1).get(0);
        assertTrue(AppRun.texts(page.getView()).containsAll(Arrays.asList("Garage", "Left Door")));
        // The open goes through the sharing API, and the cloud stores the desired status together
        // with Bob as the user who asked.
        command(page, R.id.btnCommandOpen, "Attempting to open door");
        assertEquals(1, cloud.value(rid, "dps1.desired_status"));
        assertEquals(BOB, cloud.value(rid, "dps1.desired_status_user"));
        // The door's reported status changes after the request, so the test waits for it.
        assertTrue(AppRun.until(() -> Integer.valueOf(1).equals(cloud.value(rid, "dps1.door_status"))));

        command(page, R.id.btnCommandOpen, "Door already open");
        // Once the owner disallows shares, Bob's commands are refused even though the door is
        // still open.
        call(AppRun.EMAIL, "POST", "owner", "{'sharesAllowed':false}");
        command(page, R.id.btnCommandClose, "Door already closed");     // the app's words for any refused close
        // The refused close leaves the desired status as the earlier open set it.
        assertEquals(1, cloud.value(rid, "dps1.desired_status"));
    }

    @Test
    public void limitedShareInUtcIsOpenInItsWindowOnAPhoneInAnotherZone() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));            // the share is made in UTC
            seedWithBob();
            // Truncating to the minute makes LocalTime print as HH:mm, the form the window strings
            // use.
            LocalDateTime start = LocalDateTime.now().minusHours(1).truncatedTo(ChronoUnit.MINUTES);
            LocalDateTime end = start.plusHours(3);
            // share sends ZoneId.systemDefault as the timezone, which is UTC at this point.
            share("Dog walker", false, "'date':'" + start.toLocalDate() + "','startTime':'" + start.toLocalTime() + "','endDate':'"
                    + end.toLocalDate() + "','endTime':'" + end.toLocalTime() + "'", "accept", 1);
            // Read as phone-local times, the window would lie 9 to 12 hours in the past, so an
            // open page shows the zone is applied.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-10"));     // the phone is 10 hours ahead
            Fragment page = homePages(AppRun.signIn(AppRun.launch(), BOB), 1).get(0);
            assertFalse(AppRun.texts(page.getView()).contains("Outside Window"));
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.btnCommandOpen).getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void limitedSharePageSaysWhyOnceItsWindowHasClosed() throws Exception {
        seedWithBob();
        cloud.addController(BOB, AppRun.serial("ABCDEF654321"), "Shed", true, "Front Door", "Back Door");
        while (LocalTime.now().isAfter(LocalTime.of(23, 58)) || LocalTime.now().isBefore(LocalTime.of(0, 2))) AppRun.idle(1000);  // an end at 00:00 or 00:01 reads as none
        // At 10:00:50 this is 10:02:10 truncated to 10:02, 70 s ahead.
        LocalDateTime end = LocalDateTime.now().plusSeconds(80).truncatedTo(ChronoUnit.MINUTES);   // 20-80 s from now
        // The window opened yesterday at midnight and closes at end, so the share is open when Bob
        // signs in.
        share("Dog walker", false, "'date':'" + end.toLocalDate().minusDays(1) + "','startTime':'00:00','endDate':'" + end.toLocalDate()
                + "','endTime':'" + end.toLocalTime() + "'", "accept", 1);
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), BOB);
        ViewPager pager = (ViewPager) AppRun.tab(tabs, 0, HomeFragment.class).getView().findViewById(R.id.pager);
        // Bob's own Shed has two doors and comes first, so the shared door is the third page.
        assertTrue(AppRun.until(() -> pager.getAdapter().getCount() == 3));   // the Shed's doors, then the shared door
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2);
        assertTrue(page instanceof DoorControlLimitedFragment);

        // Waits one second past the end so the window has closed.
        AppRun.idle(Duration.between(LocalDateTime.now(), end).toMillis() + 1000);
        // Showing the page resumes it, and the assert waits for that before reading its texts.
        pager.setCurrentItem(2);
        assertTrue(AppRun.until(page::isResumed));
        List<String> shown = AppRun.texts(page.getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Left Door", "Outside Window")));
        // Outside the window the open button is hidden.
        assertEquals(View.GONE, page.getView().findViewById(R.id.btnCommandOpen).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    /** The owner and the Garage; the owner also has two locations with no controller, as setups begun and left leave them (C-28). */
    private void seed() throws Exception {
        startCloud();
        rid = AppRun.seedOwner(cloud);
        for (int i = 0; i < 2; i++) {
            // Two empty POSTs to the owner's portals path on the portals port add the two
            // locations without a controller.
            call(AppRun.EMAIL, 18080, "POST", "/api/portals/v1/users/" + cloud.user(AppRun.EMAIL).get("id").getAsString() + "/portals", "{}");
        }
    }

    private void seedWithBob() throws Exception {
        seed();
        cloud.addUser(BOB, AppRun.PASSWORD, "Bob");
    }

    private static ListView usersTab(TabbedActivity tabs, String showing) {
        // The Users tab is index 2; showing is a row text to wait for.
        return AppRun.tabList(tabs, 2, UsersFragment.class, showing);
    }

    private static ListView doorsTab(TabbedActivity tabs, String showing) {
        // The Doors tab is index 1.
        return AppRun.tabList(tabs, 1, DoorsFragment.class, showing);
    }

    /** The count door pages of the Home tab, each shown in turn as a swipe shows it. */
    private static List<Fragment> homePages(TabbedActivity tabs, int count) {
        // The Home tab is index 0, and its door pages live in this pager.
        ViewPager pager = (ViewPager) AppRun.tab(tabs, 0, HomeFragment.class).getView().findViewById(R.id.pager);
        assertTrue(AppRun.until(() -> pager.getAdapter().getCount() == count));
        List<Fragment> pages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each page is made current before it is read, so it is created and resumed as a swipe
            // would make it.
            pager.setCurrentItem(i);
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            assertTrue(AppRun.until(() -> page.isResumed()));
            pages.add(page);
        }
        return pages;
    }

    /** Presses a command of a shared door page, confirms it and waits for the alert with the answer. */
    private static void command(DoorControlLimitedFragment page, int button, String answer) {
        page.getView().findViewById(button).performClick();
        // A short idle lets the confirmation alert appear before it is pressed.
        AppRun.idle(50);
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(AppRun.alert()), AppRun.until(() -> String.valueOf(AppRun.alert()).contains(answer)));
        // The answer alert may come with a cancel button; the visible cancel is pressed if there
        // is one, else the positive button, to dismiss it.
        Button cancel = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        AppRun.pressAlert(cancel != null && cancel.getVisibility() == View.VISIBLE ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers the received share open now with the button, confirming when asked; the screen closes. */
    private static void answer(String button, boolean confirm) {
        InviteAddActivity form = form();
        AppRun.pressElement(form, button);
        if (confirm) AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.until(form::isFinishing));
    }

    private static InviteAddActivity form() {
        InviteAddActivity form = AppRun.next(InviteAddActivity.class);
        // The form has loaded once the model holds accessType; the short idle then lets its views
        // settle.
        assertTrue(AppRun.until(() -> form.getModel().getValue("accessType") != null));
        AppRun.idle(100);
        return form;
    }

    /** Picks a day in the date dialog of a date field. */
    private static void pickDate(InviteAddActivity form, String field, LocalDate day) {
        // The date field opens its dialog through the clickable TextView within its view.
        AppRun.find(form.getFormController().getElement(field).getView(), v -> v instanceof TextView && v.hasOnClickListeners()).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so March is passed as 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(150);
    }

    /** The error a field of the form shows (its last text). */
    private static String error(InviteAddActivity form, String field) {
        List<String> texts = AppRun.texts(form.getFormController().getElement(field).getView());
        // The error is the last text in the field's view, and the asserts compare it whole.
        return texts.get(texts.size() - 1);
    }

    /** The owner shares doors of the Garage with Bob (or to) through the sharing API, as another of the owner's phones would; action is Bob's answer, if any. */
    private void share(String name, boolean full, String window, String action, Object... doorsAndTo) throws IOException {
        // doorsAndTo mixes door numbers with an optional recipient email; a String sets the
        // recipient, with the last one winning, and anything else becomes a door entry.
        StringBuilder doors = new StringBuilder();
        String to = BOB;
        for (Object d : doorsAndTo) {
            if (d instanceof String) to = (String) d;
            else doors.append(doors.length() > 0 ? "," : "").append("{'rid':'").append(rid).append("','door':").append(d).append('}');
        }
        // The body is written with single quotes, which call turns into double quotes, so none of
        // the values can hold an apostrophe.
        JsonObject made = call(AppRun.EMAIL, "POST", "invite", "{'name':'" + name + "','to':{'name':'Bob','email':'" + to + "','allowed':true,"
                + "'override_schedule':false},'doors':[" + doors + "],'schedule':{'name':'" + name + "','status':'pending','shareUserPortal':" + full
                + ",'timezone':'" + ZoneId.systemDefault().getId() + "'," + window + ",'repeatFreq':'none','repeatEvery':0,'repeatDays':[]}}");
        // The answer is posted in the invitee's own session to invite/ followed by the invite's
        // lid.
        if (action != null) call(to, "POST", "invite/" + made.get("lid").getAsInt(), "{'action':'" + action + "'}");
    }

    /** The stored status of the share with that name. */
    private String status(String name) {
        // Returns the status of the first share with that name, or null when none has it.
        for (JsonObject i : cloud.invites()) {
            if (i.get("name").getAsString().equals(name)) return i.getAsJsonObject("schedule").get("status").getAsString();
        }
        return null;
    }

    private JsonObject call(String email, String method, String path, String body) throws IOException {
        // Sharing API paths are served under /v1 on port 18081.
        return call(email, 18081, method, "/v1/" + path, body);
    }

    /** A request to the cloud service in the user's session; the JSON reply, or null. */
    private JsonObject call(String email, int port, String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        // The user's session token from the cloud is sent in both headers.
        String token = cloud.token(email);
        c.setRequestProperty("X-TW-SN-TOKEN", token);
        c.setRequestProperty("Authorization", "Token: " + token);
        if (body != null) {
            c.setDoOutput(true);
            // Every single quote becomes a double quote, turning the quote-light bodies into JSON.
            c.getOutputStream().write(body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        // Any reply other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only JSON objects are parsed; any other reply gives null.
        return reply.startsWith("{") ? JsonParser.parseString(reply).getAsJsonObject() : null;
    }
}
