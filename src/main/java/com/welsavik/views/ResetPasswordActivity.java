/*
 * Lets the user choose a new password using a reset key taken from the launching intent's
 * RESET_PASSWORD_KEY extra. validateForm checks the two password fields against the Exosite
 * password rules and against each other. submitToCloud then sends the key and the new password
 * through ExositeAgent.resetPasswordChange. On success, the shared AppManager.resetPasswordKey is
 * cleared, the session is logged out and the screen closes; cancelling also clears that shared
 * key.
 */
package com.welsavik.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.session.SessionManager;
import com.lorribex.ui.FormActivity;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.ExositeAgent;

import trikita.log.Log;

public class ResetPasswordActivity extends FormActivity 
{		
	private static final String TAG = "ResetPasswordActivity";
	
	/**
	 * Replaced in onCreate by the intent extra, which is null when the intent carries none. That
	 * value is sent unchanged with the new password.
	 */
	private String resetPasswordKey = "";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_reset_password);
		getActionBar().setDisplayShowHomeEnabled(false);

		resetPasswordKey = getIntent().getStringExtra("RESET_PASSWORD_KEY");
		
		EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		EditText editTextPasswordVerify = (EditText)findViewById(R.id.editTextVerifyPassword);
		
		editTextPassword.addTextChangedListener(tw);
		editTextPasswordVerify.addTextChangedListener(tw);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.password, menu);
		getActionBar().setTitle("Reset Password");
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onStart() 
	{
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
		
		// Clearing the shared key on cancel keeps a dropped reset from being taken up again
		// through AppManager.
		AppManager.resetPasswordKey = null;
		AppHelper.closeActivity(ResetPasswordActivity.this);
	}
	
	private void showSecurityQuestion()
	{
    	Log.d(TAG, "NAV: showSecurityQuestion");
    	
    	Intent intent = new Intent(this, SecurityQuestionActivity.class);
    	startActivity(intent);
	}
	
	/**
	 * The rule check comes first, so a password that breaks the rules shows the rules dialog even
	 * when the two fields also differ. The fields are not trimmed, so spaces count toward both
	 * checks.
	 */
	@Override
	protected boolean validateForm()
	{
		EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		EditText editTextPasswordVerify = (EditText)findViewById(R.id.editTextVerifyPassword);
		
		String password = editTextPassword.getText().toString();
		String passwordVerify = editTextPasswordVerify.getText().toString();
		
		// Validate the password
		if (!ValidationHelper.isValidPasswordExosite(password))
        {
			AlertHelper.showAlertDialog(getResources().getString(R.string.error_invalid_password_title), 
					getResources().getString(R.string.PASSWORD_RULES_EXOSITE), "Ok", null);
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
	
	/**
	 * The outcome arrives asynchronously. On failure only the error is shown and the screen stays
	 * open.
	 */
	@Override
	protected void submitForm(CompletionCallback callback)
	{
		submitToCloud(new CompletionCallback() {
			public void onCompletion(boolean success, Object result) {
				super.onCompletion(success, result);
				
				// On success the session is logged out, so the user has to sign in again with the
				// new password.
				if (success) {
					AppManager.resetPasswordKey = null;
					
					SessionManager.sharedInstance().logout(true);
					AppHelper.closeActivity(ResetPasswordActivity.this);
				}
			}
		});
	}
	

	/**
	 * Reports only true or false to the callback. On failure the error is shown here before the
	 * callback runs.
	 */
	private void submitToCloud(final CompletionCallback callback) 
	{
		EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		// The password is sent untrimmed, exactly as validated.
		final String password = editTextPassword.getText().toString();
		
		ExositeAgent.sharedInstance().resetPasswordChange(resetPasswordKey, password, new ServiceAgentCallback() {

			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				
				if (callback != null) {
					callback.onCompletion(true, null);
				}
			}

			@Override
			public void onFailure(Exception error) {
				super.onFailure(error);
				
				Log.e(TAG, "submitForm - ERROR: " + error.getLocalizedMessage());
				AlertHelper.showError(error);
				
				if (callback != null) {
					callback.onCompletion(false, null);
				}
			}
		});
	}
}
