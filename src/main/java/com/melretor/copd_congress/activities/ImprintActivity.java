/*
 * Shows an imprint page in a WebView. It loads a copy from the app's external files directory when
 * the config reports a server imprint version above zero, and the asset bundled with the app
 * otherwise. Page script can call back through an object registered as "androidFunctions", whose
 * openUrl hands a link to whatever app views it. The WebView stays hidden until a page finishes
 * loading, and pressing back finishes the activity with a slide-out animation.
 */
package com.melretor.copd_congress.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ImprintActivity extends BaseActivity {

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_imprint);
    ApplicationContextFactory application = (ApplicationContextFactory) this.getApplication();
    Tracker mTracker = application.getDefaultTracker();
    mTracker.setScreenName("imprint_screen");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    this.setupActionBar();

    final WebView webview = (WebView) this.findViewById(R.id.imprintWebView);
    if (savedInstanceState != null) {
      webview.restoreState(savedInstanceState);
    }
    webview.getSettings().setJavaScriptEnabled(true);
    // Registered before any loadUrl call, because a JavaScript interface only becomes visible to
    // pages loaded after it is added.
    webview.addJavascriptInterface(this.getWebViewFunctions(), "androidFunctions");
    AppConfig appConfig = new AppConfig();
    // A positive version selects the imprint.html under the configured local folder; zero or a
    // negative value falls back to the bundled asset.
    if (appConfig.getServerVersionImprint() > 0) {
      ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/imprint.html");
      webview.loadUrl("file:///" + ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/imprint.html").getAbsolutePath());
    }
    else {
      webview.loadUrl("file:///android_asset/web/imprint.html");
    }
    // Hidden so that nothing shows before the page has rendered; the client below makes it visible
    // again.
    webview.setVisibility(View.GONE);
    webview.setWebViewClient(new WebViewClient() {
      // Called for every finished page load, so each later navigation inside the WebView also
      // keeps it visible.
      public void onPageFinished(WebView view, String url) {
        webview.setVisibility(View.VISIBLE);
      }
    });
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
    Toolbar actionBar = (Toolbar) this.findViewById(R.id.actionBar);
    this.setSupportActionBar(actionBar);
    this.getSupportActionBar().setDisplayShowTitleEnabled(false);
  }

  private void closeImprint() {
    this.finish();
    this.overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
  }

  @Override
  public void onBackPressed() {
    this.closeImprint();
  }

  public WebViewFunctions getWebViewFunctions() {
    return new WebViewFunctions();
  }

  /**
   * This screen has no progress view, so both progress hooks from the base class do nothing here.
   */
  @Override
  public void showProgressBar() {
  }

  @Override
  public void hideProgressBar() {
  }
  public class WebViewFunctions {
    @JavascriptInterface
    public void openUrl(String url) {
      // ACTION_VIEW lets the system pick an app for the parsed URL, so links from the page open
      // outside this WebView.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      ImprintActivity.this.startActivity(intent);
    }
  }

}
