/*
 * Form screen that takes a US or Canadian postal code and opens the store-locator web page for it.
 * validateForm rejects text that is a valid code for neither country. submitForm fills the
 * URL_STORE_LOCATOR template with the encoded code and a country word, opens it in the browser and
 * reports completion. Both methods read the field the same way, trimmed and upper-cased, so they
 * judge identical text. Touching the main layout hides the keyboard, and Cancel closes the
 * activity.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.ui.FormActivity;
import com.welsavik.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import trikita.log.Log;

public class StoreLocatorActivity extends FormActivity
{
	private static final String TAG = "StoreLocatorActivity";


	// ============================================================================
	// overrides (lifecycle)
	// ============================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_locator);

		getActionBar().setDisplayShowHomeEnabled(false);

		EditText zipCode = (EditText)findViewById(R.id.editTextZipCode);
		zipCode.addTextChangedListener(tw);

		findViewById(R.id.mainLayout).setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) 
		{
				// hide the keyboard when the main layout is touched
				AppHelper.hideKeyboard();
				
				// Returning false leaves the touch unconsumed, so child views still receive it.
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getActionBar().setTitle("Dealer / Store Locator");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		ImageView imgMain = (ImageView)findViewById(R.id.imgMain);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	// ============================================================================
	// actions
	// ============================================================================
	
    @Override
    public void btnCancelPressed(View v) {
        Log.d(TAG, "ACTION: btnCancelPressed");
        super.btnCancelPressed(v);
        AppHelper.closeActivity(this);
    }

	// ============================================================================
	// runnables (validations)
	// ============================================================================

	@Override
	protected boolean validateForm()
	{
		// Trimming and upper-casing happen before validation; for example " k1a0b1 " is checked as
		// "K1A0B1".
		String zipCode = ((EditText)findViewById(R.id.editTextZipCode)).getText().toString().trim().toUpperCase();

		// The code is accepted if it matches either the US or the CA format.
		if (!ValidationHelper.isValidZip(zipCode, "US") && !ValidationHelper.isValidZip(zipCode, "CA"))
		{
			// Invalid zip.
			AlertHelper.showError("Invalid zip code");
			return false;
		}

		// Passed all validations
		return true;
	}

	@Override
	protected void submitForm(CompletionCallback callback)
	{
		String zipCode = ((EditText)findViewById(R.id.editTextZipCode)).getText().toString().trim().toUpperCase();

		// URL Encode the zip for the open url (UTF8)
		String urlEncodedZip = zipCode;
		// If encoding throws, the trimmed code is inserted unencoded.
		try { urlEncodedZip = URLEncoder.encode(zipCode, "utf-8"); } catch (UnsupportedEncodingException e) { Log.e(TAG, "Exception encoding zip code: "+e.getLocalizedMessage()); }
		
		// The template's %%ZIP%% and %%COUNTRY%% placeholders are filled in turn.
		String urlString = getString(R.string.URL_STORE_LOCATOR).replace("%%ZIP%%", urlEncodedZip);
		// Canada is checked first, and anything else that passed validation is treated as US. For
		// example, "90210" gets "United".
		if (ValidationHelper.isValidZip(zipCode, "CA"))
			urlString = urlString.replace("%%COUNTRY%%", "Canada");
		else // zip always .isValidZip(_, "US")
			urlString = urlString.replace("%%COUNTRY%%", "United");
		
		AppHelper.openWeb(this, urlString);
		// Completion is reported right after the browser is launched, with a null result.
		if (callback != null) callback.onCompletion(true, null);
	}
}
