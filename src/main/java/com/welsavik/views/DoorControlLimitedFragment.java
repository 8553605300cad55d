/*
 * Shows one shared door from an invite and lets the user send open or close commands for it while
 * the invite is actionable. The caller must set the public invite and inviteDoor fields, and
 * onResume then fills in the labels through updateDisplay. Updating the labels also recomputes
 * commandEnabled from invite.isActionableNow(). A click on a command button or a door icon goes to
 * a pressed handler. The handler checks commandEnabled, both fields and network reachability, asks
 * for confirmation, and then calls openDoor or closeDoor, which send the command through
 * ExositeAgent and report the outcome in an alert.
 */
package com.welsavik.views;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.reachability.ReachabilityManager;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.R;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.models.Invite;
import com.welsavik.models.InviteDoor;

import trikita.log.Log;

/**
 * Most lifecycle overrides only log and call super; the real work is in onCreateView,
 * onActivityCreated and onResume.
 */
public class DoorControlLimitedFragment extends Fragment {



    private static final String TAG = "DoorControlLimitedFragment";

    // constructor

    public DoorControlLimitedFragment () { }



    /**
     * Both fields are set from outside the fragment before it is shown. While either is null,
     * updateDisplay leaves the view untouched and both command handlers return without acting.
     */
    public Invite                   invite = null;
    public InviteDoor               inviteDoor = null;

    /**
     * Starts true and is reassigned on every updateDisplay that gets past its null checks. It is
     * the only gate that stops icon clicks when the invite is not actionable, because the icons
     * are never hidden.
     */
    private boolean                 commandEnabled = true;

    /////////////////////////////////////////////////////////////////////////////


