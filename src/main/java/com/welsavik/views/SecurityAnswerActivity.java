/*
 * Collects the answer to a security question chosen on the previous screen and saves it both in
 * the local account and on the service. onCreate reads the question text and id from the intent,
 * and btnSubmitPressed runs validateForm and then submitForm. submitForm writes the answer into
 * the shared Account, saves it, then sends the meta fields as JSON through updateUser. On success,
 * this screen and the SecurityQuestionActivity beneath it are both closed.
 */
package com.welsavik.views;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorribex.account.Account;
import com.lorribex.account.AccountManager;
import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.ui.FormActivity;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.ExositeAgent;

import org.json.JSONObject;

import trikita.log.Log;

public class SecurityAnswerActivity extends FormActivity
{
    private static final String TAG = "SecAnswerActivity";
    /**
     * Static, so the question text and id are shared by all instances and replaced in each
     * onCreate.
     */
    private static String questionText;
    private static int questionID;


    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "########## onCreate");
        super.onCreate(savedInstanceState);

        // Makes this activity the app's current context; RulesFragment's receivers check that
        // context before refreshing.
        AppController.currentContext = this;
        setContentView(R.layout.activity_security_answer);
        getActionBar().setDisplayShowHomeEnabled(false);

        // Get parameters.
        Intent i = getIntent();
        questionText = i.getStringExtra("QuestionText");
        // Falls back to 0 when the intent has no QuestionID extra.
        questionID = i.getIntExtra("QuestionID", 0);

        TextView tvQuestion = (TextView)findViewById(R.id.lblQuestion);
        tvQuestion.setText(questionText);

        // Set up text change listeners.
        EditText tfSecurityAnswer = (EditText)findViewById(R.id.editTextSecurityAnswer);
        // tw is the text watcher inherited from the form base class.
        tfSecurityAnswer.addTextChangedListener(tw);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Update title.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle("Security Answer");

        // We have menu items so notify activity.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No items handled here.
        switch (item.getItemId())
        {
        }

        return super.onOptionsItemSelected(item);
    }


    ///////////////////////////////////////////////////////////////////////////
    /* Event Handler Methods */

    // Only used by forms.
    @Override
    public void btnCancelPressed(View v)
    {
        Log.d(TAG, "ACTION: btnCancelPressed");

        super.btnCancelPressed(v);

        finish();
    }

    @Override
    public void btnSubmitPressed(View v)
    {
        Log.d(TAG, "ACTION: btnSubmitPressed");

        // Nothing is saved or sent when the trimmed answer is blank.
        if (!validateForm())
            return;

        // Submit the form.
        submitForm(new CompletionCallback()
        {
            // On failure both screens stay open so the user can try again. On success, the
            // question screen below is finished through its static me reference, and then this one
            // closes.
            @Override
            public void onCompletion(boolean success, Object obj)
            {
                // Call super.
                super.onCompletion(success, obj);

                // Leave if fail.
                if (!success)
                    return;

                // Close security question activity below.
                SecurityQuestionActivity.me.finish();

                // Close this activity.
                AppHelper.closeActivity(SecurityAnswerActivity.this);
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    /* Override Methods */

    @Override
    protected boolean validateForm()
    {
        EditText tfSecurityAnswer = (EditText)findViewById(R.id.editTextSecurityAnswer);
        // Trimmed so an answer of only spaces fails the blank check, and stored answers carry no
        // edge whitespace.
        String value = tfSecurityAnswer.getText().toString().trim();

        // Make sure answer is not blank.
        if (ValidationHelper.isEmptyString(value))
        {
            AlertHelper.showError("Invalid answer");
            return false;
        }

        return true;
    }

    @Override
    protected void submitForm(final CompletionCallback callback)
    {
        EditText tfSecurityAnswer = (EditText)findViewById(R.id.editTextSecurityAnswer);
        String answer = tfSecurityAnswer.getText().toString().trim();

        Account account = AccountManager.sharedInstance().account;
        account.securityAnswer = answer;
        account.securityQuestion = questionID;
        account.answeredSecurity = true;
        // The local account is changed and saved before the service call, and updateUser's result
        // does not change it afterwards.
        AccountManager.sharedInstance().saveAccount();

        // Build the meta update for the user.
        JSONObject json = new JSONObject();
        try
        {
            JSONObject metaJSON = new JSONObject();
            // acceptTerms is sent with the security fields, giving a body shaped like
            // {"meta":{"acceptTerms":…,"securityQuestion":3,"securityAnswer":"…"}}.
            metaJSON.put("acceptTerms", account.acceptTerms);
            metaJSON.put("securityQuestion", account.securityQuestion);
            metaJSON.put("securityAnswer", account.securityAnswer);

            json.put("meta", metaJSON);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "ERROR: " + ex.getLocalizedMessage());
            return;
        }

        String userID = account.userID;
        // The callback gets true with no result on success, and false after an error alert on
        // failure.
        ExositeAgent.sharedInstance().updateUser(userID, json, new ServiceAgentCallback()
        {
            public void onSuccess(Object obj)
            {
                super.onSuccess(obj);

                if (callback != null)
                    callback.onCompletion(true, null);
            }

            public void onFailure(Exception ex)
            {
                super.onFailure(ex);

                Log.e(TAG, "ERROR: " + ex.getLocalizedMessage());
                AlertHelper.showError("Unable to update account meta");

                if (callback != null)
                    callback.onCompletion(false, null);
            }
        });
    }
}
