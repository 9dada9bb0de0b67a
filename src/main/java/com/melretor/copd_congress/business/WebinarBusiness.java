/*
 * Drives one webinar in a list: opening its detail screen, downloading it for offline use and
 * removing the offline copy. A download runs as a chain of asynchronous steps, each started from
 * the previous step's callback. The video file is synced first, then the webcast API is asked for
 * the webinar's metadata, then the slide images, thumbnails and subtitle files named in that
 * metadata are synced. The webinar JSON object passed in is shared state that these steps update
 * in place, and the database is updated to match. Each local path is checked to resolve inside the
 * app's local folder before it is downloaded to or deleted.
 */
package com.melretor.copd_congress.business;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.BaseActivity;
import com.melretor.copd_congress.activities.WebinarDetailActivity;
import com.melretor.copd_congress.adapter.INotifyableListAdapter;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.IOHelper;
import com.melretor.copd_congress.storage.AsyncTaskCallback;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.sync.FileModel;
import com.melretor.copd_congress.sync.SyncBusiness;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;
import com.melretor.copd_congress.webservice.worker.WebcastApiHttp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebinarBusiness {
    /**
     * Kept by reference, not copied. The download steps add "offlineVideo", "webinarJsonData" and
     * "isOffline" to it, so the list reads the new state after notifyDataSetChanged.
     */
    private JSONObject webinar;
    private BaseActivity parentActivity;
    /**
     * Notified after a delete and at the end of the slide sync, so the rows redraw from the
     * changed webinar object.
     */
    private INotifyableListAdapter listAdapter;
    private AppConfig appConfig = new AppConfig();

    public WebinarBusiness(JSONObject webinar, BaseActivity parentActivity, INotifyableListAdapter listAdapter) {
        this.webinar = webinar;
        this.parentActivity = parentActivity;
        this.listAdapter = listAdapter;
    }
    
    /**
     * The analytics step has its own try, so a webinar missing title or subtitle still opens its
     * detail screen.
     */
    public void showWebinar() {
        try {
            // Get tracker.
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("open_webinar")
                    .setAction(webinar.getString("title") + " - " + webinar.getString("subtitle"))
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent detailActivityIntent = new Intent(parentActivity, WebinarDetailActivity.class);
        // The detail screen receives the whole webinar as a JSON string under "webinar", including
        // any metadata added by a download.
        detailActivityIntent.putExtra("webinar", webinar.toString());
        parentActivity.startActivity(detailActivityIntent);
        // Called right after startActivity so that the slide-in-from-right animation applies to
        // this transition.
        parentActivity.overridePendingTransition(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left
        );
    }
    
    /**
     * Starts the first step of the download chain. The progress bar shown here stays visible until
     * a later callback or a failure path hides it.
     */
    public void downloadWebinar() {
        try {
            // Get tracker.
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("download_webinar")
                    .setAction(webinar.getString("title") + " - " + webinar.getString("subtitle"))
                    .build());

            parentActivity.showProgressBar();
            List<FileModel> filesToDownload = new ArrayList<>();
            // The local file name is the last path segment of the video URL: "media/v/talk.mp4"
            // gives "talk.mp4". With no slash, lastIndexOf is -1, so the whole string is used.
            webinar.put("offlineVideo", webinar.getString("webinarVideo").substring(webinar.getString("webinarVideo").lastIndexOf("/") + 1));
            // A derived name such as ".." would resolve outside the local folder. In that case the
            // download stops here without a message, and the bar is hidden first.
            if (!isInsideLocalFolder(webinar.getString("offlineVideo"))) {
                parentActivity.hideProgressBar();
                return;
            }
            filesToDownload.add(new FileModel(webinar.getString("webinarVideo"), webinar.getString("offlineVideo")));

            // Only the video is in this first batch. fileDownloadCallback continues the chain when
            // this sync ends.
            SyncBusiness syncBusiness = new SyncBusiness(filesToDownload);
            syncBusiness.startSync(fileDownloadCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            // Hiding is needed because the exception can come after showProgressBar, for example
            // when webinarVideo is missing.
            parentActivity.hideProgressBar();
        }
    }

    /**
     * Asks for confirmation first. Only the positive button changes the database, the files or the
     * webinar object.
     */
    public void deleteWebinar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(R.string.webinar_delete_message)
                .setTitle(R.string.webinar_delete_title)
                .setNegativeButton(R.string.webinar_delete_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.webinar_delete_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.dismiss();

                        try {
                            DatabaseBusiness db = new DatabaseBusiness(parentActivity);
                            // The database row is reset first, with an empty file name and empty
                            // metadata. The webinar therefore counts as online even if the file
                            // removals below do not complete.
                            db.setWebinarOfflineStatus(webinar.getString("_id"), webinar.getString("congressId"), false, "", "");
                            db.close();
                            webinar.put("isOffline", false);

                            // Skips the delete when the stored name would resolve outside the
                            // local folder. A missing "offlineVideo" throws here, and through the
                            // catch that also skips the folder cleanup below.
                            if (isInsideLocalFolder(webinar.getString("offlineVideo"))) {
                                File fileToDelete = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + webinar.getString("offlineVideo"));
                                fileToDelete.delete();
                            }

                            // Without "webinarJsonData" the slide and subtitle folders are left
                            // alone, because their names come from its _id.
                            JSONObject webinarJSON = webinar.optJSONObject("webinarJsonData");
                            if(webinarJSON != null) {
                                String webinarId = webinarJSON.optString("_id");
                                // All three per-webinar folders must resolve inside the local
                                // folder, or none is deleted. The empty-id check matters: with an
                                // empty id the paths would name the parent folders that hold every
                                // webinar's files.
                                if (!webinarId.isEmpty()
                                        && isInsideLocalFolder("download/slideorigin/" + webinarId)
                                        && isInsideLocalFolder("download/slidethumb/" + webinarId)
                                        && isInsideLocalFolder("download/srt/" + webinarId)) {
                                    File folderToDelete = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/download/slideorigin/" + webinarId + "/");
                                    IOHelper.deleteFolderRecursive(folderToDelete);
                                    folderToDelete = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/download/slidethumb/" + webinarId + "/");
                                    IOHelper.deleteFolderRecursive(folderToDelete);
                                    folderToDelete = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/download/srt/" + webinarId + "/");
                                    IOHelper.deleteFolderRecursive(folderToDelete);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs whether or not the steps above completed, so the list always
                        // redraws after the user confirms.
                        listAdapter.notifyDataSetChanged();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second step. On a successful video sync it fetches the webcast metadata using the
     * "webinarId" field, not "_id". On failure it hides the bar and asks the user to connect.
     */
    private AsyncTaskCallback fileDownloadCallback = new AsyncTaskCallback() {
        @Override
        public void taskFinishedCallback(Boolean result) {
            if (result) {
                try {
                    WebcastApiHttp webcastApiHttp = new WebcastApiHttp(webcastApiCallback, webinar.getString("webinarId"));
                    webcastApiHttp.execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                parentActivity.hideProgressBar();
                Toast toast = Toast.makeText(parentActivity, "Webinar video could not be downloaded, please connect to the internet", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * Third step. It receives the webcast API response text, keeps it in the webinar under
     * "webinarJsonData", and collects the slide, thumbnail and subtitle files that it names.
     */
    private WebserviceCallbackBase webcastApiCallback = new WebserviceCallbackBase() {
        @Override
        public void handleResults(String results) {
            try {
                webinar.put("webinarJsonData", new JSONObject(results));

                // Get list of slides and subtitles that should be downloaded
                List<FileModel> filesToDownload = new ArrayList<>();
                JSONObject webinarJSONData = webinar.getJSONObject("webinarJsonData");
                JSONArray slides = webinarJSONData.getJSONArray("slides");
                // Each translation of each slide yields up to two files, an origin image and a
                // thumbnail. They are stored under download/slideorigin or download/slidethumb,
                // followed by the webinar id, slide id, iso code and file name.
                for(int i=0; i < slides.length(); i++) {
                    JSONArray translations = slides.getJSONObject(i).getJSONArray("translation");
                    for(int j=0; j < translations.length(); j++) {
                        JSONObject transObj = translations.getJSONObject(j);
                        String originPath = "download/slideorigin/" + webinarJSONData.getString("_id") + "/" +
                                slides.getJSONObject(i).getString("_id") + "/" +
                                transObj.getString("isocode") + "/" +
                                transObj.getString("originImage");
                        // The remote URL ends at the iso code, while the local path adds the image
                        // file name. Ids w1 and s2 with code "en" and originImage "a.png" pair
                        // WEBCAST_SLIDES_URL + "slideorigin/w1/s2/en" with
                        // "download/slideorigin/w1/s2/en/a.png". Paths that escape the local
                        // folder are skipped.
                        if (isInsideLocalFolder(originPath))
                            filesToDownload.add(new FileModel(
                                    appConfig.getConfigString("WEBCAST_SLIDES_URL") +
                                            "slideorigin/" + webinarJSONData.getString("_id") + "/" +
                                            slides.getJSONObject(i).getString("_id") + "/" +
                                            transObj.getString("isocode"),
                                    originPath
                            ));
                        String thumbPath = "download/slidethumb/" + webinarJSONData.getString("_id") + "/" +
                                slides.getJSONObject(i).getString("_id") + "/" +
                                transObj.getString("isocode") + "/" +
                                transObj.getString("thumbnail");
                        if (isInsideLocalFolder(thumbPath))
                            filesToDownload.add(new FileModel(
                                    appConfig.getConfigString("WEBCAST_SLIDES_URL") +
                                            "slidethumb/" + webinarJSONData.getString("_id") + "/" +
                                            slides.getJSONObject(i).getString("_id") + "/" +
                                            transObj.getString("isocode"),
                                    thumbPath
                            ));
                    }
                }
                // Subtitles are listed once per webinar translation, not per slide. optString
                // yields "" for a missing srtfile, so a translation without subtitles adds
                // nothing.
                JSONArray srtTrans = webinarJSONData.getJSONArray("translation");
                for(int j=0; j < srtTrans.length(); j++) {
                    JSONObject srtTransObj = srtTrans.getJSONObject(j);
                    String srtFilename = srtTransObj.optString("srtfile");
                    if(!srtFilename.equals("")) {
                        String srtPath = "download/srt/" + webinar.getJSONObject("webinarJsonData").getString("_id") + "/" +
                                srtTransObj.getString("isocode") + "/" +
                                srtFilename;
                        if (isInsideLocalFolder(srtPath))
                            filesToDownload.add(new FileModel(
                                appConfig.getConfigString("WEBCAST_SLIDES_URL") +
                                        "srt/" + webinar.getJSONObject("webinarJsonData").getString("_id") + "/" +
                                        srtTransObj.getString("isocode"),
                                srtPath
                            ));
                    }
                }

                // Also set on the shared object, so the adapter shows the webinar as offline once
                // it is notified.
                webinar.put("isOffline", true);
                DatabaseBusiness db = new DatabaseBusiness(parentActivity);
                // The webinar is marked offline and the raw metadata is stored once the metadata
                // has been read, before the slides are fetched. A later slide failure does not
                // undo this.
                db.setWebinarOfflineStatus(webinar.getString("_id"), webinar.getString("congressId"), true, webinar.getString("offlineVideo"), results);
                db.close();

                // The list can be empty, for example for a webinar with no slides or subtitles; it
                // is passed to SyncBusiness all the same.
                SyncBusiness syncBusiness = new SyncBusiness(filesToDownload);
                syncBusiness.startSync(slideDownloadCallback);
            } catch (Exception e) {
                // No metadata (null when the webcast API could not be reached) or metadata that
                // lacks a field: the webinar stays online and the user is told.
                e.printStackTrace();
                parentActivity.hideProgressBar();
                Toast toast = Toast.makeText(parentActivity, "Webinar data could not be downloaded, please connect to the internet", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * Resolves relativePath against the external files folder named by LOCALFOLDER_NAME and
     * accepts it only if the canonical result lies strictly below that folder. Canonical paths
     * collapse "..", so "x/../../y" is rejected. Appending the separator makes the folder itself,
     * or a sibling whose name merely starts with the folder's name, fail the prefix test. A
     * missing external folder or an IOException also gives false.
     */
    private boolean isInsideLocalFolder(String relativePath) {
        File base = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME"));
        if (base == null) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, relativePath).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Last step. It hides the bar and refreshes the list in every case, but shows the success
     * alert only when the sync reports success.
     */
    private AsyncTaskCallback slideDownloadCallback = new AsyncTaskCallback() {
        @Override
        public void taskFinishedCallback(Boolean result) {
            parentActivity.hideProgressBar();
            if (result) {
                // Display alert
                parentActivity.showAlertDialog(parentActivity.getString(R.string.webinar_download_success_title),
                        parentActivity.getString(R.string.webinar_download_success_message));
            }
            // Also runs on failure, so the refreshed row shows the offline state set in the
            // previous step.
            listAdapter.notifyDataSetChanged();
        }
    };
}
