/*
 * Shows the menu screen for one congress, identified by the congressId extra of the launching
 * Intent. onCreate sets up the toolbar, shows the progress bar and reads the congress record
 * through DatabaseBusiness on a background AsyncTask. When the task finishes, setupView sends an
 * analytics screen view, puts the congress name in the toolbar title and hides the menu items
 * whose show flags are false. Each goto method opens another screen with the same congressId extra
 * and a right-to-left slide, and back press finishes with the reverse slide.
 */
package com.melretor.copd_congress.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class CongressDetailActivity extends BaseActivity {
    /**
     * Written by the background task and read only in setupView, which runs after the task
     * completes; until then it stays null.
     */
    private JSONObject congress;
    private String congressId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congress_detail);

        setupActionBar();

        Intent intent = getIntent();
        // This is null if the launching Intent carried no congressId; the value is then passed
        // unchanged to the database query and to every screen opened from here.
        congressId = intent.getStringExtra("congressId");

        showProgressBar();

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                // The record is stored in the field rather than returned, so onPostExecute ignores
                // its result argument and setupView reads the field instead.
                congress = databaseBusiness.getCongressByRemoteId(congressId);
                databaseBusiness.close();
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                CongressDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupView();
                    }
                });
            }
        }.execute();
    }

    private void setupView() {
        // Any failure, such as a missing name or show-flag key or a null congress, stops the
        // remaining steps at that point, so menu items not yet checked stay visible. The catch
        // sits before hideProgressBar so the progress bar is hidden either way.
        try {
            // Get tracker.
            ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
            Tracker mTracker = application.getDefaultTracker();

            mTracker.setScreenName("congress_detail_screen");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            ((FontTextView) findViewById(R.id.actionBarTitle)).setText(congress.getString("name"));
            // The program item is hidden for every congress, with no flag check.
            findViewById(R.id.congressDetailItemProgram).setVisibility(View.GONE);

            if (!congress.getBoolean("showNewsflash")) {
                findViewById(R.id.congressDetailItemNewsflash).setVisibility(View.GONE);
            }

            if (!congress.getBoolean("showWebinar")) {
                findViewById(R.id.congressDetailItemWebinar).setVisibility(View.GONE);
            }

            if (!congress.getBoolean("showReport")) {
                findViewById(R.id.congressDetailItemReport).setVisibility(View.GONE);
            }

            if (!congress.getBoolean("showHotTopic")) {
                findViewById(R.id.congressDetailItemHotTopics).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        hideProgressBar();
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

    private void closeCongressDetail() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Takes an unused View so it has the signature of a click handler. The congressId extra is
     * forwarded unchanged, and the four goto methods below follow the same pattern with a
     * different target screen.
     */
    public void gotoSessionList(View v) {
        Intent intent = new Intent(this, SessionListActivity.class);
        intent.putExtra("congressId", congressId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoNewsflash(View v) {
        Intent intent = new Intent(this, NewsflashActivity.class);
        intent.putExtra("congressId", congressId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoWebinar(View v) {
        Intent intent = new Intent(this, WebinarsActivity.class);
        intent.putExtra("congressId", congressId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoReport(View v) {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra("congressId", congressId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoHotTopic(View v) {
        Intent intent = new Intent(this, HotTopicActivity.class);
        intent.putExtra("congressId", congressId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }


    @Override
    public void onBackPressed() {
        closeCongressDetail();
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
