package com.welsavik.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.welsavik.R;
import com.welsavik.managers.AppManager;

import trikita.log.Log;

/**
 * The main screen: Home, Doors, Users, Rules and More as action-bar tabs over a ViewPager. The
 * selected tab and the shown page follow each other. NOTIF_GO_DOORS switches to the Doors tab,
 * whose fragment then starts setup when AppManager asks for it. A password-reset link's key, kept by
 * SplashActivity, opens ResetPasswordActivity.
 */
public class TabbedActivity extends Activity {

    private static final String TAG = "TabbedActivity";

    private static final int TAB_DOORS = 1;
    private static final int[] TAB_TITLES = { R.string.tab_home, R.string.tab_doors, R.string.tab_users, R.string.tab_rules, R.string.tab_more };

    private ViewPager pager;

    private final BroadcastReceiver goDoorsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());
            pager.setCurrentItem(TAB_DOORS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);

        pager = (ViewPager) findViewById(R.id.tab_pager);
        // Every tab stays created and attached. DoorsFragment acts on a shown hint only once it is
        // added, and the adapter hints a page before adding it, so Doors must never be created on demand.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return HomeFragment.newInstance();
                    case 1: return DoorsFragment.newInstance();
                    case 2: return UsersFragment.newInstance();
                    case 3: return RulesFragment.newInstance();
                    default: return MoreFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }
        });

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        for (int title : TAB_TITLES) {
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(tabListener));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(goDoorsReceiver, new IntentFilter("NOTIF_GO_DOORS"));

        if (AppManager.resetPasswordKey != null) {
            startActivity(new Intent(this, ResetPasswordActivity.class).putExtra("RESET_PASSWORD_KEY", AppManager.resetPasswordKey));
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "########## onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goDoorsReceiver);
        super.onDestroy();
    }
}
