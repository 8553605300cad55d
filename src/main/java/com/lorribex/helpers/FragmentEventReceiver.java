package com.lorribex.helpers;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base receiver holding the fragment it serves. onReceive does nothing here, so each subclass
 * supplies the handling.
 */
public class FragmentEventReceiver extends BroadcastReceiver {

    public Fragment fragment = null;

    public FragmentEventReceiver(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sub-classes need to override this function and implement their own handler.
    }
}
