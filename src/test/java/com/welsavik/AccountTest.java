/*
 * Drives the account screens end to end and checks the results in stored settings, manager state
 * and the cloud's own records. Most tests start the cloud, seed an owner and launch the app. They
 * then type into fields and press buttons through AppRun, and use AppRun.until wherever the answer
 * arrives asynchronously. Each test assigns the tabs field before moreList and signInScreen run,
 * since both helpers read it to find the More list and the sign-in screen.
 */
package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorribex.account.AccountManager;
import com.lorribex.session.SessionManager;
import com.lorribex.settings.SettingsManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.views.HomeFragment;
import com.welsavik.views.MainMenuActivity;
import com.welsavik.views.MoreFragment;
import com.welsavik.views.NewAccountActivity;
import com.welsavik.views.ResetPasswordActivity;
import com.welsavik.views.SecurityAnswerActivity;
import com.welsavik.views.SecurityQuestionActivity;
import com.welsavik.views.SplashActivity;
import com.welsavik.views.TabbedActivity;
import com.welsavik.views.TermsConditionsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs, each from its screen through the managers and agents to the stand-in cloud service. */
public class AccountTest extends AppTest {

    /**
     * Differs from AppRun.PASSWORD, so after a reset the old password must fail and this one must
     * succeed.
     */
    private static final String NEW_PASSWORD = "Newer456!";

    /**
     * Assigned by each test before any helper that reads it runs.
     */
    private TabbedActivity tabs;

    @Test
    public void signInStoresTheSessionAndShowsTheUsersData() throws Exception {
        AppRun.seedOwner(startCloud());
        tabs = AppRun.launch();
        MainMenuActivity screen = signInScreen();
        AppRun.type(screen, R.id.editTextEmailAddress, "owner.example.com");
        signIn(screen, AppRun.PASSWORD);
        // The alert is read at once, without AppRun.until, because the app refuses the address
        // itself without waiting for a reply.
        assertTrue(AppRun.alert().contains("Invalid email address"));      // refused before any request
        AppRun.type(screen, R.id.editTextEmailAddress, AppRun.EMAIL);
        signIn(screen, "Wrong123!");
        // String.valueOf turns a missing alert into "null" while the server's reply is still
        // pending, so the check just waits instead of failing.
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Invalid login")));
        // A refused login must leave no account in AccountManager.
        assertNull(AccountManager.sharedInstance().account);

        signIn(screen, AppRun.PASSWORD);
        // Closing the sign-in screen and returning to the tabs marks a successful login, and the
        // checks below then read its stored results.
        AppRun.closed(screen, tabs);
        assertNotNull(SettingsManager.sharedInstance().getValue("session"));
        assertTrue(SettingsManager.sharedInstance().getValue("account").contains(AppRun.EMAIL));
        assertEquals("Logout - " + AppRun.EMAIL, AppRun.rows(moreList()).get(0));
        // "Left Door" is shown on Home only once the seeded owner's data has been loaded after
        // sign-in.
        assertTrue(AppRun.texts(AppRun.fragment(tabs, HomeFragment.class).getView()).contains("Left Door"));
    }

    @Test
    public void aRememberedBasicAuthLoginStaysSignedInWithoutStoringTheCredentials() {
        // No cloud is started here; the check covers only what the session keeps locally and what
        // it writes to settings.
        String basic = SessionManager.sharedInstance().getBasicAuthToken(AppRun.EMAIL, AppRun.PASSWORD);
        SessionManager.sharedInstance().login(AppRun.EMAIL, basic, "", true);
        assertTrue(SessionManager.sharedInstance().isLoggedIn());
        // The stored session must not contain the basic token, even though the login asked to be
        // remembered.
        assertFalse(SettingsManager.sharedInstance().getValue("session").contains(basic));
    }

    @Test
    public void signUpCreatesNamesAndSignsInTheAccount() throws Exception {
        startCloud();
        tabs = AppRun.launch();
        MainMenuActivity signIn = signInScreen();
        AppRun.press(signIn, "Create Account");
        NewAccountActivity screen = AppRun.next(NewAccountActivity.class);
        // Each row holds name, e-mail, password, repeat and the expected alert text; signUp reads
        // only the first four.
        String[][] refused = {{" ", "new@example.com", "Secret123!", "Secret123!", "Name is required"},
                {"Ann", "new.example.com", "Secret123!", "Secret123!", "Invalid email address"},
                {"Ann", "new@example.com", "secret", "secret", "Passwords must be"},
                {"Ann", "new@example.com", "Secret123!", "Secret124!", "Passwords do not match"}};
        for (String[] form : refused) {
            signUp(screen, form);
            assertTrue(form[4], AppRun.alert().contains(form[4]));
            // The alert is dismissed so that the next row's alert is the one that gets read.
            AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        }
        // None of the refused forms may have created the user in the cloud.
        assertNull(cloud.user("new@example.com"));

        signUp(screen, new String[] {"Ann", "new@example.com", "Secret123!", "Secret123!"});
        // The sign-in screen finishes as well as the new-account screen, so the user lands back on
        // the tabs already signed in.
        assertTrue(AppRun.until(signIn::isFinishing));
        AppRun.closed(screen, tabs);
        assertEquals("Ann", cloud.user("new@example.com").get("fullName").getAsString());
        assertEquals("Logout - new@example.com", AppRun.rows(moreList()).get(0));
    }

