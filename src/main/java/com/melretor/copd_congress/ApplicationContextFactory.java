package com.melretor.copd_congress;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application class. It hands out the application context to code without an Activity
 * and the one Tracker that every screen and item action reports to.
 ***/
public class ApplicationContextFactory extends Application {
    private static Context context;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationContextFactory.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return ApplicationContextFactory.context;
    }

    /**
     * Returns the shared Tracker, created on first use.
     ***/
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
