/*
 * List screen titled System Status whose rows come from an adapter backed by a list that starts
 * empty in onCreate. Each onStart clears the adapter and runs the populate step. The populate step
 * calls its callback at once, and that callback notifies the adapter on the UI thread. Row clicks
 * trigger the same UI-thread refresh.
 */
package com.welsavik.views;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorribex.helpers.CompletionCallback;
import com.welsavik.R;

import java.util.ArrayList;

import trikita.log.Log;

public class SystemStatusActivity extends ListActivity
{

	private static final String TAG = "SystemStatusActivity";


	// ============================================================================
	// overrides
	// ============================================================================

	// lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "########## onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_status);

		getActionBar().setDisplayShowHomeEnabled(false);

		// The adapter keeps this same list, so whatever it holds is what the rows show.
		ArrayList<Object> values = new ArrayList<Object>();
		
		ArrayAdapter<Object> adapter = new ListArrayAdapter(this, values);
		setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getActionBar().setTitle("System Status");

		return super.onCreateOptionsMenu(menu);
	}

	// lifecycle
	@Override
	public void onStart()
	{
		Log.v(TAG, "########## onStart");
		super.onStart();

		updateDisplay();
	}

	// actions
	private void updateDisplay()
	{
		Log.d(TAG, "########## updateDisplay");

		// clear the listAdapters

		clearListAdapter();

		// repopulate them (with a completion block to refresh their display)

		populateListAdapter(new CompletionCallback() { @Override public void onCompletion(boolean completed, Object result)
		{
			super.onCompletion(completed, result);

			refreshListAdapter();
		}});
	}

	// ListView callbacks
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.i(TAG, "########## onListItemClick");

		Object item = ((ArrayAdapter<Object>)getListAdapter()).getItem(position);

		refreshListAdapter();
	}

	// listAdapter helpers
	private void clearListAdapter()
	{
		ArrayAdapter<Object> adapter = (ArrayAdapter<Object>)getListAdapter();
		// Returns early if no adapter has been set yet.
		if (adapter == null) return;

		adapter.clear();
		adapter.notifyDataSetChanged();
	}
	/**
	 * Invokes the callback synchronously with completed true and a null result, so the refresh
	 * runs before this method returns.
	 */
	private void populateListAdapter(CompletionCallback completionCallback) {

		ArrayAdapter<Object> adapter = (ArrayAdapter<Object>)getListAdapter();

		if (completionCallback != null) completionCallback.onCompletion(true, null);
	}
	private void refreshListAdapter()
	{
		final ArrayAdapter adapter = ((ArrayAdapter<Object>)getListAdapter());
		if (adapter == null) return;

		// runOnUiThread runs the notify at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(new Runnable()
		{ @Override public void run() {

			adapter.notifyDataSetChanged();
		}});
	}

	// ListArrayAdapter
	private class ListArrayAdapter extends ArrayAdapter<Object> {

		private final Context context;
		private final ArrayList<Object> values;

		public ListArrayAdapter(Context c, ArrayList<Object> v)
		{
			// The -1 layout id is never used, because getView inflates list_row_label itself.
			super(c, -1, v);

			context = c;
			values = v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a fresh row; convertView is ignored.
			View rowView;

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_row_label, parent, false);

			// Text1
			TextView textView = (TextView)rowView.findViewById(R.id.label);
			// Items must be Strings; any other object type throws ClassCastException here.
			textView.setText((String)getItem(position));

			return rowView;
		}

		@Override
		public Object getItem(int i) {
			// An out-of-range index returns null instead of throwing. For example, with 3 items
			// both getItem(3) and getItem(-1) return null.
			if (i < 0) return null;
			if (i >= values.size()) return null;

			return values.get(i);
		}
		@Override
		public int getCount() {
			// The count is read from the same list, so changes to values show after
			// notifyDataSetChanged.
			return values.size();
		}
		@Override
		public long getItemId(int position) {
			// A row's id is simply its position.
			return position;
		}
	}

}
