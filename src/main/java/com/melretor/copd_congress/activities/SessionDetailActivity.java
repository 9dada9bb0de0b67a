/*
 * Shows one session of a congress as an HTML page in a WebView, with the congress name as the
 * toolbar title. onCreate reads the "sessionId" intent extra and fetches both the congress and the
 * session from the local database on a background task. When the task ends, setupView runs on the
 * UI thread. It builds the page from the session's times, title, description, room and talks, and
 * loads it against the web asset folder so the stylesheet link resolves.
 */
package com.melretor.copd_congress.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.FontTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionDetailActivity extends BaseActivity {

    /**
     * Filled by the background task and read in setupView, which runs only after that task has
     * finished.
     */
    private JSONObject congress;
    private JSONObject session;
    private String sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_detail);

        setupActionBar();

        sessionId = getIntent().getStringExtra("sessionId");

        showProgressBar();
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                // Both lookups use the same session remote id: one finds the session's congress,
                // the other the session itself.
                congress = databaseBusiness.getCongressBySessionRemoteId(sessionId);
                session = databaseBusiness.getSessionByRemoteId(sessionId);

                databaseBusiness.close();

                return null;
            }

            protected void onPostExecute(String result) {
                // update GUI
                runOnUiThread(new Runnable() {
                    public void run() {
                        setupView();
                    }
                });
            }
        }.execute();
    }

    @SuppressLint("SetTextI18n")
    private void setupView() {
        // Any failure, such as a null congress or session or a missing JSON key, is caught here,
        // and hideProgressBar below still runs.
        try {
            ((FontTextView) findViewById(R.id.actionBarTitle)).setText(congress.getString("name"));

            String html = "<html><head><link rel=\"stylesheet\" href=\"css/style.css\"></head><body class=\"sessionDetail\">";

            html += "<div class=\"sessionDetail\">";
            // Every value is passed through TextUtils.htmlEncode before insertion, so markup
            // characters in the data appear as text. Example: a title "A & B" becomes "A &amp; B".
            html += "<div class=\"sessionDetailTime\">" + TextUtils.htmlEncode(session.getString("timeStart")) + " - " + TextUtils.htmlEncode(session.getString("timeEnd")) + "</div>";
            html += "<div class=\"sessionDetailTitle\">" + TextUtils.htmlEncode(session.getString("title")) + "</div>";
            html += "<div class=\"sessionDetailDescription\">" + TextUtils.htmlEncode(session.getString("description")) + "</div>";
            html += "</div>";

            html += "<hr />";

            html += "<div class=\"sessionDetail\">";
            html += "<div class=\"sessionDetailTime\">" + TextUtils.htmlEncode(session.getString("room")) + "</div>";
            html += "</div>";

            html += "<hr />";

            html += "<div class=\"sessionDetail\">";
            JSONArray talks = session.getJSONArray("talks");

            // Each talk adds two divs: "timeStart: title", then the moderator. A session with an
            // empty "talks" array leaves this section empty.
            for (int j = 0; j < talks.length(); j++) {
                JSONObject talk = talks.getJSONObject(j);
                html += "<div class=\"sessionDetailTalkTitle\">" + TextUtils.htmlEncode(talk.getString("timeStart")) + ": " + TextUtils.htmlEncode(talk.getString("title")) + "</div>";
                html += "<div class=\"sessionDetailTalkModerators\">" + TextUtils.htmlEncode(talk.getString("moderator")) + "</div>";
            }
            html += "</div>";

            html += "<br/><br/></body></html>";

            final WebView webview = (WebView) findViewById(R.id.sessionDetailWebView);
            // Hidden until onPageFinished fires, so the page appears only after loading finishes.
            webview.setVisibility(View.GONE);
            // The base URL makes the relative "css/style.css" link resolve to web/css/style.css
            // inside the app's assets.
            webview.loadDataWithBaseURL("file:///android_asset/web/", html, "text/html", "UTF-8", null);
            webview.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    webview.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Placed after the try/catch so the progress bar started in onCreate is hidden even when
        // building the page fails.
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

    /**
     * finish, then a slide-to-the-right exit animation; reached from the back button.
     */
    private void closeSessionDetail() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeSessionDetail();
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
