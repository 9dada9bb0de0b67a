/*
 * Tests the personal itinerary opened from the toolbar: which day it starts on, its day buttons
 * and filters, and exporting the shown day's bookmarked talks into the calendar content provider.
 * Results are read back with a cursor. It reuses SessionListActivityTest's static helpers for
 * rows, titles, labels, clicks and bookmarking. events and export are package-visible so other
 * tests can use them. An export is treated as finished when a new dialog has appeared and the
 * progress bar is GONE.
 */
package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.melretor.copd_congress.AppTestSupport.ready;
import static com.melretor.copd_congress.activities.SessionListActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** My itinerary, reached from the toolbar menu, and its calendar export. */
@RunWith(RobolectricTestRunner.class)
public class MyItineraryActivityTest {
    /**
     * Used both to read written events back and to delete them when simulating a device with no
     * calendar.
     */
    static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    /** The calendar stand-in's events as "title | description | start - end", times in the given zone. */
    static List<String> events(TimeZone zone) {
        // Locale.US fixes the digits and pattern. The zone decides the wall-clock times printed,
        // so the same stored event reads differently in different zones.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        format.setTimeZone(zone);
        List<String> events = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(EVENTS,
                new String[] { "title", "description", "dtstart", "dtend", "calendar_id" }, null, null, "dtstart ASC")) {
            while (cursor.moveToNext()) {
                // Every written event must belong to calendar id 1.
                assertEquals("1", cursor.getString(4));
                events.add(cursor.getString(0) + " | " + cursor.getString(1) + " | " + format.format(new Date(cursor.getLong(2)))
                        + " - " + format.format(new Date(cursor.getLong(3))));
            }
        }
        return events;
    }

    /** Clicks the export button, waits for the export's end and gives the messages of the dialogs it showed. */
    static List<String> export(Activity screen, View button) {
        // Counts the dialogs shown before the click, so only messages from this export are
        // returned. The wait needs both a new message and the progress bar gone.
        int shown = shownMessages().size();
        button.performClick();
        AppTestSupport.waitFor("the export", () -> shownMessages().size() > shown
                && screen.findViewById(R.id.progressBarView).getVisibility() == View.GONE);
        return shownMessages().subList(shown, shownMessages().size());
    }

    private static MyItineraryActivity fromMenu(Activity screen) {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItinerary));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyItineraryActivity.class.getName(), intent.getComponent().getClassName());
        // The menu's own intent is used to open the screen, and ready waits for its first load.
        return ready(AppTestSupport.open(MyItineraryActivity.class, intent));
    }

    @Test
    public void opensOnTheBookmarkedDayFromTodayAndExportsItsTalksOnce() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        MyItineraryActivity empty = fromMenu(home);
        // Without login or bookmarks the screen has no day to show: the label and next button are
        // gone and the list is empty.
        assertEquals(View.GONE, empty.findViewById(R.id.sessionListSelectedDate).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.sessionListNextDateButton).getVisibility());
        assertEquals(List.of(), titles(empty));

        // Bookmarks are stored only for a logged-in user (see the star test in
        // SessionListActivityTest).
        new AppConfig().saveLoggedIn(true);
        bookmarkTalks("t2026-3", "t2026-5", "t2026-7", "t2026-8");
        MyItineraryActivity itinerary = fromMenu(home);
        assertTrue(AppTestSupport.hits().contains("&cd=my_itinerary_screen"));
        assertEquals(itinerary.getString(R.string.actionbar_title_itinerary),
                ((TextView) itinerary.findViewById(R.id.actionBarTitle)).getText().toString());
        // The bookmarked talks fall on days -1, 0 and 1 (t2026-3, t2026-5 and t2026-7, t2026-8).
        // The itinerary opens on today because today holds some of them.
        assertEquals(day(0), label(itinerary));
        assertEquals(List.of("Exacerbations", "Symposium: triple therapy"), titles(itinerary));
        click(itinerary, R.id.sessionListFilterCopd);
        assertEquals(List.of("Exacerbations"), titles(itinerary));
        click(itinerary, R.id.sessionListFilterBi);
        assertEquals(List.of("Exacerbations", "Symposium: triple therapy"), titles(itinerary));
        // The second BI click turns the filter off again, so the previous day is shown unfiltered.
        click(itinerary, R.id.sessionListFilterBi);
        click(itinerary, R.id.sessionListPrevDateButton);
        assertEquals(day(-1), label(itinerary));
        // No bookmark lies before day -1, so the previous-day button is hidden there.
        assertEquals(View.INVISIBLE, itinerary.findViewById(R.id.sessionListPrevDateButton).getVisibility());
        assertEquals(List.of("Inhaler technique workshop"), titles(itinerary));
        click(itinerary, R.id.sessionListNextDateButton);

        // the shown day's bookmarked talks, at their times in the congress's zone (UTC+1); t2026-6 is not bookmarked
        View exportButton = itinerary.findViewById(R.id.sessionListExportButton);
        assertEquals(View.VISIBLE, exportButton.getVisibility());
        String success = itinerary.getString(R.string.bookmark_success_message);
        assertEquals(List.of(success), export(itinerary, exportButton));
        // The expected date comes from the sample data's second congress, third session. The
        // expected lines therefore assume that sessionDate uses the same MM/dd/yyyy form that
        // events() prints.
        String today = new JSONObject(AppTestSupport.readList()).getJSONArray("congresses").getJSONObject(1)
                .getJSONArray("sessions").getJSONObject(2).getString("sessionDate");
        List<String> written = List.of("Triggers and prevention | Hall A | " + today + " 08:30 - " + today + " 09:15",
                "Triple therapy in practice | Hall B | " + today + " 11:00 - " + today + " 12:30");
        assertEquals(written, events(TimeZone.getTimeZone("GMT+01:00")));
        // A second export of the same day still leaves exactly the two events, with no duplicates.
        assertEquals(List.of(success), export(itinerary, exportButton));
        assertEquals(written, events(TimeZone.getTimeZone("GMT+01:00")));

        // no calendar on the device
        RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://com.android.calendar/calendars"), null, null);
        RuntimeEnvironment.getApplication().getContentResolver().delete(EVENTS, null, null);
        assertEquals(List.of(itinerary.getString(R.string.error_calendar)), export(itinerary, exportButton));
        // The list is empty, so the zone used for reading does not matter here.
        assertEquals(List.of(), events(TimeZone.getDefault()));

        // no bookmarks left today: the itinerary opens on the next day that holds some
        talkStars(rows(itinerary).get(0)).get(0).performClick();
        talkStars(rows(itinerary).get(1)).get(0).performClick();
        AppTestSupport.waitFor("the bookmarks removed", () -> bookmarks().equals(Set.of("t2026-3", "t2026-8")));
        MyItineraryActivity next = fromMenu(itinerary);
        // Day -1 still holds t2026-3, yet the new itinerary opens on day(1): the first day from
        // today on that holds bookmarks.
        assertEquals(day(1), label(next));
        assertEquals(List.of("Comorbidities"), titles(next));
        // Day 1 is the last bookmarked day, so there is no next day.
        assertEquals(View.INVISIBLE, next.findViewById(R.id.sessionListNextDateButton).getVisibility());
    }

    @Test
    public void sessionListKeepsItsRowsAfterTheItineraryOpenedFromItsMenu() throws Exception {
        AppTestSupport.launchSynced().get();
        new AppConfig().saveLoggedIn(true);
        bookmarkTalks("t2026-8");
        // The list is built through a controller so the test can pause and resume it around the
        // itinerary.
        ActivityController<SessionListActivity> controller = Robolectric.buildActivity(SessionListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SessionListActivity.class).putExtra("congressId", "c2026")).setup();
        SessionListActivity list = ready(controller.get());
        // Two next-day clicks from the first day (day -2) reach today.
        click(list, R.id.sessionListNextDateButton);
        click(list, R.id.sessionListNextDateButton);
        assertEquals(List.of("Exacerbations", "Symposium: triple therapy"), titles(list));

        // Pausing mimics the list going to the background when another screen starts over it.
        controller.pause();
        MyItineraryActivity itinerary = fromMenu(list);
        // Only t2026-8 is bookmarked, so the itinerary shows just that talk's session.
        assertEquals(List.of("Comorbidities"), titles(itinerary));
        itinerary.onBackPressed();
        controller.resume();
        // After resuming, the list still shows today's rows and not the rows the itinerary loaded.
        assertEquals(List.of("Exacerbations", "Symposium: triple therapy"), titles(list));
    }
}
