/*
 * Shows congresses as expandable groups, each listing the webinars that belong to it. onCreate
 * records an analytics screen view, binds the adapter to the activity's header list and child map,
 * then calls setupView. setupView empties both collections and reads congresses and webinars from
 * the database on a background thread. Back on the main thread, it files each webinar under the
 * congress whose _id equals its congressId and tells the adapter to redraw. The progress bar is
 * shown for the whole load and hidden only when grouping finishes.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.WebinarExpandableListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebinarExpandableActivity extends BaseActivity {
	
	private WebinarExpandableListAdapter webinarsListAdapter =  null;
	private ExpandableListView webinarsListContentHolder =  null;
	/**
	 * Group rows, in the order the database returns them. The list is filled in place, so the
	 * instance handed to the adapter is the one that changes.
	 */
	List<JSONObject> listDataHeader = new ArrayList<JSONObject>();
    /**
     * Child rows keyed by congress _id; every loaded congress gets an entry, possibly an empty
     * list.
     */
    HashMap<String, List<JSONObject>> listDataChild = new HashMap<String, List<JSONObject>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webinar_expandable);
		
		//Get a Tracker
	    ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
	    Tracker mTracker = application.getDefaultTracker();
	    mTracker.setScreenName("webinar_expandable_list_screen");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
		setupActionBar();
		
		webinarsListContentHolder = (ExpandableListView) findViewById(R.id.webinarsListContentHolder);
		webinarsListAdapter = new WebinarExpandableListAdapter(this, listDataHeader, listDataChild);
		webinarsListAdapter.setParentActivity(this);
		webinarsListContentHolder.setAdapter(webinarsListAdapter);
		
		setupView();
	}
	
	private void setupView(){
		showProgressBar();
		
		// Cleared before the reload so a repeated call does not append duplicates to what the
		// adapter already shows.
		listDataHeader.clear();
		listDataChild.clear();
		
		new AsyncTask<String, String, String>() {
			// Filled off the main thread and read in onPostExecute; AsyncTask makes background
			// results visible to onPostExecute without extra locking.
			List<JSONObject> dataWebinars = new ArrayList<JSONObject>();
			List<JSONObject> dataCongresses = new ArrayList<JSONObject>();
			
			@Override
			protected String doInBackground(String... params) {
				DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
				// Only congresses matching the showWebinar filter become groups, ordered by start
				// date.
				dataCongresses.addAll(databaseBusiness.getCongressOrderByStartDateFilterByString("showWebinar"));
				dataWebinars.addAll(databaseBusiness.getWebinars());
				
				databaseBusiness.close();
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// onPostExecute already runs on the main thread, so this runnable executes
				// immediately.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Nested scan over congresses and webinars. With congresses A and B
							// and webinars w1 (congressId A), w2 (B) and w3 (C), the map ends as A
							// to [w1] and B to [w2], and w3 appears in no group.
							for (JSONObject congress : dataCongresses) {
								List<JSONObject> tempWebinarList = new ArrayList<JSONObject>();
								
								for (JSONObject webinar : dataWebinars) {
									if (congress.getString("_id").equals(webinar.getString("congressId"))) {
										tempWebinarList.add (webinar);
									}
								}
								
								listDataChild.put(congress.getString("_id"), tempWebinarList);
							}

							// Headers are added only after every child list exists, so the adapter
							// never sees a group without its map entry.
							listDataHeader.addAll(dataCongresses);
							webinarsListAdapter.notifyDataSetChanged();
							
							hideProgressBar();
						} catch (JSONException e) {
							e.printStackTrace();
						}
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
		// Called directly after finish so the slide animations replace the default exit
		// transition.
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
