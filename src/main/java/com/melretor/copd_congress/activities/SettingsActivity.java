/*
 * Lets the user open a profile section, load their profile from the webservice, edit and check it,
 * and post it back; it also clears all offline content after the user confirms. Opening the
 * section needs a logged-in, online state. It then starts ProfileHttpGet, whose callback either
 * fills the form or, when the server refuses, logs out and collapses the section again.
 * submitProfile checks the inputs in a fixed order and starts ProfileHttpPost. Its callback turns
 * the returned errorcode into a message, logs out on a token error and stores a changed password
 * on success. The progress bar is shown before each request and hidden in that request's callback.
 */
package com.melretor.copd_congress.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.Toast;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.IOHelper;
import com.melretor.copd_congress.helper.NetworkHelper;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.FontAutoCompleteTextView;
import com.melretor.copd_congress.uicomponents.FontEditText;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;
import com.melretor.copd_congress.webservice.worker.ProfileHttpGet;
import com.melretor.copd_congress.webservice.worker.ProfileHttpPost;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings activity.
 */
public class SettingsActivity extends BaseActivity {

  /**
   * Static, so its value is shared by every instance of this activity. onResume reads it to decide
   * whether the profile section should be open when the screen comes back.
   */
  public static Boolean openProfileOnResume = false;

  /**
   * Used for the login check when the profile opens and for the local folder name when offline
   * files are deleted.
   */
  private AppConfig appConfig = new AppConfig();
  /**
   * True while the profile section is open. Only settingsToggleProfile changes it, turning it on
   * when opening and off when closing. Both webservice callbacks read it to collapse the section
   * after a failure.
   */
  private Boolean editProfileOpen = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    // Records a screen view named settings_screen with the application's analytics tracker each
    // time the activity is created.
    ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
    Tracker mTracker = application.getDefaultTracker();
    mTracker.setScreenName("settings_screen");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    this.setupActionBar();

