package com.melretor.copd_congress.sync;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.AsyncTaskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * SyncBusiness goes through a list of files to download and manages their downloading process.
 * 
 * At first gathers the needed files and then downloads them file by file.
 ***/
public class SyncBusiness {
    private AsyncTaskCallback syncFinishedCallback;
    private AppConfig appConfig = new AppConfig();
    private List<FileModel> filesToDownload = new ArrayList<>();
    /**
     * Index of the download in progress. It equals the number of downloads already finished.
     */
    private int currentFile = 0;
    private int allFiles = 0;
    /**
     * Set once and never reset, so one failed file makes the whole sync report false.
     */
    private Boolean fileDownloadErrorHappened = false;
    private JSONArray congresses;
    private JSONArray elearnings;
    private Boolean loadImprint;

    /**
     * Downloads run one after another. Each finished download starts the next one, so only one
     * runs at a time.
     */
    private AsyncTaskCallback fileDownloadCallback = new AsyncTaskCallback() {
        @Override
        synchronized public void taskFinishedCallback(Boolean result) {
            currentFile++;

            if(result == false) {
                fileDownloadErrorHappened = true;
            }

            if(currentFile == allFiles) {
                // With three files, the third callback raises currentFile to 3, which equals
                // allFiles, and the final result is sent.
                syncFinishedCallback.taskFinishedCallback(fileDownloadErrorHappened ? false : true);
            } else {
                try {
                    DownloadTask downloadTask = new DownloadTask(fileDownloadCallback, filesToDownload.get(currentFile).getRemoteFile(), filesToDownload.get(currentFile).getLocalFilename(), false);
                    downloadTask.execute();
                } catch(Exception e) {
                    // If the next download cannot be started, the chain stops here and
                    // syncFinishedCallback is never called.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Creates a new SyncBusiness object with the given congresses, elearnings and imprint data.
     * 
     * @param congresses A JSONArray of congressData.
     * @param elearnings A JSONArray of eLearnings.
     * @param loadImprint "true" if the imprint of the app should be downloaded as well. Otherwise "false".
     ***/
    public SyncBusiness(JSONArray congresses, JSONArray elearnings, Boolean loadImprint) {
        this.congresses = congresses;
        this.elearnings = elearnings;
        this.loadImprint = loadImprint;
    }

    /**
     * Creates a new SyncBusiness object with a manually assigned list of files to download. Used to download sources from different servers.
     * 
     * @param files A list of files to configure for downloading.
     ***/
    public SyncBusiness(List<FileModel> files) {
        // The given list is used as is, not copied. startSync adds nothing more, because
        // congresses stays null and loadImprint is false.
        this.filesToDownload = files;
        // Set explicitly so the Boolean check in startSync does not unbox null.
        loadImprint = false;
    }

    /**
     * Starts the downloading of all files.
     * 
     * @param syncFinishedCallback The AsyncTaskCallback containing code to execute when the whole file downloading process finished.
     ***/
    public void startSync(AsyncTaskCallback syncFinishedCallback) {
        String fileUrlBase = "";

        this.syncFinishedCallback = syncFinishedCallback;

        // Ensure existence of folder
        File localCacheFolder = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/");
        localCacheFolder.mkdirs();

        // Build files to download list
        if(congresses != null) {
            fileUrlBase = appConfig.getConfigString("FILES_URL");

            // A missing "_id" or "icon" stops the loop. Congresses already added stay queued.
            try {
                for(int i = 0; i < congresses.length(); i++) {
                    filesToDownload.add(new FileModel(fileUrlBase + congresses.getJSONObject(i).getString("_id") + "/icon/", congresses.getJSONObject(i).getString("icon")));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(elearnings != null) {
            fileUrlBase = appConfig.getConfigString("ELEARNING_FILES_URL");

            // TODO download eLearnings
        }

        if(loadImprint) {
            fileUrlBase = appConfig.getConfigString("IMPRINT_URL");

            try {
                filesToDownload.add(new FileModel(fileUrlBase, "imprint.html"));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        startFileDownload();
    }

    /**
     * Attempts to start downloading the file at the location "0" in the files download list.
     ***/
    private void startFileDownload() {
        // Entries from an earlier startSync call stay in the list, so they are counted and
        // downloaded again.
        allFiles = filesToDownload.size();
        currentFile = 0;

        // Nothing to download: the sync is finished at once.
        if (allFiles == 0) {
            syncFinishedCallback.taskFinishedCallback(true);
            return;
        }

        try {
            DownloadTask downloadTask = new DownloadTask(fileDownloadCallback, filesToDownload.get(currentFile).getRemoteFile(), filesToDownload.get(currentFile).getLocalFilename(), false);
            downloadTask.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    };
}
