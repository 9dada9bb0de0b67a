/*
 * Shows reports grouped under their congresses in an expandable list. setupView reads, on a
 * background task, the congresses selected by the "showReport" filter in start-date order, plus
 * every report. On the UI thread it then builds one child list per congress by matching each
 * report's "congressId" to the congress "_id". The headers list and the id-to-children map are
 * handed to the adapter once in onCreate and only cleared and refilled afterwards, so the adapter
 * stays bound to the same objects.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.ReportExpandableListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportExpandableActivity extends BaseActivity {

    private ReportExpandableListAdapter reportsListAdapter = null;
    private ExpandableListView reportsListContentHolder = null;
    /**
     * Group rows, in the order the database returns congresses; the same instance is held by the
     * adapter.
     */
    List<JSONObject> listDataHeader = new ArrayList<JSONObject>();
    /**
     * Maps a congress "_id" to that congress's reports; the keys line up with the "_id" of each
     * entry in listDataHeader.
     */
    HashMap<String, List<JSONObject>> listDataChild = new HashMap<String, List<JSONObject>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_expandable);

        ApplicationContextFactory application = (ApplicationContextFactory) this.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("report_expandable_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        reportsListContentHolder = (ExpandableListView) findViewById(R.id.reportsListContentHolder);

        reportsListAdapter = new ReportExpandableListAdapter(this, listDataHeader, listDataChild);
        reportsListAdapter.setParentActivity(this);
        reportsListContentHolder.setAdapter(reportsListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();
        // Both collections are emptied before loading so that a repeated call rebuilds the groups
        // instead of appending to them.
        listDataHeader.clear();
        listDataChild.clear();
        new AsyncTask<String, String, String>() {

            List<JSONObject> dataReports = new ArrayList<JSONObject>();
            List<JSONObject> dataCongresses = new ArrayList<JSONObject>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                dataCongresses.addAll(databaseBusiness.getCongressOrderByStartDateFilterByString("showReport"));
                dataReports.addAll(databaseBusiness.getReports());

                databaseBusiness.close();

                return null;
            }

            protected void onPostExecute(String result) {
                // update GUI
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Each congress scans every report, so the work grows as congresses
                            // times reports. Example: congresses A and B with reports r1(A), r2(A)
                            // and r3(C) give A→[r1,r2] and B→[], and r3 appears under no group.
                            for(JSONObject congress : dataCongresses)
                            {
                                List<JSONObject> tempReportList = new ArrayList<JSONObject>();
                                for(JSONObject report : dataReports) {
                                    // A report or congress missing "_id" or "congressId" throws
                                    // JSONException, which jumps to the catch and skips the rest
                                    // of this block.
                                    if(congress.getString("_id").equals(report.getString("congressId"))) {
                                        tempReportList.add(report);
                                    }
                                }
                                // A congress with no matching reports still gets an empty list, so
                                // every header has a map entry.
                                listDataChild.put(congress.getString("_id"), tempReportList);
                            }
                            // Headers are added only after the map is filled, so every group the
                            // adapter can see already has its children.
                            listDataHeader.addAll(dataCongresses);
                            reportsListAdapter.notifyDataSetChanged();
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

    private void setupActionBar() {
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Closes the screen with a right-sliding exit animation; onBackPressed uses it as well.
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
