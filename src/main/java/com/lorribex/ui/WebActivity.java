package com.lorribex.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welsavik.R;

import trikita.log.Log;

/**
 * Shows the URL from the "url" extra in a WebView, titled by the "title" extra, with a loading
 * dialog until the first page finishes.
 */
public abstract class WebActivity extends Activity {
	
	//---------------------------------------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------------------------------------
    
    private static final String TAG = "WebActivity";
    
    //---------------------------------------------------------------------------------------------
    // Variables
    //---------------------------------------------------------------------------------------------
    
    private WebView webView;
    private ProgressDialog progressDialog;
    
    //---------------------------------------------------------------------------------------------
    // Override
    //---------------------------------------------------------------------------------------------
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.v(TAG, "########## onCreate");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web);
		
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
		
        // Requires a theme with an action bar, since getActionBar() returns null without one.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(title);
        
        // Load spinner dialog
		progressDialog = ProgressDialog.show(WebActivity.this, "Loading", "Please wait for a moment...");

		// Create web view and setup WebViewClient
		webView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		// JavaScript stays enabled for every page, including links followed from the first.
		webSettings.setJavaScriptEnabled(true);

		// Keeps link navigation inside this WebView instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Load the URL that was clicked
				view.loadUrl(url);

				// We have handled the URL, no need for Android to perform any
				// other action
				return true;
			
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// onPageFinished fires for every page. This check makes the later calls no-ops.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}

		});

		// Load the initial URL
		webView.loadUrl(url);

	}

	@Override
	protected void onDestroy() {

		// A screen closed before its first page finished must not leak the loading dialog.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		super.onDestroy();

	}
	    
}
