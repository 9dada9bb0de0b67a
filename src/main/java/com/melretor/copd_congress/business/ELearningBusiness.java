/*
 * Carries out actions for a single e-learning item (a JSON object) on behalf of a list row. It can
 * open the detail screen, download and unpack the item's zip package, or delete the unpacked files
 * after asking for confirmation. Download runs in two parts: downloadElearning shows a progress
 * bar and starts a SyncBusiness for one file, and fileDownloadCallback later marks the item
 * offline in the object and the database, unzips the archive, removes the zip and refreshes the
 * adapter. Delete clears the offline flag in both places and removes the extraction folder.
 */
package com.melretor.copd_congress.business;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.BaseActivity;
import com.melretor.copd_congress.activities.ELearningDetailActivity;
import com.melretor.copd_congress.adapter.INotifyableListAdapter;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.IOHelper;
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

public class ELearningBusiness {

	private BaseActivity parentActivity;
	private JSONObject elearning;
	/**
	 * Notified after a download finishes or a deletion completes, so the row can switch between
	 * its download and delete buttons.
	 */
	private INotifyableListAdapter listAdapter;
	private AppConfig appConfig = new AppConfig();

    /**
     * Each instance is bound to one e-learning object, the screen that shows it and the adapter to
     * refresh.
     */
    public ELearningBusiness(JSONObject elearning, BaseActivity parentActivity,
    		INotifyableListAdapter listAdapter) {
		this.elearning = elearning;
		this.parentActivity = parentActivity;
		this.listAdapter = listAdapter;
	}

	// Open elearning (detail)
	public void showElearning() {
        try {
            // Send Google Analytics Event
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("open_elearning")
                    .setAction(elearning.getString("title") + " - " + elearning.getString("subtitle"))
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The item travels to the detail screen as its JSON string under the "elearning" extra, so
        // the receiver has to parse it back.
        Intent intent = new Intent(parentActivity, ELearningDetailActivity.class);
        intent.putExtra("elearning", elearning.toString());
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	/**
	 * Invoked by SyncBusiness when the download ends. Only on success does it update the state and
	 * unpack the files; the progress bar, the adapter refresh and the success-only dialog follow
	 * either way.
	 */
	private AsyncTaskCallback fileDownloadCallback = new AsyncTaskCallback() {
		@Override
		public void taskFinishedCallback(Boolean successfullyFinished) {
			try {
				if (successfullyFinished == true) {
					elearning.put("isOffline", true);
					DatabaseBusiness dbBusiness =
							new DatabaseBusiness(parentActivity);
					dbBusiness.setElearningOfflineStatus(elearning.getString("_id"), true);
					dbBusiness.close();

					File zipFile = ApplicationContextFactory.getAppContext()
							.getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" +
									elearning.getString("zipFile"));
					// The extraction folder is the zip name without its extension, e.g.
					// "module1.zip" unpacks into "module1/" under the LOCALFOLDER_NAME folder. The
					// name must contain a dot, because with none lastIndexOf returns -1 and
					// substring throws.
					File extractionFolder = ApplicationContextFactory.getAppContext()
							.getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" +
									elearning.getString("zipFile").substring(0,
											elearning.getString("zipFile").lastIndexOf(".")) + "/");
					IOHelper.unpackZip(zipFile.getAbsolutePath(), extractionFolder.getAbsolutePath());
					// The archive is removed once unpacked, so only the extracted folder stays on
					// disk.
					zipFile.delete();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs whether or not the download succeeded, closing the progress bar shown in
			// downloadElearning.
			parentActivity.hideProgressBar();
			if (successfullyFinished == true) {
				parentActivity.showAlertDialog(parentActivity.getString(R.string.elearning_download_success_title),
						parentActivity.getString(R.string.elearning_download_success_message));
			}
			listAdapter.notifyDataSetChanged();
		}
	};

	// Downloads a elearning package
	public void downloadElearning() {
        try {
            // Send Google Analytics Event
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("download_elearning")
                    .setAction(elearning.getString("title") + " - " + elearning.getString("subtitle"))
                    .build());

            parentActivity.showProgressBar();

            List<FileModel> filesToDownload = new ArrayList<FileModel>();
            // The remote path is the configured base URL, then the item's "_id", then "/zip/",
            // e.g. base + "42/zip/"; the file is saved under the "zipFile" name.
            filesToDownload.add(new FileModel(appConfig.getConfigString("ELEARNING_FILES_URL") +
                    elearning.getString("_id") + "/zip/", elearning.getString("zipFile")));

            SyncBusiness syncBusiness = new SyncBusiness(filesToDownload);
            syncBusiness.startSync(fileDownloadCallback);
        } catch (JSONException ex) {
            ex.printStackTrace();
            // The sync was never started, so the callback will not hide the progress bar; it is
            // hidden here instead.
            parentActivity.hideProgressBar();
        }
	}

	// Deletes an offline elearning package
	public void deleteElearning() {
		// Nothing is deleted unless the user confirms. Cancel only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);

		builder.setMessage(R.string.elearning_delete_message).
			setTitle(R.string.elearning_delete_title)
		   .setNegativeButton(R.string.elearning_delete_cancel, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   // User cancelled the dialog
				   dialog.dismiss();
			   }
		   })
		   .setPositiveButton(R.string.elearning_delete_ok, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   dialog.dismiss();
				   try {
					   DatabaseBusiness dbBusiness =
							   new DatabaseBusiness(parentActivity);
					   // The database is updated before the in-memory flag, and the folder path is
					   // built the same way as during unpacking.
					   dbBusiness.setElearningOfflineStatus(elearning.getString("_id"), false);
					   dbBusiness.close();
					   elearning.put("isOffline", false);

					   File extractionFolder = ApplicationContextFactory.getAppContext()
							   .getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" +
									   elearning.getString("zipFile").substring(0,
											   elearning.getString("zipFile").lastIndexOf(".")) + "/");
					   // Only the extraction folder is removed, since the zip itself was already
					   // deleted after unpacking.
					   IOHelper.deleteFolderRecursive(extractionFolder);
				   } catch (JSONException e) {
					   e.printStackTrace();
				   }
				   // Refreshes the list even when a JSON key was missing, in which case the
				   // offline flag may be unchanged.
				   listAdapter.notifyDataSetChanged();
			   }
		   });

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
