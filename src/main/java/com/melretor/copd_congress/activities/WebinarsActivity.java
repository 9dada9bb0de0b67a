/*
 * Lists webinars in a flat list, either all of them or those of one congress chosen by the
 * launching intent. onCreate reads the optional congressId extra, binds the adapter to the
 * webinars list and calls setupView. setupView clears the list and queries the database on a
 * background thread. Back on the main thread, it appends the results and asks the adapter to
 * redraw. The progress bar stays visible from the start of the load until the results are added.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.WebinarListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebinarsActivity extends BaseActivity {
	
	/**
	 * Null when the intent carries no congressId extra, which selects the unfiltered query.
	 */
	private String congressId = null;
	private WebinarListAdapter webinarsListAdapter =  null;
	/**
	 * Shared with the adapter; only cleared and appended to, never reassigned.
	 */
	private List<JSONObject> webinars = new ArrayList<JSONObject>();
	private ListView webinarsListContentHolder =  null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webinars);
		
		//Get a Tracker
	    ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
	    Tracker mTracker = application.getDefaultTracker();
	    mTracker.setScreenName("webinar_list_screen");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
		setupActionBar();
		
		// Read before setupView runs, since the background query branches on it.
		congressId = getIntent().getStringExtra("congressId");
		
		webinarsListContentHolder = (ListView) findViewById(R.id.webinarsListContentHolder);
		webinarsListAdapter = new WebinarListAdapter(this, webinars);
		webinarsListAdapter.setParentActivity(this);
		webinarsListContentHolder.setAdapter(webinarsListAdapter);
		
		setupView();
	}
	
	private void setupView(){
		showProgressBar();
		
		// Emptied first so a repeated load replaces rather than extends the list.
		webinars.clear();
		
		new AsyncTask<String, String, String>() {
			// Collects rows off the main thread; they reach webinars only in onPostExecute, so the
			// adapter's list is never touched from the background thread.
			List<JSONObject> data = new ArrayList<JSONObject>();
			
			@Override
			protected String doInBackground(String... params) {
				DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
				
				if (congressId == null) {
					data.addAll(databaseBusiness.getWebinars());
				} else {
					data.addAll(databaseBusiness.getWebinars(congressId));
				}
				
				databaseBusiness.close();
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// onPostExecute already runs on the main thread, so the runnable executes
						// at once and the adapter sees the new rows before notifyDataSetChanged.
						webinars.addAll(data);
						webinarsListAdapter.notifyDataSetChanged();
						
						hideProgressBar();
					}
				});
			}
		}.execute();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	//=============================================================
	// Initialization and Setup
	//=============================================================
	private void setupActionBar(){
		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	//=============================================================
	// Actions
	//=============================================================
	private void closeWebinars(){
		finish();
		// Applied right after finish so the slide animations replace the default exit transition.
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	//=============================================================
	// Events
	//=============================================================
	@Override
	public void onBackPressed() {
		closeWebinars();;
	}
	
	@Override
	public void showProgressBar() {
		findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgressBar() {
		findViewById(R.id.progressBarView).setVisibility(View.GONE);
	}
	
	public void showWebinarDownloadSuccessDialog(){
		showAlertDialog(getString(R.string.webinar_download_success_title), getString(R.string.webinar_download_success_message));
	}
}
