/*
 * Runs the sign-in screen: it collects an email and password, checks them, and logs in through
 * ExositeAgent in a chain of asynchronous callbacks. A submit runs btnSubmitPressed, then
 * validateForm, then submitForm, which shows a HUD and calls login. Login gets a token, stores the
 * session, fetches the current user and updates the account, then asks DCMManager to refresh user
 * data; the activity closes only if every step succeeds. The buttons are gated by
 * areButtonsEnabled, and the text watcher tw is inherited from the superclass. The static field me
 * and AppController.currentContext both expose the running instance to other code.
 */
package com.welsavik.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.lorribex.account.Account;
import com.lorribex.account.AccountManager;
import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.session.Session;
import com.lorribex.session.SessionManager;
import com.lorribex.ui.ActivityHUD;
import com.lorribex.ui.FormActivity;
import com.flurry.android.FlurryAgent;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import trikita.log.Log;

public class MainMenuActivity extends FormActivity {

    private static final String TAG = "MainMenuActivity";

    /**
     * Set in onCreate, so it holds the most recently created instance of this screen.
     */
    public static Activity me;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "########## onCreate");
        super.onCreate(savedInstanceState);

        // Makes this activity the shared current context before any view work, so helpers that
        // read AppController.currentContext target this screen.
        AppController.currentContext = this;

        me = this;

        // The switch and the two text fields in this layout are looked up by id here, and again in
        // validateForm and login, rather than cached in fields.
        setContentView(R.layout.activity_signin);

        getActionBar().setDisplayShowHomeEnabled(false);

        Session session = SessionManager.sharedInstance().session;

        Switch swRememberMe = (Switch) findViewById(R.id.switchRememberMe);
        EditText etUsername = (EditText) findViewById(R.id.editTextEmailAddress);
        EditText etPassword = (EditText) findViewById(R.id.editTextPassword);

        // Remember-me starts on at every creation; its state is read only when login runs and is
        // passed to SessionManager.login.
        swRememberMe.setChecked(true);

        // Pre-fills the email from any existing session; the password is never restored.
        if (session != null) {
            etUsername.setText(session.username);
        }

        // Both fields share one watcher, so an edit in either field runs the same inherited
        // handler.
        etUsername.addTextChangedListener(tw);
        etPassword.addTextChangedListener(tw);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signin, menu);
        // The title is reset each time the options menu is built.
        getActionBar().setTitle("Main Menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "########## onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "########## onStart");
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The switch has no cases, so every item falls through to the superclass.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty override with no super call makes back presses do nothing; the screen leaves only
     * through closeActivity after a successful submit.
     */
    @Override
    public void onBackPressed() {
        //-- this disables the back button
    }

    public void showNewAccount() {
        Log.d(TAG, "NAV: showNewAccount");

        AppHelper.hideKeyboard();

        // Starts the sign-up screen on top of this one, which stays in the back stack.
        Intent intent = new Intent(this, NewAccountActivity.class);
        startActivity(intent);
    }

    public void showStoreLocator() {
        Log.d(TAG, "NAV: showStoreLocator");

        AppHelper.hideKeyboard();

        // Starts the store locator on top of this one, which stays in the back stack.
        Intent intent = new Intent(this, StoreLocatorActivity.class);
        startActivity(intent);
    }

    public void btnVideoPressed(View view) {
        Log.d(TAG, "ACTION: btnVideoPressed");

        // The inherited areButtonsEnabled flag blocks every button handler here while it is false.
        if (!areButtonsEnabled) {
            return;
        }

        // The install-video address comes from a string resource and is opened through AppHelper.
        AppHelper.openWeb(this, getResources().getString(R.string.URL_INSTALL_VIDEO));
    }

    public void btnResetPasswordPressed(View view) {
        Log.d(TAG, "ACTION: btnResetPasswordPressed");

        if (!areButtonsEnabled) {
            return;
        }

        EditText etUsername = (EditText) findViewById(R.id.editTextEmailAddress);
        String username = etUsername.getText().toString().trim();

        if (!ValidationHelper.isValidEmailAddress(username)) {
            AlertHelper.showError("Invalid email address");
            return;
        }

        // Both callbacks show the server's "message" text as an alert; if the response can't be
        // read as that JSON, the exception is only logged and the user sees nothing.
        ExositeAgent.sharedInstance().resetPassword(username, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                super.onSuccess(responseObject);

                try {

                    // A successful response is expected to already be a JSONObject; any other type
                    // throws and is caught below.
                    JSONObject json = (JSONObject) responseObject;
                    String message = json.getString("message");

                    Log.d(TAG, "handleReset; message=" + message);

                    AlertHelper.showAlert(message);

                } catch (Exception ex) {
                    Log.e(TAG, "ERROR: handleReset exception=" + ex);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);

                try {

                    String errorMessage = error.getLocalizedMessage();
                    // The failure path expects the exception's localized message to be JSON text
                    // holding a "message" key.
                    JSONObject json = new JSONObject(errorMessage);
                    String message = json.getString("message");

                    Log.d(TAG, "handleReset; message=" + message);

                    AlertHelper.showAlert(message);

                } catch (Exception ex) {
                    Log.e(TAG, "ERROR: handleReset exception=" + ex);
                }
            }
        });
    }

    public void btnStoreLocatorPressed(View view) {
        Log.d(TAG, "ACTION: btnStoreLocatorPressed");

        if (!areButtonsEnabled) {
            return;
        }

        showStoreLocator();
    }

    public void btnSignUpPressed(View view) {
        Log.d(TAG, "ACTION: btnSignUpPressed");

        if (!areButtonsEnabled) {
            return;
        }

        showNewAccount();
    }

    @Override
    public void btnSubmitPressed(View view) {
        Log.d(TAG, "ACTION: btnSubmitPressed");

        if (!areButtonsEnabled) {
            return;
        }

        AppHelper.hideKeyboard();

        // validateForm shows its own alert, so an invalid form just returns here.
        if (!validateForm()) {
            return;
        }

        submitForm(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object errorObject) {
                super.onCompletion(success, errorObject);

                // On failure the form stays open; alerts and hiding the HUD are handled further
                // down the chain.
                if (success) {
                    //-- go in
                    AppHelper.closeActivity(MainMenuActivity.this);
                }
            }
        });
    }

    @Override
    protected boolean validateForm() {
        Log.d(TAG, "validateForm");

        EditText etUsername = (EditText) findViewById(R.id.editTextEmailAddress);
        EditText etPassword = (EditText) findViewById(R.id.editTextPassword);

        String username = etUsername.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces count toward the validation
        // rules.
        String password = etPassword.getText().toString();

        if (!ValidationHelper.isValidEmailAddress(username)) {
            AlertHelper.showError("Invalid email address");
            return false;
        }

        // A rule failure shows a titled alert with the password rules from resources, not the
        // short error used for the email.
        if (!ValidationHelper.isValidPasswordExosite(password)) {

            String alertTitle = getResources().getString(R.string.error_invalid_password_title);
            String alertMessage = getResources().getString(R.string.PASSWORD_RULES_EXOSITE);
            AlertHelper.showAlert(alertTitle, alertMessage);

            return false;
        }

        return true;
    }

    @Override
    protected void submitForm(final CompletionCallback callback) {
        Log.d(TAG, "submitForm; callback=" + callback);

        String message = AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_SECOND);

        // The HUD stays up across both the login and the data refresh; each failure path and the
        // final refresh result hide it.
        ActivityHUD.sharedInstance().showHUD(this, "Establishing Session", message, true);

        login(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object errorObject) {
                super.onCompletion(success, errorObject);

                if (!success) {

                    ActivityHUD.sharedInstance().hideHUD(this);

                    // Concatenating with an empty string turns a null error into the text "null"
                    // for the log, which is what login's failure paths pass.
                    String error = "" + errorObject;
                    Log.e(TAG, "[submitForm] Unable to login; error=" + error);

                    if (callback != null) {
                        callback.onCompletion(false, errorObject);
                    }

                    return;
                }

                // User data is refreshed only after login fully succeeds, meaning a token is
                // obtained and the account is loaded.
                DCMManager.sharedInstance().refreshUserData(true, new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object errorObject) {
                        super.onCompletion(success, errorObject);

                        // The HUD is hidden whether or not the refresh succeeds.
                        ActivityHUD.sharedInstance().hideHUD(this);

                        if (!success) {

                            String error = "Unable to fetch user data; error=d" + errorObject;
                            Log.e(TAG, "[submitForm] error=" + error);

                            if (callback != null) {
                                callback.onCompletion(false, errorObject);
                            }

                            return;
                        }

                        // Success is reported only here, after both login and refresh complete.
                        if (callback != null) {
                            callback.onCompletion(true, null);
                        }
                    }
                });
            }
        });
    }

    private void login(final CompletionCallback callback) {
        Log.d(TAG, "[login] callback=" + callback);

        Switch swRememberMe = (Switch) findViewById(R.id.switchRememberMe);
        EditText etUsername = (EditText) findViewById(R.id.editTextEmailAddress);
        EditText etPassword = (EditText) findViewById(R.id.editTextPassword);

        // These values are captured as finals so the nested callbacks can use them after the
        // request returns.
        final String username = etUsername.getText().toString().trim();
        final String password = etPassword.getText().toString();
        final boolean rememberMe = swRememberMe.isChecked();

        // Any previous account and session are cleared before the request, so a failed login
        // leaves neither in place.
        AccountManager.sharedInstance().clearAccount();
        SessionManager.sharedInstance().clearSession();

        ExositeAgent.sharedInstance().loginWithCredentials(username, password, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                super.onSuccess(responseObject);

                // A successful credential login is expected to return the token as a String; any
                // other type throws a ClassCastException.
                String accessToken = (String) responseObject;

                Log.d(TAG, "accessToken received");

                // The session is stored before the user fetch, so the Flurry event below can read
                // the username from it.
                SessionManager.sharedInstance().login(username, accessToken, "", rememberMe);

                // The second request loads the user's profile; if it fails, false is reported but
                // the session stored above is not cleared.
                ExositeAgent.sharedInstance().getCurrentUser(new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object responseObject) {
                        super.onSuccess(responseObject);

                        //-- notify flurry
                        Session session = SessionManager.sharedInstance().session;

                        // The LOGIN analytics event is sent only when a session exists, tagged
                        // with its username.
                        if (session != null) {

                            Map<String, String> eventParams = new HashMap<String, String>();
                            eventParams.put("Username", session.username);

                            FlurryAgent.logEvent("LOGIN", eventParams);
                        }

                        //-- update user data
                        Account user = ExositeAgent.sharedInstance().accountFromResponse(responseObject);

                        // The parsed account is stored in AccountManager and also passed to crash
                        // reporting, so crash reports carry the signed-in user.
                        AccountManager.sharedInstance().updateAccount(user);
                        AppManager.sharedInstance().updateCrashlyticsWithAccount(user);

                        //-- success
                        if (callback != null) {
                            callback.onCompletion(true, null);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        super.onFailure(error);

                        ActivityHUD.sharedInstance().hideHUD(this);

                        Log.e(TAG, "[login] error=" + error);

                        // Connectivity errors show no alert from this handler; any other error
                        // shows a message that names the username, telling it apart from the
                        // credential-step message below.
                        if (ExositeAgent.sharedInstance().isConnectivityError(error)) {
                            //-- do nothing
                        } else {
                            String errorMessage = "Invalid username.  Please try again.";

                            AlertHelper.showError(errorMessage);
                        }

                        // Each login failure broadcasts NOTIF_LOGIN_FAIL and reports false with a
                        // null error object, whichever branch ran.
                        AppHelper.sendBroadcast("NOTIF_LOGIN_FAIL", null);

                        if (callback != null) {
                            callback.onCompletion(false, null);
                        }
                    }
                });

            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);

                ActivityHUD.sharedInstance().hideHUD(this);

                Log.e(TAG, "[login] error=" + error);

                // The same split as the profile failure: no alert for connectivity errors, and a
                // general invalid-login message for any other error from the credential request.
                if (ExositeAgent.sharedInstance().isConnectivityError(error)) {
                    //-- do nothing
                } else {
                    String errorMessage = "Invalid login.  Please try again.";

                    AlertHelper.showError(errorMessage);
                }

                AppHelper.sendBroadcast("NOTIF_LOGIN_FAIL", null);

                if (callback != null) {
                    callback.onCompletion(false, null);
                }
            }
        });
    }
}
