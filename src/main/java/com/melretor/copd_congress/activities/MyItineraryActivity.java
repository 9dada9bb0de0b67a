/*
 * Lists bookmarked sessions one day at a time, with previous and next buttons over the days that
 * have bookmarks, two filters that exclude each other, and an export of bookmarked talks into the
 * device calendar. onCreate loads the bookmark map in the background, then setupView loads the
 * days, picks a start day, binds the adapter to the shared sessions list and triggers the first
 * list load. Each list load and each export runs as an AsyncTask that reads the database off the
 * UI thread and applies its result in onPostExecute. Each shows the progress bar when it starts
 * and hides it when it ends. The adapter and the export both read the same bookmark map.
 */
package com.melretor.copd_congress.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.SessionListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackFontButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyItineraryActivity extends BaseActivity {

  /**
   * Days that have bookmarks, in the order getBookmarksDates returns them; selectedDate indexes
   * into this list and is meaningful only while it is non-empty.
   */
  private List<Date> availableDates = new ArrayList<Date>();
  private Integer selectedDate = 0;
  /**
   * The toggle handlers keep at most one of these two filters on at a time.
   */
  private Boolean filterCopd = false;
  private Boolean filterBi = false;
  private SessionListAdapter sessionListAdapter = null;
  /**
   * The same list instance is handed to the adapter and later refilled in place, never replaced,
   * so the adapter sees each reload.
   */
  private List<JSONObject> sessions = new ArrayList<JSONObject>();
  private ListView sessionListContentHolder = null;
  /**
   * Maps a talk id to its bookmark flag. It is replaced once, by onCreate's background task,
   * before setupView passes it to the adapter.
   */
  private HashMap<String, Boolean> bookmarkedTalks = new HashMap<String, Boolean>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_sessionlist);
    ApplicationContextFactory application = (ApplicationContextFactory) this.getApplication();
    Tracker mTracker = application.getDefaultTracker();
    mTracker.setScreenName("my_itinerary_screen");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    ((FontTextView) this.findViewById(R.id.actionBarTitle)).setText(this.getString(R.string.actionbar_title_itinerary));
    this.findViewById(R.id.sessionListExportButton).setVisibility(View.VISIBLE);

    this.setupActionBar();
    this.showProgressBar();
    // The bookmark map is loaded first so that the adapter built in setupView receives the filled
    // map instead of the empty initial one.
    new AsyncTask<String, String, String>() {
      @Override
      protected String doInBackground(String... params) {
        DatabaseBusiness databaseBusiness = new DatabaseBusiness(MyItineraryActivity.this.getMyInstance());
        MyItineraryActivity.this.bookmarkedTalks = databaseBusiness.getBookmarks();
        databaseBusiness.close();
        return null;
      }

      @Override
      protected void onPostExecute(String result) {
        MyItineraryActivity.this.runOnUiThread(new Runnable() {
          public void run() {
            MyItineraryActivity.this.setupView();
          }
        });
      }
    }.execute();
  }

  /**
   * Runs on the UI thread: it loads the bookmark days, chooses the start index, creates the
   * adapter over the shared lists, and then displays the chosen day. Any failure is only printed,
   * which leaves the screen without an adapter.
   */
  private void setupView() {
    try {
      DatabaseBusiness databaseBusiness = new DatabaseBusiness(this.getMyInstance());
      this.availableDates = databaseBusiness.getBookmarksDates();
      databaseBusiness.close();

      // The available dates are local midnights, so today is compared at midnight too.
      Date today = new SimpleDateFormat("yyyyMMdd").parse(new SimpleDateFormat("yyyyMMdd").format(new Date()));

      // Picks the first day that is today or later. For days [d1, d2, d3], where d1 is before
      // today and d2 is today, the index becomes 1. If every day is earlier than today, the index
      // stays 0.
      for (int i = 0; i < this.availableDates.size(); i++) {
        if (this.availableDates.get(i).after(today) || this.availableDates.get(i).equals(today)) {
          this.selectedDate = i;
          break;
        }
      }

      this.sessionListContentHolder = (ListView)this.findViewById(R.id.sessionListContentHolder);
      this.sessionListAdapter = new SessionListAdapter(this, this.sessions, this.bookmarkedTalks);
      sessionListAdapter.setParentActivity(this);
      this.sessionListContentHolder.setAdapter(this.sessionListAdapter);

      // Besides updating the header, this starts the first list load.
      this.setSelectedDateInView();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Does nothing on the last day, which also has its button hidden; prevDate below does the same
   * at index 0.
   */
  public void nextDate(View v) {
    if (this.selectedDate < (this.availableDates.size() - 1)) {
      this.selectedDate++;
      this.setSelectedDateInView();
    }
  }

  public void prevDate(View v) {
    if (this.selectedDate > 0) {
      this.selectedDate--;
      this.setSelectedDateInView();
    }
  }

  /**
   * Shows the chosen day as an abbreviated weekday followed by dd.MM.yyyy in the default locale.
   * The edge buttons become INVISIBLE so the layout keeps its spacing. With no days at all, the
   * header and both buttons are removed with GONE, and the list load that follows skips the
   * database.
   */
  private void setSelectedDateInView() {
    if (this.availableDates.size() > 0) {
      DateFormat selectedDateFormat = new SimpleDateFormat("E dd.MM.yyyy", Locale.getDefault());
      ((FontTextView)this.findViewById(R.id.sessionListSelectedDate)).setText(selectedDateFormat.format(this.availableDates.get(this.selectedDate)));
      if (this.selectedDate.equals(0)) {
        this.findViewById(R.id.sessionListPrevDateButton).setVisibility(View.INVISIBLE);
      }
      else {
        this.findViewById(R.id.sessionListPrevDateButton).setVisibility(View.VISIBLE);
      }
      // Comparing the Integer with the int expression autoboxes the right side, so this compares
      // values, not references.
      if (this.selectedDate.equals(this.availableDates.size() - 1)) {
        this.findViewById(R.id.sessionListNextDateButton).setVisibility(View.INVISIBLE);
      }
      else {
        this.findViewById(R.id.sessionListNextDateButton).setVisibility(View.VISIBLE);
      }
    }
    else {
      this.findViewById(R.id.sessionListSelectedDate).setVisibility(View.GONE);
      this.findViewById(R.id.sessionListPrevDateButton).setVisibility(View.GONE);
      this.findViewById(R.id.sessionListNextDateButton).setVisibility(View.GONE);
    }
    this.showSessionList();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Only flips the flag and recolors the button; the public handler decides about the other filter
   * and the reload.
   */
  private void toggleFilterCopd() {
    this.filterCopd = !this.filterCopd;
    TouchFeedbackFontButton sessionListFilterCopd = (TouchFeedbackFontButton)this.findViewById(R.id.sessionListFilterCopd);
    if (this.filterCopd) {
      sessionListFilterCopd.setBackgroundColor(this.getResources().getColor(R.color.sessionListCopdFilterColorActive));
      sessionListFilterCopd.setTextColor(this.getResources().getColor(R.color.sessionListFilterTextColorActive));
    }
    else {
      sessionListFilterCopd.setBackgroundColor(this.getResources().getColor(R.color.sessionListCopdFilterColor));
      sessionListFilterCopd.setTextColor(this.getResources().getColor(R.color.sessionListFilterTextColor));
    }
  }

  /**
   * Keeps the filters exclusive. If Bi is on and COPD is pressed, COPD turns on, Bi turns off, and
   * the list reloads with only COPD applied.
   */
  public void toggleFilterCopd(View v) {
    this.toggleFilterCopd();
    if (this.filterBi && this.filterCopd) {
      this.toggleFilterBi();
    }
    this.showSessionList();
  }

  private void toggleFilterBi() {
    this.filterBi = !this.filterBi;
    TouchFeedbackFontButton sessionListFilterBi = (TouchFeedbackFontButton)this.findViewById(R.id.sessionListFilterBi);
    if (this.filterBi) {
      sessionListFilterBi.setBackgroundColor(this.getResources().getColor(R.color.sessionListBiFilterColorActive));
      sessionListFilterBi.setTextColor(this.getResources().getColor(R.color.sessionListFilterTextColorActive));
    }
    else {
      sessionListFilterBi.setBackgroundColor(this.getResources().getColor(R.color.sessionListBiFilterColor));
      sessionListFilterBi.setTextColor(this.getResources().getColor(R.color.sessionListFilterTextColor));
    }
  }

  public void toggleFilterBi(View v) {
    this.toggleFilterBi();
    if (this.filterBi && this.filterCopd) {
      this.toggleFilterCopd();
    }
    this.showSessionList();
  }

  /**
   * Each call starts its own task with its own result list. The background step reads selectedDate
   * and both filters when it runs, not when the task is created.
   */
  private void showSessionList() {
    this.showProgressBar();
    new AsyncTask<String, String, String>() {

      List<JSONObject> data = new ArrayList<JSONObject>();

      @Override
      protected String doInBackground(String... params) {
        if (MyItineraryActivity.this.availableDates.size() > 0) {
          DatabaseBusiness databaseBusiness = new DatabaseBusiness(MyItineraryActivity.this.getMyInstance());
          // Called only when there is at least one day, since selectedDate would have no entry to
          // index into otherwise.
          this.data.addAll(databaseBusiness.getSessionsWithBookmarks(MyItineraryActivity.this.availableDates.get(MyItineraryActivity.this.selectedDate), MyItineraryActivity.this.filterBi, MyItineraryActivity.this.filterCopd));
          databaseBusiness.close();
        }
        return null;
      }

      @Override
      protected void onPostExecute(String result) {
        MyItineraryActivity.this.runOnUiThread(new Runnable() {
          public void run() {
            // cleared here, not when the task starts, so a later load replaces an earlier one's rows
            MyItineraryActivity.this.sessions.clear();
            MyItineraryActivity.this.sessions.addAll(data);
            MyItineraryActivity.this.sessionListAdapter.initSessionItems();
            MyItineraryActivity.this.sessionListAdapter.notifyDataSetChanged();
            MyItineraryActivity.this.hideProgressBar();
          }
        });
      }
    }.execute();

  }

  private void setupActionBar() {
    Toolbar actionBar = (Toolbar) this.findViewById(R.id.actionBar);
    this.setSupportActionBar(actionBar);
    this.getSupportActionBar().setDisplayShowTitleEnabled(false);
  }

  private void closeSessionList() {
    this.finish();
    this.overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
  }

  /**
   * Writes every bookmarked talk of the shown sessions as a calendar event. It takes the first
   * calendar the provider returns and skips a talk when an event with the same title already lies
   * near its time.
   */
  @SuppressLint("SimpleDateFormat")
  public void exportDate(View view) {
    this.showProgressBar();
    // the shown sessions as they are now: a load that ends meanwhile refills this.sessions
    final List<JSONObject> exported = new ArrayList<JSONObject>(this.sessions);
    new AsyncTask<String, String, String>() {
      // gives the message of the failure, or null when every bookmarked talk is in the calendar
      @Override
      protected String doInBackground(String... params) {
        try {
          // input in query will be timestamp in "MILLISECONDS"
          if (ActivityCompat.checkSelfPermission(MyItineraryActivity.this.getMyInstance(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // fetch calendar id
            String calId = "";
            // Uses the _id of the first row in the calendars table; if there is no row, calId
            // stays empty and the export stops with the calendar error.
            Uri calendars = Uri.parse("content://com.android.calendar/calendars");
            String[] projection = new String[]{ "_id" };
            Cursor managedCursor = MyItineraryActivity.this.getContentResolver().query(calendars, projection, null, null, null);
            if( managedCursor != null && managedCursor.moveToFirst() ){
              int idCol = managedCursor.getColumnIndex(projection[0]);
              calId = managedCursor.getString(idCol);
            }
            if (managedCursor != null) {
              managedCursor.close();
            }
            if ("".equals(calId)) {
              return MyItineraryActivity.this.getString(R.string.error_calendar);
            }
            else {
              DatabaseBusiness databaseBusiness = new DatabaseBusiness(MyItineraryActivity.this.getMyInstance());

              for (JSONObject session : exported) {
                // fetch timezone
                int localTimezoneOffset = TimeZone.getDefault().getOffset ( new Date().getTime() );
                // The congress timezone is in hours, and the difference is local offset minus
                // congress offset. For a congress at UTC+2 on a device at UTC+1, this gives
                // (7200000 - 3600000) * -1 = -3600000. A talk at 10:00 congress time is parsed as
                // 09:00 UTC in the device zone, and moving it back one hour gives the correct
                // 08:00 UTC.
                int timeZoneDiff = (((int) (databaseBusiness.getCongressBySessionRemoteId(session.getString("_id")).getDouble("timezone") * 60 * 60 * 1000)) - localTimezoneOffset) * -1;
                // add event
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy'T'HH:mm");
                JSONArray talks = session.getJSONArray("talks");
                for (int i = 0; i < talks.length(); i++) {
                  JSONObject talk = talks.getJSONObject(i);
                  // A talk is exported only when the map holds true for its id; a missing id or a
                  // false flag skips it.
                  if (MyItineraryActivity.this.bookmarkedTalks.get(talk.getString("_id")) != null && MyItineraryActivity.this.bookmarkedTalks.get(talk.getString("_id"))) {
                    Date startDate = dateFormat.parse(session.getString("sessionDate") + "T" + talk.getString("timeStart"));
                    Date endDate = dateFormat.parse(session.getString("sessionDate") + "T" + talk.getString("timeEnd"));
                    startDate.setTime(startDate.getTime() + timeZoneDiff);
                    endDate.setTime(endDate.getTime() + timeZoneDiff);
                    // check if event exists
                    long begin = startDate.getTime() - (1440 * 60 * 1000);
                    long end = endDate.getTime() + (1440 * 60 * 1000);
                    String[] eventProjection = new String[] { CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.EVENT_LOCATION };
                    // The title is passed as a selection argument, while the two numeric bounds
                    // are written straight into the selection text.
                    Cursor cursor = MyItineraryActivity.this.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), eventProjection, "(" + CalendarContract.Events.DTSTART + " >= " + begin + " and " + CalendarContract.Events.DTEND + " <= " +  end + " and " + CalendarContract.Events.TITLE + " = ?)", new String[] { talk.getString("title") }, CalendarContract.Events.DTSTART + " ASC");
                    if (cursor.getCount() == 0) {
                      ContentResolver cr = MyItineraryActivity.this.getContentResolver();
                      ContentValues values = new ContentValues();
                      values.put(CalendarContract.Events.DTSTART, startDate.getTime());
                      values.put(CalendarContract.Events.DTEND, endDate.getTime());
                      values.put(CalendarContract.Events.TITLE, talk.getString("title"));
                      values.put(CalendarContract.Events.DESCRIPTION, session.getString("room"));
                      // The start and end are already absolute milliseconds, so the event is
                      // labelled with the device's timezone id.
                      values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                      values.put(CalendarContract.Events.CALENDAR_ID, calId);
                      Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                      // get the event ID that is the last element in the Uri
                      @SuppressWarnings("unused")
                      long eventID = Long.parseLong(uri.getLastPathSegment());
                    }
                    cursor.close();
                  }
                }
              }
              databaseBusiness.close();
              return null;
            }
          }
        }
        catch (Exception e) {
          // Any failure, such as a missing JSON field, a bad time string or a provider error, is
          // printed and turned into the calendar error. Events inserted before the failure stay in
          // the calendar.
          e.printStackTrace();
        }
        // no calendar permission, or the export failed
        return MyItineraryActivity.this.getString(R.string.error_calendar);
      }

      @Override
      protected void onPostExecute(final String result) {
        MyItineraryActivity.this.runOnUiThread(new Runnable() {
          public void run() {
            MyItineraryActivity.this.hideProgressBar();
            // A null result means every bookmarked talk either was inserted or already had a
            // matching event.
            if (result == null) {
              MyItineraryActivity.this.showAlertDialog(MyItineraryActivity.this.getString(R.string.bookmark_success_title), MyItineraryActivity.this.getString(R.string.bookmark_success_message));
            }
            else {
              MyItineraryActivity.this.showAlertDialog(MyItineraryActivity.this.getString(R.string.error_title), result);
            }
          }
        });
      }
    }.execute();
  }

  @Override
  public void onBackPressed() {
    this.closeSessionList();
  }

  @Override
  public void showProgressBar() {
    this.findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);

  }

  @Override
  public void hideProgressBar() {
    this.findViewById(R.id.progressBarView).setVisibility(View.GONE);
  }
}
