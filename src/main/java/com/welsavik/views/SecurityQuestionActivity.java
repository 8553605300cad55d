/*
 * Lists the security questions fetched from ExositeAgent and opens SecurityAnswerActivity for the
 * one tapped. onCreate installs an empty ListArrayAdapter. Every onStart reads the allowBack extra
 * and calls updateDisplay, which clears the adapter, fetches the questions and appends them, then
 * has refreshListAdapter notify the list on the UI thread. The static me field and
 * AppController.currentContext both point at the newest instance. Back is ignored unless the
 * launching intent set allowBack to true.
 */
package com.welsavik.views;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.ExositeAgent;

import java.util.ArrayList;

import trikita.log.Log;

public class SecurityQuestionActivity extends ListActivity {
	private static final String TAG="SecQuestionActivity";
	/**
	 * Set from the launching intent's "allowBack" extra in onStart. While false, onBackPressed
	 * does nothing, so the screen is left only through the cancel button or by choosing a
	 * question.
	 */
	private boolean allowBack=false;
	public static Activity me=null;
	
	/************************************************************************
	 * Setup / Cleanup
	 ************************************************************************/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"########## onCreate");
        Log.v(TAG,"########## onCreate");
        super.onCreate(savedInstanceState);
        AppController.currentContext=this;
        me = this;
        
        setContentView(R.layout.activity_security_question);
        getActionBar().setDisplayShowHomeEnabled(false);
        
        // The adapter starts empty and rows arrive later from populateListAdapter, so the list is
        // blank until the fetch returns.
        setListAdapter(new ListArrayAdapter(this,new ArrayList<String>()));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getActionBar().setTitle("Security Question");
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onStart() {
        Log.v(TAG,"########## onStart");
        super.onStart();
        
        // Read in onStart rather than onCreate, so it is read again each time the activity becomes
        // visible; a missing extra counts as false.
        allowBack=getIntent().getBooleanExtra("allowBack",false);
        
        // Refetches on every start, so coming back from the answer screen reloads the list.
        updateDisplay();
    }
    
    /*** support functions ***/
    @Override
    public void onBackPressed() {
    	if( !allowBack ) return;
    	
    	AppHelper.closeActivity(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        
        return super.onOptionsItemSelected(item);
    }
    
    /************************************************************************
     * Button Handlers
     ************************************************************************/
    public void btnCancelPressed(View button) {
		Log.d(TAG,"ACTION: btnCancelPressed");
    	AppHelper.closeActivity(this);		
    }
    
    /************************************************************************
     * Data Handlers
     ************************************************************************/
    private void updateDisplay() {
    	populateListAdapter(new CompletionCallback() {
    		@Override
    		public void onCompletion(boolean success,Object results) {
    			super.onCompletion(success,results);
    			// Runs after both success and failure; after a failure the adapter was already
    			// cleared, so the list shows empty.
    			refreshListAdapter();
    		}
    	});
    }
    
    private void showSecurityAnswer(int position) {
    	Log.d(TAG,"NAV: showSecurityAnswer");
		Intent intent = new Intent(this,SecurityAnswerActivity.class);
		
		// The question text comes from the adapter row, and QuestionID carries the row position
		// rather than an identifier from the fetched data. Tapping the third row sends QuestionID
		// 2.
		String  questionText=getListAdapter().getItem(position).toString();
		intent.putExtra("QuestionText",questionText);
		intent.putExtra("QuestionID",position);
		startActivity(intent);
    }
    
    @Override
    public void onListItemClick(ListView l,View v,int position, long id) {
    	showSecurityAnswer(position);
    }

    /************************************************************************
     * Security Question List Controller
     ************************************************************************/
    private void clearListAdapter() {
    	ArrayAdapter adapter=(ArrayAdapter)getListAdapter();
    	if( adapter==null ) return;
    	
    	// ListArrayAdapter.clear only empties its backing list, so this notifyDataSetChanged is
    	// what tells the ListView the rows are gone.
    	adapter.clear();
    	adapter.notifyDataSetChanged();
    }
    
    private void populateListAdapter(
    	final CompletionCallback callback
    ) {
    	final ArrayAdapter adapter=(ArrayAdapter)getListAdapter();
    	if( adapter==null ) return;
    	
    	// Clearing first means a repeated onStart replaces the rows instead of appending a second
    	// copy of every question.
    	clearListAdapter();
    	ExositeAgent.sharedInstance().fetchSecurityQuestions(new ServiceAgentCallback() {
    		@Override
    		public void onSuccess(Object results) {
    			super.onSuccess(results);
    			
    			// The cast expects the agent to deliver a String array; each entry becomes one
    			// row, in the order received.
    			String[] questions=(String[])results;
    			for( final String questionText : questions ) {
    				adapter.add(questionText);
    			}
    			
    			// The callback gets no results object; the rows are already in the adapter, so it
    			// only reports success or failure.
    			if( callback!=null ) callback.onCompletion(true,null);
    		}
    		
    		@Override
    		public void onFailure(Exception exc) {
    			super.onFailure(exc);
    			if( callback!=null ) callback.onCompletion(false,null);
    		}
    	});
    }
    
    private void refreshListAdapter() {
    	final ArrayAdapter adapter=(ArrayAdapter)getListAdapter();
    	if( adapter==null ) return;

    	// The notify is posted to the UI thread so it runs there whichever thread delivered the
    	// fetch result.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	adapter.notifyDataSetChanged();
			}
    	});
    }
    
    /************************************************************************
     * ListArrayAdapter
     ************************************************************************/
    private class ListArrayAdapter extends ArrayAdapter {
    	  private final Context context;
    	  private final ArrayList<String> values;

    	  public ListArrayAdapter(
    		Context context,
    		ArrayList<String> values
    	  ) {
    	    // The -1 resource id is not used for rows, because getView below inflates
    	    // list_row_label itself.
    	    super(context,-1,values);
    	    this.context = context;
    	    this.values = values;
    	  }

    	  @Override
    	  public View getView(int position,View convertView, ViewGroup parent) {
    		String questionText=getItem(position);
    		
    	    // A new row view is inflated on every call; convertView is not reused.
    	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    View view=inflater.inflate(R.layout.list_row_label,parent,false);
    	    TextView textView = (TextView)view.findViewById(R.id.label);
    	    textView.setText(questionText);
    	    
    	    return view;
    	  }
    	  
    	  @Override
    	  public String getItem(int position) {
    		// Positions outside 0 to size-1 return null instead of throwing an index exception.
    		if( position<0 ) return null;
    		if( position>=values.size() ) return null;
    		
    		String questionText=values.get(position);
    		return questionText;
    	  }
    	  
    	  @Override
    	  public int getCount() {
			return values.size();
    	  }
    	  
    	  @Override
    	  public long getItemId( int position ) {
    		  return position;
    	  }
    	  
    	  @Override
    	  public void clear() {
    		values.clear();
    	  }
    }
}
