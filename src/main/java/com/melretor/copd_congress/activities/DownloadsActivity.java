/*
 * Lists offline items of five kinds (e-learning, hot topics, newsflashes, reports, webinars) in
 * one list ordered by DownloadItemComparator. onCreate gives DownloadsListAdapter the downloads
 * list and this activity as its parent. setupView then fills the list: a background task reads
 * each kind from DatabaseBusiness into a private list. On the UI thread the private list is
 * sorted, appended to downloads and the adapter is notified.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.DownloadsListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.storage.DownloadItem;
import com.melretor.copd_congress.storage.DownloadItemComparator;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsActivity extends BaseActivity {

    private DownloadsListAdapter downloadsListAdapter = null;
    /**
     * Passed to the adapter in onCreate. setupView clears it and refills it on the UI thread, then
     * notifies the adapter.
     */
    private List<DownloadItem> downloads = new ArrayList<>();

    private ListView downloadsListContentHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_downloads);

        // Obtain the shared Tracker instance.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("downloads_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // action bar
        setupActionBar();

        downloadsListContentHolder = (ListView) findViewById(R.id.downloadsListContentHolder);

        downloadsListAdapter = new DownloadsListAdapter(DownloadsActivity.this, downloads);
        downloadsListAdapter.setParentActivity(this);
        downloadsListContentHolder.setAdapter(downloadsListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();
        // The list is cleared on the UI thread before the task starts. The new items arrive only
        // after sorting, in onPostExecute.
        downloads.clear();

        new AsyncTask<String, String, String>() {

            // Background results collect here rather than in downloads, so the list the adapter
            // was given changes only on the UI thread.
            List<DownloadItem> data = new ArrayList<>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                for(JSONObject j : databaseBusiness.getOfflineElearning())
                {
                    try {
                        // Each record becomes a DownloadItem with its kind, sortNumber, title,
                        // subtitle and a tile drawable for that kind. A record missing any of
                        // these keys throws JSONException and is skipped on its own, while the
                        // rest still load.
                        data.add(new DownloadItem(j, DownloadItem.DownloadItemType.ELEARNING, j.getInt("sortNumber"), j.getString("title"), j.getString("subtitle"), R.drawable.elearning_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for(JSONObject j : databaseBusiness.getOfflineHotTopics())
                {
                    try {
                        data.add(new DownloadItem(j, DownloadItem.DownloadItemType.HOTTOPIC, j.getInt("sortNumber"), j.getString("title"), j.getString("subtitle"), R.drawable.hot_topic_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for(JSONObject j : databaseBusiness.getOfflineNewsflash())
                {
                    try {
                        data.add(new DownloadItem(j, DownloadItem.DownloadItemType.NEWSFLASH, j.getInt("sortNumber"), j.getString("title"), j.getString("subtitle"), R.drawable.newsflash_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for(JSONObject j : databaseBusiness.getOfflineReports())
                {
                    try {
                        data.add(new DownloadItem(j, DownloadItem.DownloadItemType.REPORT, j.getInt("sortNumber"), j.getString("title"), j.getString("subtitle"), R.drawable.report_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for(JSONObject j : databaseBusiness.getOfflineWebinars())
                {
                    try {
                        data.add(new DownloadItem(j, DownloadItem.DownloadItemType.WEBINAR, j.getInt("sortNumber"), j.getString("title"), j.getString("subtitle"), R.drawable.webinar_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                databaseBusiness.close();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The five kinds are appended one after another, so without this sort the
                        // items would stay grouped by kind. The final order is decided by
                        // DownloadItemComparator.
                        Collections.sort(data, new DownloadItemComparator());
                        downloads.addAll(data);
                        downloadsListAdapter.notifyDataSetChanged();
                        // The progress bar shown at the start of setupView is hidden once the list
                        // is filled.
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

    private void closeDownloads() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeDownloads();
    }


    @Override
    public void showProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }

}
