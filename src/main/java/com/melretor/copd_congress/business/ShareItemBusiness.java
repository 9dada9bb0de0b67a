/*
 * Static helpers that let the user share one content item from an activity through the system
 * share sheet. Each method follows the same sequence. First it sends an analytics event whose
 * category names the kind of item and whose action is "title - subtitle". Then it sends a
 * plain-text ACTION_SEND intent wrapped in a chooser, with the title as subject and the title,
 * subtitle and a link on separate lines as the body. The methods differ only in how the link is
 * obtained: it is either read straight from the item or assembled from a configured base URL and
 * the item's ids.
 */
package com.melretor.copd_congress.business;

import android.app.Activity;
import android.content.Intent;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.helper.AppConfig;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareItemBusiness {
    /**
     * The link is the item's "stream" value used as is. If title, subtitle or stream is missing, a
     * JSONException is thrown and only logged, so nothing is shared. A missing stream is found
     * only after the analytics event has already gone out.
     */
    public static void shareNewsflash(Activity activity, JSONObject newsflash) {
        try {
            // Get tracker.
            ApplicationContextFactory application = (ApplicationContextFactory) activity.getApplication();
            // The cast above requires the app's Application class to be ApplicationContextFactory.
            // A ClassCastException would escape, since only JSONException is caught.
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("share_newsflash")
                    .setAction(newsflash.getString("title") + " - " + newsflash.getString("subtitle"))
                    .build());

            // start send activity
            String remoteFile = newsflash.getString("stream");
            // The intent carries the link as text in EXTRA_TEXT, not as an attachment, so any app
            // that accepts plain text can be picked.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, newsflash.getString("title"));
            // The body is three lines: title "Opening", subtitle "Day 1" and link L give
            // "Opening\nDay 1\nL".
            intent.putExtra(Intent.EXTRA_TEXT, newsflash.getString("title") + "\n" + newsflash.getString("subtitle") + "\n" + remoteFile);
            // createChooser makes the system show the app picker with this label each time, rather
            // than going straight to a remembered default app.
            activity.startActivity(Intent.createChooser(intent, "Share newsflash"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports carry no link field, so the link is built from the configured FILES_URL and the
     * report's ids. The event is still sent before any missing id is found.
     */
    public static void shareReport(Activity activity, JSONObject report) {
        try {
            AppConfig config = new AppConfig();

            // Get tracker.
            ApplicationContextFactory application = (ApplicationContextFactory) activity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("share_congress_report")
                    .setAction(report.getString("title") + " - " + report.getString("subtitle"))
                    .build());

            // start send activity
            String fileurl = config.getConfigString("FILES_URL");
            // With congressId "c1" and _id "r9" this gives FILES_URL followed by
            // "c1/report/r9/pdf/". Nothing adds a slash between them, so FILES_URL must end with
            // one for the path to join.
            String remoteFile = fileurl + report.getString("congressId") + "/report/" + report.getString("_id") + "/pdf/";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, report.getString("title"));
            intent.putExtra(Intent.EXTRA_TEXT, report.getString("title") + "\n" + report.getString("subtitle") + "\n" + remoteFile);
            activity.startActivity(Intent.createChooser(intent, "Share congress report"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like newsflashes, webinars carry their share link in a field, here "webinarUrl", which is
     * used unchanged.
     */
    public static void shareWebinar(Activity activity, JSONObject webinar) {
        try {
            // Get tracker.
            ApplicationContextFactory application = (ApplicationContextFactory) activity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("share_webinar")
                    .setAction(webinar.getString("title") + " - " + webinar.getString("subtitle"))
                    .build());

            // start send activity
            String remoteFile = webinar.getString("webinarUrl");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, webinar.getString("title"));
            intent.putExtra(Intent.EXTRA_TEXT, webinar.getString("title") + "\n" + webinar.getString("subtitle") + "\n" + remoteFile);
            activity.startActivity(Intent.createChooser(intent, "Share webinar"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void shareHotTopic(Activity activity, JSONObject hottopic) {
        try {
            AppConfig config = new AppConfig();

            // Get tracker.
            ApplicationContextFactory application = (ApplicationContextFactory) activity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("share_hottopic")
                    .setAction(hottopic.getString("title") + " - " + hottopic.getString("subtitle"))
                    .build());

            // start send activity
            String fileurl = config.getConfigString("FILES_URL");
            // Same shape as the report link, with "/hottopic/" in place of "/report/": congressId
            // "c1" and _id "h3" give FILES_URL + "c1/hottopic/h3/pdf/".
            String remoteFile = fileurl + hottopic.getString("congressId") + "/hottopic/" + hottopic.getString("_id") + "/pdf/";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, hottopic.getString("title"));
            intent.putExtra(Intent.EXTRA_TEXT, hottopic.getString("title") + "\n" + hottopic.getString("subtitle") + "\n" + remoteFile);
            activity.startActivity(Intent.createChooser(intent, "Share hot topic"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The link is ELEARNING_URL followed by the item's _id and a slash, so _id "e5" gives
     * ELEARNING_URL + "e5/". Unlike reports, congressId is not read.
     */
    public static void shareElearning(Activity activity, JSONObject elearning) {
        try {
            AppConfig config = new AppConfig();

            // Get tracker.
            ApplicationContextFactory application = (ApplicationContextFactory) activity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("share_elearning")
                    .setAction(elearning.getString("title") + " - " + elearning.getString("subtitle"))
                    .build());

            // start send activity
            String remoteFile = config.getConfigString("ELEARNING_URL") + elearning.getString("_id") + "/";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, elearning.getString("title"));
            intent.putExtra(Intent.EXTRA_TEXT, elearning.getString("title") + "\n" + elearning.getString("subtitle") + "\n" + remoteFile);
            activity.startActivity(Intent.createChooser(intent, "Share eLearning"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
