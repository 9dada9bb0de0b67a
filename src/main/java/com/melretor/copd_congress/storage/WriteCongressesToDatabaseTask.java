package com.melretor.copd_congress.storage;

import android.os.AsyncTask;

import com.melretor.copd_congress.ApplicationContextFactory;

import org.json.JSONArray;

/**
 * (Re-)writes the congresses, eLearnings and groups JSON arrays into the app's database.
 ***/
public class WriteCongressesToDatabaseTask extends AsyncTask<Void, Void, String> {
    /**
     * The callback runs in onPostExecute, which AsyncTask calls on the main thread.
     */
    private AsyncTaskCallback callback;
    /**
     * The arrays are kept by reference, so changes made to them before doInBackground runs are
     * written too.
     */
    private JSONArray congresses;
    private JSONArray elearnings;
    private JSONArray groups;

    /**
     * Sets the arrays to write to the database and provides the callback executed when the writing process has finished.
     * 
     * @param callback An AsyncTaskCallback to execute when the writing process has finished.
     * @param congresses The congresses array to write to the database.
     * @param elearnings The eLearnings array to write to the database.
     * @param groups The groups array to write to the database.
     ***/
    public WriteCongressesToDatabaseTask(AsyncTaskCallback callback, JSONArray congresses, JSONArray elearnings, JSONArray groups) {
        this.callback = callback;
        this.congresses = congresses;
        this.elearnings = elearnings;
        this.groups = groups;
    }

    /**
     * Starts the database writing process into a background thread.
     * 
     * @param nothing NO PARAMETERS!!
     * @return "null" when the data was written, else a non-null value.
     ***/
    @Override
    protected String doInBackground(Void... nothing) {
        // The application context is used so the background task holds no reference to an
        // Activity.
        DatabaseBusiness dbBusiness = new DatabaseBusiness(ApplicationContextFactory.getAppContext());

        boolean written = dbBusiness.addCongressData(congresses, elearnings, groups);

        // The database is closed in the same background call that opened it.
        dbBusiness.close();

        return written ? null : "not written";
    }

    /**
     * Executed when the writing task has finished. Returns the success of the hole writing process via the AsyncTaskCallback
     * 
     * @param response The return value of the doInBackground method to further analyse.
     ***/
    @Override
    protected void onPostExecute(String response) {
        // Success is reported only when the response is null. doInBackground returns null once
        // addCongressData has written the data.
        callback.taskFinishedCallback(response == null);
    }
}
