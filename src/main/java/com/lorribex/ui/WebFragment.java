package com.lorribex.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welsavik.R;

import trikita.log.Log;

/**
 * Shows `url` in a WebView and `title` in the action bar while attached. Set both fields before
 * the fragment is added, because onCreateView reads them once.
 */
public abstract class WebFragment extends Fragment {

    private static final String TAG = "WebFragment";

    public String url;
    public String title;

    private WebView webView;
    private ProgressDialog progressDialog;
    private String savedTitle;

    public WebFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "########## onCreateView");

        final View view;
        ActionBar actionBar;

        setHasOptionsMenu(true);

        // we'll inflate the web layout to hold a WebView instance
        view = inflater.inflate(R.layout.fragment_web, container, false);

        // and use the ActionBar title to show the title of the page
        actionBar = getActivity().getActionBar();
        // Remember the activity's own title so onDetach can put it back. It stays null when there
        // is no action bar.
        savedTitle = (String) (actionBar != null ? actionBar.getTitle() : null);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

        // create a progress dialog to keep the user occupied while we're loading the web page
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait for a moment...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // create a webView to use for displaying the web page
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same WebView and returning true keeps navigation inside
                // the fragment rather than handing the URL to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This fires after every page load, including later link clicks, and the user may
                // already have cancelled the dialog, so dismiss only while it is showing.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });

        // load in the page
        webView.loadUrl(url);

        // and finally, we return the inflated layout for this fragment
        return view;
    }

    @Override
    public void onDetach() {
        // Puts back the title saved in onCreateView, when the activity has an action bar, and
        // closes a loading dialog still showing.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(savedTitle);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDetach();
    }

}
