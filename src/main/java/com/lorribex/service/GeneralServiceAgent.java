/*
 * A service agent that shows request error messages but not activity messages, and adds the shared
 * HUD on top of the base indicator behavior.
 */
package com.lorribex.service;

import android.content.Context;

import com.lorribex.ui.ActivityHUD;

import trikita.log.Log;

public class GeneralServiceAgent extends ServiceAgentBase {

    private static final String TAG = GeneralServiceAgent.class.getSimpleName();

    public GeneralServiceAgent(Context context) {
        super(context);

        allowRequestErrorMessage    = true;
        allowRequestActivityMessage = false;
    }
    /**
     * Hide loading message and the HUD.
     */
    @Override
    public void hideActivityIndicator() {
        Log.v(TAG, "hideActivityIndicator");

        super.hideActivityIndicator();

        // The HUD is hidden using this agent as the key, matching the showHUD call below.
        ActivityHUD.sharedInstance().hideHUD(this, true);
    }

    /**
     * Show loading message and the HUD.
     */
    @Override
    public void showActivityIndicator() {
        Log.i(TAG, "showActivityIndicator");

        super.showActivityIndicator();

        ActivityHUD.sharedInstance().showHUD(this);
    }

}
