package com.melretor.copd_congress.sync;

import android.os.AsyncTask;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.IOHelper;
import com.melretor.copd_congress.storage.AsyncTaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file in the background and saves it under the local folder (LOCALFOLDER_NAME) or,
 * for temporary files, the temp folder (TMPFOLDER_NAME) of the external files directory. The
 * callback is told the result once, on the main thread.
 ***/
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    private AsyncTaskCallback callback;
    private String remoteFile;
    private String localFilename;
    private boolean temporary;

    /**
     * @param callback Told whether the download succeeded.
     * @param remoteFile The full URL of the file.
     * @param localFilename The name to save the file as; it may hold sub-folders.
     * @param temporary "true" to save it in the temp folder instead of the local folder.
     ***/
    public DownloadTask(AsyncTaskCallback callback, String remoteFile, String localFilename, boolean temporary) {
        this.callback = callback;
        this.remoteFile = remoteFile;
        this.localFilename = localFilename;
        this.temporary = temporary;
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        AppConfig appConfig = new AppConfig();
        String folder = appConfig.getConfigString(temporary ? "TMPFOLDER_NAME" : "LOCALFOLDER_NAME");
        File target = new File(ApplicationContextFactory.getAppContext().getExternalFilesDir(folder), localFilename);
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(remoteFile).openConnection();
            connection.setConnectTimeout(appConfig.getConfigInt("WEBSERVICE_TIMEOUT") * 1000);
            connection.setReadTimeout(appConfig.getConfigInt("WEBSERVICE_TIMEOUT") * 1000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    IOHelper.copy(in, out);
                }
            } finally {
                connection.disconnect();
            }
            // Context.getExternalFilesDir(folder + "/" + name) leaves an empty directory where the
            // file belongs when it was asked for before the download; the file takes its place.
            if (target.isDirectory()) {
                IOHelper.deleteFolderRecursive(target);
            }
            return part.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
            part.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.taskFinishedCallback(success);
    }
}
