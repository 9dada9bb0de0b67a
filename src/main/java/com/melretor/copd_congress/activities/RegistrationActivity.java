/*
 * Collects a registration form, checks it locally and submits it to the web service. onCreate
 * records a screen view and attaches auto-complete suggestions from AppConfig.positions and
 * AppConfig.countries to the position and country fields. submitRegistration shows the progress
 * bar and reads the fields. It then either stops at the first failing check with an error dialog
 * or starts a RegisterHttp request that reports to registrationCallback. That callback parses the
 * JSON reply, hides the progress bar, and either shows an error chosen by the reply's "errorcode"
 * or moves on to LoginActivity.
 */
package com.melretor.copd_congress.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Switch;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.NetworkHelper;
import com.melretor.copd_congress.uicomponents.FontAutoCompleteTextView;
import com.melretor.copd_congress.uicomponents.FontEditText;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;
import com.melretor.copd_congress.webservice.worker.RegisterHttp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

import org.json.JSONObject;

public class RegistrationActivity extends BaseActivity {


    /**
     * Reply handler for RegisterHttp. {"success":false,"errorcode":"error_save"} shows the
     * email-exists message and "error_email" shows the invalid-email message. Any other code shows
     * the general registration error, and {"success":true} opens the login screen.
     */
    private WebserviceCallbackBase registrationCallback = new WebserviceCallbackBase() {
        @Override
        public synchronized void handleResults(String result) {

            // These defaults make a reply that cannot be parsed, or that lacks "success", count as
            // a failure with an empty code, which lands in the default branch of the switch.
            Boolean success = false;
            String errorcode = "";

            try {
                JSONObject obj = new JSONObject(result);
                success = obj.getBoolean("success");

                if (!success) {
                    // Read only on failure, so a successful reply needs no "errorcode" key.
                    errorcode = obj.getString("errorcode");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Placed in finally so the progress bar shown by submitRegistration is hidden
                // whether parsing succeeds or throws.
                hideProgressBar();
            }

            if (!success) {
                switch (errorcode) {
                    case "error_email":
                        showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_email_invalid));
                        break;
                    case "error_save":
                        showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_email_exists));
                        break;
                    default:
                        showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error));
                }
            } else {
                gotoLoginActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        ApplicationContextFactory application = (ApplicationContextFactory) this.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("registration_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        // Position suggestions are only hints: unlike the country, submitRegistration does not
        // require the position to come from this list.
        ArrayAdapter<String> positionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, AppConfig.positions);
        FontAutoCompleteTextView positionsTextView = (FontAutoCompleteTextView) findViewById(R.id.registrationPosition);
        positionsTextView.setAdapter(positionAdapter);

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, AppConfig.countries);
        FontAutoCompleteTextView countriesTextView = (FontAutoCompleteTextView) findViewById(R.id.registrationCountry);
        countriesTextView.setAdapter(countryAdapter);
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

    private void closeRegistration() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeRegistration();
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
     * The checks run in the order below, and only the first one that fails shows its dialog. Each
     * failing branch hides the progress bar shown at the top, because no request follows. Example:
     * an empty first name together with mismatched passwords reports only the first name.
     */
    public void submitRegistration(View v) {
        showProgressBar();

        String firstname, lastname, email, password, passwordConfirm, position, country;
        Boolean optin;

        firstname = ((FontEditText) findViewById(R.id.registrationFirstname)).getText().toString().trim();
        lastname = ((FontEditText) findViewById(R.id.registrationSurname)).getText().toString().trim();
        email = ((FontEditText) findViewById(R.id.registrationEmail)).getText().toString().trim();
        // The two password fields are not trimmed, so leading or trailing spaces count, while
        // every other text field is trimmed.
        password = ((FontEditText) findViewById(R.id.registrationPassword)).getText().toString();
        passwordConfirm = ((FontEditText) findViewById(R.id.registrationPasswordConfirm)).getText().toString();
        position = ((FontAutoCompleteTextView) findViewById(R.id.registrationPosition)).getText().toString().trim();
        country = ((FontAutoCompleteTextView) findViewById(R.id.registrationCountry)).getText().toString().trim();
        optin = ((Switch) findViewById(R.id.registrationOptin)).isChecked();

        if ("".equals(firstname)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_firstname));
        } else if ("".equals(lastname)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_lastname));
        } else if ("".equals(email)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_email));
        } else if ("".equals(password)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_password));
        } else if ("".equals(position)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_position));
        } else if ("".equals(country)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_country));
        } else if (!Arrays.asList(AppConfig.countries).contains(country)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_country_list));
        } else if ("".equals(passwordConfirm)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_passwordconfirm_empty));
        } else if (!password.equals(passwordConfirm)) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.registration_error_passwordconfirm_missmatch));
        } else if (!NetworkHelper.isOnline()) {
            hideProgressBar();
            showAlertDialog(getString(R.string.error_title), getString(R.string.error_offline));
        } else {
            // The progress bar stays visible here; registrationCallback hides it once the reply
            // arrives.
            RegisterHttp registerHttp = new RegisterHttp(registrationCallback, email, password, firstname, lastname, country, position, optin);
            registerHttp.execute();
        }
    }

    /**
     * finish after startActivity removes the registration screen from the back stack, so pressing
     * back on the login screen does not return here.
     */
    public void gotoLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        finish();
    }
}
