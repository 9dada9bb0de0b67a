/*
 * Shows the e-learning records from DatabaseBusiness.getElearning in a ListView. onCreate gives
 * ELearningListAdapter the elearnings list and this activity as its parent, then calls setupView.
 * setupView reads the records on a background thread and, on the UI thread, appends them to
 * elearnings and notifies the adapter. showElearningDownloadSuccessDialog shows a fixed alert
 * built from string resources.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.ELearningListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ELearningActivity extends BaseActivity {

    private ELearningListAdapter elearningsListAdapter = null;
    /**
     * Passed to the adapter in onCreate and only cleared or appended to afterwards, always on the
     * UI thread.
     */
    private List<JSONObject> elearnings = new ArrayList<>();

    private ListView elearningsListContentHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_elearnings);

        // Obtain the shared Tracker instance.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("elearning_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // action bar
        setupActionBar();

        elearningsListContentHolder = (ListView) findViewById(R.id.elearningsListContentHolder);

        elearningsListAdapter = new ELearningListAdapter(ELearningActivity.this, elearnings);
        elearningsListAdapter.setParentActivity(this);
        elearningsListContentHolder.setAdapter(elearningsListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();
        // The list is cleared before loading, and the progress bar stays visible until the records
        // are appended.
        elearnings.clear();

        new AsyncTask<String, String, String>() {

            // Holds the background results so that elearnings, which the adapter was given,
            // changes only on the UI thread.
            List<JSONObject> data = new ArrayList<>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                data.addAll(databaseBusiness.getElearning());
                databaseBusiness.close();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The records are appended in the order getElearning returned them; no
                        // sorting is done here.
                        elearnings.addAll(data);
                        elearningsListAdapter.notifyDataSetChanged();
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

    private void setupActionBar() {
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void closeElearnings() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeElearnings();
    }


    @Override
    public void showProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }

    public void showElearningDownloadSuccessDialog() {
        showAlertDialog(getString(R.string.elearning_download_success_title), getString(R.string.elearning_download_success_message));
    }
}
