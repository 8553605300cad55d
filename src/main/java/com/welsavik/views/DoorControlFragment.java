/*
 * Shows one door's live state and lets the user send it an open or close command. onCreate
 * registers two local broadcast receivers and onDestroy unregisters them, and their notifications,
 * like onResume, redraw the screen through updateDisplay from the public door field. A press on
 * the command button or door image runs btnCommandPressed, which checks connectivity and fault
 * state, writes the desired status through ExositeAgent, sets a pending-request flag and forces
 * the status to Unknown so the screen shows "Requesting …". A failed write restores the earlier
 * status. Timeout statuses arm a 35-second timer during which the status label is held. With door
 * null, nothing is drawn and presses are ignored.
 */
package com.welsavik.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.ConversionHelper;
import com.lorribex.reachability.ReachabilityManager;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.models.Datasource;
import com.welsavik.models.Device;
import com.welsavik.models.Door;

import java.util.Date;

import trikita.log.Log;

public class DoorControlFragment extends Fragment {
    private static final String TAG = "DoorControlFragment";

    // Constants >>>
    private static final int TIME_TO_KEEP_TIMEOUT_VISIBLE = 35; // in seconds
    // Constants <<<

    // Public Properties >>>
    public Door door = null;

    // Private Properties >>>
    private boolean commandEnabled = true;
    /**
     * Recomputed on every redraw from the device model family. False hides the battery indicator.
     */
    private boolean hasDoorSensor = true;
    /**
     * Set when an open command is sent. It drives the "Requesting Open" label and the opening
     * animation while the status is Unknown, and is cleared on failure or once updateDisplay sees
     * any status other than Unknown.
     */
    private boolean isRequestingOpen = false;
    private boolean isRequestingClose = false;
    /**
     * While set, updateDisplay keeps the status label shown instead of taking it from doorStatus. It also keeps
     * startTimeoutVisible from arming a second timer.
     */
    private boolean isTimeoutVisible = false;
    /**
     * Constructed without a Looper argument, so it binds to the Looper of the thread that creates
     * the fragment, and the delayed runnable runs on that thread.
     */
    private final Handler timeoutVisibleTimerHandler = new Handler();
    /**
     * Clears only the hold flag and does not redraw, so the held label stays until the next
     * updateDisplay call.
     */
    private final Runnable timeoutVisibleTimerRunnable = new Runnable() {
        public void run() {
            stopTimeoutVisible();
        }
    };


    // Internal/components  >>>
    private AnimationDrawable door_animation = null;


