package com.melretor.copd_congress.sync;

/**
 * Represents a file to download. Used by the SyncBusiness class to determine what to download.
 ***/
public class FileModel {
    /**
     * Full URL of the file to fetch, as passed to DownloadTask.
     */
    private String remoteFile;
    /**
     * Name only, not a path. The file is saved under the application's local folder.
     */
    private String localFilename;

    /**
     * Creates a new FileModel object with the given URL to the remote file and its local file system assignment.
     * 
     * @param remoteFile The whole path to the file to download. Example: https://files.example/folder/file.jpg
     * @param localFilename The filename in the application's local folder to save the downloaded file to.
     ***/
    public FileModel(String remoteFile, String localFilename) {
        this.remoteFile = remoteFile;
        this.localFilename = localFilename;
    }

    /**
     * Returns the configured remote file location.
     * 
     * @return The remote file URL (or path on the remote server).
     ***/
    public String getRemoteFile() {
        return remoteFile;
    }

    /**
     * Allows the change of the remote file location to download.
     * 
     * @param remoteFile The new remote file location to set.
     ***/
    public void setRemoteFile(String remoteFile) {
        // SyncBusiness reads both fields only when this file's download starts. A change made
        // before that point is used by the download.
        this.remoteFile = remoteFile;
    }

    /**
     * Returns the local filename the downloaded content will be saved as on the Android device.
     * 
     * @return The local filename to use instead of the original downloaded filename.
     ***/
    public String getLocalFilename() {
        return localFilename;
    }

    /**
     * Allows the change of the local filename to save the downloaded file as.
     * 
     * @param localFilename The local filename for a downloaded file.
     ***/
    public void setLocalFilename(String localFilename) {
        this.localFilename = localFilename;
    }
}
