/*
 * Tests the Rules tab and the rule form against the cloud's rules API. The @Before method starts
 * the cloud and seeds one owner controller. Each test then signs in through the More tab and seeds
 * rules by posting JSON directly with the session's token, so signIn must come before seedRule.
 * rulesTab reads the tab list and waits for a given text, and form() waits until the doors field
 * is loaded. shown() reads a field row back to check validation messages, and cloud.rules() gives
 * what the server stored.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorribex.session.SessionManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.views.RuleAddActivity;
import com.welsavik.views.RulesFragment;
import com.welsavik.views.TabbedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The Rules tab and the rule form, against the stand-in rules API. */
public class RulesTest extends AppTest {

    /**
     * The row text of a seeded rule. seedRule always stores an open door from 08:00 to 10:00 that
     * closes and notifies, so only the name changes; for example, "Weekend" gives the same text
     * with that name.
     */
    private static final String MORNING = "Morning Open from 08:00 AM - 10:00 AM should Close and notify";

    /**
     * Rid of the seeded controller, used as the door of every valid seeded rule.
     */
    private String rid;

    @Before
    public void seedOwner() throws Exception {
        startCloud();
        rid = AppRun.seedOwner(cloud);
    }

    @Test
    public void rulesTabListsActiveInactiveAndInvalidRulesUpToTheLimit() throws Exception {
        TabbedActivity tabs = signIn();
        seedRule("Morning", true, rid);
        seedRule("Weekend", false, rid);
        // Points at an rid that no controller has. The list puts this rule under INVALID, with a
        // shorter row.
        seedRule("Old shed", true, "gone");
        // Waits for the last seeded rule, so all three are listed.
        ListView rules = rulesTab(tabs, "Old shed");
        // Rows follow section order: the add row first, then ACTIVE, INACTIVE and INVALID, each
        // header before its rules.
        assertEquals(Arrays.asList("Add a rule", "ACTIVE", MORNING, "INACTIVE", MORNING.replace("Morning", "Weekend"),
                "INVALID", "Old shed Open from 08:00 AM - 10:00 AM INVALID"), AppRun.rows(rules));

        for (int i = 3; i <= 10; i++) seedRule("Rule " + i, true, rid);   // max_rules counts active and inactive rules
        // Morning, Weekend and Rule 3 to Rule 10 make ten active or inactive rules, and at that
        // point the add row is no longer offered.
        rulesTab(tabs, "Rule 10");
        assertFalse(AppRun.rows(rules).contains("Add a rule"));
    }

