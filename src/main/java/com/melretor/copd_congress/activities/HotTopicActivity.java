/*
 * Lists hot topics, either all of them or only those of the congress passed in the "congressId"
 * intent extra. The database is read on a background thread into a private list. The UI thread
 * then copies the results into the list shared with the adapter and calls notifyDataSetChanged.
 * The adapter receives this activity through setParentActivity, and
 * showHotTopicDownloadSuccessDialog is public so code holding the activity can show the success
 * alert.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.HotTopicListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HotTopicActivity extends BaseActivity {
    private String congressId = null;
    private HotTopicListAdapter hotTopicsListAdapter = null;
    /**
     * The same list instance is given to the adapter, so it must be changed in place and never
     * replaced. In the shown code it is changed only on the UI thread.
     */
    private List<JSONObject> hotTopics = new ArrayList<JSONObject>();
    private ListView hotTopicsListContentHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_topic);

        // Get tracker.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("hottopic_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        // A missing extra leaves congressId null, which loads every hot topic instead of one
        // congress's.
        congressId = getIntent().getStringExtra("congressId");

        hotTopicsListContentHolder = (ListView) findViewById(R.id.hotTopicListContentHolder);
        hotTopicsListAdapter = new HotTopicListAdapter(this, hotTopics);
        hotTopicsListAdapter.setParentActivity(this);
        hotTopicsListContentHolder.setAdapter(hotTopicsListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();

        // Empties the adapter's list before the load starts, so no old entries stay next to the
        // new ones.
        hotTopics.clear();

        new AsyncTask<String, String, String>() {
            // Rows are gathered here on the background thread and copied into hotTopics only on
            // the UI thread, because adapter data must not change off the main thread.
            List<JSONObject> data = new ArrayList<JSONObject>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                if (congressId == null) {
                    data.addAll(databaseBusiness.getHotTopics());
                } else {
                    data.addAll(databaseBusiness.getHotTopics(congressId));
                }

                databaseBusiness.close();
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hotTopics.addAll(data);
                        hotTopicsListAdapter.notifyDataSetChanged();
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

    private void closeHotTopics() {
        finish();
        // Slides in from the left and out to the right, the reverse of the animation HomeActivity
        // uses when it opens a section.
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
        showAlertDialog(getString(R.string.hottopic_download_success_title), getString(R.string.hottopic_download_success_message));
    }
}
