/*
 * Home screen that sends the user to each content section, runs two one-time data migrations from
 * onCreate and starts the server version check from every onResume. The sync chain is built from
 * four callback fields that share the tmp* fields, serverDataVersion and syncRunning. Each step
 * starts the next step only on success, and any failure, and the final step, ends in
 * syncFinishedCleanup. The migrations are guarded by boolean flags in the default
 * SharedPreferences, so each runs at most once per install. The navigation methods take a View, so
 * layout click handlers can call them.
 */
package com.melretor.copd_congress.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.NetworkHelper;
import com.melretor.copd_congress.storage.AsyncTaskCallback;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.storage.WriteCongressesToDatabaseTask;
import com.melretor.copd_congress.sync.SyncBusiness;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;
import com.melretor.copd_congress.webservice.worker.CongressHttp;
import com.melretor.copd_congress.webservice.worker.CongressVersionHttp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen. Every resume clears the temp folder and checks the server's data version. A changed
 * version starts a chain, unless one is still running: full fetch, then file sync, then database
 * write, and finally the new md5 is stored.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Holds this activity for use as a Context in migrateTo1_6. It is assigned in onCreate before
     * the migrations run, and that order is needed because migrateTo1_6 passes it to
     * DatabaseBusiness and AlertDialog.Builder.
     */
    private HomeActivity homeActivity;

    /**
     * Arrays parsed by congressesCallback and kept until the database write is started in
     * fileDownloadCallback. syncFinishedCleanup sets them back to null.
     */
    private JSONArray tmpCongresses;
    private JSONArray tmpElearnings;
    private JSONArray tmpGroups;
    /**
     * Stays null until a sync finds a newer imprint. syncFinishedCleanup resets it to 0, not null,
     * and the check in fileDownloadCallback skips both values.
     */
    private Integer tmpImprintVersion;
    /**
     * Set when a chain starts and cleared by syncFinishedCleanup, so a resume during a chain starts
     * no second one.
     */
    private boolean syncRunning = false;
    /**
     * Shared config used by onResume, the migrations and the last two callbacks.
     * congressesCallback and congressesVersionCallback each build their own local AppConfig
     * instead.
     */
    private AppConfig appConfig = new AppConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        homeActivity = this;

        // Get tracker.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        // Sends one "home_screen" screen view hit each time the activity is created, not on each
        // resume.
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("home_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        setupActionBar();

        // The 1.5 migration runs before the 1.6 one. The 1.5 work runs in a background task, while
        // the 1.6 work runs on the UI thread inside this call.
        migrateTo1_5();
        migrateTo1_6();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // delete all files in extern TMP-Folder
        File dir = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("TMPFOLDER_NAME") + "/");
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }

        // Runs on every resume, so coming back from any section checks the server version again.
        startCongressLookup();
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

    public void gotoCongresses(View v) {
        Intent intent = new Intent(this, CongressesActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoWebinars(View v) {
        Intent intent = new Intent(this, WebinarExpandableActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }


    public void gotoELearning(View v) {
        Intent intent = new Intent(this, ELearningExpandableActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoReports(View v) {
        Intent intent = new Intent(this, ReportExpandableActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoHotTopics(View v) {
        Intent intent = new Intent(this, HotTopicsExandableActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoNewsflash(View v) {
        Intent intent = new Intent(this, NewsflashActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoDownloads(View v) {
        Intent intent = new Intent(this, DownloadsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void gotoBookmarks(View v) {
        Intent intent = new Intent(this, BookmarksActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void onBackPressed() {
        // show exit dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exitdialog_message).
                setTitle(R.string.exitdialog_title).
                setNegativeButton(R.string.exitdialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).
                setPositiveButton(R.string.exitdialog_ok, new DialogInterface.OnClickListener() {
                    // Confirming finishes the activity and then ends the whole process with
                    // System.exit(0), not just this screen. Cancelling only closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        HomeActivity.this.finish();
                        System.exit(0);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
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
     * Ends a sync chain on every path: a parse failure in congressesCallback, a failed file sync,
     * and the end of the database write whatever its result. Clearing syncRunning here is what
     * lets a later resume start a new chain.
     */
    private void syncFinishedCleanup() {
        tmpCongresses = null;
        tmpElearnings = null;
        tmpGroups = null;
        tmpImprintVersion = 0;
        syncRunning = false;
        hideProgressBar();
    }

    /**
     * Stores the new md5 only on success. On failure the stored md5 is still the "" written when
     * the chain started. For example, if the server reports "abc" and the write fails, the next
     * check compares "" with "abc" and syncs again.
     */
    private AsyncTaskCallback writeCongressesToDBCallback = new AsyncTaskCallback() {
        @Override
        public void taskFinishedCallback(Boolean success) {
            if (success) {
                //save new md5 version
                appConfig.saveServerVersionMD5(serverDataVersion);
            }
            syncFinishedCleanup();
        }
    };

    /**
     * On success the imprint version is stored first when this sync loaded an imprint, then the
     * data is written to the database. On failure the database write is skipped and the chain ends
     * here.
     */
    private AsyncTaskCallback fileDownloadCallback = new AsyncTaskCallback() {
        @Override
        public void taskFinishedCallback(Boolean success) {
            if (success) {
                //Save new imprint version number to local config
                if (tmpImprintVersion != null && tmpImprintVersion > 0) {
                    appConfig.saveServerVersionImprint(tmpImprintVersion);
                }
                //write congress-data to database
                WriteCongressesToDatabaseTask writeCongressesToDatabaseTask = new WriteCongressesToDatabaseTask(writeCongressesToDBCallback, tmpCongresses, tmpElearnings, tmpGroups);
                writeCongressesToDatabaseTask.execute();
            } else {
                syncFinishedCleanup();
            }
        }
    };

    /**
     * Expects all four keys in the response. A missing key or invalid JSON throws and is caught,
     * so nothing is stored, no file sync starts and the chain ends here.
     */
    private WebserviceCallbackBase congressesCallback = new WebserviceCallbackBase() {
        @Override
        public synchronized void handleResults(String result) {
            try {
                JSONObject v2Result = new JSONObject(result);
                JSONArray congresses = v2Result.getJSONArray("congresses");
                JSONArray elearnings = v2Result.getJSONArray("elearnings");
                JSONArray groups = v2Result.getJSONArray("groups");
                Integer serverImprintVersion = v2Result.getInt("imprintVersion");

                tmpCongresses = congresses;
                tmpElearnings = elearnings;
                tmpGroups = groups;

                Boolean loadImprint = false;
                // initialize new config
                AppConfig appConfig = new AppConfig();
                // get saved imprint version number
                Integer savedImprintVersion = appConfig.getServerVersionImprint();

                // Loads the imprint only when the server sends a nonzero version newer than the
                // saved one. For example, server 3 and saved 2 sets loadImprint and
                // tmpImprintVersion to 3, while server 2 and saved 2 leaves both unchanged. A
                // server value of 0 never triggers a load.
                if (serverImprintVersion != 0 && serverImprintVersion > savedImprintVersion) {
                    loadImprint = true;
                    tmpImprintVersion = serverImprintVersion;
                }
                // The file sync gets congresses and elearnings plus the imprint flag. Groups skip
                // this step and reach only the database write.
                SyncBusiness syncBusiness = new SyncBusiness(tmpCongresses, tmpElearnings, loadImprint);
                syncBusiness.startSync(fileDownloadCallback);
            } catch (Exception e) {
                e.printStackTrace();
                syncFinishedCleanup();
            }
        }
    };


    /**
     * The md5 of the data being synced. It is set when a chain starts and saved to config only by
     * writeCongressesToDBCallback, so until then it exists only in memory.
     */
    private String serverDataVersion = "";
    private WebserviceCallbackBase congressesVersionCallback = new WebserviceCallbackBase() {
        @Override
        public synchronized void handleResults(String result) {
            String md5hash = "";
            // Invalid JSON or a missing "md5hash" key leaves md5hash as "". The check below then
            // skips everything, and no cleanup is needed because no chain has started.
            try {
                md5hash = new JSONObject(result).getString("md5hash");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (md5hash != null && !"".equals(md5hash)) {
                // if md5hash is not empty, we've got correct data
                // now restore the stored md5hash
                AppConfig appConfig = new AppConfig();
                String oldMd5 = appConfig.getServerVersionMD5();

                boolean needToSync = false;
                // A sync is needed when the stored md5 differs from the server's or AppConfig
                // reports a required sync. For example, stored "abc" against server "abd" sets
                // needToSync to true.
                needToSync |= !oldMd5.equals(md5hash);
                needToSync |= appConfig.needToSyncCauseOfVersionUpdate();

                // syncRunning stops a second chain from starting if the activity resumes while one
                // is still in progress.
                if (needToSync && !syncRunning) {
                    syncRunning = true;
                    showProgressBar();
                    // Clearing the stored md5 before fetching means a chain that never reaches a
                    // successful database write leaves a mismatch. The next version check will
                    // then sync again.
                    appConfig.saveServerVersionMD5("");
                    serverDataVersion = md5hash;
                    CongressHttp congressHttp = new CongressHttp(congressesCallback);
                    congressHttp.execute();
                }

            }
        }
    };

    private void startCongressLookup() {
        // With no network, the version check is skipped entirely and nothing is shown to the user.
        if (NetworkHelper.isOnline()) {
            CongressVersionHttp congressVersionHttp = new CongressVersionHttp(congressesVersionCallback);
            congressVersionHttp.execute();
        }
    }

    /**
     * For every report, webinar, newsflash, hot topic and elearning in the database, deletes the
     * entry under the local folder named by the item's "tile" value. The result of each delete is
     * only logged.
     */
    private void migrateTo1_5() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationContextFactory.getAppContext());
        Boolean migrationDone = preferences.getBoolean("1_5Migration", false);

        if (!migrationDone) {
            showProgressBar();
            new AsyncTask<String, String, String>() {

                @Override
                protected String doInBackground(String... params) {
                    try {
                        DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());

                        List<JSONObject> reports = databaseBusiness.getReports();
                        Boolean isDeleted = false;
                        for (JSONObject item : reports) {
                            isDeleted = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + item.getString("tile")).delete();
                            Log.i("FileLog", "file: " + item.getString("tile") + " deleted: " + isDeleted);
                        }

                        List<JSONObject> webinars = databaseBusiness.getWebinars();
                        for (JSONObject item : webinars) {
                            isDeleted = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + item.getString("tile")).delete();
                            Log.i("FileLog", "file: " + item.getString("tile") + " deleted: " + isDeleted);
                        }

                        List<JSONObject> newsflashs = databaseBusiness.getNewsflash();
                        for (JSONObject item : newsflashs) {
                            isDeleted = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + item.getString("tile")).delete();
                            Log.i("FileLog", "file: " + item.getString("tile") + " deleted: " + isDeleted);
                        }

                        List<JSONObject> hotTopics = databaseBusiness.getHotTopics();
                        for (JSONObject item : hotTopics) {
                            isDeleted = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + item.getString("tile")).delete();
                            Log.i("FileLog", "file: " + item.getString("tile") + " deleted: " + isDeleted);
                        }

                        List<JSONObject> elearnings = databaseBusiness.getElearning();
                        for (JSONObject item : elearnings) {
                            isDeleted = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + item.getString("tile")).delete();
                            Log.i("FileLog", "file: " + item.getString("tile") + " deleted: " + isDeleted);
                        }

                        databaseBusiness.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressBar();
                        }
                    });
                }
            }.execute();

            // The flag is written as soon as the task has been started, without waiting for it to
            // finish.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("1_5Migration", true);
            editor.apply();
        }
    }

    /**
     * For each old offline webinar, clears its offline status in the database and deletes its
     * offlineVideo file from the local folder. It then shows one dialog if any were found, and all
     * of this runs on the UI thread.
     */
    private void migrateTo1_6() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationContextFactory.getAppContext());
        Boolean migrationDone = preferences.getBoolean("1_6Migration", false);

        if (!migrationDone) {
            showProgressBar();

            Boolean isDeleted = true;

            DatabaseBusiness databaseBusiness = new DatabaseBusiness(homeActivity);
            List<JSONObject> webinars = databaseBusiness.getOldOfflineWebinars();
            int webinarCnt = webinars.size();
            // With no old offline webinars, the loop and dialog are skipped and only the migration
            // flag is set.
            if (webinarCnt > 0) {
                // delete all content
                for (int i = 0; i < webinarCnt; i++) {
                    try {
                        JSONObject webinar = webinars.get(i);
                        // delete webinar with downlodal, offline status - content
                        databaseBusiness.setWebinarOfflineStatus(webinar.getString("_id"), webinar.getString("congressId"), false, "", "");
                        databaseBusiness.close();
                        // The video path is the local folder plus the webinar's "offlineVideo"
                        // name, and the file is deleted only if it exists.
                        File mPath = new File(ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME")), webinar.getString("offlineVideo"));
                        if (mPath.exists()) {
                            isDeleted = mPath.delete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // show a dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
                builder.setMessage(R.string.webinar_deleted_all_message).
                        setTitle(R.string.webinar_deleted_all_title).
                        setPositiveButton(R.string.webinar_deleted_all_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            databaseBusiness.close();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("1_6Migration", true);
            editor.apply();

            hideProgressBar();
        }
    }
}
