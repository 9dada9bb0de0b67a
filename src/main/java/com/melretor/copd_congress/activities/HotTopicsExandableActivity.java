package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.HotTopicExpandableListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows hot topics grouped under the groups whose filter type is "isHotTopicGroup".
 */
public class HotTopicsExandableActivity extends BaseActivity {
    private HotTopicExpandableListAdapter reportsListAdapter = null;
    private ExpandableListView reportsListContentHolder = null;
    /**
     * Headers are group objects. listDataChild maps each group's "_id" to its hot topics, and the
     * adapter reads both.
     */
    List<JSONObject> listDataHeader = new ArrayList<JSONObject>();
    HashMap<String, List<JSONObject>> listDataChild = new HashMap<String, List<JSONObject>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_topics_exandable);

        // Get tracker.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("hottopic_expandable_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        reportsListContentHolder = (ExpandableListView) findViewById(R.id.hotTopicsListContentHolder);
        reportsListAdapter = new HotTopicExpandableListAdapter(this, listDataHeader, listDataChild);
        reportsListAdapter.setParentActivity(this);
        reportsListContentHolder.setAdapter(reportsListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();

        // Both structures are cleared before reloading so that a repeated setupView does not
        // duplicate groups.
        listDataHeader.clear();
        listDataChild.clear();

        new AsyncTask<String, String, String>() {
            // Filled in the background and copied into the adapter's data only on the UI thread.
            List<JSONObject> dataReports = new ArrayList<JSONObject>();
            List<JSONObject> dataCongresses = new ArrayList<JSONObject>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                dataCongresses.addAll(databaseBusiness.getGroupsByFilterType("isHotTopicGroup"));
                dataReports.addAll(databaseBusiness.getHotTopics());
                databaseBusiness.close();
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A hot topic belongs to a group when its "groupId" equals the group's
                            // "_id". Topics whose groupId matches no group are not shown. Each
                            // topic is checked against every group.
                            for (JSONObject congress : dataCongresses) {
                                List<JSONObject> tempReportList = new ArrayList<JSONObject>();
                                for (JSONObject report : dataReports) {
                                    if (congress.getString("_id").equals(report.optString("groupId"))) {
                                        tempReportList.add(report);
                                    }
                                }
                                // Every group gets an entry, even an empty list, so the adapter
                                // finds a child list for each header.
                                listDataChild.put(congress.getString("_id"), tempReportList);
                            }
                            // Headers are added only after all child lists exist, so the adapter
                            // never sees a header without its entry.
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

    /**
     * Public so the list adapter can report a finished download through this activity.
     */
    public void showHotTopicDownloadSuccessDialog() {
        showAlertDialog(getString(R.string.hottopic_download_success_title), getString(R.string.hottopic_download_success_message));
    }
}
