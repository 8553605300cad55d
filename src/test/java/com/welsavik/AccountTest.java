package com.welsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account jobs, each from its screen through the managers and agents to the stand-in cloud service. */
public class AccountTest extends AppTest {

    private static final String NEW_PASSWORD = "Newer456!";

    private ActivityController<TabbedActivity> tabs;

    @Test
    public void signInStoresTheSessionAndShowsTheUsersData() throws Exception {
        AppRun.seedOwner(startCloud());
        launch(new Intent(Intent.ACTION_MAIN));
        MainMenuActivity screen = signInScreen();
        type(screen, R.id.editTextEmailAddress, "owner.example.com");
        signIn(screen, AppRun.PASSWORD);
        assertTrue(AppRun.alert().contains("Invalid email address"));      // refused before any request
        type(screen, R.id.editTextEmailAddress, AppRun.EMAIL);
        signIn(screen, "Wrong123!");
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Invalid login")));
        assertNull(AccountManager.sharedInstance().account);

        signIn(screen, AppRun.PASSWORD);
        closed(screen);
        assertNotNull(SettingsManager.sharedInstance().getValue("session"));
        assertTrue(SettingsManager.sharedInstance().getValue("account").contains(AppRun.EMAIL));
        assertEquals("Logout - " + AppRun.EMAIL, AppRun.rows(moreList()).get(0));
        assertTrue(AppRun.texts(fragment(HomeFragment.class).getView()).contains("Left Door"));
    }

    @Test
    public void signUpCreatesNamesAndSignsInTheAccount() throws Exception {
        startCloud();
        launch(new Intent(Intent.ACTION_MAIN));
        MainMenuActivity signIn = signInScreen();
        press(signIn, "Create Account");
        NewAccountActivity screen = AppRun.next(NewAccountActivity.class);
        String[][] refused = {{" ", "new@example.com", "Secret123!", "Secret123!", "Name is required"},
                {"Ann", "new.example.com", "Secret123!", "Secret123!", "Invalid email address"},
                {"Ann", "new@example.com", "secret", "secret", "Passwords must be"},
                {"Ann", "new@example.com", "Secret123!", "Secret124!", "Passwords do not match"}};
        for (String[] form : refused) {
            signUp(screen, form);
            assertTrue(form[4], AppRun.alert().contains(form[4]));
            AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        }
        assertNull(cloud.user("new@example.com"));

        signUp(screen, new String[] {"Ann", "new@example.com", "Secret123!", "Secret123!"});
        assertTrue(AppRun.until(signIn::isFinishing));
        closed(screen);
        assertEquals("Ann", cloud.user("new@example.com").get("fullName").getAsString());
        assertEquals("Logout - new@example.com", AppRun.rows(moreList()).get(0));
    }