    // The position and country fields suggest entries from the fixed AppConfig lists as the user
    // types. submitProfile later requires the country to match one of those entries exactly.
    ArrayAdapter<String> positionAdapter = new ArrayAdapter<String>(
        this, android.R.layout.simple_list_item_1, AppConfig.positions);
    FontAutoCompleteTextView positionText = (FontAutoCompleteTextView)findViewById(R.id.myProfilePosition);
    positionText.setAdapter(positionAdapter);
    ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(
        this, android.R.layout.simple_list_item_1, AppConfig.countries);
    FontAutoCompleteTextView countryText = (FontAutoCompleteTextView)findViewById(R.id.myProfileCountry);
    countryText.setAdapter(countryAdapter);
  }
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Keeps the section in step with the static flag. If the flag is set and the section is
    // closed, it opens; if the flag is cleared and the section is open, it closes. Opening can
    // still fail the login or network check, which leaves the section closed.
    if (SettingsActivity.openProfileOnResume && !this.editProfileOpen) {
      this.settingsToggleProfile(null);
    }
    // Change this if other settings sections can be shown directly on resume
    if (!SettingsActivity.openProfileOnResume && this.editProfileOpen) {
      this.settingsToggleProfile(null);
    }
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
   * Close the settings activity and use the resume animations.
   */
  private void closeSettings() {
    // overridePendingTransition is called right after finish so the exit uses the slide animations
    // instead of the default transition.
    this.finish();
    
    this.overridePendingTransition(R.anim.slide_in_from_left,
        R.anim.slide_out_to_right);
  }
  
  @Override
  public void onBackPressed() {
    // Back always goes through closeSettings, so the slide animation is applied on exit.
    this.closeSettings();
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

  /**
   * Get the profile of a user as JSON and fill/update the user profile form.
   * @param user The JSON object for the user profile.
   */
  public void setProfileDataByJSON(JSONObject user) {
    // If a key is missing or has the wrong type, getString or getBoolean throws. Fields set before
    // that key keep their new text, the later ones stay as they were, and the exception is only
    // printed.
    try {
      // Fill in all details from the JSON object
      FontEditText firstname = ((FontEditText)this.findViewById(R.id.myProfileFirstname));
      firstname.setText(user.getString("firstname"));
      FontEditText lastname = ((FontEditText)this.findViewById(R.id.myProfileLastname));
      lastname.setText(user.getString("lastname"));
      FontEditText email = ((FontEditText)this.findViewById(R.id.myProfileEmail));
      email.setText(user.getString("email"));
      FontAutoCompleteTextView position = ((FontAutoCompleteTextView)this.findViewById(R.id.myProfilePosition));
      position.setText(user.getString("position"));
      FontAutoCompleteTextView country = ((FontAutoCompleteTextView)this.findViewById(R.id.myProfileCountry));
      country.setText(user.getString("country"));

      // Passwords field will be empty an can be filled to change passwords
      FontEditText currentPassword = ((FontEditText)this.findViewById(R.id.myProfileCurrentPassword));
      currentPassword.setText("");
      FontEditText newPassword = ((FontEditText)this.findViewById(R.id.myProfileNewPassword));
      newPassword.setText("");
      FontEditText newPasswordConfirm = ((FontEditText)this.findViewById(R.id.myProfileNewPasswordConfirm));
      newPasswordConfirm.setText("");

      Switch optin = ((Switch)this.findViewById(R.id.myProfileOptin));
      optin.setChecked(user.getBoolean("optin"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Toggle the setup for the user profile
   * @param v The toggle view.
   */
  public void settingsToggleProfile(View v) {
    // Opening needs the user to be logged in and online. If either check fails, only a dialog is
    // shown and editProfileOpen stays false.
    if (!this.editProfileOpen) {
      if (!this.appConfig.getLoggedIn()) {
        this.showAlertDialog(this.getString(R.string.error_title),
            this.getString(R.string.settings_myprofile_notloggedin_error));
      } else if (!NetworkHelper.isOnline()) {
        // Only change to an online mode
        this.showAlertDialog(
            this.getString(R.string.error_title),
            this.getString(R.string.error_offline));
      } else {
        // Set before the request starts, so a failing profileGetCallback sees the section as open
        // and collapses it.
        this.editProfileOpen = true;

        // Rotate the toggle arrow
        View settingsItemProfileArrow = this.findViewById(R.id.settingsItemProfileArrow);
        // Scaling Y to -1 mirrors the arrow vertically over 200 ms; closing scales it back to 1.
        settingsItemProfileArrow.animate().scaleY(-1).setDuration(200);
        
        // Change the color of the list item
        if (Build.VERSION.SDK_INT >= 23) {
          this.findViewById(R.id.settingsItemProfile).setBackgroundColor(
              SettingsActivity.this.getColor(R.color.settingsActiveItemBackground));
        } else {
          @SuppressWarnings("deprecation")
          int color = SettingsActivity.this.getResources().getColor(R.color.settingsActiveItemBackground);
          this.findViewById(R.id.settingsItemProfile).setBackgroundColor(color);
        }

        // Show the inputs for the profile data
        this.findViewById(R.id.settingsMyProfileHolder).setVisibility(View.VISIBLE);
        
        // Get the actual user Profile from the service
        this.showProgressBar();
        // The progress bar shown above stays visible until profileGetCallback hides it in its
        // finally block.
        ProfileHttpGet profileHttpGet = new ProfileHttpGet(this.profileGetCallback);
        profileHttpGet.execute();
      }
    } else {
      // All steps from above just the other way around
      this.editProfileOpen = false;
      
      // Rotate the toggle arrow
      View settingsItemProfileArrow = this.findViewById(R.id.settingsItemProfileArrow);
      settingsItemProfileArrow.animate().scaleY(1).setDuration(200);
      
      // Change the color of the list item
      if (Build.VERSION.SDK_INT >= 23) {
        this.findViewById(R.id.settingsItemProfile).setBackgroundColor(
            SettingsActivity.this.getColor(R.color.settingsInactiveItemBackground));
      } else {
        @SuppressWarnings("deprecation")
        int color = SettingsActivity.this.getResources().getColor(R.color.settingsInactiveItemBackground);
        this.findViewById(R.id.settingsItemProfile).setBackgroundColor(color);
      }
      
      // Hide the inputs for the profile data
      this.findViewById(R.id.settingsMyProfileHolder).setVisibility(View.GONE);
      
      // Close the keyboard if the profile is hidden again.
      View view = this.getCurrentFocus();
      // Hiding the keyboard needs the window token of the focused view. With no focused view there
      // is no keyboard to close.
      if (view != null) {  
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  /**
   * Button action for submitting the profile data changes.
   * Carry out validation of data before submit to the service.
   * @param v
   */
  public void submitProfile(View v) {
    // Shown first, so each validation failure below must hide it again before returning. When the
    // request is sent, it stays visible until profilePostCallback hides it.
    this.showProgressBar();

    // Check and save the validated input
    String firstname = ((FontEditText)this.findViewById(R.id.myProfileFirstname))
        .getText().toString().trim();
    String lastname = ((FontEditText)this.findViewById(R.id.myProfileLastname))
        .getText().toString().trim();
    String email = ((FontEditText)this.findViewById(R.id.myProfileEmail))
        .getText().toString().trim();
    String currentPassword = ((FontEditText)this.findViewById(R.id.myProfileCurrentPassword))
            .getText().toString();
    String newPassword = ((FontEditText)this.findViewById(R.id.myProfileNewPassword))
        .getText().toString();
    String newPasswordConfirm = ((FontEditText)this.findViewById(R.id.myProfileNewPasswordConfirm))
        .getText().toString();
    String position = ((FontAutoCompleteTextView)this.findViewById(R.id.myProfilePosition))
        .getText().toString().trim();
    String country = ((FontAutoCompleteTextView)this.findViewById(R.id.myProfileCountry))
        .getText().toString().trim();
    Boolean optin = ((Switch)this.findViewById(R.id.myProfileOptin)).isChecked();

    // Validate the inputs

    if ("".equals(firstname)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.registration_error_firstname));
      return;
    } else if ("".equals(lastname)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.registration_error_lastname));
      return;
    } else if ("".equals(email)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.registration_error_email));
      return;
    } else if ("".equals(position)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.registration_error_position));
      return;
    } else if ("".equals(country)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.registration_error_country));
      return;
    } else if (!Arrays.asList(AppConfig.countries).contains(country)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.registration_error_country_list));
      return;
    } else if (!"".equals(newPassword) && "".equals(newPasswordConfirm)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.registration_error_passwordconfirm_empty));
      return;
    } else if (!"".equals(newPassword) && !newPassword.equals(newPasswordConfirm)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.registration_error_passwordconfirm_missmatch));
      return;
    } else if (!"".equals(newPassword) &&
        !(new AppConfig()).isCurrentPasswordCorrect(currentPassword)) {
      this.hideProgressBar();
      this.showAlertDialog(this.getString(R.string.error_title),
          this.getString(R.string.settings_myprofile_error_current));
      return;
    } else if (!NetworkHelper.isOnline()) {
      // Only change to an online mode
      this.hideProgressBar();
      // This branch hides the progress bar and sends nothing. It is the last check, so no return
      // is needed.
      this.showAlertDialog(
          this.getString(R.string.error_title),
          this.getString(R.string.error_offline));
    } else {
      // Send the profile request to the webservice
      ProfileHttpPost profilePost = new ProfileHttpPost(
          this.profilePostCallback,
          email, newPassword, firstname, lastname, country, position, optin);
      // All form values go to the webservice, including newPassword even when it is empty, and
      // profilePostCallback handles the answer.
      profilePost.execute();
    }
  }

  /**
   * Delete all offline data.
   */
  public void settingsDeleteAll(View v) {
    // Nothing is deleted until the user confirms; the cancel button only dismisses the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(R.string.settings_delete_message)
      .setTitle(R.string.settings_delete_title)
      .setNegativeButton(R.string.settings_delete_cancel,
          new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      })
      .setPositiveButton(R.string.settings_delete_ok,
          new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
          
          // Delete the data
          SettingsActivity.this.showProgressBar();
          
          // Delete all folders, files and database entries accordingly
          // for elearning, webinar, newsflash, report and hottopic.
          AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
              // Runs off the UI thread. Each offline item of the five content types is first
              // marked as not offline in the database, then its local file or folder under
              // LOCALFOLDER_NAME is deleted.
              try {
                DatabaseBusiness db = new DatabaseBusiness(SettingsActivity.this.getMyInstance());
                List<JSONObject> eLearningData = db.getOfflineElearning();
                List<JSONObject> webinarData = db.getOfflineWebinars();
                List<JSONObject> newsflashData = db.getOfflineNewsflash();
                List<JSONObject> reportData = db.getOfflineReports();
                List<JSONObject> hottopicData = db.getOfflineHotTopics();

                int i;
                for (i = 0; i < eLearningData.size(); i++) {
                  db.setElearningOfflineStatus(eLearningData.get(i).getString("_id"), false);
                  // An e-learning item is stored as a folder named after its zipFile without the
                  // extension. For example, zipFile "intro.zip" maps to LOCALFOLDER_NAME/intro/,
                  // which is removed recursively.
                  File elearningFolder = ApplicationContextFactory.getAppContext().getExternalFilesDir(
                      SettingsActivity.this.appConfig.getConfigString("LOCALFOLDER_NAME") + 
                      "/" + eLearningData.get(i).getString("zipFile").substring(
                          0, eLearningData.get(i).getString("zipFile").lastIndexOf(".")) +
                      "/");
                  IOHelper.deleteFolderRecursive(elearningFolder);
                }
                for (i = 0; i < webinarData.size(); i++) {
                  // Webinars and newsflashes each have a single offlineVideo file, which is
                  // deleted as one file.
                  db.setWebinarOfflineStatus(webinarData.get(i).getString("_id"),
                      webinarData.get(i).getString("congressId"), false, "", "");
                  File offlineFilePath = ApplicationContextFactory.getAppContext().getExternalFilesDir(
                      SettingsActivity.this.appConfig.getConfigString("LOCALFOLDER_NAME") + 
                      "/" + webinarData.get(i).getString("offlineVideo"));
                  offlineFilePath.delete();
                }
                for (i = 0; i < newsflashData.size(); i++) {
                  db.setNewsflashOfflineStatus(newsflashData.get(i).getString("_id"),
                      newsflashData.get(i).getString("congressId"), false, "");
                  File offlineFilePath = ApplicationContextFactory.getAppContext().getExternalFilesDir(
                      SettingsActivity.this.appConfig.getConfigString("LOCALFOLDER_NAME") + 
                      "/" + newsflashData.get(i).getString("offlineVideo"));
                  offlineFilePath.delete();
                }
                for (i = 0; i < reportData.size(); i++) {
                  // Reports and hot topics are removed through their pdf file.
                  db.setReportOfflineStatus(reportData.get(i).getString("_id"),
                      reportData.get(i).getString("congressId"), false);
                  File offlineFilePath = ApplicationContextFactory.getAppContext().getExternalFilesDir(
                      SettingsActivity.this.appConfig.getConfigString("LOCALFOLDER_NAME") + 
                      "/" + reportData.get(i).getString("pdf"));
                  offlineFilePath.delete();
                }
                for (i = 0; i < hottopicData.size(); i++) {
                  db.setHotTopicsOfflineStatus(hottopicData.get(i).getString("_id"),
                      hottopicData.get(i).getString("congressId"), false);
                  File offlineFilePath = ApplicationContextFactory.getAppContext().getExternalFilesDir(
                      SettingsActivity.this.appConfig.getConfigString("LOCALFOLDER_NAME") + 
                      "/" + hottopicData.get(i).getString("pdf"));
                  offlineFilePath.delete();
                }

                db.close();
              } catch (JSONException e) {
                e.printStackTrace();
              }

              return null;
            }

            @Override
            protected void onPostExecute(String result) {
              // onPostExecute runs once doInBackground has returned, whether or not it hit an
              // exception, so the progress bar is hidden in both cases.
              SettingsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  SettingsActivity.this.hideProgressBar();
                }
              });
            }
          };
          task.execute();
        }
      });

    AlertDialog dialog = builder.create();
    dialog.show();
  }
  
  /**
   * Webservice callback for posting users profile data after submit.
   */
  private WebserviceCallbackBase profilePostCallback = new WebserviceCallbackBase() {
    @Override
    public synchronized void handleResults(String result) {
      Boolean success = false;
      String errorcode = "";

      try {
        JSONObject obj = new JSONObject(result);
        if (obj.has("success") && obj.getBoolean("success")) {
          success = true;
        }
        if (obj.has("errorcode")) {
          errorcode = obj.getString("errorcode");
        } else {
          // A response without errorcode is treated as a token error, so the user is logged out.
          errorcode = "error_token";
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Runs whether or not parsing failed, so the progress bar shown by submitProfile is hidden
        // in every case.
        SettingsActivity.this.hideProgressBar();
      }

      if (!success) {
        // For example, errorcode error_email shows the invalid email text, error_save shows the
        // email exists text, and any other unknown code shows the generic post error.
        switch (errorcode) {
          case "error_email":
            SettingsActivity.this.showAlertDialog(
                SettingsActivity.this.getString(R.string.error_title),
                SettingsActivity.this.getString(R.string.registration_error_email_invalid));
            break;
          case "error_save":
            SettingsActivity.this.showAlertDialog(
                SettingsActivity.this.getString(R.string.error_title),
                SettingsActivity.this.getString(R.string.registration_error_email_exists));
            break;
          // Will logout the user manually
          case "error_token":
            // If we have a token error, log out and delete the app token
            SettingsActivity.this.showAlertDialog(
                SettingsActivity.this.getString(R.string.error_title),
                SettingsActivity.this.getString(R.string.settings_myprofile_get_error));
            // Clears the stored login flag and the web API token.
            AppConfig appConfig = new AppConfig();
            appConfig.saveLoggedIn(false);
            appConfig.saveWebApiToken("");

            // Close the profile if open
            if (SettingsActivity.this.editProfileOpen) {
              SettingsActivity.this.settingsToggleProfile(null);
            }
            break;
          // No special case, show default message
          default:
            SettingsActivity.this.showAlertDialog(
                SettingsActivity.this.getString(R.string.error_title),
                SettingsActivity.this.getString(R.string.settings_myprofile_post_error));
            break;
        }
      } else {
        // The new password is read from the field when the answer arrives. If one was entered, it
        // is stored with saveCurrentPassword only after the server has accepted the change.
        String newPassword = ((FontEditText)SettingsActivity.this.findViewById(R.id.myProfileNewPassword)).getText().toString();
        if (!"".equals(newPassword)) {
          (new AppConfig()).saveCurrentPassword(newPassword);
        }
        Toast toast = Toast.makeText(SettingsActivity.this.getApplicationContext(),
            SettingsActivity.this.getString(R.string.settings_myprofile_success), Toast.LENGTH_LONG);
        toast.show();
      }
    }
  };

  /**
   * Webservice callback for getting users profile detail data.
   */
  private WebserviceCallbackBase profileGetCallback = new WebserviceCallbackBase() {
    @Override
    public synchronized void handleResults(String result) {
      Boolean success = false;
      // Only a refusal by the server logs out; a failed request or an unreadable answer does not
      Boolean refused = false;
      JSONObject user = null;

      try {
        JSONObject obj = new JSONObject(result);
        if (obj.has("success") && !obj.getBoolean("success")) {
          success = false;
          refused = true;
        } else {
          success = true;
          user = obj;
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Hides the progress bar shown by settingsToggleProfile, also when the result could not be
        // parsed.
        SettingsActivity.this.hideProgressBar();
      }

      if (!success) {
        SettingsActivity.this.showAlertDialog(
            SettingsActivity.this.getString(R.string.error_title),
            SettingsActivity.this.getString(R.string.settings_myprofile_get_error));
        if (refused) {
          // Log out and delete the app token
          AppConfig appConfig = new AppConfig();
          appConfig.saveLoggedIn(false);
          appConfig.saveWebApiToken("");
        }
        // Close the profile if open
        if (SettingsActivity.this.editProfileOpen) {
          SettingsActivity.this.settingsToggleProfile(null);
        }
      } else {
        SettingsActivity.this.setProfileDataByJSON(user);
      }
    }
  };
}
