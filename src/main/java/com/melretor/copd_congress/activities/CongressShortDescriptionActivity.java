/*
 * Shows one congress's short HTML description in a WebView, with the congress name as the toolbar
 * title. onCreate reads the congressId extra and loads that congress from DatabaseBusiness on a
 * background thread. Once the load finishes, it calls setupView on the main thread, which reads
 * name and shortDescription from the loaded JSON.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class CongressShortDescriptionActivity extends BaseActivity {
	//UI
	private WebView webview;

	//Properties
	private String congressId;
	/**
	 * Set by the background load and null until then, so setupView must only run after that task
	 * finishes.
	 */
	private JSONObject congress;
	
	/* *************************************
	 * GUI
	 * *************************************
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_congress_short_description);
		// Obtain the shared Tracker instance.
		ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
		Tracker mTracker = application.getDefaultTracker();
		mTracker.setScreenName("congress_short_description_screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		this.setupActionBar();
		// Read under the key "congressId"; the database looks it up as a remote id.
		this.congressId = getIntent().getStringExtra("congressId");

		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				// Init database business with the main context
				DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
				// Written on the background thread and read in setupView after onPostExecute.
				congress = databaseBusiness.getCongressByRemoteId(congressId);
				databaseBusiness.close();

				// Return
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				CongressShortDescriptionActivity.this.runOnUiThread(new Runnable() {
					                                                @Override
					                                                public void run() {
						                                                setupView();
					                                                }
				                                                }
				);
			}
		}.execute();
	}

	/**
	 * This screen has no progress bar, so both overrides do nothing.
	 */
	@Override
	public void showProgressBar() {
		// Not used
	}

	@Override
	public void hideProgressBar() {
		// Not used
	}

	/**
	 * Each JSON key is read separately, so a missing name still lets the description load, and a
	 * missing description leaves the WebView empty.
	 */
	private void setupView() {
		try {
			((FontTextView) findViewById(R.id.actionBarTitle)).setText(this.congress.getString("name"));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		webview = (WebView) findViewById(R.id.shortDescriptionWebView);
		webview.setWebChromeClient(new WebChromeClient());
		try {
			// The base URL makes relative links and resources in the HTML resolve against the
			// app's web assets folder.
			webview.loadDataWithBaseURL("file:///android_asset/web/", this.congress.getString("shortDescription"), "text/html", "UTF-8", null);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	private void setupActionBar() {
		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		this.setSupportActionBar(actionBar);
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
}