    @Override
    public void setMenuVisibility (boolean menuVisible) {
        Log.v(TAG,"########## setMenuVisibility - menuVisible=" + menuVisible);
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser)
    {
        Log.v(TAG,"########## setUserVisibleHint - isVisibleToUser=" + isVisibleToUser);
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreateView; savedInstanceState=" + savedInstanceState);
        // Registers for options menu callbacks, so onCreateOptionsMenu is called; that override
        // only logs and defers to super.
        setHasOptionsMenu(true);
        // return view
        final View rootView = inflater.inflate(R.layout.fragment_door_control_limited, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "########## onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "########## onActivityCreated; savedInstanceState=" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // set up command buttons
        final View rootView = getView();
        // onActivityCreated runs after onCreateView, so getView returns the inflated layout here.
        // Each view lookup is null-checked, so a layout that lacks a control simply gets no
        // listener for it.
        final Button btnCommandOpen = (Button) rootView.findViewById(R.id.btnCommandOpen);
        if (btnCommandOpen != null) {
            btnCommandOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    btnCommandOpenPressed(v);
                }
            });
        }
        final Button btnCommandClose = (Button) rootView.findViewById(R.id.btnCommandClose);
        if (btnCommandClose != null) {
            btnCommandClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    btnCommandClosePressed(v);
                }
            });
        }
        // The door icons route to the same handlers as the buttons, so tapping an icon goes
        // through the same checks and confirmation as pressing the button.
        final ImageView imgDoorIconOpen = (ImageView) rootView.findViewById(R.id.imgDoorIconOpen);
        if (imgDoorIconOpen != null) {
            imgDoorIconOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    btnCommandOpenPressed(v);
                }
            });
        }
        final ImageView imgDoorIconClose = (ImageView) rootView.findViewById(R.id.imgDoorIconClose);
        if (imgDoorIconClose != null) {
            imgDoorIconClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    btnCommandClosePressed(v);
                }
            });
        }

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
        // update display
        updateDisplay();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "########## onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "########## onStop");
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


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // user click action handlers

    private void btnCommandOpenPressed (View view) {
        // The checks run in this order: the command gate, then the invite, then the door. Each one
        // logs its own reason and returns without showing the user anything.
        if (!commandEnabled) {
            Log.d(TAG, "ACTION: btnCommandOpenPressed - command not enabled");
            return;
        }
        if (this.invite == null) {
            Log.d(TAG, "ACTION: btnCommandOpenPressed - invalid invite");
            return;
        }
        if (this.inviteDoor == null) {
            Log.d(TAG, "ACTION: btnCommandOpenPressed - invalid invite door");
            return;
        }
        Log.d(TAG, "ACTION: btnCommandOpenPressed");

        // open door
        if (!ReachabilityManager.sharedInstance().isInternetReachable || !ReachabilityManager.sharedInstance().isServerAvailable) {
            // Both reachability flags must be true. If either the internet or the server is
            // unavailable, the user sees an error and no dialog appears.
            AlertHelper.showError("Unable to control door because you are offline.");
            return;
        }
        // show alert confirmation
        AlertHelper.showAlertDialog("Confirm", "Are you sure you want to open the shared door?", "Yes", "No", new CompletionCallback() {
            // The door command is sent only when the dialog reports success. invite and inviteDoor
            // are read when this callback runs, so a change to the fields while the dialog is open
            // affects which door is targeted.
            @Override
            public void onCompletion (boolean success, Object result)
            {
                super.onCompletion (success, result);
                if (success) {
                    openDoor(invite, inviteDoor.door_num);
                }
            }
        });

    }

    /**
     * Mirrors btnCommandOpenPressed step for step, but it asks about closing and ends in
     * closeDoor.
     */
    private void btnCommandClosePressed (View view) {
        if (!commandEnabled) {
            Log.d(TAG, "ACTION: btnCommandClosePressed - command not enabled");
            return;
        }
        if (this.invite == null) {
            Log.d(TAG, "ACTION: btnCommandClosePressed - invalid invite");
            return;
        }
        if (this.inviteDoor == null) {
            Log.d(TAG, "ACTION: btnCommandClosePressed - invalid invite door");
            return;
        }
        Log.d(TAG, "ACTION: btnCommandClosePressed");

        // close door
        if (!ReachabilityManager.sharedInstance().isInternetReachable || !ReachabilityManager.sharedInstance().isServerAvailable) {
            AlertHelper.showError("Unable to control door because you are offline.");
            return;
        }
        // show alert confirmation
        AlertHelper.showAlertDialog("Confirm", "Are you sure you want to close the shared door?", "Yes", "No", new CompletionCallback() {
            @Override
            public void onCompletion (boolean success, Object result)
            {
                super.onCompletion (success, result);
                if (success) {
                    closeDoor(invite, inviteDoor.door_num);
                }
            }
        });
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // display util methods

    private void updateDisplay() {
        // getView returns null before the view is created and after it is destroyed. The overload
        // below returns early in that case.
        final View view = getView();
        updateDisplay(view);
    }

    private void updateDisplay (View view) {
        Log.v(TAG, "########## updateDisplay; view=" + view);
        // Any null among the view, the invite or the door stops the update. commandEnabled then
        // keeps whatever value it had before.
        if (view == null) return;
        if (this.invite == null) return;
        if (this.inviteDoor == null) return;

        // enabled
        this.commandEnabled = true;

        // show info
        final TextView lblDeviceName = (TextView) view.findViewById(R.id.lblDeviceName);
        final TextView lblDoorName = (TextView) view.findViewById(R.id.lblDoorName);
        final TextView lblTimezone = (TextView) view.findViewById(R.id.lblTimezone);
        final TextView lblUnavailableStatus = (TextView) view.findViewById(R.id.lblUnavailableStatus);
        final TextView lblUnavailableReason = (TextView) view.findViewById(R.id.lblUnavailableReason);
        final TextView lblScheduleInfo = (TextView) view.findViewById(R.id.lblScheduleInfo);

        // set buttons
        final Button btnCommandOpen = (Button) view.findViewById(R.id.btnCommandOpen);
        final Button btnCommandClose = (Button) view.findViewById(R.id.btnCommandClose);
        final ImageView imgDoorIconOpen = (ImageView) view.findViewById(R.id.imgDoorIconOpen);
        final ImageView imgDoorIconClose = (ImageView) view.findViewById(R.id.imgDoorIconClose);

        // When the invite is actionable, the unavailable labels are hidden and the command buttons
        // are shown; otherwise it is the reverse. For example, an invite outside its schedule
        // yields false, so only the status and reason labels are visible.
        this.commandEnabled = this.invite.isActionableNow();
        // The layout must contain these views and lblScheduleInfo. Only lblDeviceName, lblDoorName
        // and lblTimezone are checked for null before use.
        lblUnavailableStatus.setVisibility(commandEnabled ? View.GONE : View.VISIBLE);
        lblUnavailableReason.setVisibility(commandEnabled ? View.GONE : View.VISIBLE);
        btnCommandOpen.setVisibility(commandEnabled ? View.VISIBLE : View.GONE);
        btnCommandClose.setVisibility(commandEnabled ? View.VISIBLE : View.GONE);

        if (!this.commandEnabled) {
            // The reason text is only written when commands are unavailable. When they are
            // available, the label is hidden and keeps its old text.
            lblUnavailableReason.setText(this.invite.actionableStatus.toReadableString());
        }

        // show info
        if (lblDeviceName != null) lblDeviceName.setText(this.inviteDoor.dcm_name);
        if (lblDoorName != null) lblDoorName.setText(this.inviteDoor.door_name);
        if (lblTimezone != null) lblTimezone.setText(this.invite.schedule.timezone);
        // The schedule text is always refreshed, whether or not commands are enabled.
        lblScheduleInfo.setText(this.invite.schedule.toReadableString());
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // utils

    private void openDoor (final Invite invite, final int doorNum) {
        Log.d(TAG, "########## openDoor");
        // find the index of the door with the given number
        int k = 0;
        // Finds the list position of the door whose door_num matches, stopping at the first match.
        // For example, with doors numbered 3, 5 and 7 and doorNum 5, the loop leaves k at 1. The
        // door number is expected to be present in invite.doors.
        for (InviteDoor thisInviteDoor : invite.doors) {
            if (thisInviteDoor.door_num == doorNum) {
                break;
            } else {
                k++;
            }
        }
        // Passes the matched InviteDoor object from invite.doors, not the inviteDoor field.
        // Success only confirms that the request was accepted, which is why the message says
        // "Attempting to open".
        ExositeAgent.sharedInstance().doorActionOnInvite(invite, invite.doors.get(k), Invite.InviteDoorAction.Open, new ServiceAgentCallback() {
            @Override
            public void onSuccess (Object data) {
                super.onSuccess (data);
                AlertHelper.showAlert("Info", "Attempting to open door");
            }

            @Override
            public void onFailure (Exception e) {
                super.onFailure (e);
                // Shows the message extracted from the exception, with "Unable to open door" as
                // the fallback text.
                AlertHelper.showError(ExositeAgent.sharedInstance().extractErrorMessageFromError(e, "Unable to open door"));
            }

        });
    }

    /**
     * Same lookup and request as openDoor, but it sends the Close action with matching messages.
     */
    private void closeDoor (final Invite invite, final int doorNum) {
        Log.d(TAG, "########## closeDoor");
        // find the index of the door with the given number
        int k = 0;
        for (InviteDoor thisInviteDoor : invite.doors) {
            if (thisInviteDoor.door_num == doorNum) {
                break;
            } else {
                k++;
            }
        }
        // As with open, a success callback only reports that the close was attempted, not that the
        // door has closed.
        ExositeAgent.sharedInstance().doorActionOnInvite(invite, invite.doors.get(k), Invite.InviteDoorAction.Close, new ServiceAgentCallback() {
            @Override
            public void onSuccess (Object data) {
                super.onSuccess (data);
                AlertHelper.showAlert("Info", "Attempting to close door");
            }

            @Override
            public void onFailure (Exception e) {
                super.onFailure (e);
                AlertHelper.showError(ExositeAgent.sharedInstance().extractErrorMessageFromError(e, "Unable to close door"));
            }

        });
    }


}
/////////////////////////////////////////////////////////////////////////////
