/*
 * Shows one e-learning item, passed as a JSON string in the "elearning" intent extra, inside a
 * WebView with JavaScript enabled. The item's isOffline flag picks the source: a local index.html
 * inside an unpacked folder under the app's external files directory, or a remote address built
 * from a configured base URL and the item's _id. The WebView stays hidden behind the progress bar
 * until its client reports a finished page. Leaving the screen blanks the WebView before finishing
 * with a slide-out animation.
 */
package com.melretor.copd_congress.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ELearningDetailActivity extends BaseActivity {

    private AppConfig appConfig = new AppConfig();
    private WebView webview = null;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_elearning_detail);

        // Obtain the shared Tracker instance.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("elearning_detail_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        Intent intent = getIntent();
        webview = (WebView) findViewById(R.id.elearningWebView);
        try {
            // Any missing key read below (title, isOffline, zipFile, _id) throws JSONException,
            // which the catch only logs, so the remaining setup steps after that point are
            // skipped.
            JSONObject elearning = new JSONObject(intent.getStringExtra("elearning"));
            String url;

            // Set title
            ((FontTextView) findViewById(R.id.actionBarTitle)).setText(elearning.getString("title"));

            webview.setWebChromeClient(new WebChromeClient() {
            });

            // Restores the WebView's saved history after recreation; the loadUrl calls below still
            // run afterwards.
            if(savedInstanceState != null) {
                webview.restoreState(savedInstanceState);
            }
            webview.getSettings().setJavaScriptEnabled(true);
            if (elearning.getBoolean("isOffline")) {
                // The folder name is zipFile with its last extension cut off, so "module1.zip"
                // gives "<LOCALFOLDER_NAME>/module1/index.html"; zipFile must contain a dot,
                // because lastIndexOf returning -1 makes substring throw.
                File localUrl = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + elearning.getString("zipFile").substring(0, elearning.getString("zipFile").lastIndexOf(".")) + "/index.html");
                webview.loadUrl("file://" + localUrl.getAbsolutePath());
            } else {
                // The _id is appended to the configured base unchanged and followed by a slash, so
                // _id "abc" gives "<ELEARNING_URL>abc/".
                url = appConfig.getConfigString("ELEARNING_URL") + elearning.getString("_id") + "/";
                webview.loadUrl(url);
            }

            this.showProgressBar();
            // Hidden while loading; loadUrl works asynchronously, so the client attached next is
            // in place before the page can finish.
            webview.setVisibility(View.GONE);
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs for every finished page, including later navigations, so the view is
                    // shown and the progress bar hidden each time.
                    webview.setVisibility(View.VISIBLE);
                    ELearningDetailActivity.this.hideProgressBar();
                }
        });
        } catch (JSONException e) {
            e.printStackTrace();
        }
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


    private void closeELearningDetail() {
        // Replacing the current page with about:blank stops its scripts before the activity
        // finishes.
        webview.loadUrl("about:blank");
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeELearningDetail();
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
