/*
 * Lists congress reports, optionally limited to the congress named by the "congressId" intent
 * extra. onCreate sends a screen view to analytics, binds the reports list to a ListView adapter
 * and calls setupView. setupView loads the rows from the local database on a background task, then
 * on the UI thread copies them into the shared list and refreshes the adapter. Leaving the screen,
 * by back press or otherwise through closeReports, plays a slide-out animation.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.ReportListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity {

    /**
     * Stays null without the intent extra, which switches setupView to loading the reports of
     * every congress.
     */
    private String congressId = null;
    private ReportListAdapter reportsListAdapter = null;
    /**
     * Shared by reference with reportsListAdapter; setupView only clears and refills it so the
     * adapter keeps seeing the same list.
     */
    private List<JSONObject> reports = new ArrayList<JSONObject>();
    private ListView reportsListContentHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        ApplicationContextFactory application = (ApplicationContextFactory) this.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("congress_report_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        congressId = getIntent().getStringExtra("congressId");

        reportsListContentHolder = (ListView) findViewById(R.id.reportsListContentHolder);

        reportsListAdapter = new ReportListAdapter(this, reports);
        reportsListAdapter.setParentActivity(this);
        reportsListContentHolder.setAdapter(reportsListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();
        // Emptied before loading so a second setupView call does not show each report twice.
        reports.clear();
        new AsyncTask<String, String, String>() {

            // Background rows land here first, and the adapter-backed list is touched only on the
            // UI thread.
            List<JSONObject> data = new ArrayList<JSONObject>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());

                if (congressId == null) {
                    data.addAll(databaseBusiness.getReports());
                } else {
                    data.addAll(databaseBusiness.getReports(congressId));
                }

                // The database helper is closed after the query, whichever branch ran.
                databaseBusiness.close();

                return null;
            }

            protected void onPostExecute(String result) {
                // update GUI
                runOnUiThread(new Runnable() {
                    public void run() {
                        reports.addAll(data);

                        // Tells the ListView that the backing list changed in place; it would
                        // otherwise keep drawing the old rows.
                        reportsListAdapter.notifyDataSetChanged();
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

    /**
     * Finishes the activity, then replaces the exit animation with a slide to the right.
     */
    private void closeReports() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeReports();
    }

    @Override
    public void showProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }
    public void showReportDownloadSuccessDialog() {
        showAlertDialog(getString(R.string.report_download_success_title),
            getString(R.string.report_download_success_message));
    }
}