    @Test
    public void resetMailIsAskedForFromSignInAndFromMore() throws Exception {
        AppRun.seedOwner(startCloud());
        launch(new Intent(Intent.ACTION_MAIN));
        MainMenuActivity screen = signInScreen();
        press(screen, "Forgot Password");
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("has been sent to " + AppRun.EMAIL)));
        assertNotNull(cloud.resetKey(AppRun.EMAIL));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);

        signIn(screen, AppRun.PASSWORD);
        closed(screen);
        AppRun.clickRow(moreList(), "Reset Password");
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("has been sent to " + AppRun.EMAIL)));
    }

    @Test
    public void resetLinkSetsANewPassword() throws Exception {
        AppRun.seedOwner(startCloud());
        ExositeAgent.sharedInstance().resetPassword(AppRun.EMAIL, null);   // the mail, asked for earlier
        assertTrue(AppRun.until(() -> cloud.resetKey(AppRun.EMAIL) != null));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welsavik://resetpassword?key=" + cloud.resetKey(AppRun.EMAIL))));
        ResetPasswordActivity screen = above(ResetPasswordActivity.class);
        type(screen, R.id.editTextPassword, NEW_PASSWORD);
        type(screen, R.id.editTextVerifyPassword, "Newer457!");
        press(screen, "Reset Password");
        assertTrue(AppRun.alert().contains("Passwords do not match"));
        type(screen, R.id.editTextVerifyPassword, NEW_PASSWORD);
        press(screen, "Reset Password");
        closed(screen);

        MainMenuActivity signIn = signInScreen();
        signIn(signIn, AppRun.PASSWORD);
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Invalid login")));
        signIn(signIn, NEW_PASSWORD);
        closed(signIn);
        assertTrue(SessionManager.sharedInstance().isLoggedIn());
    }

    @Test
    public void termsChoiceAndSecurityAnswerReachTheServer() throws Exception {
        AppRun.seedOwner(startCloud());
        launch(new Intent(Intent.ACTION_MAIN));
        signIn();
        AppRun.clickRow(moreList(), "Terms");
        TermsConditionsActivity terms = above(TermsConditionsActivity.class);
        pressMenu(terms, "Agree");
        closed(terms);
        assertTrue(AccountManager.sharedInstance().account.acceptTerms);

        AppRun.clickRow(moreList(), "Change Security Q&A");
        SecurityQuestionActivity questions = above(SecurityQuestionActivity.class);
        AppRun.clickRow(questions.getListView(), "first car");
        SecurityAnswerActivity screen = AppRun.next(SecurityAnswerActivity.class);
        press(screen, "Submit");
        assertTrue(AppRun.alert().contains("Invalid answer"));
        type(screen, R.id.editTextSecurityAnswer, "Beetle");
        press(screen, "Submit");
        assertTrue(AppRun.until(questions::isFinishing));
        closed(screen);
        JsonObject meta = cloud.user(AppRun.EMAIL).getAsJsonObject("meta");
        assertTrue(meta.get("acceptTerms").getAsBoolean());
        assertEquals(1, meta.get("securityQuestion").getAsInt());
        assertEquals("Beetle", meta.get("securityAnswer").getAsString());
    }

    @Test
    public void logoutWithdrawsThePushTokenAndClearsTheUser() throws Exception {
        String rid = AppRun.seedOwner(startCloud());
        launch(new Intent(Intent.ACTION_MAIN));
        signIn();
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
        assertTrue(cloud.value(rid, "dcm.mobile_device_token").toString().startsWith("AU:"));
        assertEquals(19, cloud.value(rid, "dcm.door_status_updated"));
        assertTrue(AppRun.texts(fragment(HomeFragment.class).getView()).contains("Sign in on the More tab to use your doors."));
    }

    @Test
    public void aRememberedSessionIsRefreshedAtStart() throws Exception {
        AppRun.seedOwner(startCloud());
        String token = cloud.token(AppRun.EMAIL);
        remember(token);
        launch(new Intent(Intent.ACTION_MAIN));
        assertNotEquals(token, SessionManager.sharedInstance().session.accessToken);
        assertEquals("Logout - " + AppRun.EMAIL, AppRun.rows(moreList()).get(0));
        assertTrue(AppRun.texts(fragment(HomeFragment.class).getView()).contains("Left Door"));
    }

    @Test
    public void anExpiredSessionSignsOutWithTheAppsMessage() throws Exception {
        AppRun.seedOwner(startCloud());
        remember(cloud.token(AppRun.EMAIL));
        cloud.forgetTokens();
        AppRun.show(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.until(() -> String.valueOf(AppRun.alert()).contains("Application session has expired")));
        AppRun.pressAlert(AlertDialog.BUTTON_POSITIVE);
        awaitTabs();
        assertFalse(SessionManager.sharedInstance().isLoggedIn());
        assertEquals("Login", AppRun.rows(moreList()).get(0));
    }

    // ---------------------------------------------------------------------------------------------

    /** Starts the app as AppRun.launch does, keeping the tabs' controller so they can come back to the front. */
    private void launch(Intent intent) {
        AppRun.show(SplashActivity.class, intent);
        awaitTabs();
    }

    private void awaitTabs() {
        Intent[] started = new Intent[1];
        assertTrue(AppRun.until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        tabs = Robolectric.buildActivity(TabbedActivity.class, started[0]).setup();
        AppRun.idle(50);
    }

    /** The screen the tabs opened, shown over them as Android does. */
    private <T extends Activity> T above(Class<T> type) {
        T screen = AppRun.next(type);
        tabs.pause().stop();
        return screen;
    }

    /** Waits for the screen to close; the tabs come back to the front. */
    private void closed(Activity screen) {
        assertTrue(AppRun.until(screen::isFinishing));
        tabs.restart().resume();
        AppRun.idle(50);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : tabs.get().getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private ListView moreList() {
        return ((ListFragment) fragment(MoreFragment.class)).getListView();
    }

    /** More > Login opens the sign-in screen; the owner's e-mail is typed in. */
    private MainMenuActivity signInScreen() {
        AppRun.clickRow(moreList(), "Login");
        MainMenuActivity screen = above(MainMenuActivity.class);
        type(screen, R.id.editTextEmailAddress, AppRun.EMAIL);
        return screen;
    }

    private static void signIn(MainMenuActivity screen, String password) {
        type(screen, R.id.editTextPassword, password);
        press(screen, "Sign In");
    }

    private void signIn() {
        MainMenuActivity screen = signInScreen();
        signIn(screen, AppRun.PASSWORD);
        closed(screen);
    }

    /** name, e-mail, password, repeat. */
    private static void signUp(NewAccountActivity screen, String[] form) {
        int[] fields = {R.id.editTextFullName, R.id.editTextEmailAddress, R.id.editTextPassword, R.id.editTextVerifyPassword};
        for (int i = 0; i < fields.length; i++) type(screen, fields[i], form[i]);
        press(screen, "Create Account");
    }

    /** The session a remembered sign-in left behind, loaded as the next process start loads it. */
    private static void remember(String token) {
        SessionManager.sharedInstance().login(AppRun.EMAIL, token, "", true);
        SessionManager.sharedInstance().initialize();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void press(Activity screen, String text) {
        assertTrue(text, press(screen.getWindow().getDecorView(), text));
        AppRun.idle(50);
    }

    private static boolean press(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (press(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void pressMenu(Activity screen, String title) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) shadowOf(screen).clickMenuItem(menu.getItem(i).getItemId());
        }
        AppRun.idle(50);
    }
}
