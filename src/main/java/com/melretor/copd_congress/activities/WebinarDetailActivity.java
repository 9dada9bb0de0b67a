/*
 * Shows one webinar passed as a JSON string in the "webinar" intent extra, with its title in the
 * toolbar. An offline webinar is built from a bundled HTML template whose placeholders are
 * replaced with the local video path, a generated list of chapter images, the webinar data and the
 * storage folder. An online webinar loads its webinarUrl. The WebView stays hidden behind the
 * progress bar until a page finishes loading, and back blanks the WebView before finishing with a
 * slide animation.
 */
package com.melretor.copd_congress.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.IOHelper;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webinar detail activity for showing a webinar on the depending source.
 */
public class WebinarDetailActivity extends BaseActivity {

  /**
   * Kept as a field so closeWebinarDetail and the page-finished callback can reach it.
   */
  private WebView webview;
  private AppConfig appConfig = new AppConfig();

  @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webinar_detail);

    ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
    Tracker mTracker = application.getDefaultTracker();
    mTracker.setScreenName("webinar_detail_screen");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    this.setupActionBar();

    Intent intent = this.getIntent();
    webview = (WebView) findViewById(R.id.webinarWebView);
    try {
      // An unparseable extra or a missing field throws JSONException, which is caught at the end
      // and stops setup at that point.
      JSONObject webinar = new JSONObject(intent.getStringExtra("webinar"));
      ((FontTextView) findViewById(R.id.actionBarTitle)).setText(webinar.getString("title"));

      // Need a WebChromeClient otherwise alert will be disabled
      webview.setWebChromeClient(new WebChromeClient() {
      });
        
      // Allow file access
      WebSettings webSettings = webview.getSettings();
      webSettings.setAllowFileAccessFromFileURLs(true);

      // Restore the previous WebView state if any
      if (savedInstanceState != null) {
        // Restores the WebView state, such as page and history, saved before the activity was
        // recreated.
        webview.restoreState(savedInstanceState);
      }

      // Enable the need JavaScript
      webSettings.setJavaScriptEnabled(true);

      if (webinar.getBoolean("isOffline")) {
        try {
          // Read offline file and replace path in the offline contents
          String html = IOHelper.convertStreamToString(getAssets().open("web/webcastv2/webcast.html"));
          // replaceAll takes a regex, so the brackets are escaped. Each [[resourceURL]] becomes
          // ./, which resolves against the asset base URL given to loadDataWithBaseURL.
          html = html.replaceAll("\\[\\[resourceURL\\]\\]", "./");
          File file = ApplicationContextFactory.getAppContext().getExternalFilesDir(
              this.appConfig.getConfigString("LOCALFOLDER_NAME") + "/" +
                  webinar.getString("offlineVideo"));
          html = html.replace("[[mp4path]]", "file://" + file.getAbsolutePath());
          // Get all chapter images and replace its data in the html file
          JSONObject webinarData = webinar.getJSONObject("webinarJsonData");
          JSONArray slides = webinarData.getJSONArray("slides");
          String slideList = "";
          // Each slide yields a clickable chapter div whose ids and jumpToSlide argument come from
          // slide_length. For example, slide_length 30 gives ids chapter_30 and image_30 and calls
          // jumpToSlide(30).
          for (int i = 0; i < slides.length(); i++) {
            JSONObject slide = slides.getJSONObject(i);
            // Only the first translation of a slide decides which image file and isocode folder
            // are used.
            JSONObject slideTrans = slide.getJSONArray("translation").getJSONObject(0);
            // The path WebinarBusiness saves the chapter image under.
            File localSlideFile = new File(ApplicationContextFactory.getAppContext().getExternalFilesDir(this.appConfig.getConfigString("LOCALFOLDER_NAME")),
                "download/slideorigin/" + webinarData.getString("_id") + "/" + slide.getString("_id") + "/" +
                slideTrans.getString("isocode") + "/" + slideTrans.getString("originImage"));
            slideList += "<div class=\"chapter\" id=\"chapter_" + slide.getInt("slide_length") + "\" onclick=\"jumpToSlide(" + slide.getInt("slide_length") + ")\">";
            // htmlEncode escapes characters such as quotes, so the path cannot end the src
            // attribute early.
            slideList += "<img class=\"chapterimage\" id=\"image_" + slide.getInt("slide_length") + "\" src=\"" + TextUtils.htmlEncode("file://" + localSlideFile.getAbsolutePath()) + "\" />";
            slideList += "</div>";
          }

          html = html.replace("[[slideList]]", slideList);
          html = html.replace("[[obj]]", webinarData.toString());
          // Unlike the placeholders above, [[externalStorage]] is replaced with a quoted string,
          // the absolute path of the local folder.
          html = html.replaceAll("\\[\\[externalStorage\\]\\]", "\""+ApplicationContextFactory.getAppContext().getExternalFilesDir(this.appConfig.getConfigString("LOCALFOLDER_NAME")+ "/").toString()+"\"");
          webview.loadDataWithBaseURL("file:///android_asset/web/webcastv2/", html, "text/html", "UTF-8", null);
        } catch (java.lang.Exception e) {
          e.printStackTrace();
          // Nothing was loaded, so no page would finish to hide the progress bar shown below
          return;
        }
      } else {
        // An online webinar is loaded straight from its webinarUrl.
        webview.loadUrl(webinar.getString("webinarUrl"));
      }

      // Show the progress bar until the page is fully loaded
      this.showProgressBar();
      // Hidden until onPageFinished makes it visible and hides the progress bar.
      webview.setVisibility(WebView.GONE);
      webview.setWebViewClient(new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
          webview.setVisibility(WebView.VISIBLE);
          WebinarDetailActivity.this.hideProgressBar();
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

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  /**
   * Setup the action bar.
   */
  private void setupActionBar() {
    Toolbar actionBar = (Toolbar) this.findViewById(R.id.actionBar);
    this.setSupportActionBar(actionBar);
    this.getSupportActionBar().setDisplayShowTitleEnabled(false);
  }

  /**
   * Close the webinar detail activity and use the resume animations.
   */
  private void closeWebinarDetail() {
    // Stop any running page load
    webview.loadUrl("about:blank");

    this.finish();

    // overridePendingTransition is called right after finish so the exit uses the slide
    // animations.
    this.overridePendingTransition(R.anim.slide_in_from_left,
        R.anim.slide_out_to_right);
  }

  @Override
  public void onBackPressed() {
    this.closeWebinarDetail();
  };

  /**
   * Show the progress bar.
   */
  @Override
  public void showProgressBar() {
    this.findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
  }

  /**
   * Hide the progress bar.
   */
  @Override
  public void hideProgressBar() {
    this.findViewById(R.id.progressBarView).setVisibility(View.GONE);
  }
}
