/*
 * Handles one newsflash video item shown in a list: analytics, playback, offline download and
 * deletion. showNewsflash plays the stored file when "isOffline" is true and otherwise hands a
 * stream URL to a video player. downloadNewsflash names the local file after the end of the
 * "video" URL, writes that name into the record as "offlineVideo" and syncs the file.
 * fileDownloadCallback then stores the flag and the name in the database. deleteNewsflash asks for
 * confirmation, clears both and deletes the stored file. Each change to "isOffline" ends with an
 * adapter refresh.
 */
package com.melretor.copd_congress.business;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.BaseActivity;
import com.melretor.copd_congress.adapter.INotifyableListAdapter;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.AsyncTaskCallback;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.sync.FileModel;
import com.melretor.copd_congress.sync.SyncBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsflashBusiness {
    /**
     * JSON record for the item. The code reads "title", "subtitle", "isOffline", "video",
     * "stream", "offlineVideo", "_id" and "congressId". "offlineVideo" is also written by
     * downloadNewsflash.
     */
    private JSONObject newsflashObj;
    private BaseActivity parentActivity;
    private AppConfig appConfig = new AppConfig();
    private INotifyableListAdapter listAdapter;

    public NewsflashBusiness(JSONObject newsflashObj, BaseActivity parentActivity, INotifyableListAdapter listAdapter) {
        this.newsflashObj = newsflashObj;
        this.parentActivity = parentActivity;
        this.listAdapter = listAdapter;
    }

    /**
     * Analytics and playback are in separate try blocks, so a missing title or subtitle does not
     * stop playback.
     */
    public void showNewsflash() {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) this.parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("open_newsflash_video").setAction(newsflashObj.getString("title") + " - " + newsflashObj.getString("subtitle")).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Intent webIntent;
            if(this.newsflashObj.getBoolean("isOffline")) {
                // The stored video lies under LOCALFOLDER_NAME, then a slash, then the
                // "offlineVideo" name set at download time.
                File offlineVideo = ApplicationContextFactory.getAppContext().getExternalFilesDir(this.appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + this.newsflashObj.getString("offlineVideo"));
                webIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(offlineVideo));
                // setDataAndType replaces the data given to the constructor. Here both are the
                // same file, now tagged as video/mp4.
                webIntent.setDataAndType(Uri.fromFile(offlineVideo), "video/mp4");
            }
            else
            {
                // The constructor sets the "video" URL, but setDataAndType on the next line
                // replaces it. The launched intent therefore carries the "stream" URL with type
                // video/mp4.
                webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.newsflashObj.getString("video")));
                webIntent.setDataAndType(Uri.parse(this.newsflashObj.getString("stream")), "video/mp4");
            }

            // Both branches launch through this single call.
            this.parentActivity.startActivity(webIntent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracking and download share one try, so any missing key ends the whole action. The catch
     * then hides the bar.
     */
    public void downloadNewsflash() {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) this.parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("download_newsflash").setAction(newsflashObj.getString("title") + " - " + newsflashObj.getString("subtitle")).build());

            this.parentActivity.showProgressBar();

            // The list gets one entry. Its source is the full "video" URL, and its local name is
            // the text after the URL's last "/", first saved to "offlineVideo". For
            // "media/clips/intro.mp4" the name is "intro.mp4". A URL with no "/" keeps its whole
            // text, because lastIndexOf returns -1. The name is saved to the record even if the
            // download later fails.
            List<FileModel> filesToDownload = new ArrayList<FileModel>();

            //Set offline store name for the item
            this.newsflashObj.put("offlineVideo", this.newsflashObj.getString("video").substring(this.newsflashObj.getString("video").lastIndexOf("/") +1));

            //Create as array to download lists
            filesToDownload.add(new FileModel(this.newsflashObj.getString("video"), this.newsflashObj.getString("offlineVideo")));

            //Start sync
            SyncBusiness syncBusiness =  new SyncBusiness(filesToDownload);
            // fileDownloadCallback receives the outcome and hides the progress bar.
            syncBusiness.startSync(this.fileDownloadCallback);

        } catch (JSONException e) {
            e.printStackTrace();
            // No callback follows this failure, so the bar is hidden here.
            this.parentActivity.hideProgressBar();
        }
    }

    /**
     * Only the positive button changes anything; the negative button just closes the dialog.
     */
    public void deleteNewsflash() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parentActivity);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.newsflash_delete_message)
                .setTitle(R.string.newsflash_delete_title).setNegativeButton(R.string.newsflash_delete_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }}).setPositiveButton(R.string.newsflash_delete_ok,new DialogInterface.OnClickListener() {
                    // Writes the database first with an empty file name, then the in-memory flag,
                    // then deletes the file. A missing "offlineVideo" throws only after the first
                    // two steps, so the file stays in place.
                    public void onClick(DialogInterface dialog, int id) {
                        //******************* Here we delete the newsflash
                        dialog.dismiss();

                        //Update local db
                        DatabaseBusiness databaseBusiness;
                        try {
                            databaseBusiness = new DatabaseBusiness(parentActivity);
                            databaseBusiness.setNewsflashOfflineStatus(newsflashObj.getString("_id"), newsflashObj.getString("congressId"), false, "");
                            databaseBusiness.close();

                            //Update array item
                            newsflashObj.put("isOffline", false);

                            File file = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + newsflashObj.getString("offlineVideo"));
                            file.delete();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs even after a JSONException, so the row always redraws.
                        listAdapter.notifyDataSetChanged();
                    }
                });

        // 3. Get the dialog from the builder
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    //======================================================================
    // Callback method for download newsflash
    //======================================================================

    private AsyncTaskCallback fileDownloadCallback = new AsyncTaskCallback() {
        // On success, saves true together with the "offlineVideo" name in the database. Hiding the
        // bar and refreshing the list happen on both outcomes.
        @Override
        public void taskFinishedCallback(Boolean success) {
            //Update this newsflash show correct offline image
            try {
                if(success) {
                    newsflashObj.put("isOffline", true);

                    //Update local db
                    DatabaseBusiness databaseBusiness = new DatabaseBusiness(parentActivity);
                    databaseBusiness.setNewsflashOfflineStatus(newsflashObj.getString("_id"), newsflashObj.getString("congressId"), true, newsflashObj.getString("offlineVideo"));
                    databaseBusiness.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            parentActivity.hideProgressBar();

            // The alert appears only on success.
            if(success == true) {
                //Show alert dialog after download is complete
                parentActivity.showAlertDialog(parentActivity.getString(R.string.newsflash_download_success_title), parentActivity.getString(R.string.newsflash_download_success_message));
            }

            // Redraws the row with the current "isOffline" value.
            listAdapter.notifyDataSetChanged();
        }
    };

}
