/*
 * Handles one congress report item shown in a list: it tracks views and downloads, opens the
 * report's PDF, keeps it for offline use and deletes it. showReport sends an analytics event. If
 * "isOffline" is true it opens the kept copy; otherwise DownloadTask fetches a temporary copy and
 * tmpFileDownloadCallback opens it. downloadReport passes the same remote path to SyncBusiness,
 * and fileDownloadCallback then sets "isOffline" in the JSON record and in the database.
 * deleteReport asks for confirmation before clearing both and removing the file. The record is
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

//============================================================================================================
//-- Report business logic
//============================================================================================================
public class ReportBusiness {
    /**
     * JSON record for the report. The code reads "title", "subtitle", "isOffline", "pdf",
     * "congressId" and "_id". A missing key raises JSONException, which each method catches and
     * prints.
     */
    private JSONObject report;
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

    //============================================================================================================
    // -- Constructor
    //============================================================================================================
    public ReportBusiness(JSONObject report, BaseActivity parentActivity, INotifyableListAdapter listAdapter) {
        this.report = report;
        this.parentActivity = parentActivity;
        this.listAdapter = listAdapter;
    }

    //============================================================================================================
    // -- Show Report File
    //============================================================================================================
    public void showReport() {
        // Analytics and opening sit in separate try blocks, so a missing title or subtitle only
        // skips the event and the PDF still opens.
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) this.parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            // The event action joins title and subtitle with " - ", so "Summary" and "Part 2" give
            // "Summary - Part 2".
            mTracker.send(new HitBuilders.EventBuilder().setCategory("open_report").setAction(report.getString("title") + " - " + report.getString("subtitle")).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If the "isOffline" key is missing this throws, and nothing opens.
            if (this.report.getBoolean("isOffline")) {
                // The kept copy lies under LOCALFOLDER_NAME, then a slash, then the "pdf" value.
                // deleteReport removes the file from this same path.
                File localPDF = ApplicationContextFactory.getAppContext().getExternalFilesDir(this.appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + this.report.getString("pdf"));
                Uri path = Uri.fromFile(localPDF);
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(path, "application/pdf");
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try{
                    // If no installed app handles application/pdf, this throws
                    // ActivityNotFoundException, which the catch below turns into a toast.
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

                // The remote path is FILES_URL + congressId + "/report/" + _id + "/pdf/". With
                // congressId "c1" and _id "r4" it ends in "c1/report/r4/pdf/". The "pdf" value
                // only names the local file.
                String remoteFile = fileUrlBase + this.report.getString("congressId") + "/report/" + this.report.getString("_id") + "/pdf/";
                String localFile = this.report.getString("pdf");

                // The callback later looks for the file under TMPFOLDER_NAME with the "pdf" name.
                // This path never marks the report as offline.
                DownloadTask downloadTask = new DownloadTask(tmpFileDownloadCallback, remoteFile, localFile, true);
                downloadTask.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //============================================================================================================
    // -- Download report
    //============================================================================================================
    public void downloadReport() {
        // Tracking and download share one try here, so a missing title or subtitle also stops the
        // download.
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) this.parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("download_congress_report").setAction(report.getString("title") + " - " + report.getString("subtitle")).build());

            // Shown before the file list is built. It is hidden either by fileDownloadCallback or
            // by the catch below.
            this.parentActivity.showProgressBar();

            String fileUrlBase = this.appConfig.getConfigString("FILES_URL");

            List<FileModel> filesToDownload = new ArrayList<FileModel>();

            //Add Report file to list
            filesToDownload.add(new FileModel(
                fileUrlBase + this.report.getString("congressId") + "/report/" + this.report.getString("_id") + "/pdf/",
                this.report.getString("pdf")));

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

    //============================================================================================================
    // -- Delete report
    //============================================================================================================
    public void deleteReport(){
        // Nothing changes until the positive button is pressed; the negative button only dismisses
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parentActivity);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.report_delete_message)
                .setTitle(R.string.report_delete_title).setNegativeButton(R.string.report_delete_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }}).setPositiveButton(R.string.report_delete_ok,new DialogInterface.OnClickListener() {
            // The steps run in order: database, then in-memory flag, then file. A missing "_id" or
            // "congressId" throws before any of them takes effect.
            public void onClick(DialogInterface dialog, int id) {
                //******************* Here we delete the report
                dialog.dismiss();

                //Update local db
                DatabaseBusiness databaseBusiness;
                try {
                    databaseBusiness = new DatabaseBusiness(parentActivity);
                    databaseBusiness.setReportOfflineStatus(report.getString("_id"), report.getString("congressId"), false);
                    databaseBusiness.close();

                    //Update array item
                    report.put("isOffline", false);

                    File file = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + report.getString("pdf"));
                    // Removes the same LOCALFOLDER_NAME path that showReport opens.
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
        // Returns as soon as the dialog appears. The listeners above run only when a button is
        // pressed.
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
                    // Opens from TMPFOLDER_NAME rather than LOCALFOLDER_NAME, so a report that was
                    // only viewed stays apart from the kept copies.
                    File localPDF = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("TMPFOLDER_NAME") + "/" + report.getString("pdf"));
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
    // Callback method for download report
    //======================================================================

    private AsyncTaskCallback fileDownloadCallback = new AsyncTaskCallback() {
        // Marks the report offline only on success. Hiding the bar and refreshing the list happen
        // on both outcomes.
        @Override
        public void taskFinishedCallback(Boolean success) {
            //Update this report show correct offline image
            try {
                if(success) {
                    // The flag is set in the record the adapter shows, then mirrored in the
                    // database under _id and congressId.
                    report.put("isOffline", true);

                    //Update local db
                    DatabaseBusiness databaseBusiness = new DatabaseBusiness(parentActivity);
                    databaseBusiness.setReportOfflineStatus(report.getString("_id"), report.getString("congressId"), true);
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
                parentActivity.showAlertDialog(parentActivity.getString(R.string.report_download_success_title), parentActivity.getString(R.string.report_download_success_message));
            }

            // Redraws the row with the current "isOffline" value.
            listAdapter.notifyDataSetChanged();
        }
    };

}
