/*
 * Tests SessionListActivity and SessionListItineraryActivity for congress c2026, whose five days
 * run from two days before today to two days after. It also holds static helpers that the
 * itinerary and detail tests import. The helpers build each row through the ListView's adapter,
 * pick out star views and their drawables, read bookmark ids straight from the database, format
 * the expected date label, and click a button and then wait with ready. The tests cover day
 * navigation, exclusive filters, expanding talks, opening details, the three session-star states,
 * login gating, adapter additions and the bookmarks-only itinerary.
 */
package com.melretor.copd_congress.activities;

import static com.melretor.copd_congress.AppTestSupport.ready;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.SessionListAdapter;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.DatabaseBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Session list, session and talk bookmarks, itinerary of one congress; the helpers are shared by the itinerary tests. */
@RunWith(RobolectricTestRunner.class)
public class SessionListActivityTest {

    static SessionListActivity sessionList(String congressId) {
        // Opens the list for the congress id in the "congressId" extra, and ready waits for its
        // first load.
        return ready(AppTestSupport.open(SessionListActivity.class, new Intent().putExtra("congressId", congressId)));
    }

    /** The rows as the list's adapter draws them. */
    static List<View> rows(Activity screen) {
        // Each call asks the adapter to build every row anew with no convert view, so rows reflect
        // the adapter's current data. The tests fetch rows again after a change instead of reusing
        // older row views.
        ListView list = screen.findViewById(R.id.sessionListContentHolder);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen)) {
            // The subtitle holds the session's name, which is what the tests compare.
            titles.add(text(row, R.id.sessionListSessionSubtitle));
        }
        return titles;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * One star per child of the talk holder, in the holder's order.
     */
    static List<View> talkStars(View row) {
        ViewGroup talks = row.findViewById(R.id.sessionListSessionItemTalkHolder);
        List<View> stars = new ArrayList<>();
        for (int i = 0; i < talks.getChildCount(); i++) {
            stars.add(talks.getChildAt(i).findViewById(R.id.sessionListTalkStar));
        }
        return stars;
    }

    static int drawableOf(View imageView) {
        // The image must be a BitmapDrawable. Its resource id is read back from Robolectric's
        // shadow bitmap so it can be compared with R.drawable ids.
        return shadowOf(((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    static Set<String> bookmarks() {
        DatabaseBusiness database = new DatabaseBusiness(RuntimeEnvironment.getApplication());
        // The keys are talk ids. They are copied into a new set before the database is closed, so
        // the result does not depend on the open connection.
        Set<String> talks = new HashSet<>(database.getBookmarks().keySet());
        database.close();
        return talks;
    }

    /** Today's date plus the given days, as the session list's date label shows it. */
    static String day(int plusDays) {
        // Uses the default zone and locale with the label's "E dd.MM.yyyy" pattern, so day(0)
        // matches the label for today.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, plusDays);
        return new SimpleDateFormat("E dd.MM.yyyy", Locale.getDefault()).format(day.getTime());
    }

    static String label(Activity screen) {
        return ((TextView) screen.findViewById(R.id.sessionListSelectedDate)).getText().toString();
    }

    static void click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // ready after the click waits for any reload the button started.
        ready(screen);
    }

    /** Bookmarks talks of c2026 the way a logged-in user does: their stars in the session list, day by day. */
    static void bookmarkTalks(String... talkIds) {
        // Walks the list from its first day to its last, clicking every star whose tag is a wanted
        // talk id. The walk stops when the next-day button is no longer VISIBLE.
        Set<String> wanted = new HashSet<>(Arrays.asList(talkIds));
        SessionListActivity list = sessionList("c2026");
        while (true) {
            for (View row : rows(list)) {
                for (View star : talkStars(row)) {
                    // A star's tag holds its talk's id.
                    if (wanted.contains(star.getTag().toString())) {
                        star.performClick();
                    }
                }
            }
            if (list.findViewById(R.id.sessionListNextDateButton).getVisibility() != View.VISIBLE) {
                break;
            }
            click(list, R.id.sessionListNextDateButton);
        }
        // Waits until all wanted ids are stored. Other stored bookmarks do not make this fail.
        AppTestSupport.waitFor("the bookmarks stored", () -> bookmarks().containsAll(wanted));
    }

    static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        // Covers every dialog shown so far in the test, in order, so callers compare counts or
        // slices of it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(AppTestSupport.message(dialog));
        }
        return messages;
    }

    @Test
    public void showsOneDayAtATimeWithExclusiveFiltersAndOpensTalksAndDetail() throws Exception {
        AppTestSupport.launchSynced().get();
        // an unknown congress: no day, no endless wait, and a filter tap loads nothing
        SessionListActivity unknown = sessionList("c1999");
        click(unknown, R.id.sessionListFilterCopd);
        // For an unknown congress, a filter tap must leave the label empty.
        assertEquals("", label(unknown));
        SessionListActivity list = sessionList("c2026");
        List<List<String>> days = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Five steps from day -2: the previous button is hidden on the first day and the next
            // button on the last.
            assertEquals(day(i - 2), label(list));
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, list.findViewById(R.id.sessionListPrevDateButton).getVisibility());
            assertEquals(i == 4 ? View.INVISIBLE : View.VISIBLE, list.findViewById(R.id.sessionListNextDateButton).getVisibility());
            days.add(titles(list));
            click(list, R.id.sessionListNextDateButton);
        }
        // The fifth click was made on the last day and the label still reads day(2), so the list
        // does not move past its last day.
        assertEquals(day(2), label(list));
        assertEquals(List.of(List.of("Opening plenary"), List.of("Inhaler technique workshop"),
                List.of("Exacerbations", "Symposium: triple therapy"), List.of("Comorbidities"), List.of("Closing remarks")), days);

        click(list, R.id.sessionListPrevDateButton);
        click(list, R.id.sessionListPrevDateButton);
        assertEquals(day(0), label(list));
        // Today, the COPD filter keeps only Exacerbations.
        click(list, R.id.sessionListFilterCopd);
        assertEquals(List.of("Exacerbations"), titles(list));
        // BI on turns COPD off (with both on, the COPD query would win)
        click(list, R.id.sessionListFilterBi);
        assertEquals(List.of("Exacerbations", "Symposium: triple therapy"), titles(list));
        // The BI filter is on, and no session on the next day matches it.
        click(list, R.id.sessionListNextDateButton);
        assertEquals(List.of(), titles(list));
        // Turning COPD on turns BI off, so the day's COPD session appears.
        click(list, R.id.sessionListFilterCopd);
        assertEquals(List.of("Comorbidities"), titles(list));
        // COPD off again: BI was turned off by it, so no filter is left
        click(list, R.id.sessionListFilterCopd);
        assertEquals(List.of("Comorbidities"), titles(list));
        // With no filter left, today shows both sessions again.
        click(list, R.id.sessionListPrevDateButton);
        assertEquals(List.of("Exacerbations", "Symposium: triple therapy"), titles(list));

        View row = rows(list).get(0);
        View talks = row.findViewById(R.id.sessionListSessionItemTalkHolder);
        // A session's talks stay collapsed until its arrow is tapped.
        assertEquals(View.GONE, talks.getVisibility());
        row.findViewById(R.id.sessionListSessionItemArrow).performClick();
        assertEquals(View.VISIBLE, talks.getVisibility());
        View talk = ((ViewGroup) talks).getChildAt(1);
        assertEquals("09:15: Hospital discharge bundles", text(talk, R.id.sessionListTalkTitle));
        assertEquals("Dr. I. Placeholder", text(talk, R.id.sessionListTalkSubtitle));

        assertEquals("08:30 - 10:00", text(row, R.id.sessionListSessionTitle));
        // Tapping the session's time opens the detail screen with the session's remote id.
        row.findViewById(R.id.sessionListSessionTitle).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("s2026-3", detail.getStringExtra("sessionId"));

        // next day and back before the first load ends: the day's rows, once
        list.findViewById(R.id.sessionListNextDateButton).performClick();
        list.findViewById(R.id.sessionListPrevDateButton).performClick();
        AppTestSupport.waitFor("the day's rows", () -> titles(list).equals(List.of("Exacerbations", "Symposium: triple therapy")));
    }

    @Test
    public void starsToggleTalkAndSessionBookmarksOnlyWhenLoggedIn() throws Exception {
        AppTestSupport.launchSynced().get();
        SessionListActivity list = sessionList("c2026");
        click(list, R.id.sessionListNextDateButton);
        click(list, R.id.sessionListNextDateButton);
        // Not logged in: a talk star and a session star each show error_bookmark, nothing is
        // stored, and the session star stays empty.
        talkStars(rows(list).get(0)).get(0).performClick();
        rows(list).get(0).findViewById(R.id.sessionListSessionStar).performClick();
        // Waits for the dialogs, then expects exactly two messages, one per tap.
        AppTestSupport.waitFor("the error dialog", () -> AppTestSupport.latestDialog() != null);
        assertEquals(List.of(list.getString(R.string.error_bookmark), list.getString(R.string.error_bookmark)), shownMessages());
        assertEquals(Set.of(), bookmarks());
        assertEquals(R.drawable.bookmark_star_empty, drawableOf(rows(list).get(0).findViewById(R.id.sessionListSessionStar)));

        new AppConfig().saveLoggedIn(true);
        talkStars(rows(list).get(0)).get(0).performClick();
        AppTestSupport.waitFor("the talk bookmark", () -> bookmarks().equals(Set.of("t2026-5")));
        View row = rows(list).get(0);
        // With only one of its two talks bookmarked, the session shows a half star.
        assertEquals(R.drawable.bookmark_star_half, drawableOf(row.findViewById(R.id.sessionListSessionStar)));
        assertEquals(R.drawable.bookmark_talk_star_filled, drawableOf(talkStars(row).get(0)));
        assertEquals(R.drawable.bookmark_talk_star_empty, drawableOf(talkStars(row).get(1)));

        // some bookmarked: the session's star bookmarks all its talks
        row.findViewById(R.id.sessionListSessionStar).performClick();
        assertEquals(Set.of("t2026-5", "t2026-6"), bookmarks());
        row = rows(list).get(0);
        assertEquals(R.drawable.bookmark_star_filled, drawableOf(row.findViewById(R.id.sessionListSessionStar)));
        // all bookmarked: it removes them all
        row.findViewById(R.id.sessionListSessionStar).performClick();
        assertEquals(Set.of(), bookmarks());
        assertEquals(R.drawable.bookmark_star_empty, drawableOf(rows(list).get(0).findViewById(R.id.sessionListSessionStar)));
        // none bookmarked: it bookmarks them all; a talk's star then takes its own talk off again
        rows(list).get(1).findViewById(R.id.sessionListSessionStar).performClick();
        assertEquals(Set.of("t2026-7"), bookmarks());
        talkStars(rows(list).get(1)).get(0).performClick();
        // A talk star's change is waited for, unlike the session star's.
        AppTestSupport.waitFor("the talk bookmark removed", () -> bookmarks().isEmpty());
        assertEquals(R.drawable.bookmark_star_empty, drawableOf(rows(list).get(1).findViewById(R.id.sessionListSessionStar)));
    }

    @Test
    public void aSessionAddedToTheListIsDrawnAndOpens() throws Exception {
        AppTestSupport.launchSynced().get();
        SessionListActivity list = sessionList("c2026");
        SessionListAdapter adapter = (SessionListAdapter) ((ListView) list.findViewById(R.id.sessionListContentHolder)).getAdapter();
        DatabaseBusiness database = new DatabaseBusiness(list);
        // A session added to the adapter after the first load becomes row 1, after the first day's
        // own row.
        adapter.add(database.getSessionByRemoteId("s2026-3"));
        database.close();
        // The adapter is told of the change before rows are built again.
        adapter.notifyDataSetChanged();
        View row = rows(list).get(1);
        assertEquals("Exacerbations", text(row, R.id.sessionListSessionSubtitle));
        row.findViewById(R.id.sessionListSessionItemArrow).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.sessionListSessionItemTalkHolder).getVisibility());
    }

    @Test
    public void congressItineraryListsOnlySessionsHoldingBookmarks() throws Exception {
        AppTestSupport.launchSynced().get();
        new AppConfig().saveLoggedIn(true);
        // Bookmarks on day -1 (t2026-3) and today (t2026-5), so only those days' sessions holding
        // them should appear.
        bookmarkTalks("t2026-3", "t2026-5");
        SessionListItineraryActivity itinerary = ready(AppTestSupport.open(SessionListItineraryActivity.class,
                new Intent().putExtra("congressId", "c2026")));
        assertEquals(itinerary.getString(R.string.actionbar_title_itinerary),
                ((TextView) itinerary.findViewById(R.id.actionBarTitle)).getText().toString());
        List<List<String>> days = new ArrayList<>();
        // Unlike MyItineraryActivity, this itinerary steps through all five congress days,
        // including days without bookmarks.
        for (int i = 0; i < 5; i++) {
            assertEquals(day(i - 2), label(itinerary));
            days.add(titles(itinerary));
            click(itinerary, R.id.sessionListNextDateButton);
        }
        // Today shows Exacerbations but not the symposium, whose talk is not bookmarked.
        assertEquals(List.of(List.of(), List.of("Inhaler technique workshop"), List.of("Exacerbations"), List.of(), List.of()), days);
        assertEquals(View.INVISIBLE, itinerary.findViewById(R.id.sessionListNextDateButton).getVisibility());

        // a day back, then two more before the first load ends: that day's rows, once
        click(itinerary, R.id.sessionListPrevDateButton);
        itinerary.findViewById(R.id.sessionListPrevDateButton).performClick();
        itinerary.findViewById(R.id.sessionListPrevDateButton).performClick();
        AppTestSupport.waitFor("the day's rows", () -> titles(itinerary).equals(List.of("Inhaler technique workshop")));

        SessionListItineraryActivity unknown = ready(AppTestSupport.open(SessionListItineraryActivity.class,
                new Intent().putExtra("congressId", "c1999")));
        click(unknown, R.id.sessionListFilterBi);
        // For an unknown congress, a filter tap leaves the label empty here too.
        assertEquals("", label(unknown));
    }
}