    @Test
    public void ruleSwitchSendsTheWholeRuleAndGoesBackOnFailure() throws Exception {
        TabbedActivity tabs = signIn();
        seedRule("Morning", true, rid);
        ListView rules = rulesTab(tabs, "Morning");
        // The click turns the enabled rule off. The body the server stored must still carry the
        // start time and the door, not just the enabled flag.
        AppRun.switchOf(rules, "Morning").performClick();
        assertTrue(AppRun.until(() -> "Rule disabled successfully.".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        JsonObject sent = cloud.rules().get(0);
        assertFalse(sent.get("enabled").getAsBoolean());
        assertEquals("08:00", sent.get("condition_start_time").getAsString());
        assertEquals(rid, sent.getAsJsonArray("doors").get(0).getAsJsonObject().get("rid").getAsString());

        // With the cloud down, the next click, an enable, fails. The alert names the rule's id,
        // and the model's flag goes back to false.
        cloud.setAvailable(false);
        AppRun.switchOf(rules, "Morning").performClick();
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Unable to enable rule with id=")));
        assertFalse(DCMManager.sharedInstance().scheduleRules.get(0).enabled);     // the list draws it off again
    }

    @Test
    public void addRuleSavesItAndTheListShowsIt() {
        TabbedActivity tabs = signIn();
        ListView rules = rulesTab(tabs, "Add a rule");
        AppRun.clickRow(rules, "Add a rule");
        RuleAddActivity form = form();
        AppRun.fill(form, "ruleName", "Evening");
        AppRun.fill(form, "conditionType", 2);          // LONGER THAN DURATION
        AppRun.fill(form, "doorState", 1);              // OPEN
        // Duration is typed in minutes and sent in seconds: 30 × 60 = 1800.
        AppRun.fill(form, "duration", "30");
        AppRun.fill(form, "Door Operation", 1);         // CLOSE
        AppRun.fill(form, "Notify Me", "Notify Me");
        // Right Door is Garage's second door, so it is sent as door 2.
        AppRun.fill(form, "doors", "Garage : Right Door");
        AppRun.save(form);
        // The form closes only once the server has answered with success.
        assertTrue(AppRun.until(form::isFinishing));
        assertEquals("Rule created successfully", ShadowToast.getTextOfLatestToast());
        JsonObject made = cloud.rules().get(0);
        assertEquals(1800, made.get("condition_duration").getAsInt());
        assertEquals(2, made.getAsJsonArray("doors").get(0).getAsJsonObject().get("door").getAsInt());

        rulesTab(tabs, "Evening");
        // The row shows the duration in minutes, as typed.
        assertTrue(AppRun.rows(rules).contains("Evening Open for longer than 30 minutes should Close and notify"));
    }

    @Test
    public void ruleRowOpensItSaveUpdatesItAndRemoveRuleDeletesIt() throws Exception {
        TabbedActivity tabs = signIn();
        seedRule("Morning", true, rid);
        ListView rules = rulesTab(tabs, "Morning");
        AppRun.clickRow(rules, "Morning");
        RuleAddActivity form = form();
        // An existing rule opens in edit mode with its time-range condition already chosen.
        assertEquals("Edit Rule", form.getTitle().toString());
        assertTrue(shown(form, "conditionType").contains("During Time Range"));
        AppRun.fill(form, "ruleName", "Mornings");
        // The update is refused while the cloud is down. Save must become usable again so the
        // second attempt can go through.
        cloud.setAvailable(false);
        AppRun.save(form);
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Unable to update rule")));
        assertTrue(AppRun.until(() -> form.findViewById(R.id.action_save).isEnabled()));   // C-24
        cloud.setAvailable(true);
        AppRun.save(form);
        assertTrue(AppRun.until(form::isFinishing));
        // The stored rule's new name shows that the update reached the server.
        assertEquals("Mornings", cloud.rules().get(0).get("name").getAsString());

        rulesTab(tabs, "Mornings");
        AppRun.clickRow(rules, "Mornings");
        RuleAddActivity again = form();
        // Removing asks for confirmation first; the delete is sent and the form closes only after
        // OK.
        AppRun.pressElement(again, "deleteButton");
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Are you sure you want to remove this rule?")));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.until(again::isFinishing));
        assertTrue(cloud.rules().isEmpty());
        rulesTab(tabs, "Add a rule");
        // After the deleted rule is gone, the list refreshes to show only the add row.
        assertTrue(AppRun.until(() -> AppRun.rows(rules).equals(Arrays.asList("Add a rule"))));
    }

    @Test
    public void ruleFormRefusesBadFields() throws Exception {
        // A second controller for the owner, so doors from two controllers can be picked together.
        cloud.addController(AppRun.EMAIL, AppRun.serial("ABCDEF654321"), "Shed", true, "Back Door");
        TabbedActivity tabs = signIn();
        seedRule("Morning", true, rid);
        AppRun.clickRow(rulesTab(tabs, "Morning"), "Add a rule");
        RuleAddActivity form = form();
        // Saving the empty form marks all three required fields at once.
        AppRun.save(form);
        assertTrue(shown(form, "ruleName").contains("Rule Name is required"));
        assertTrue(shown(form, "conditionType").contains("Choose a condition."));
        assertTrue(shown(form, "doors").contains("Select at least one door."));

        // Each field here breaks one rule: a slash in the name, no door state chosen, a duration
        // of 1441 minutes, and doors on two controllers.
        AppRun.fill(form, "ruleName", "Bad/Name");
        AppRun.fill(form, "conditionType", 2);          // LONGER THAN DURATION
        AppRun.fill(form, "duration", "1441");
        AppRun.fill(form, "doors", "Garage : Left Door");
        AppRun.fill(form, "doors", "Shed : Back Door");
        AppRun.save(form);
        assertTrue(shown(form, "ruleName").contains("is limited to alphanumeric, spaces, and . or -."));
        assertTrue(shown(form, "doorState").contains("Choose a door state."));
        assertTrue(shown(form, "duration").contains("The duration is out of range."));
        assertTrue(shown(form, "doors").contains("All doors must be on the same door controller."));

        // "morning" differs from the seeded "Morning" only in case, yet it is refused as a
        // duplicate.
        AppRun.fill(form, "ruleName", "morning");
        // A user-operated condition needs an email, which is given here in an invalid form.
        AppRun.fill(form, "conditionType", 3);          // OPERATED BY USER
        AppRun.fill(form, "ruleEmail", "not-an-email");
        AppRun.save(form);
        assertTrue(shown(form, "ruleName").contains("A rule with this name already exists."));
        assertTrue(shown(form, "ruleEmail").contains("Invalid email address"));
        // Only the seeded rule is stored; none of the refused saves reached the server.
        assertEquals(1, cloud.rules().size());
    }

    @Test
    public void finalChecksAndAnUnknownUserRefuseTheRuleAndSaveStaysUsable() {
        TabbedActivity tabs = signIn();
        AppRun.clickRow(rulesTab(tabs, "Add a rule"), "Add a rule");
        RuleAddActivity form = form();
        // Each field is valid on its own. These refusals come after Save, from checks across
        // fields or from the server's user lookup, and are shown as alerts.
        AppRun.fill(form, "ruleName", "Night");
        AppRun.fill(form, "conditionType", 1);          // DURING TIME RANGE
        AppRun.fill(form, "doorState", 2);              // CLOSED
        AppRun.fill(form, "Door Operation", 1);         // CLOSE
        AppRun.fill(form, "doors", "Garage : Left Door");
        // A closed door state cannot be combined with a close action.
        refused(form, "Door state cannot be closed if the door operation is close.");
        AppRun.fill(form, "Door Operation", 0);         // NONE, and Notify Me not ticked
        refused(form, "At least one rule action is required.");
        AppRun.fill(form, "conditionType", 3);          // OPERATED BY USER
        // A well-formed address that the cloud does not know is refused with the address named in
        // the message.
        AppRun.fill(form, "ruleEmail", "stranger@example.com");
        refused(form, "stranger@example.com is not a known user.");
        // None of the three attempts stored a rule.
        assertTrue(cloud.rules().isEmpty());
    }

    /** Save is refused with the message, and Save can be pressed again (C-24). */
    private static void refused(RuleAddActivity form, String message) {
        AppRun.save(form);
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains(message)));
        // The alert is dismissed so the test's next fill and save work on the form itself.
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.until(() -> form.findViewById(R.id.action_save).isEnabled()));
    }

    /** Signs in through More -> Login and waits for the owner's doors. */
    private static TabbedActivity signIn() {
        TabbedActivity tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        // Sign-in returns before the doors load. The rule form offers doors, so this waits until
        // the owner has at least one.
        assertTrue(AppRun.until(() -> DCMManager.sharedInstance().configuration.myDoorCount() > 0));
        return tabs;
    }

    /** The Rules tab, brought to the front, once it shows the text. */
    private static ListView rulesTab(TabbedActivity tabs, String showing) {
        // Tab 3 holds RulesFragment. tabList brings it to the front and waits until the text
        // shows.
        return AppRun.tabList(tabs, 3, RulesFragment.class, showing);
    }

    private static RuleAddActivity form() {
        RuleAddActivity form = AppRun.next(RuleAddActivity.class);
        // The doors field gets its value after the form opens, so fills only start once it is
        // loaded.
        assertTrue(AppRun.until(() -> form.getModel().getValue("doors") != null));
        return form;
    }

    /** What a field's row shows: its label, value and error. */
    private static String shown(RuleAddActivity form, String field) {
        // Joins every text in the field's view with spaces, so a contains check finds the error
        // wherever it sits in the row.
        return String.join(" ", AppRun.texts(form.getFormController().getElement(field).getView()));
    }

    /** Stores a rule through the rules API, as another of the owner's phones would: open 08:00-10:00 closes and notifies. */
    private void seedRule(String name, boolean enabled, String doorRid) throws IOException {
        // Posts directly to the rules endpoint without going through the app. It sends the
        // signed-in session's access token, so a session must already exist.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081/v1/rules").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-TW-SN-TOKEN", SessionManager.sharedInstance().session.accessToken);
        // The JSON is written with single quotes and turned into double quotes before sending, so
        // names must not contain quote characters.
        c.getOutputStream().write(("{'name':'" + name + "','enabled':" + enabled + ",'condition_type':'during_time_range',"
                + "'condition_door_state':'open','condition_start_time':'08:00','condition_end_time':'10:00','door_action':'close',"
                + "'notify_condition':true,'doors':[{'rid':'" + doorRid + "','door':1,'dcm_name':'Garage','door_name':'Left Door'}]}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the answer. Any status other than 200
        // fails the test at once.
        assertEquals(200, c.getResponseCode());
    }
}
