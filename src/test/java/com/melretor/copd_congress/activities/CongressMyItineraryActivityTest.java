/*
 * Checks the my-congresses screen. Congresses bookmarked on the congress list appear under their
 * current, upcoming and previous section titles with filled stars. Clicking a tile toggles its
 * bookmark in the database and redraws its star. The export writes each congress still bookmarked
 * to the calendar once. content walks the view tree, turns the screen into a flat list of section
 * titles and tile ids, and collects the tiles by tag so they can be clicked. The bookmarks are
 * checked both on screen and through DatabaseBusiness, and the calendar side through the
 * MyItineraryActivityTest helpers.
 */
package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.melretor.copd_congress.AppTestSupport.ready;
import static com.melretor.copd_congress.activities.SessionListActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.TouchFeedbackFrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** My congresses: sections, the tiles' bookmark toggle and the calendar export. */
@RunWith(RobolectricTestRunner.class)
public class CongressMyItineraryActivityTest {

    /** Section titles and tile ids (with a * when the star is filled) in the order the screen shows them. */
    private static void content(View view, List<String> found, Map<String, View> tiles) {
        // A section title is the TextView with this id; a tile is a tagged
        // TouchFeedbackFrameLayout whose tag is the congress id.
        if (view instanceof TextView && view.getId() == R.id.congressesSectionTitle) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof TouchFeedbackFrameLayout && view.getTag() != null) {
            tiles.put(view.getTag().toString(), view);
            // Inside a tile, the star is looked up by that same id.
            View star = view.findViewById(R.id.congressesSectionTitle);
            // The icon resource comes from the background when one is set, and otherwise from
            // drawableOf. For example, a tile tagged c2026 with a filled star yields "c2026*".
            int icon = star.getBackground() != null ? shadowOf(star.getBackground()).getCreatedFromResId()
                    : drawableOf(star);
            found.add(view.getTag() + (icon == R.drawable.bookmark_star_filled ? "*" : ""));
            // Returning here keeps the star inside the tile from also being read as a section
            // title.
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                content(((ViewGroup) view).getChildAt(i), found, tiles);
            }
        }
    }

    private static List<String> content(Activity screen, Map<String, View> tiles) {
        List<String> found = new ArrayList<>();
        content(screen.findViewById(R.id.congressesContentHolder), found, tiles);
        return found;
    }

    private static Set<String> congressBookmarks() {
        // The database is opened only for this read and closed afterwards.
        DatabaseBusiness database = new DatabaseBusiness(RuntimeEnvironment.getApplication());
        Set<String> ids = database.getCongressBookmarks().keySet();
        database.close();
        return ids;
    }

    @Test
    public void listsBookmarkedCongressesTogglesThemAndExportsTheirDatesOnce() throws Exception {
        HomeActivity home = (HomeActivity) AppTestSupport.launchSynced().get();
        // Bookmarking needs a login; the end of the test shows a tile refusing when logged out.
        new AppConfig().saveLoggedIn(true);
        // bookmark all three on the congress list, as a user does
        home.gotoCongresses(null);
        Activity congresses = ready(AppTestSupport.open(CongressesActivity.class, shadowOf(home).getNextStartedActivity()));
        Map<String, View> tiles = new LinkedHashMap<>();
        content(congresses, tiles);
        for (View tile : tiles.values()) {
            // On the congress list, clicking a tile's star bookmarks that congress.
            tile.findViewById(R.id.congressesSectionTitle).performClick();
        }
        assertEquals(Set.of("c2025", "c2026", "c2027"), congressBookmarks());

        assertTrue(shadowOf(congresses).clickMenuItem(R.id.menuMyCongresses));
        Intent intent = shadowOf(congresses).getNextStartedActivity();
        assertEquals(CongressMyItineraryActivity.class.getName(), intent.getComponent().getClassName());
        CongressMyItineraryActivity mine = ready(AppTestSupport.open(CongressMyItineraryActivity.class, intent));
        tiles.clear();
        assertEquals(List.of(mine.getString(R.string.congresses_section_current), "c2026*", mine.getString(R.string.congresses_section_upcoming),
                "c2027*", mine.getString(R.string.congresses_section_previous), "c2025*"), content(mine, tiles));

        // On this screen clicking the tile itself toggles its bookmark. c2025 is removed, but it
        // stays listed without its star.
        tiles.get("c2025").performClick();
        assertEquals(Set.of("c2026", "c2027"), congressBookmarks());
        tiles.get("c2026").performClick();
        // A second click on the same tile restores the bookmark, so the set is as before.
        tiles.get("c2026").performClick();
        assertEquals(Set.of("c2026", "c2027"), congressBookmarks());
        assertEquals(List.of(mine.getString(R.string.congresses_section_current), "c2026*", mine.getString(R.string.congresses_section_upcoming),
                "c2027*", mine.getString(R.string.congresses_section_previous), "c2025"), content(mine, new LinkedHashMap<>()));

        // each congress still bookmarked, from its first day to the end of its last (local midnights), once
        View exportButton = findExportButton(mine.findViewById(android.R.id.content));
        assertEquals(List.of(mine.getString(R.string.bookmark_success_message)), MyItineraryActivityTest.export(mine, exportButton));
        JSONArray list = new JSONObject(AppTestSupport.readList()).getJSONArray("congresses");
        List<String> written = new ArrayList<>();
        // Entries 1 and 2 of the sample list are the two congresses still bookmarked.
        for (int i : new int[] { 1, 2 }) {
            JSONObject congress = list.getJSONObject(i);
            // The end is midnight after the last day, so a congress ending on the 14th ends at
            // 00:00 on the 15th.
            written.add(congress.getString("name") + " | " + congress.getString("city") + ", " + congress.getString("country")
                    + " | " + congress.getString("dateStart") + " 00:00 - " + dayAfter(congress.getString("dateEnd")) + " 00:00");
        }
        assertEquals(written, MyItineraryActivityTest.events(TimeZone.getDefault()));
        // A second export leaves the same events, without doubling them.
        assertEquals(List.of(mine.getString(R.string.bookmark_success_message)), MyItineraryActivityTest.export(mine, exportButton));
        assertEquals(written, MyItineraryActivityTest.events(TimeZone.getDefault()));
        // without the calendar permission: an error, not the success
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        assertEquals(List.of(mine.getString(R.string.error_calendar)), MyItineraryActivityTest.export(mine, exportButton));

        // logged out, a tile only tells to log in
        new AppConfig().saveLoggedIn(false);
        tiles.get("c2026").performClick();
        // The refusal shows a dialog, and the bookmarks below stay unchanged.
        assertEquals(mine.getString(R.string.error_bookmark),
                AppTestSupport.message(AppTestSupport.latestDialog()));
        assertEquals(Set.of("c2026", "c2027"), congressBookmarks());
    }

    private static String dayAfter(String day) throws Exception {
        // Parsing and formatting both use the default time zone, the same one the events are
        // compared in.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Calendar next = Calendar.getInstance();
        next.setTime(format.parse(day));
        // Calendar carries over month and year ends, so the last day of December becomes the first
        // of January of the next year.
        next.add(Calendar.DATE, 1);
        return format.format(next.getTime());
    }

    private static View findExportButton(View view) {
        // The first view in depth-first order with a click listener and exactly the export text is
        // returned; contentEquals compares against the CharSequence directly.
        if (view instanceof TextView && view.hasOnClickListeners()
                && view.getContext().getString(R.string.sessionlist_export).contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findExportButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
