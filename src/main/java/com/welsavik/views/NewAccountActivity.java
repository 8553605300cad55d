/*
 * Signs up a new user, then signs them in with the same credentials. On submit, the form is
 * checked, a progress HUD is shown, and any stored account and session are cleared before
 * ExositeAgent.createUser is called. If that succeeds, the returned account is stored and an
 * attempt is made to save the full name, and login always follows. The login result passes back up
 * through submitForm to btnSubmitPressed, which on success closes both this screen and
 * MainMenuActivity.me. Each step hands its result on through a CompletionCallback, and the field
 * values are read again from the views at each stage.
 */
package com.welsavik.views;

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
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import trikita.log.Log;

public class NewAccountActivity extends FormActivity
{
	private static final String TAG = "NewAccountActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "########## onCreate");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_signup);
		getActionBar().setDisplayShowHomeEnabled(false);

		// The same four fields share the tw listener, so an edit in any of them is seen by the one
		// watcher.
		EditText editTextFullName = (EditText)findViewById(R.id.editTextFullName);
		EditText editTextEmailAddress = (EditText)findViewById(R.id.editTextEmailAddress);
		EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		EditText editTextPasswordVerify = (EditText)findViewById(R.id.editTextVerifyPassword);
		
		editTextFullName.addTextChangedListener(tw);
		editTextEmailAddress.addTextChangedListener(tw);
		editTextPassword.addTextChangedListener(tw);
		editTextPasswordVerify.addTextChangedListener(tw);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.signup, menu);
		getActionBar().setTitle("New Account");
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onStart() 
	{
		Log.d(TAG, "########## onStart");
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void btnCancelPressed(View sender)
	{
		Log.d(TAG, "ACTION: btnCancelPressed");
		
		super.btnCancelPressed(sender);
		
		AppHelper.closeActivity(NewAccountActivity.this);
	}
	
	@Override
	public void btnSubmitPressed(View sender)
	{
		Log.d(TAG, "ACTION: btnSubmitPressed");
		
		// areButtonsEnabled is inherited and not set in this class; while it is false a press does
		// nothing at all, not even validation.
		if (!areButtonsEnabled)
		{
			return;
		}
		
		AppHelper.hideKeyboard();
		
		// The request is sent only when every check passes, so an invalid form causes no network
		// traffic and no HUD.
		if(!validateForm()) return;
		
		submitForm(new CompletionCallback() {
			public void onCompletion(boolean success, Object result) {
				super.onCompletion(success, result);
				
				// On failure nothing is closed here: the user has already seen an alert from
				// createUser or login, and the form stays filled in for another try.
				if (success) {
					   // MainMenuActivity.me is a static reference, so it must point to a live
					   // activity whenever signup succeeds.
					   MainMenuActivity.me.finish();
					   AppHelper.closeActivity(NewAccountActivity.this);
                }
			}
		});
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, so only one alert appears. For
	 * example, an empty name with a bad email shows only "Name is required". Name and email are
	 * trimmed before the check, but the passwords are compared exactly as typed, so "abc " and
	 * "abc" do not match.
	 */
	@Override
	protected boolean validateForm()
	{
		Log.d(TAG, "validateForm");
		
		EditText editTextFullName = (EditText)findViewById(R.id.editTextFullName);
		EditText editTextEmailAddress = (EditText)findViewById(R.id.editTextEmailAddress);
		EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		EditText editTextPasswordVerify = (EditText)findViewById(R.id.editTextVerifyPassword);
		
		String fullName = editTextFullName.getText().toString().trim();
		String emailAddress = editTextEmailAddress.getText().toString().trim();
		String password = editTextPassword.getText().toString();
		String passwordVerify = editTextPasswordVerify.getText().toString();
		
		// Validate the name
		if(ValidationHelper.isEmptyString(fullName)) {
			AlertHelper.showError("Name is required");
			return false;
		}
		
		// Validate the email address
		if (!ValidationHelper.isValidEmailAddress(emailAddress))
        {
			AlertHelper.showError("Invalid email address");
            return false;
        }
		
		// Validate the password
		if (!ValidationHelper.isValidPasswordExosite(password))
        {
			AlertHelper.showAlert(getResources().getString(R.string.error_invalid_password_title), 
					getResources().getString(R.string.PASSWORD_RULES_EXOSITE));
			return false;
        }
		
		// Verify the password
		if (!passwordVerify.equals(password))
		{
			AlertHelper.showError("Passwords do not match");
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void submitForm(final CompletionCallback callback)
	{
		Log.d(TAG, "submitForm; callback=" + callback);
		
		// The HUD stays up through account creation, the name update and login, and is hidden only
		// on one of the paths below.
		ActivityHUD.sharedInstance().showHUD(this, "Creating Account", 
				AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_SECOND), true);
		
		createUser(new CompletionCallback() {
			public void onCompletion(boolean success, Object result) {
				super.onCompletion(success, result);
				
				if (!success) {
					Log.e(TAG, "submitForm; Unable to create account; error=" + result);
					ActivityHUD.sharedInstance().hideHUD(this);
					
					if (callback != null) {
						callback.onCompletion(false, result);
					}
				}
				else {
					// The flag is set only after both signup and login have succeeded.
					DCMManager.isRefreshed = true;
					ActivityHUD.sharedInstance().hideHUD(this);
					
					if (callback != null) {
						callback.onCompletion(true, null);
					}
				}
			}
		});
	}
	
	/**
	 * Sends the signup request and, on success, chains into updateUser and then login. The given
	 * callback is passed along and fires once, either here on a create failure or inside login.
	 */
	private void createUser(final CompletionCallback callback) {
		Log.d(TAG, "createUser; callback=" + callback);

		EditText editTextFullName = (EditText) findViewById(R.id.editTextFullName);
		EditText editTextEmailAddress = (EditText) findViewById(R.id.editTextEmailAddress);
		EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		Switch switchRememberMe = (Switch) findViewById(R.id.switchRememberMe);
		
		// The email address is used as both email and username on the new account.
		final String name = editTextFullName.getText().toString().trim();
		final String username = editTextEmailAddress.getText().toString().trim();
		final String password = editTextPassword.getText().toString().trim();
		switchRememberMe.isChecked();

		// Clear previous account/session
		AccountManager.sharedInstance().clearAccount();
		// This follows clearAccount, so the earlier account and session are gone as soon as signup
		// is attempted, even if the request then fails.
		SessionManager.sharedInstance().clearSession();

		// Create new account
		Account account = new Account();
		account.name = name;
		account.email = username;
		account.username = username;
		account.password = password;
		
		// Send request to Exosite
		ExositeAgent.sharedInstance().createUser(account, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);

				// Get the account info from the response
				Account account = ExositeAgent.sharedInstance().accountFromResponse(response);
				// The typed name replaces whatever name accountFromResponse put on the parsed
				// account.
				account.name = name;

				// Update account
				AccountManager.sharedInstance().updateAccount(account);
				
				// Update Crashlytics with the account
				AppManager.sharedInstance().updateCrashlyticsWithAccount(account);

				Map<String, String> params = new HashMap<String, String>();
				// Only the username goes into the analytics event; the password is kept out of it.
				params.put("Username", account.username);
				
				FlurryAgent.logEvent("SIGNUP", params);
				
				// Update the user account with the fullName
				JSONObject properties = new JSONObject();
				// JSONObject.put declares JSONException. Whether the put throws, updateUser fails
				// or it succeeds, login still runs with the same callback, so the overall result
				// depends only on login.
				try {
					properties.put("fullName", name);
					
					// Update the user, then log in regardless of the result
					ExositeAgent.sharedInstance().updateUser(account.userID, properties, new ServiceAgentCallback () {
						@Override
						public void onSuccess(Object response) {
							super.onSuccess(response);
							
							NewAccountActivity.this.login(callback);
						}

						@Override
						public void onFailure(Exception error) {
							super.onFailure(error);
							
							Log.e(TAG, "login; error=" + error);
							NewAccountActivity.this.login(callback);
						}
					});
				}
				catch (Exception e) {
					Log.e(TAG, "login; error=" + e);
					NewAccountActivity.this.login(callback);
				}
			}

			@Override
			public void onFailure(Exception error) 
			{
				super.onFailure(error);

				// The HUD is hidden here because nothing runs after a create failure.
				ActivityHUD.sharedInstance().hideHUD(this);

				Log.e(TAG, "login; error=" + error);
				String message = "Unable to create account.  Please try again.";
				
				// With a null error, the default message is shown. Otherwise
				// extractErrorMessageFromError takes the text from the error and falls back to
				// that default.
				if (error != null)
				{
					message = ExositeAgent.sharedInstance().extractErrorMessageFromError(error, message);
				}
				
				AlertHelper.showError(message);
				AppHelper.sendBroadcast("NOTIF_SIGNUP_FAIL", null);
				
				if (callback != null)
				{
					callback.onCompletion(false, null);
				}
			}
		});
	}
	
	/**
	 * Logs in using the email and password still in the form. The remember-me switch is read here
	 * and passed to the session.
	 */
	private void login(final CompletionCallback callback)
	{
		Log.d(TAG, "login; callback=" + callback);
		
		Switch switchRememberMe = (Switch)findViewById(R.id.switchRememberMe);
		EditText editTextEmailAddress = (EditText)findViewById(R.id.editTextEmailAddress);
		EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		
		final String username = editTextEmailAddress.getText().toString().trim();
		final String password = editTextPassword.getText().toString();
		final boolean rememberMe = switchRememberMe.isChecked();
		
		ExositeAgent.sharedInstance().loginWithCredentials(username, password, new ServiceAgentCallback() 
		{	
			@Override
			public void onSuccess(Object response) 
			{
				super.onSuccess(response);
				
				// On success, the response is expected to be the auth token string.
				String authToken = (String)response;
				SessionManager.sharedInstance().login(username, authToken, "", rememberMe);
				
				Session session = SessionManager.sharedInstance().session;
				
				// The LOGIN analytics event is logged only if SessionManager now holds a session,
				// but the callback reports success either way.
				if (session != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Username", session.username);
					
					FlurryAgent.logEvent("LOGIN", params);
				}
				
				if (callback != null) {
					callback.onCompletion(true, null);
				}
			}
			
			@Override
			public void onFailure(Exception error) 
			{
				super.onFailure(error);
				
				ActivityHUD.sharedInstance().hideHUD(this);
				
				Log.e(TAG, "login; error=" + error);
				
				// Connectivity errors get no "Invalid login" alert, so network trouble is not
				// shown as wrong credentials.
				if (!ExositeAgent.sharedInstance().isConnectivityError(error))
				{
					AlertHelper.showError("Invalid login.  Please try again.");	
				}
				
				AppHelper.sendBroadcast("NOTIF_LOGIN_FAIL", null);
				
				if (callback != null) {
					callback.onCompletion(false, null);
				}
			}
		});
	}
}
