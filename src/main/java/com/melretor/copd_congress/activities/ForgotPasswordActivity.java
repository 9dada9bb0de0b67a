/*
 * Lets a user request a password reset by email address. submitForgotPwd checks that the trimmed
 * address is non-empty and that the device is online, then starts a ForgotPasswordHttp request
 * that reports back through the callback field. The progress bar is shown at submission and hidden
 * on every exit: directly for the two validation failures, and in the callback's finally block
 * once the response arrives. A response whose success flag is true shows a dialog that closes the
 * screen on OK; anything else shows a generic error.
 */
package com.melretor.copd_congress.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.NetworkHelper;
import com.melretor.copd_congress.uicomponents.FontEditText;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;
import com.melretor.copd_congress.webservice.worker.ForgotPasswordHttp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity {
    /**
     * Created with the activity and reused for every request; synchronized makes overlapping
     * responses run one at a time on this callback object.
     */
    private WebserviceCallbackBase forgotPasswordCallback = new WebserviceCallbackBase() {
        @Override
        public synchronized void handleResults(final String result) {
            // Starts false so any parse failure counts as a failed request.
            Boolean success = false;
            try {
                JSONObject jsonAuth = new JSONObject(result);
                success = jsonAuth.getBoolean("success");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally so the progress bar is hidden whether or not parsing succeeded,
                // before either dialog appears.
                ForgotPasswordActivity.this.hideProgressBar();
            }

            if (!success) {
                showAlertDialog(getString(R.string.error_title), getString(R.string.forgotpwd_error));
            } else {

                // On success the screen closes only after the user confirms this dialog, not as
                // soon as the response arrives.
                AlertDialog.Builder builder = new AlertDialog.Builder(getMyInstance());
                builder.setMessage(getString(R.string.forgotpwd_success)).setTitle(getString(R.string.succces_title)).setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ForgotPasswordActivity.this.closeForgotPassword();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot);

        // Obtain the shared Tracker instance.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("forgotpwd_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();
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


    private void closeForgotPassword() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeForgotPassword();
    }

    @Override
    public void showProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }

    /**
     * The View parameter matches the signature Android uses for layout onClick handlers.
     */
    public void submitForgotPwd(View v) {
        // hide the keyboard
        hideKeyboard();
        // Shown before validation, so each failing branch below has to hide it again.
        this.showProgressBar();
        // Trimmed so an address made only of spaces counts as empty.
        String email = ((FontEditText) findViewById(R.id.forgotPwdEmail)).getText().toString().trim();

        if ("".equals(email)) {
            this.hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.forgotpwd_error_email));
        } else if (!NetworkHelper.isOnline()) {
            this.hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.error_offline));
        } else {
            // Send the forgot password request
            ForgotPasswordHttp forgotPasswordHttp = new ForgotPasswordHttp(forgotPasswordCallback, email);
            forgotPasswordHttp.execute();
        }
    }
}
