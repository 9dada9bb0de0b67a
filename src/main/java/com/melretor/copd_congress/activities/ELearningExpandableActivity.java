/*
 * Lists e-learning items grouped under expandable headers, with the groups and items read from the
 * local database on a background thread. The header list and the group-id-to-items map are created
 * once and handed to the adapter by reference. setupView refreshes the screen by clearing and
 * refilling those same objects and then notifying the adapter. The progress bar covers the list
 * from the start of a load until the grouping step has finished.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.ELearningExpandableListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ELearningExpandableActivity extends BaseActivity {

    private ELearningExpandableListAdapter elearningsListAdapter = null;
    private ExpandableListView elearningsListContentHolder = null;
    /**
     * Shared with the adapter by reference; replacing this object instead of mutating it would
     * leave the adapter showing the old list.
     */
    List<JSONObject> listDataHeader = new ArrayList<>();
    /**
     * Keys are group _id values; each value holds that group's items and may be an empty list.
     */
    HashMap<String, List<JSONObject>> listDataChild = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_elearning_expandable);

        // Obtain the shared Tracker instance.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("elearning_expandable_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        elearningsListContentHolder = (ExpandableListView) findViewById(R.id.elearningListContentHolder);
        // The adapter is built with the still-empty collections; setupView fills them afterwards.
        elearningsListAdapter = new ELearningExpandableListAdapter(this, listDataHeader, listDataChild);
        elearningsListAdapter.setParentActivity(this);
        elearningsListContentHolder.setAdapter(elearningsListAdapter);
        setupView();
    }

    private void setupView() {
        this.showProgressBar();
        // set new data and refresh the list.
        listDataHeader.clear();
        listDataChild.clear();

        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            // Results are gathered in the task's own lists and copied into the shared collections
            // only in onPostExecute on the UI thread, so the adapter's data is not changed from
            // the background thread.
            List<JSONObject> dataElearnings = new ArrayList<>();
            List<JSONObject> dataGroups = new ArrayList<>();

            @Override
            protected String doInBackground(String... urls) {

                // Opens a database helper for this load only and closes it once both queries have
                // returned.
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());


                dataGroups.addAll(databaseBusiness.getGroupsByFilterType("isElearningGroup"));
                dataElearnings.addAll(databaseBusiness.getElearning());

                databaseBusiness.close();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Pairs items with groups by comparing each group's _id to the item's
                            // groupId, so the cost is groups times items; with groups A and B and
                            // items with groupId A, A and C, A maps to two items, B to an empty
                            // list, and the C item is not shown.
                            for(JSONObject group : dataGroups) {
                                List<JSONObject> tempElearningList = new ArrayList<>();
                                for(JSONObject elearning : dataElearnings) {
                                    if(group.getString("_id").equals(elearning.optString("groupId"))) {
                                        tempElearningList.add(elearning);
                                    }
                                }
                                // A group without _id throws JSONException at the comparison
                                // above, which skips the header update, the adapter notification
                                // and the progress-bar hide below.
                                listDataChild.put(group.getString("_id"), tempElearningList);
                            }

                            // Headers are added only after every group's child list is in the map,
                            // so no header lacks a child entry when the adapter is notified.
                            listDataHeader.addAll(dataGroups);
                            elearningsListAdapter.notifyDataSetChanged();

                            ELearningExpandableActivity.this.hideProgressBar();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        // Runs with no arguments; doInBackground ignores its parameters.
        task.execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupActionBar() {
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);

        // Hide action bar title. Use custom action bar with title.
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

    /**
     * Public method that shows an alert with the e-learning download success title and message
     * strings.
     */
    public void showElearningDownloadSuccessDialog() {
        showAlertDialog(getString(R.string.elearning_download_success_title),
                getString(R.string.elearning_download_success_message));
    }
}