    @Test
    public void resetMailIsAskedForFromSignInAndFromMore() throws Exception {
        AppRun.seedOwner(startCloud());
        tabs = AppRun.launch();
        MainMenuActivity screen = signInScreen();
        AppRun.press(screen, "Forgot Password");
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("has been sent to " + AppRun.EMAIL)));
        // The cloud records a reset key only when the mail request reached it.
        assertNotNull(cloud.resetKey(AppRun.EMAIL));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);

        signIn(screen, AppRun.PASSWORD);
        AppRun.closed(screen, tabs);
        AppRun.clickRow(moreList(), "Reset Password");
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("has been sent to " + AppRun.EMAIL)));
    }

    @Test
    public void resetLinkSetsANewPassword() throws Exception {
        AppRun.seedOwner(startCloud());
        // Called directly with a null callback to produce a key without using the screens.
        ExositeAgent.sharedInstance().resetPassword(AppRun.EMAIL, null);   // the mail, asked for earlier
        assertTrue(AppRun.until(() -> cloud.resetKey(AppRun.EMAIL) != null));
        // The key travels in the link's query. TabbedActivity opens ResetPasswordActivity on top
        // of itself for such a key, which AppRun.above checks.
        AppRun.show(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("welsavik://resetpassword?key=" + cloud.resetKey(AppRun.EMAIL))));
        tabs = AppRun.next(TabbedActivity.class);
        ResetPasswordActivity screen = AppRun.above(tabs, ResetPasswordActivity.class);
        AppRun.type(screen, R.id.editTextPassword, NEW_PASSWORD);
        AppRun.type(screen, R.id.editTextVerifyPassword, "Newer457!");
        AppRun.press(screen, "Reset Password");
        assertTrue(AppRun.alert().contains("Passwords do not match"));
        AppRun.type(screen, R.id.editTextVerifyPassword, NEW_PASSWORD);
        AppRun.press(screen, "Reset Password");
        AppRun.closed(screen, tabs);

        MainMenuActivity signIn = signInScreen();
        signIn(signIn, AppRun.PASSWORD);
        // The old password must now be refused by the cloud.
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Invalid login")));
        signIn(signIn, NEW_PASSWORD);
        AppRun.closed(signIn, tabs);
        assertTrue(SessionManager.sharedInstance().isLoggedIn());
    }

    @Test
    public void termsChoiceAndSecurityAnswerReachTheServer() throws Exception {
        AppRun.seedOwner(startCloud());
        tabs = AppRun.launch();
        AppRun.signIn(tabs, AppRun.EMAIL);
        AppRun.clickRow(moreList(), "Terms");
        TermsConditionsActivity terms = AppRun.above(tabs, TermsConditionsActivity.class);
        // Agree saves the choice on the account and closes the screen.
        pressMenu(terms, "Agree");
        AppRun.closed(terms, tabs);
        assertTrue(AccountManager.sharedInstance().account.acceptTerms);

        AppRun.clickRow(moreList(), "Change Security Q&A");
        SecurityQuestionActivity questions = AppRun.above(tabs, SecurityQuestionActivity.class);
        AppRun.clickRow(questions.getListView(), "first car");
        SecurityAnswerActivity screen = AppRun.next(SecurityAnswerActivity.class);
        AppRun.press(screen, "Submit");
        // Submitting an empty answer is refused before any request is sent.
        assertTrue(AppRun.alert().contains("Invalid answer"));
        AppRun.type(screen, R.id.editTextSecurityAnswer, "Beetle");
        AppRun.press(screen, "Submit");
        assertTrue(AppRun.until(questions::isFinishing));
        AppRun.closed(screen, tabs);
        JsonObject meta = cloud.user(AppRun.EMAIL).getAsJsonObject("meta");
        assertTrue(meta.get("acceptTerms").getAsBoolean());
        // The index of the chosen question, the answer and the terms choice all have to reach the
        // user's meta on the server.
        assertEquals(1, meta.get("securityQuestion").getAsInt());
        assertEquals("Beetle", meta.get("securityAnswer").getAsString());
    }

    @Test
    public void termsLeftBeforeTheirPageLoadsCloseTheLoadingDialog() throws Exception {
        AppRun.seedOwner(startCloud());
        tabs = AppRun.signIn(AppRun.launch(), AppRun.EMAIL);
        AppRun.clickRow(moreList(), "Terms");
        TermsConditionsActivity terms = AppRun.above(tabs, TermsConditionsActivity.class);
        // The latest dialog at this point is the page's loading dialog, shown as soon as the
        // screen opens.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        terms.onBackPressed();
        AppRun.closed(terms, tabs);
        // The screen has to be destroyed as well as closed before its loading dialog is checked.
        AppRun.destroy(terms);
        assertFalse(loading.isShowing());
    }

    @Test
    public void logoutWithdrawsThePushTokenAndClearsTheUser() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        tabs = AppRun.launch();
        AppRun.signIn(tabs, AppRun.EMAIL);
        // With the cloud unavailable, logout must fail with an alert and leave the session in
        // place.
        cloud.setAvailable(false);
        AppRun.clickRow(moreList(), "Logout");
        assertTrue(AppRun.until(() -> AppRun.alert() != null));                  // C-21: no longer silent
        assertTrue(SessionManager.sharedInstance().isLoggedIn());
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);

        cloud.setAvailable(true);
        AppRun.clickRow(moreList(), "Logout");
        assertTrue(AppRun.until(() -> AppRun.rows(moreList()).get(0).equals("Login")));
        assertNull(SessionManager.sharedInstance().session);
        assertNull(AccountManager.sharedInstance().account);
        assertNull(SettingsManager.sharedInstance().getValue("session"));
        assertEquals(0, DCMManager.sharedInstance().configuration.activeDeviceCount());
        // Logout writes these values to the seeded device in the cloud, and the test checks them
        // there.
        assertTrue(cloud.value(rid, "dcm.mobile_device_token").toString().startsWith("AU:"));
        assertEquals(19, cloud.value(rid, "dcm.door_status_updated"));
        // Home shows its signed-out message only once the user's data has been cleared.
        assertTrue(AppRun.texts(AppRun.fragment(tabs, HomeFragment.class).getView()).contains("Sign in on the More tab to use your doors."));
    }

    @Test
    public void anExpiredSessionSignsOutWithTheAppsMessage() throws Exception {
        AppRun.seedOwner(startCloud());
        AppRun.remember(cloud.token(AppRun.EMAIL));
        // The stored token is still on the device, but the cloud no longer accepts it, so the next
        // start finds the session expired.
        cloud.forgetTokens();
        AppRun.show(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Application session has expired")));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        // The tabs open only after the alert is dismissed, already signed out.
        tabs = AppRun.next(TabbedActivity.class);
        assertFalse(SessionManager.sharedInstance().isLoggedIn());
        assertEquals("Login", AppRun.rows(moreList()).get(0));
    }

    // ---------------------------------------------------------------------------------------------

    private ListView moreList() {
        return AppRun.list(tabs, MoreFragment.class);
    }

    /** More > Login opens the sign-in screen; the owner's e-mail is typed in. */
    private MainMenuActivity signInScreen() {
        // Opens the sign-in screen from the tabs held in the field, and fills in the seeded
        // owner's e-mail.
        MainMenuActivity screen = AppRun.signInScreen(tabs);
        AppRun.type(screen, R.id.editTextEmailAddress, AppRun.EMAIL);
        return screen;
    }

    private static void signIn(MainMenuActivity screen, String password) {
        // Types only the password, so the e-mail already in the field is used.
        AppRun.type(screen, R.id.editTextPassword, password);
        AppRun.press(screen, "Sign In");
    }

    /** name, e-mail, password, repeat. */
    private static void signUp(NewAccountActivity screen, String[] form) {
        // Same order as the form rows: name, e-mail, password, repeat.
        int[] fields = {R.id.editTextFullName, R.id.editTextEmailAddress, R.id.editTextPassword, R.id.editTextVerifyPassword};
        for (int i = 0; i < fields.length; i++) AppRun.type(screen, fields[i], form[i]);
        AppRun.press(screen, "Create Account");
    }

    private static void pressMenu(Activity screen, String title) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Clicks every menu item whose title matches exactly, then lets the app idle so the choice
        // takes effect before the test continues.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) shadowOf(screen).clickMenuItem(menu.getItem(i).getItemId());
        }
        AppRun.idle(50);
    }
}
