package com.melretor.copd_congress.storage;

/**
 * An AsyncTask completion callback for data download tasks.
 ***/
public abstract class AsyncTaskCallback {
    /**
     * Executed, when the respective task has finished running.
     * 
     * @param result "true", when the task finished successfully. "false" if an error happened.
     ***/
    public abstract void taskFinishedCallback(Boolean result);
}
