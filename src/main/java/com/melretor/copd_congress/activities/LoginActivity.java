/*
 * Collects an email and password, checks them locally and for connectivity, then runs a LoginHttp
 * request whose reply comes back through loginCallback. On success the callback stores the
 * logged-in flag, the web API token and the entered password through AppConfig, then starts
 * HomeActivity and calls broadcastCloseAllButHome. Any other outcome shows an error alert. The
 * progress bar is shown when a submit starts and hidden on every exit path: either in
 * submitLogin's early returns or in the callback's finally block.
 */
package com.melretor.copd_congress.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.NetworkHelper;
import com.melretor.copd_congress.uicomponents.FontEditText;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;
import com.melretor.copd_congress.webservice.worker.LoginHttp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

  /**
   * Expects a JSON reply with a boolean "success" field and, when it is true, a "webapitoken"
   * string. Because success starts false, a reply that cannot be parsed or has no success field
   * ends in the error alert.
   */
  private WebserviceCallbackBase loginCallback = new WebserviceCallbackBase() {
    @Override
    public synchronized void handleResults(String result) {
      Boolean success = false;
      String webapitoken = "";
      try {
        JSONObject obj = new JSONObject(result);
        success = obj.getBoolean("success");
        if (success) {
          // Read only after success is already true, so a missing token still leaves success true
          // and the token empty.
          webapitoken = obj.getString("webapitoken");
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        // Runs on every path through the try block, so the progress bar is gone before either the
        // alert or the next screen appears.
        LoginActivity.this.hideProgressBar();
      }
      if (!success) {
        LoginActivity.this.showAlertDialog(LoginActivity.this.getString(R.string.error_title), LoginActivity.this.getString(R.string.login_error));
      }
      else {
        AppConfig appConfig = new AppConfig();
        appConfig.saveLoggedIn(true);
        appConfig.saveWebApiToken(webapitoken);
        // The password is read from the field again when the reply arrives, rather than being kept
        // from the request.
        appConfig.saveCurrentPassword( ((FontEditText)LoginActivity.this.findViewById(R.id.loginPassword)).getText().toString() );
        LoginActivity.this.loginSuccess();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_login);
    ApplicationContextFactory application = (ApplicationContextFactory) this.getApplication();
    Tracker mTracker = application.getDefaultTracker();
    mTracker.setScreenName("login_screen");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    this.setupActionBar();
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

  private void closeLogin() {
    this.finish();
    this.overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
  }

  @Override
  public void onBackPressed() {
    this.closeLogin();
  }

  @Override
  public void showProgressBar() {
    this.findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
  }

  /**
   * Starts the home screen with the same slide animation used for closing, then broadcasts once
   * the new activity has been requested.
   */
  private void loginSuccess() {
    Intent intent = new Intent(this, HomeActivity.class);
    this.startActivity(intent);
    this.overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
    this.broadcastCloseAllButHome();
  }

  @Override
  public void hideProgressBar() {
    this.findViewById(R.id.progressBarView).setVisibility(View.GONE);
  }

  /**
   * Button handler called with the clicked view. The checks run in order: empty email, empty
   * password, then offline. Each failure hides the progress bar that was just shown and shows its
   * own alert. The email is trimmed but the password is not, so an email of "  " fails the first
   * check, while a password of "  " is sent as typed.
   */
  public void submitLogin(View v) {
    this.showProgressBar();
    String email = ((FontEditText)this.findViewById(R.id.loginEmail)).getText().toString().trim();
    String password = ((FontEditText)this.findViewById(R.id.loginPassword)).getText().toString();

    if ("".equals(email)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title), this.getString(R.string.login_error_email));
    }
    else if ("".equals(password)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title), this.getString(R.string.login_error_password));
    }
    else if (!NetworkHelper.isOnline()) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title), this.getString(R.string.error_offline));
    }
    else {
      // The progress bar stays visible from here until loginCallback hides it.
      LoginHttp loginHttp = new LoginHttp(this.loginCallback, email, password);
      loginHttp.execute();
    }
  }

  /**
   * Slides in from the right, the mirror of the animation used when a screen is closed.
   */
  public void openForgotPasswordScreen(View v) {
    Intent intent = new Intent(this, ForgotPasswordActivity.class);
    this.startActivity(intent);
    this.overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
  }

}
