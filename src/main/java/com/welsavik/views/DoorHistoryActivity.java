/*
 * Shows one door's status history as a list, with the user tied to each event when one is known.
 * onCreate finds the door from the "deviceRID" and "doorIndex" intent extras and installs an empty
 * adapter. Each onStart clears the list and then fetches status history and then user history
 * through DCMManager, one after the other. Status events are merged into rows, and a completion
 * callback refreshes the list on the UI thread and shows an alert if it is empty. Each row looks
 * up its user on the door by the event's date.
 */
package com.welsavik.views;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ConversionHelper;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.models.DatasourceValue;
import com.welsavik.models.Door;

import java.util.ArrayList;

import trikita.log.Log;

public class DoorHistoryActivity extends ListActivity
{
    /***** Instance Variables *****/
    private final static String TAG = "DoorHistoryActivity";

    /**
     * Stays null when no door matches the extras; the title then stays generic and
     * populateListAdapter fetches nothing.
     */
    public Door door = null;

    /***** Lifecycle Methods *****/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "########## onCreate");
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayShowHomeEnabled(false);

        Intent intent = this.getIntent();
        String deviceRID = intent.getStringExtra("deviceRID");
        // A missing extra becomes -1 and is passed unchanged to doorByDeviceRID.
        int doorIndex = intent.getIntExtra("doorIndex", -1);

        this.door = DCMManager.sharedInstance().configuration.doorByDeviceRID(deviceRID, doorIndex);
        // The adapter keeps this list as its backing store; rows are added to it later by
        // populateListAdapter.
        ListArrayAdapter adapter = new ListArrayAdapter(this, new ArrayList<Object>());
        setListAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getActionBar().setTitle("Door History");
        if (this.door != null)
            getActionBar().setTitle(this.door.name + " History");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart()
    {
        Log.v(TAG, "########## onStart");
        super.onStart();
        // Reloads on every start, so returning to the screen fetches fresh history.
        this.updateDisplay();
    }

    /***** Instance Methods *****/
    private void updateDisplay()
    {
        Log.d(TAG, "########## updateDisplay");
        // Clearing first keeps a reload from appending rows to the previous ones.
        clearListAdapter();
        this.populateListAdapter(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object result)
            {
                super.onCompletion(success, result);
                // The alert check below does not look at success, so a failed fetch that leaves
                // the list empty also shows the "No history" alert.
                refreshListAdapter();

                ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
                if (adapter == null) return;

                if (adapter.getCount() == 0)
                    AlertHelper.showAlertDialog("Door History", "No history found for this door", "Ok", "");
            }
        });
    }


    /***** ListView Delegate Methods *****/
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Log.i(TAG, "########## onListItemClick");
        this.getListAdapter().getItem(position); //not used at this time
    }


    /***** DataAdapter Methods *****/
    private void clearListAdapter()
    {
        ArrayAdapter adapter = (ArrayAdapter)this.getListAdapter();
        if (adapter == null) return;

        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    private void populateListAdapter(final CompletionCallback callback)
    {
        // These early returns never invoke the callback, so neither the refresh nor the empty
        // alert happens.
        if (this.door == null) return;
        if (this.door.device == null) return;

        DCMManager.sharedInstance().updateDoorStatusHistory(this.door, new ServiceAgentCallback() {
            @Override
            public void onSuccess(final Object response) {
                super.onSuccess(response);
                // User history is requested only after status history succeeds, and rows are added
                // only once both succeed, so getView can match users to events.
                DCMManager.sharedInstance().updateDesiredStatusUserHistory(door, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(response);
                        ArrayAdapter adapter = (ArrayAdapter)getListAdapter();
                        if (adapter != null) {
                            ArrayList<DatasourceValue> values = (ArrayList<DatasourceValue>)response;
                            Object lastValue = null;
                            // The cast treats the status response as a list of DatasourceValue
                            // whose dataValue is an Integer. Runs of equal values collapse into
                            // one row; for values 1, 1, 2 there are two rows, and the first row
                            // takes the second item's date.
                            for (int i = 0; i < values.size(); i++) {
                                DatasourceValue val = values.get(i);
                                //combine matching status events that are next to each other
                                if (lastValue != null && ((Integer)val.dataValue).intValue() == ((Integer)lastValue).intValue()) {
                                    // lastValue is non-null only after an add, so the adapter is
                                    // never empty here.
                                    DatasourceValue lastVal = (DatasourceValue)adapter.getItem(adapter.getCount()-1);
                                    lastVal.dataValueDate = val.dataValueDate;
                                }
                                else {
                                    adapter.add(val);
                                    // Records the value of the most recently added row; merged
                                    // items do not change it.
                                    lastValue = val.dataValue;
                                }
                            }
                        }
                        if (callback != null)
                            callback.onCompletion(true, null);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        if (callback != null)
                            callback.onCompletion(false, null);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                // A failure in either request reports false with a null result.
                if (callback != null)
                    callback.onCompletion(false, null);
            }
        });
    }

    private void refreshListAdapter()
    {
        final ArrayAdapter adapter = (ArrayAdapter)this.getListAdapter();
        if (adapter == null) return;

        // Posting through runOnUiThread keeps notifyDataSetChanged on the UI thread, whichever
        // thread delivers the callback.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }


	/***** Inner Classes *****/

   	private class ListArrayAdapter extends ArrayAdapter
   	{
   		private final Context context;
   		private final ArrayList<Object> values;
   		
   		public ListArrayAdapter(Context context, ArrayList<Object> values)
   		{
   			// Passes -1 as the layout resource because getView inflates list_row_history itself.
   			super(context, -1, values);
   			this.context = context;
   			this.values = values;
   		}
   		
   		@Override
   		public View getView(int position, View convertView, ViewGroup parent)
   		{
   			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   			// A new row is inflated on every call, and convertView is not reused.
   			View rowView = inflater.inflate(R.layout.list_row_history, parent, false);

            DatasourceValue historyValue = (DatasourceValue)this.getItem(position);
            TextView lblDate = (TextView)rowView.findViewById(R.id.lblHistoryDate);
            TextView lblTime = (TextView)rowView.findViewById(R.id.lblHistoryTime);

            // The user is matched by event date; for a merged row this is the date of the last
            // event in the run.
            DatasourceValue userValue = DoorHistoryActivity.this.door.userForStatusHistoryEvent(historyValue.dataValueDate);
            TextView lblStatus = (TextView)rowView.findViewById(R.id.lblHistoryStatus);
            TextView lblUser = (TextView)rowView.findViewById(R.id.lblHistoryUser);
            if (userValue != null) {
                String userName = (String)userValue.dataValue;
                // A user name equal to the USERNAME_RULE string, ignoring case, is shown as
                // USERNAME_RULE_SUBSTITUTE.
                if (userName.equalsIgnoreCase(AppController.currentContext.getString(R.string.USERNAME_RULE)))
                    userName = AppController.currentContext.getString(R.string.USERNAME_RULE_SUBSTITUTE);
                lblStatus.setText(Door.DoorStatus.fromOrdinal((Integer) historyValue.dataValue).toString());
                lblUser.setText(userName);
                lblUser.setVisibility(View.VISIBLE);
            }
            else {
                lblStatus.setText(Door.DoorStatus.fromOrdinal((Integer)historyValue.dataValue).toString());
                lblUser.setText("");
                lblUser.setVisibility(View.GONE);
            }
            lblDate.setText(ConversionHelper.convertDateToString(historyValue.dataValueDate, "MM/dd"));

            // The date is always shown as MM/dd; the time follows the device's 12- or 24-hour
            // setting.
            if (DateFormat.is24HourFormat(AppController.currentContext))
                lblTime.setText(ConversionHelper.convertDateToString(historyValue.dataValueDate, "HH:mm"));
            else
                lblTime.setText(ConversionHelper.convertDateToString(historyValue.dataValueDate, "hh:mm a"));

            return rowView;
   		}
 
		@Override
		public Object getItem(int position)
		{
            // An out-of-range position returns null instead of throwing.
            if (position < 0) return null;
            if (position >= this.values.size()) return null;
            return this.values.get(position);
		}
 
		@Override
		public long getItemId(int position)
		{
			// The row id is simply the position.
			return position;
		}

        @Override
        public int getCount() {
            // Counts the same list object given to super, so items added with adapter.add are
            // counted here.
            return this.values.size();
        }
    }
}
