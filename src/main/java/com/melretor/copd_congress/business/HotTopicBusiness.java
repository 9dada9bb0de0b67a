/*
 * Handles one hot-topic item shown in a list: it tracks views and downloads, opens the item's PDF,
 * keeps it for offline use and deletes it. showHotTopic sends an analytics event. If "isOffline"
 * is true it opens the kept copy; otherwise DownloadTask fetches a temporary copy and
 * tmpFileDownloadCallback opens it. downloadHotTopic passes the same remote path to SyncBusiness,
 * and fileDownloadCallback then sets "isOffline" in the JSON record and in the database.
 * deleteHotTopic asks for confirmation before clearing both and removing the file. The record is
 * changed in place, and each path that changes it ends by refreshing the adapter.
 */
package com.melretor.copd_congress.business;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.BaseActivity;
import com.melretor.copd_congress.adapter.INotifyableListAdapter;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.AsyncTaskCallback;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.sync.DownloadTask;
import com.melretor.copd_congress.sync.FileModel;
import com.melretor.copd_congress.sync.SyncBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HotTopicBusiness {
    /**
     * JSON record for the item. The code reads "title", "subtitle", "isOffline", "pdf",
     * "congressId" and "_id". A missing key raises JSONException, which each method catches and
     * prints.
     */
    private JSONObject hotTopic;
    private BaseActivity parentActivity;
    /**
     * Supplies LOCALFOLDER_NAME, TMPFOLDER_NAME and FILES_URL, from which every local and remote
     * path in this class is built.
     */
    private AppConfig appConfig = new AppConfig();
    /**
     * Refreshed after each change to "isOffline" so the row can redraw with the new state.
     */
    private INotifyableListAdapter listAdapter;

    public HotTopicBusiness(JSONObject hotTopic, BaseActivity parentActivity, INotifyableListAdapter listAdapter) {
        this.hotTopic = hotTopic;
        this.parentActivity = parentActivity;
        this.listAdapter = listAdapter;
    }

    /**
     * Analytics and opening sit in separate try blocks, so a missing title or subtitle only skips
     * the event and the PDF still opens.
     */
    public void showHotTopic() {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) this.parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            // The event action joins title and subtitle with " - ", so "Asthma" and "Day 1" give
            // "Asthma - Day 1".
            mTracker.send(new HitBuilders.EventBuilder().setCategory("open_hottopic").setAction(hotTopic.getString("title") + " - " + hotTopic.getString("subtitle")).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If the "isOffline" key is missing this throws, and the method ends with only a
            // printed stack trace.
            if (this.hotTopic.getBoolean("isOffline")) {
                // The kept copy lies under LOCALFOLDER_NAME, then a slash, then the "pdf" value.
                // deleteHotTopic removes the file from this same path.
                File localPDF = ApplicationContextFactory.getAppContext().getExternalFilesDir(this.appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + this.hotTopic.getString("pdf"));
                Uri path = Uri.fromFile(localPDF);
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(path, "application/pdf");
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try{
                    // ActivityNotFoundException means no installed app handles application/pdf, so
                    // a toast is shown instead of a crash.
                    this.parentActivity.startActivity(pdfIntent);
                    // Called right after startActivity so the slide animation applies to that
                    // launch.
                    this.parentActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
                catch(ActivityNotFoundException e){
                    Toast.makeText(this.parentActivity, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                }
            } else {
                // The bar stays visible until tmpFileDownloadCallback hides it when the download
                // ends.
                this.parentActivity.showProgressBar();

                String fileUrlBase = this.appConfig.getConfigString("FILES_URL");

                // The remote path is FILES_URL + congressId + "/hottopic/" + _id + "/pdf/". With
                // congressId "c1" and _id "h9" it ends in "c1/hottopic/h9/pdf/". The "pdf" value
                // only names the local file.
                String remoteFile = fileUrlBase +  this.hotTopic.getString("congressId") + "/hottopic/" + this.hotTopic.getString("_id") + "/pdf/";
                String localFile = this.hotTopic.getString("pdf");

                // The callback later looks for the file under TMPFOLDER_NAME with the "pdf" name.
                // This path never marks the record as offline.
                DownloadTask downloadTask = new DownloadTask(tmpFileDownloadCallback, remoteFile, localFile, true);
                downloadTask.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracking and download share one try here, so a missing title or subtitle also stops the
     * download.
     */
    public void downloadHotTopic() {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) this.parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("download_hot_topic").setAction(hotTopic.getString("title") + " - " + hotTopic.getString("subtitle")).build());

            this.parentActivity.showProgressBar();

            String fileUrlBase = this.appConfig.getConfigString("FILES_URL");

            List<FileModel> filesToDownload = new ArrayList<FileModel>();

            //Add Hottopic file to list
            filesToDownload.add(new FileModel(
                fileUrlBase + this.hotTopic.getString("congressId") + "/hottopic/" + this.hotTopic.getString("_id") + "/pdf/",
                this.hotTopic.getString("pdf")));

            //Start sync
            SyncBusiness syncBusiness =  new SyncBusiness(filesToDownload);
            // SyncBusiness reports the outcome to fileDownloadCallback, which hides the progress
            // bar.
            syncBusiness.startSync(this.fileDownloadCallback);

        } catch (JSONException e) {
            e.printStackTrace();
            // No callback will follow this failure, so the bar has to be hidden here.
            this.parentActivity.hideProgressBar();
        }
    }

    /**
     * Nothing changes until the positive button is pressed; the negative button only dismisses the
     * dialog.
     */
    public void deleteHotTopic(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parentActivity);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.hottopic_delete_message)
                .setTitle(R.string.hottopic_delete_title).setNegativeButton(R.string.hottopic_delete_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }}).setPositiveButton(R.string.hottopic_delete_ok,new DialogInterface.OnClickListener() {
            // The steps run in order: database, then in-memory flag, then file. A missing "_id" or
            // "congressId" throws before any of them takes effect.
            public void onClick(DialogInterface dialog, int id) {
                //******************* Here we delete the hottopic
                dialog.dismiss();

                //Update local db
                DatabaseBusiness databaseBusiness;
                try {
                    databaseBusiness = new DatabaseBusiness(parentActivity);
                    databaseBusiness.setHotTopicsOfflineStatus(hotTopic.getString("_id"), hotTopic.getString("congressId"), false);
                    databaseBusiness.close();

                    //Update array item
                    hotTopic.put("isOffline", false);

                    File file = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + hotTopic.getString("pdf"));
                    // Removes the same LOCALFOLDER_NAME path that showHotTopic opens.
                    file.delete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Placed outside the try so the list refreshes even when the update failed.
                listAdapter.notifyDataSetChanged();
            }
        });
        // 3. Get the dialog from the builder
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //======================================================================
    // Callback to open a temporarily downloaded tmp file
    //======================================================================
    private AsyncTaskCallback tmpFileDownloadCallback = new AsyncTaskCallback() {
        // Runs when DownloadTask ends. It hides the bar first so the bar goes away on both success
        // and failure.
        @Override
        public synchronized void taskFinishedCallback(Boolean success) {
            parentActivity.hideProgressBar();

            try {
                if(success) {
                    // Opens from TMPFOLDER_NAME rather than LOCALFOLDER_NAME, so a PDF that was
                    // only viewed stays apart from the kept copies.
                    File localPDF = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("TMPFOLDER_NAME") + "/" + hotTopic.getString("pdf"));
                    Uri path = Uri.fromFile(localPDF);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        parentActivity.startActivity(intent);
                        parentActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(parentActivity, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // A false result is reported to the user as a connection problem.
                    Toast.makeText(parentActivity, "Could not open PDF, please connect to the internet", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    //======================================================================
    // Callback method for download hottopic
    //======================================================================

    private AsyncTaskCallback fileDownloadCallback = new AsyncTaskCallback() {
        // Marks the item offline only on success. Hiding the bar and refreshing the list happen on
        // both outcomes.
        @Override
        public void taskFinishedCallback(Boolean success) {
            //Update this hottopic show correct offline image
            try {
                if(success) {
                    // The flag is set in the record the adapter shows, then mirrored in the
                    // database under _id and congressId.
                    hotTopic.put("isOffline", true);

                    //Update local db
                    DatabaseBusiness databaseBusiness = new DatabaseBusiness(parentActivity);
                    databaseBusiness.setHotTopicsOfflineStatus(hotTopic.getString("_id"), hotTopic.getString("congressId"), true);
                    databaseBusiness.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Hidden after the database work, so the bar stays up while that work runs.
            parentActivity.hideProgressBar();

            // The alert appears only on success; a failure shows nothing beyond the refreshed
            // list.
            if(success == true) {
                //Show alert dialog after download is complete
                parentActivity.showAlertDialog(parentActivity.getString(R.string.hottopic_download_success_title), parentActivity.getString(R.string.hottopic_download_success_message));
            }

            // Redraws the row with the current "isOffline" value.
            listAdapter.notifyDataSetChanged();
        }
    };

}