    /** Overrides >>> */

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // These lifecycle overrides, apart from onCreate, onActivityCreated, onResume, onPause,
        // onStop and onDestroy, only log and forward to the superclass.
        Log.v(TAG, "########## setMenuVisibility - menuVisible=" + menuVisible);
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.v(TAG, "########## setUserVisibleHint - isVisibleToUser=" + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "########## onAttach; activity=" + activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreate; savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receivers stop calling
        // updateDisplay once the fragment is destroyed. The action strings must match those used
        // by whoever sends the broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(configurationRefreshReceiver, new IntentFilter("NOTIF_CONFIG_REFRESH"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(DCMManagerUpdatedReceiver, new IntentFilter("NOTIF_DCM_MANAGER_UPDATED"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreateView; savedInstanceState=" + savedInstanceState);
        View v = null;
        // onCreateOptionsMenu below only logs, so this adds no menu items of its own.
        setHasOptionsMenu(true);
        v = inflater.inflate(R.layout.fragment_door_control, container, false);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "########## onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "########## onActivityCreated; savedInstanceState=" + savedInstanceState);
        // Listeners are attached here rather than in onCreateView because they are looked up
        // through getView(), which is set only after onCreateView returns. The button and the door
        // image both route to btnCommandPressed.
        super.onActivityCreated(savedInstanceState);
        // Establish View Personality >>>
        View v = getView();
        // Command Button
        Button btn = (Button) v.findViewById(R.id.btnCommand);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnCommandPressed(v);
                }
            });
        }
        // History Button
        btn = (Button) v.findViewById(R.id.btnHistory);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnHistoryPressed(v);
                }
            });
        }
        // Image Button
        ImageView imgBtn = (ImageView) v.findViewById(R.id.imgDoorIcon);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnCommandPressed(v);
                }
            });
        }
        // Establish View Personality <<<
    }

    @Override
    public void onStart() {
        Log.v(TAG, "########## onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "########## onResume");
        super.onResume();
        // Redraws on every resume so that changes to door made while paused become visible.
        updateDisplay();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "########## onPause");
        // Cancels the label hold and stops the running animation. door_animation is nulled so the
        // next redraw fetches a fresh one, and a timeout status re-arms the timer on that redraw.
        stopTimeoutVisible();
        if (door_animation != null) {
            door_animation.stop();
            door_animation = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "########## onStop");
        // stopTimeoutVisible returns at once if onPause already cleared the flag.
        stopTimeoutVisible();
        super.onStop();
    }

    @Override
    public void onDestroyOptionsMenu() {
        Log.v(TAG, "########## onDestroyOptionsMenu");
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "########## onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "########## onDestroy");
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(configurationRefreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(DCMManagerUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "########## onDetach");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "########## onSaveInstanceState; outState=" + outState);
        super.onSaveInstanceState(outState);
    }

    private void btnCommandPressed(View v) {
        // commandEnabled is set false by updateDisplay whenever the door is unavailable or not
        // fully open or closed, so presses in those states stop here.
        if (!commandEnabled) {
            Log.d(TAG, "ACTION: btnCommandPressed - command not enabled");
            return;
        }

        if (door == null) {
            Log.d(TAG, "ACTION: btnCommandPressed - invalid door");
            return;
        }

        Log.d(TAG, "ACTION: btnCommandPressed");

        // Check Reachability >>>
        if (!ReachabilityManager.sharedInstance().isInternetReachable || !ReachabilityManager.sharedInstance().isServerAvailable) {
            // Shown when either the internet or the server is reported unreachable.
            AlertHelper.showError("Unable to control door because you are offline.");
            return;
        }
        // Check Reachability <<<

        // Check Door Fault >>>
        if (door.doorFault != Door.DoorFault.None) {
            AlertHelper.showError("Unable to control door because door has fault status.");
            return;
        }
        // Check Door Fault <<<

        // Check Device Offline >>>
        if (door.device.status == Device.DeviceStatus.Offline) {
            AlertHelper.showError("Unable to control door because DCM is offline.");
            return;
        }
        // Check Device Offline <<<

        // Proceed >>>
        String locationKey = door.device.location.key;
        // Uses the device key as the location key when the location has none, whether it is null
        // or empty.
        if ((locationKey == null) || (locationKey.isEmpty()))
            locationKey = door.device.key;

        // A failed command shows its error and puts the door back to the status it had.
        final Door.DoorStatus doorStatus = door.doorStatus;
        // doorStatus was captured before the status is overwritten with Unknown below, so
        // onFailure can restore it. Only failure is handled here, so after a successful write the
        // status stays Unknown until door.doorStatus is updated elsewhere.
        ServiceAgentCallback commandCallback = new ServiceAgentCallback() {
            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                AlertHelper.showError(error);
                isRequestingOpen = false;
                isRequestingClose = false;
                door.doorStatus = doorStatus;
                updateDisplay();
            }
        };

        // Open and TimeoutClosing request a close, while Closed and TimeoutOpening request an
        // open. Other statuses send nothing but still redraw below.
        if (door.doorStatus == Door.DoorStatus.Open || door.doorStatus == Door.DoorStatus.TimeoutClosing) {
            door.desiredStatus = Door.DesiredStatus.Closed;
            ExositeAgent.sharedInstance().writeDoorCommand(door.device.rid, door.index, locationKey, door.desiredStatus, commandCallback);
            isRequestingClose = true;
            // Forcing Unknown sends updateDisplay down its default branch, which shows "Requesting
            // Close" until the device reports a real status or the command fails.
            door.doorStatus = Door.DoorStatus.Unknown;
        }
        else if (door.doorStatus == Door.DoorStatus.Closed || door.doorStatus == Door.DoorStatus.TimeoutOpening) {
            door.desiredStatus = Door.DesiredStatus.Open;
            ExositeAgent.sharedInstance().writeDoorCommand(door.device.rid, door.index, locationKey, door.desiredStatus, commandCallback);
            // For example, with status Closed the desired status becomes Open, isRequestingOpen is
            // set and the status becomes Unknown. The redraw then shows "Requesting Open" with the
            // closed image and the opening animation, and hides the button.
            isRequestingOpen = true;
            door.doorStatus = Door.DoorStatus.Unknown;
        }
        // Proceed <<<
        updateDisplay();
    }

    private void btnHistoryPressed(View v) {
        Log.d(TAG, "ACTION: btnHistoryPressed");
        this.showHistory();
    }

    private void showHistory() {
        Log.d(TAG, "NAV: showHistory");
        // nothing to show without a door
        if (this.door == null)
            return;
        // The history screen gets the device rid and the door index as extras.
        Intent intent = new Intent(getActivity(), DoorHistoryActivity.class);
        intent.putExtra("deviceRID", this.door.device.rid);
        intent.putExtra("doorIndex", this.door.index);
        startActivity(intent);
    }

    private void updateDisplay() {
        // getView() is null before onCreateView and after the view is destroyed, and the overload
        // then returns without drawing.
        updateDisplay(getView());
    } // updateDisplay()

    /**
     * Redraws everything from door in three stages: an availability check that may end the method
     * early, the battery icon, then the status, image, animation and button. It also sets
     * commandEnabled, which btnCommandPressed consults.
     */
    private void updateDisplay(View v) {
        Log.v(TAG, "########## updateDisplay; view=" + v);

        if (v == null)
            return;

        if (this.door == null)
            return;

        // Update Mutables >>>
        this.commandEnabled = true;
        String timestamp = "";
        String commandLabel = "";
        String doorStatusLabel = "";
        String imageResourceName = "";
        boolean hasImgDoorIconOvr = true;
        boolean isAvailable = true;
        // Update Mutables <<<

        // Get Interface Components >>>
        TextView txtDeviceName = (TextView) v.findViewById(R.id.lblDeviceName);
        TextView txtDoorName = (TextView) v.findViewById(R.id.lblDoorName);
        TextView txtTimezone = (TextView) v.findViewById(R.id.lblTimezone);
        TextView txtTimestamp = (TextView) v.findViewById(R.id.lblTimestamp);
        TextView txtUnavailableStatus = (TextView) v.findViewById(R.id.lblUnavailableStatus);
        TextView txtDoorStatus = (TextView) v.findViewById(R.id.lblDoorStatus);
        Button btnCommand = (Button) v.findViewById(R.id.btnCommand);
        ImageView imgDoorIcon = (ImageView) v.findViewById(R.id.imgDoorIcon);
        final ImageView imgDoorIconOvr = (ImageView) v.findViewById(R.id.imgDoorIconOvr);
        // Get Interface Components <<<

        // Update Internals >>>
        Date timestampDisplay = new Date();
        // Precedence is lastContact, then lastDoorStatusDate, then the current time, so a door
        // with both dates shows its last contact.
        if (this.door.lastDoorStatusDate != null)
            timestampDisplay = this.door.lastDoorStatusDate;
        if (this.door.lastContact != null)
            timestampDisplay = this.door.lastContact;
        // Update Internals <<<

        // Update Timestamp  >>>
        if (timestampDisplay != null) {
            // Day name, month and day, then "HH:mm" or "hh:mm a" depending on the system 24-hour
            // setting read through AppController.currentContext.
            timestamp = ConversionHelper.convertDateToString(timestampDisplay, "EEE MMM dd @ ");
            if (DateFormat.is24HourFormat(AppController.currentContext))
                timestamp = timestamp + ConversionHelper.convertDateToString(timestampDisplay, "HH:mm");
            else
                timestamp = timestamp + ConversionHelper.convertDateToString(timestampDisplay, "hh:mm a");
        }
        // Update Timestamp  <<<

        // Update simple labels >>>
        if (txtDeviceName != null)
            txtDeviceName.setText(this.door.device.name);
        if (txtDoorName != null)
            txtDoorName.setText(this.door.name);
        if (txtTimezone != null)
            txtTimezone.setText(this.door.device.timezone);
        if (txtTimestamp != null)
            txtTimestamp.setText(timestamp);
        // Update simple labels =<

        // Check DCM model door sensor
        if (this.door.device.model.family() == Device.DcmModelFamily.IDCMfamily) {
            hasDoorSensor = false;
        } else {
            hasDoorSensor = true; //assume true
        }

        // Check Availability >>>
        if (!this.door.device.isActivated) {
            doorStatusLabel = "Controller Not Activated";
            isAvailable = false;
        } else if (this.door.device.status != Device.DeviceStatus.Online) {
            doorStatusLabel = "Controller Offline";
            isAvailable = false;
        } else if (this.door.linkStatus != Door.LinkStatus.Connected) {
            doorStatusLabel = this.door.linkStatus.toString();
            isAvailable = false;
        } else if (this.door.doorFault != Door.DoorFault.None) {
            doorStatusLabel = this.door.doorFault.toString();
            isAvailable = false;
        }
        // Check Availability <<<

        // Update Command Area >>>
        if (isAvailable == false) {
            String btnLabel = "";
            String imageName = "door_closed_" + this.door.icon;
            this.commandEnabled = false;

            txtUnavailableStatus.setVisibility(View.VISIBLE);
            btnCommand.setVisibility(View.INVISIBLE);

            // Update Battery Container
            ImageView battery = (ImageView) v.findViewById(R.id.imgBatteryIndicator);
            if (battery != null) {
                battery.setVisibility(hasDoorSensor ? View.VISIBLE : View.INVISIBLE);
                if (hasDoorSensor)
                    battery.setImageResource(R.drawable.icon_battery_3_grey);
            }

            //if lockout then allow correction
            boolean inPushToCorrection = (this.door.doorFault == Door.DoorFault.ULLockout);
            if (inPushToCorrection) {
                btnCommand.setVisibility(View.VISIBLE);
                btnLabel = "Operate Manually";
            }
            txtDoorStatus.setText(doorStatusLabel);
            btnCommand.setText(btnLabel);

            // The drawable is looked up by name at runtime: "door_closed_" followed by door.icon.
            // An unavailable door always shows the closed image.
            int imgResId = AppHelper.getResourceId(getActivity(), imageName, "drawable");
            // Update the visual status of the door
            if (imgDoorIcon != null)
                imgDoorIcon.setImageResource(imgResId);
            // shutoff the animation
            if (door_animation != null) {
                door_animation.stop();
                door_animation = null;
            }
            imgDoorIconOvr.setVisibility(View.INVISIBLE);
            return;
        } else {
            // Update Battery Container >>>
            ImageView battery = (ImageView) v.findViewById(R.id.imgBatteryIndicator);
            if (battery != null) {
                battery.setVisibility(hasDoorSensor ? View.VISIBLE : View.INVISIBLE);
                if (hasDoorSensor) {
                    // The alias is built from the door index, so index 1 reads
                    // "dps1.battery_level". If the datasource or its value is missing, the icon is
                    // left as it was.
                    String dataSourceName = "dps" + this.door.index + ".battery_level";
                    Datasource datasource = this.door.device.datasourceByAlias(dataSourceName);
                    if (datasource != null && datasource.dataValue != null) {
                        // The value's text must be a plain integer or parsing throws. Below
                        // MIN_BATTERY_YELLOW shows red, below MIN_BATTERY_GREEN shows yellow, and
                        // anything else shows green.
                        int batteryStatus = Integer.parseInt(datasource.dataValue.toString());
                        if (this.door.device.status == Device.DeviceStatus.Offline || !this.door.isActive()) {
                            battery.setImageResource(R.drawable.icon_battery_3_grey);
                        } else {
                            if (batteryStatus < AppSettings.MIN_BATTERY_YELLOW) {
                                battery.setImageResource(R.drawable.icon_battery_3_red);
                            } else if (batteryStatus < AppSettings.MIN_BATTERY_GREEN) {
                                battery.setImageResource(R.drawable.icon_battery_3_yellow);
                            } else {
                                battery.setImageResource(R.drawable.icon_battery_3_green);
                            }
                        }
                    }
                }
            }
            // Update Battery Container <<<
        }
        // Update Command Area <<<

        // Update Status Area >>>
        if (!isTimeoutVisible)
            doorStatusLabel = this.door.doorStatus.toString();
        else
            doorStatusLabel = txtDoorStatus.getText().toString();
        // Only Closed and Open clear this flag. Every other status, the timeout ones included,
        // leaves the button hidden and commands disabled.
        boolean inTransition = true;
        switch (this.door.doorStatus) {
            case Closed:
                commandLabel = "Push to Open";
                imageResourceName = "door_closed_" + this.door.icon;
                inTransition = false;
                break;
            case Closing:
                imageResourceName = "door_open_" + this.door.icon;
                break;
            case Open:
                commandLabel = "Push to Close";
                imageResourceName = "door_open_" + this.door.icon;
                inTransition = false;
                break;
            case Opening:
                imageResourceName = "door_closed_" + this.door.icon;
                break;
            case TimeoutClosing:
                commandLabel = "Push to Close";
                imageResourceName = "door_open_" + this.door.icon;
                startTimeoutVisible();
                break;
            case TimeoutOpening:
                commandLabel = "Push to Open";
                imageResourceName = "door_closed_" + this.door.icon;
                startTimeoutVisible();
                break;
            // Covers Unknown, which btnCommandPressed sets while a command is pending, and any
            // other status. isRequestingClose is checked before isRequestingOpen.
            default:
                commandLabel = "---";
                if (txtTimestamp != null)
                    txtTimestamp.setText("---");
                if (isRequestingClose) {
                    doorStatusLabel = "Requesting Close";
                    imageResourceName = "door_open_" + this.door.icon;
                } else if (isRequestingOpen) {
                    doorStatusLabel = "Requesting Open";
                    imageResourceName = "door_closed_" + this.door.icon;
                } else
                    imageResourceName = "door_closed_" + this.door.icon;
                break;
        }
        //clear request flags as soon as status set (update)
        if (this.door.doorStatus != Door.DoorStatus.Unknown) {
            isRequestingOpen = false;
            isRequestingClose = false;
        }

        txtUnavailableStatus.setVisibility(View.GONE);
        txtDoorStatus.setText(doorStatusLabel);
        btnCommand.setText(commandLabel);

        // Resolves the name built in the switch, such as "door_open_" followed by door.icon, to a
        // drawable id at runtime.
        int imgResId = AppHelper.getResourceId(getActivity(), imageResourceName, "drawable");
        // Update the visual status of the door
        if (imgDoorIcon != null)
            imgDoorIcon.setImageResource(imgResId);

        // shutoff the animation
        if (door_animation != null) {
            door_animation.stop();
            door_animation = null;
        }
        imgDoorIconOvr.setVisibility(View.INVISIBLE);

        // Start simple door animations
        hasImgDoorIconOvr = false;
        // A pending request animates the same way as the real transition. Opening is checked
        // first.
        if (this.door.doorStatus == Door.DoorStatus.Opening || isRequestingOpen) {
            imgDoorIconOvr.setBackgroundResource(R.drawable.door_opening_anim);
            hasImgDoorIconOvr = true;
        } else if (this.door.doorStatus == Door.DoorStatus.Closing || isRequestingClose) {
            imgDoorIconOvr.setBackgroundResource(R.drawable.door_closing_anim);
            hasImgDoorIconOvr = true;
        }

        if (hasImgDoorIconOvr == true) {
            imgDoorIconOvr.setVisibility(View.VISIBLE);
            // The animation is started from a posted runnable, so it starts after this call
            // returns. door_animation is set only when that runnable runs, which is what onPause
            // and later redraws stop.
            imgDoorIconOvr.post(new Runnable() {
                @Override
                public void run() {
                    door_animation = (AnimationDrawable) imgDoorIconOvr.getBackground();
                    door_animation.start();
                }
            });
        }

        // Command is only offered while the door is fully open or closed
        if (inTransition == true) {
            this.commandEnabled = false;
            btnCommand.setVisibility(View.INVISIBLE);
        } else {
            this.commandEnabled = true;
            btnCommand.setVisibility(View.VISIBLE);
        }
        // Update Status Area <<<

    } // updateDisplay(View v)

    /**
     * The guard keeps a second timeout redraw from re-arming, so the 35 s (35000 ms) are counted
     * from the first timeout status seen.
     */
    private void startTimeoutVisible() {
        if (isTimeoutVisible)
            return;
        isTimeoutVisible = true;
        timeoutVisibleTimerHandler.postDelayed(timeoutVisibleTimerRunnable, TIME_TO_KEEP_TIMEOUT_VISIBLE * 1000);
    }

    /**
     * Also cancels the pending runnable, so the hold cannot be cleared later by a stale timer.
     */
    private void stopTimeoutVisible() {
        if (!isTimeoutVisible)
            return;
        isTimeoutVisible = false;
        timeoutVisibleTimerHandler.removeCallbacks(timeoutVisibleTimerRunnable);
    }


    /** Receivers >>> */

    private final BroadcastReceiver configurationRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());
            // Redraws only when the app's current context is a TabbedActivity, and otherwise
            // ignores the refresh.
            if ((AppController.currentContext instanceof TabbedActivity) == false) return;
            updateDisplay();
        }
    };

    private final BroadcastReceiver DCMManagerUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());
            intent.getExtras().getString("device");
            intent.getExtras().getInt("door");
            intent.getExtras().getInt("status");
            intent.getExtras().getInt("link_status");
            // Every broadcast of this action redraws this fragment's own door, gated on the same
            // TabbedActivity check as the configuration refresh.
            if ((AppController.currentContext instanceof TabbedActivity) == false) return;
            updateDisplay();
        }
    };

} // DoorControlFragment
