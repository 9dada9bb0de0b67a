/*
 * Checks the congress list reached from Home: how congresses fall into the current, upcoming,
 * future and previous sections in rows of tiles, which screen a tile opens, and how a tile's
 * bookmark star acts before and after login. The helpers open the list through Home's started
 * intent and read the content holder back as section titles and rows of tile tags. They also read
 * which drawable a star was built from. The first test extends the stored list and writes icon
 * files into the served data folder; the @After method deletes those files.
 */
package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.DatabaseBusiness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Congress list (sections, tiles, what a tile opens) and the congress bookmark star. */
@RunWith(RobolectricTestRunner.class)
public class CongressesActivityTest {
    /**
     * A rule from AppTestSupport, applied around every test here; the only cleanup this class does
     * itself is deleting the added icon files.
     */
    @Rule
    public final TestRule restoreSampleList = AppTestSupport.keepSampleList();
    /**
     * Icon files created by the first test, each at http/files/<id>/icon/index under the served
     * data; empty for the other test.
     */
    private final List<Path> addedIcons = new ArrayList<>();

    @After
    public void removeTheAddedIcons() throws Exception {
        // Each icon is deleted first, then its icon folder, then the id folder; Files.delete
        // throws on a non-empty folder, so this order matters.
        for (Path icon : addedIcons) {
            Files.delete(icon);
            Files.delete(icon.getParent());
            Files.delete(icon.getParent().getParent());
        }
    }

    /** Opens the list from Home's congresses tile and waits for all its sections. */
    private static CongressesActivity openCongresses(Activity home) {
        ((HomeActivity) home).gotoCongresses(null);
        // gotoCongresses only starts an intent, which Robolectric records instead of launching; it
        // is taken here, opened by hand, and passed to ready before use.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return AppTestSupport.ready(AppTestSupport.open(CongressesActivity.class, intent));
    }

