package com.welsavik.views;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorribex.account.AccountManager;
import com.lorribex.helpers.AppHelper;
import com.lorribex.ui.WebActivity;
import com.welsavik.R;

import trikita.log.Log;

/**
 * Shows the terms and conditions page (URL_TERMS) with Agree and Disagree in the action bar. Either
 * choice is saved on the account and closes the screen.
 */
public class TermsConditionsActivity extends WebActivity {

	private static final String TAG = "TermsConditionsActivity";

	private static final int MENU_AGREE = 1;
	private static final int MENU_DISAGREE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// WebActivity reads the title and the URL from the intent.
		getIntent().putExtra("title", getString(R.string.terms_title));
		getIntent().putExtra("url", getString(R.string.URL_TERMS));

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_DISAGREE, 1, R.string.terms_disagree).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU_AGREE, 2, R.string.terms_agree).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_AGREE) {
			Log.d(TAG, "ACTION: agree");
			AccountManager.sharedInstance().agreeToTerms();
			AppHelper.closeActivity(this);
			return true;
		}
		if (item.getItemId() == MENU_DISAGREE) {
			Log.d(TAG, "ACTION: disagree");
			AccountManager.sharedInstance().disagreeToTerms();
			AppHelper.closeActivity(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
