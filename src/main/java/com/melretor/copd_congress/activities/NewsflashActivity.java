/*
 * Lists newsflash entries: all of them, or only those of the congress whose id arrives in the
 * "congressId" intent extra. onCreate records an analytics screen view and binds a ListView
 * adapter to the activity's own newsflash list. It then calls setupView, which reads the entries
 * from the local database on a background task and passes them back to the UI thread. The adapter
 * and setupView share that one list instance, so the list is refilled in place rather than
 * replaced.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.NewsflashListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewsflashActivity extends BaseActivity {

    /**
     * Null when the intent carries no "congressId" extra; setupView then loads every newsflash
     * instead of one congress's entries.
     */
    private String congressId = null;
    private NewsflashListAdapter newsflashListAdapter = null;
    /**
     * The adapter is given this same instance, so assigning a new list here would leave the
     * adapter showing the old one.
     */
    private List<JSONObject> newsflash = new ArrayList<JSONObject>();
    private ListView newsflashListContentHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsflash);

        ApplicationContextFactory application = (ApplicationContextFactory) this.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("newsflash_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        congressId = getIntent().getStringExtra("congressId");

        newsflashListContentHolder = (ListView) findViewById(R.id.newsflashListContentHolder);

        newsflashListAdapter = new NewsflashListAdapter(this, newsflash);
        newsflashListAdapter.setParentActivity(this);
        newsflashListContentHolder.setAdapter(newsflashListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();
        // Cleared first so that a repeated call does not append a second copy of the entries.
        newsflash.clear();
        new AsyncTask<String, String, String>() {

            // Rows are gathered in this separate list off the main thread. They are copied into
            // newsflash only on the UI thread, so the adapter's list is never changed while the
            // ListView may be reading it.
            List<JSONObject> data = new ArrayList<JSONObject>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());

                if (congressId == null) {
                    data.addAll(databaseBusiness.getNewsflash());
                } else {
                    data.addAll(databaseBusiness.getNewsflash(congressId));
                }

                // Closed after either branch has copied its rows, before the task returns.
                databaseBusiness.close();

                return null;
            }

            protected void onPostExecute(String result) {
                // update GUI
                runOnUiThread(new Runnable() {
                    public void run() {
                        newsflash.addAll(data);

                        // Needed because the list changed in place; without it the ListView keeps
                        // its previous row count.
                        newsflashListAdapter.notifyDataSetChanged();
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
     * finish runs first, then the override swaps the default exit animation for a slide to the
     * right; back presses go through here too.
     */
    private void closeNewsflash() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeNewsflash();
    }

    @Override
    public void showProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }
    public void showNewsflashDownloadSuccessDialog() {
        showAlertDialog(getString(R.string.newsflash_download_success_title),
            getString(R.string.newsflash_download_success_message));
    }
}