    /** The tiles by congress id, in screen order; the shown section titles and rows go to layout. */
    private static Map<String, ViewGroup> tiles(Activity screen, List<String> layout) {
        // A LinkedHashMap keeps the tiles in the order they appear on screen.
        Map<String, ViewGroup> tiles = new LinkedHashMap<>();
        ViewGroup holder = screen.findViewById(R.id.congressesContentHolder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            View child = holder.getChildAt(i);
            // A TextView child is a section title; any other child is taken as a row container
            // whose children are tiles tagged with their congress id. Empty containers add
            // nothing.
            if (child instanceof TextView) {
                layout.add(((TextView) child).getText().toString());
            } else if (((ViewGroup) child).getChildCount() > 0) {
                List<String> row = new ArrayList<>();
                for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
                    ViewGroup tile = (ViewGroup) ((ViewGroup) child).getChildAt(j);
                    row.add(tile.getTag().toString());
                    tiles.put(tile.getTag().toString(), tile);
                }
                // A row is written as List.toString, e.g. "[c2028, c2029]", the form the expected
                // layout uses.
                layout.add(row.toString());
            }
        }
        return tiles;
    }

    /**
     * Clicks the tile and reads the recorded intent. The regex strips everything up to the last
     * dot of the short class name, so the result is e.g. "CongressDetailActivity c2026".
     */
    private static String opened(Activity screen, View tile) {
        tile.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + intent.getStringExtra("congressId");
    }

    private static int star(View tile) {
        // The star is the view with id congressesSectionTitle inside a tile; the resource id its
        // background was created from tells empty from filled.
        return shadowOf(tile.findViewById(R.id.congressesSectionTitle).getBackground()).getCreatedFromResId();
    }

    @Test
    public void listShowsTheFourSectionsTwoTilesARowAndATileOpensDetailOrShortDescription() throws Exception {
        // three more future congresses (copies of c2027, a year apart); the first shows only hot topics
        JSONObject list = new JSONObject(AppTestSupport.readList());
        JSONArray congresses = list.getJSONArray("congresses");
        JSONObject c2027 = congresses.getJSONObject(2);
        // For k = 1..3 the copies get the ids c2028, c2029 and c2030, their own icon names and an
        // empty sessions array; showHotTopic is true only for k = 1.
        for (int k = 1; k <= 3; k++) {
            String id = "c" + (2027 + k);
            JSONObject copy = new JSONObject(c2027.toString()).put("_id", id).put("icon", "icon_" + id + ".png")
                    .put("sessions", new JSONArray()).put("showHotTopic", k == 1);
            for (String date : new String[] {"dateStart", "dateEnd"}) {
                String value = c2027.getString(date);
                // Each date keeps its first six characters, and the rest is parsed as an integer
                // and raised by k, so copy k is k steps later in that part of the date.
                copy.put(date, value.substring(0, 6) + (Integer.parseInt(value.substring(6)) + k));
            }
            congresses.put(copy);
            // Each added congress gets a copy of c2027's served icon, so its tile has a
            // background; the path is kept for deletion after the test.
            Path icon = AppTestSupport.serverData().resolve("http/files/" + id + "/icon/index");
            Files.createDirectories(icon.getParent());
            Files.copy(AppTestSupport.serverData().resolve("http/files/c2027/icon/index"), icon);
            addedIcons.add(icon);
        }
        // Written before the app launches and syncs, so the list screen sees the three extra
        // congresses.
        AppTestSupport.writeList(list.toString());

        CongressesActivity screen = openCongresses(AppTestSupport.launchSynced().get());
        List<String> layout = new ArrayList<>();
        Map<String, ViewGroup> tiles = tiles(screen, layout);
        // Expected: c2026 current, c2027 upcoming, c2028 to c2030 future split into rows of two
        // and one, and c2025 previous.
        assertEquals(List.of(screen.getString(R.string.congresses_section_current), "[c2026]",
                screen.getString(R.string.congresses_section_upcoming), "[c2027]",
                screen.getString(R.string.congresses_section_future), "[c2028, c2029]", "[c2030]",
                screen.getString(R.string.congresses_section_previous), "[c2025]"), layout);
        // Every tile, the added ones included, must have its icon set as its background.
        for (ViewGroup tile : tiles.values()) {
            assertNotNull("icon of " + tile.getTag(), tile.getBackground());
        }
        // The current c2026 and the future c2028 open the detail screen, while the upcoming c2027
        // opens the short description.
        assertEquals("CongressDetailActivity c2026", opened(screen, tiles.get("c2026")));
        assertEquals("CongressDetailActivity c2028", opened(screen, tiles.get("c2028")));
        assertEquals("CongressShortDescriptionActivity c2027", opened(screen, tiles.get("c2027")));
        assertTrue(AppTestSupport.hits().contains("&cd=congress_list_screen"));
    }

    @Test
    public void starAsksToLogInElseTogglesTheBookmarkKeptInTheDatabase() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        CongressesActivity screen = openCongresses(home);
        // Not logged in yet: a tap must show the bookmark error dialog, store nothing, and leave
        // the star empty.
        View star = tiles(screen, new ArrayList<>()).get("c2026").findViewById(R.id.congressesSectionTitle);
        star.performClick();
        AppTestSupport.waitFor("the dialog", () -> AppTestSupport.latestDialog() != null && AppTestSupport.latestDialog().isShowing());
        assertEquals(screen.getString(R.string.error_bookmark),
                AppTestSupport.message(AppTestSupport.latestDialog()));
        assertTrue(new DatabaseBusiness(screen).getCongressBookmarks().isEmpty());
        assertEquals(R.drawable.bookmark_star_empty, star(star));

        // After saveLoggedIn(true) the same tap stores c2026 as bookmarked and fills the star at
        // once.
        new AppConfig().saveLoggedIn(true);
        star.performClick();
        assertEquals(Map.of("c2026", true), new DatabaseBusiness(screen).getCongressBookmarks());
        assertEquals(R.drawable.bookmark_star_filled, star(star));

        // the list opened again shows the stored bookmark; a second tap removes it
        screen = openCongresses(home);
        // The reopened list is a new activity, so its filled star for c2026 can only come from the
        // bookmark stored in the database.
        Map<String, ViewGroup> tiles = tiles(screen, new ArrayList<>());
        assertEquals(R.drawable.bookmark_star_filled, star(tiles.get("c2026")));
        assertEquals(R.drawable.bookmark_star_empty, star(tiles.get("c2025")));
        // The second tap, on the reopened tile, removes the stored bookmark and empties the star
        // again.
        tiles.get("c2026").findViewById(R.id.congressesSectionTitle).performClick();
        assertTrue(new DatabaseBusiness(screen).getCongressBookmarks().isEmpty());
        assertEquals(R.drawable.bookmark_star_empty, star(tiles.get("c2026")));
    }
}
