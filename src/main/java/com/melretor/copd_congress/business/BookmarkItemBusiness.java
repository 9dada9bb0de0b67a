/*
 * Records bookmark and unbookmark actions for five kinds of content: e-learning, hot topics,
 * newsflashes, reports and webinars. Each static method follows the same three steps. It sends an
 * analytics event, flips "isBookmarked" on the JSON object it was given, and writes the new status
 * through a DatabaseBusiness that it opens and closes within that call. The e-learning pair keys
 * the database row by "_id" alone, while the other four pairs also pass "congressId". Callers see
 * the change through the mutated object, since nothing is returned.
 */
package com.melretor.copd_congress.business;

import android.app.Activity;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state. All methods are static and independent, and each opens its own DatabaseBusiness
 * per call.
 */
public class BookmarkItemBusiness {

    /**
     * The activity's Application must be an ApplicationContextFactory, or the cast throws. All ten
     * methods share this precondition.
     */
    public static void bookmarkElearning(Activity parentActivity, JSONObject	elearning) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            // The action text joins title and subtitle, e.g. title "Keynote" with subtitle "Day 1"
            // gives "Keynote - Day 1". A missing key throws here, before the flag or the database
            // is touched.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("bookmark_elearning")
                    .setAction(elearning.getString("title") + " - " + elearning.getString("subtitle"))
                    .build());
            // The object is changed before the database write. If "_id" is missing, the flag is
            // already true in memory but nothing is stored.
            elearning.put("isBookmarked", true);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setElearningBookmarkStatus(elearning.getString("_id"), true);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors bookmarkElearning with its own analytics category and the value false.
     */
    public static void removeBookmarkElearning(Activity parentActivity, JSONObject	elearning) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("remove_bookmark_elearning")
                    .setAction(elearning.getString("title") + " - " + elearning.getString("subtitle"))
                    .build());
            elearning.put("isBookmarked", false);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setElearningBookmarkStatus(elearning.getString("_id"), false);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hot topics are stored per congress, so both "_id" and "congressId" are read from the object.
     */
    public static void bookmarkHotTopic(Activity parentActivity, JSONObject	hotTopic) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("bookmark_hottopic")
                    .setAction(hotTopic.getString("title") + " - " + hotTopic.getString("subtitle"))
                    .build());
            hotTopic.put("isBookmarked", true);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            // A missing "congressId" throws after the in-memory flag was set, so the object shows
            // bookmarked while the database is unchanged.
            dbBusiness.setHotTopicsBookmarkStatus(hotTopic.getString("_id"), hotTopic.getString("congressId"),
                    true);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as bookmarkHotTopic, writing false under the "remove_bookmark_hottopic" category.
     */
    public static void removeBookmarkHotTopic(Activity parentActivity, JSONObject	hotTopic) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("remove_bookmark_hottopic")
                    .setAction(hotTopic.getString("title") + " - " + hotTopic.getString("subtitle"))
                    .build());
            hotTopic.put("isBookmarked", false);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setHotTopicsBookmarkStatus(hotTopic.getString("_id"), hotTopic.getString("congressId"),
                    false);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Newsflash bookmarks are keyed by "_id" plus "congressId", as for hot topics.
     */
    public static void bookmarkNewsflash(Activity parentActivity, JSONObject	newsflashObj) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("bookmark_newsflash")
                    .setAction(newsflashObj.getString("title") + " - " + newsflashObj.getString("subtitle"))
                    .build());
            newsflashObj.put("isBookmarked", true);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setNewsflashBookmarkStatus(newsflashObj.getString("_id"), newsflashObj.getString("congressId"),
                    true);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses bookmarkNewsflash: it sends the removal category and then stores false in both the
     * object and the database.
     */
    public static void removeBookmarkNewsflash(Activity parentActivity, JSONObject newsflashObj) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("remove_bookmark_newsflash")
                    .setAction(newsflashObj.getString("title") + " - " + newsflashObj.getString("subtitle"))
                    .build());
            newsflashObj.put("isBookmarked", false);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setNewsflashBookmarkStatus(newsflashObj.getString("_id"), newsflashObj.getString("congressId"),
                    false);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Report bookmarks use the "bookmark_report" category and the same two-key database call.
     */
    public static void bookmarkReport(Activity parentActivity, JSONObject	report) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("bookmark_report")
                    .setAction(report.getString("title") + " - " + report.getString("subtitle"))
                    .build());
            report.put("isBookmarked", true);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setReportBookmarkStatus(report.getString("_id"), report.getString("congressId"), true);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal counterpart of bookmarkReport; the order of event, flag and database write is the
     * same.
     */
    public static void removeBookmarkReport(Activity parentActivity, JSONObject	report) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("remove_bookmark_report")
                    .setAction(report.getString("title") + " - " + report.getString("subtitle"))
                    .build());
            report.put("isBookmarked", false);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setReportBookmarkStatus(report.getString("_id"), report.getString("congressId"), false);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * WebinarListAdapter calls this and relies on it setting "isBookmarked" to true on the very
     * object it passes, before copying the flag back into its list.
     */
    public static void bookmarkWebinar(Activity parentActivity, JSONObject	webinar) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("bookmark_webinar")
                    .setAction(webinar.getString("title") + " - " + webinar.getString("subtitle"))
                    .build());
            webinar.put("isBookmarked", true);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setWebinarBookmarkStatus(webinar.getString("_id"), webinar.getString("congressId"), true);
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets "isBookmarked" to false on the passed object, which the webinar list's bookmark toggle
     * reads back afterwards.
     */
    public static void removeBookmarkWebinar(Activity parentActivity, JSONObject	webinar) {
        try {
            ApplicationContextFactory application = (ApplicationContextFactory) parentActivity.getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("remove_bookmark_webinar")
                    .setAction(webinar.getString("title") + " - " + webinar.getString("subtitle"))
                    .build());
            webinar.put("isBookmarked", false);
            DatabaseBusiness dbBusiness =
                    new DatabaseBusiness(parentActivity);
            dbBusiness.setWebinarBookmarkStatus(webinar.getString("_id"), webinar.getString("congressId"), false);
            // The database handle is closed at the end of each call rather than kept between
            // calls.
            dbBusiness.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
