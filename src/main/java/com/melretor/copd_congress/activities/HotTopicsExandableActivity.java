/*
 * Shows hot topics grouped under the groups selected by the "isHotTopicGroup" filter, in an
 * expandable list. A background task reads the groups and all hot topics. On the UI thread, each
 * hot topic is placed under the group whose "_id" equals its "groupId", and the headers are then
 * published to the adapter. The header list and child map are the instances given to the adapter,
 * so they are cleared and filled in place.
 */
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

public class HotTopicsExandableActivity extends BaseActivity {
    private HotTopicExpandableListAdapter hotTopicsListAdapter = null;
    private ExpandableListView hotTopicsListContentHolder = null;
    /**
     * Group objects used as headers, in the order the database returns them.
     */
    List<JSONObject> listDataHeader = new ArrayList<JSONObject>();
    /**
     * Maps each group's "_id" to its hot topics. Every header gets an entry, even if its list is
     * empty.
     */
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

        hotTopicsListContentHolder = (ExpandableListView) findViewById(R.id.hotTopicsListContentHolder);
        hotTopicsListAdapter = new HotTopicExpandableListAdapter(this, listDataHeader, listDataChild);
        hotTopicsListAdapter.setParentActivity(this);
        hotTopicsListContentHolder.setAdapter(hotTopicsListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();

        // Both collections are emptied before the load, so the adapter shows nothing until the new
        // data arrives.
        listDataHeader.clear();
        listDataChild.clear();

        new AsyncTask<String, String, String>() {
            List<JSONObject> dataHotTopics = new ArrayList<JSONObject>();
            List<JSONObject> dataGroups = new ArrayList<JSONObject>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                dataGroups.addAll(databaseBusiness.getGroupsByFilterType("isHotTopicGroup"));
                dataHotTopics.addAll(databaseBusiness.getHotTopics());
                databaseBusiness.close();
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Compares every group with every hot topic. For example, groups A and
                            // B with topics in groups A, A and C give A two children and B an
                            // empty list. The topic in group C appears nowhere.
                            for (JSONObject group : dataGroups) {
                                List<JSONObject> tempHotTopicList = new ArrayList<JSONObject>();
                                for (JSONObject hotTopic : dataHotTopics) {
                                    // A group without "_id" throws JSONException. That ends the
                                    // loop before the headers are added and before the progress
                                    // bar is hidden.
                                    if (group.getString("_id").equals(hotTopic.optString("groupId"))) {
                                        tempHotTopicList.add(hotTopic);
                                    }
                                }
                                listDataChild.put(group.getString("_id"), tempHotTopicList);
                            }
                            // Headers are added only after every child entry is in the map, so the
                            // adapter never sees a header without children mapped.
                            listDataHeader.addAll(dataGroups);
                            hotTopicsListAdapter.notifyDataSetChanged();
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

    private void closeHotTopics() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeHotTopics();
    }

    @Override
    public void showProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }

    public void showHotTopicDownloadSuccessDialog() {
        // Public so code holding this activity, such as the adapter that receives it, can show the
        // download success alert.
        showAlertDialog(getString(R.string.hottopic_download_success_title), getString(R.string.hottopic_download_success_message));
    }
}
