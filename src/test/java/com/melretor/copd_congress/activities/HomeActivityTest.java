/*
 * Robolectric tests for the app's launcher screen. They launch it through AppTestSupport, click
 * views or menu items, and pop each started intent from the activity's shadow to compare the
 * opened classes with expected lists in order. They also check the exit dialog, the migration
 * flags in the default shared preferences and the screen views in AppTestSupport.hits(). Each
 * click that starts a screen is followed by exactly one getNextStartedActivity read, so every read
 * belongs to the click just made.
 */
package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The start, the exit, the toolbar menu, and screen views reaching the tracker. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Depth-first walk that adds every visible view with a click listener, a parent before its
     * children and children in index order, so the list follows the layout's order. Visibility
     * only decides whether a view is added: the children of a hidden group are still visited.
     */
    private static void clickables(View view, List<View> found) {
        if (view.hasOnClickListeners() && view.getVisibility() == View.VISIBLE) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickables(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void launcherOpensHomeWithATilePerAreaAndRunsTheMigrationsOnce() throws Exception {
        Activity home = AppTestSupport.launch().get();
        assertTrue(home instanceof HomeActivity);
        AppTestSupport.ready(home);

        List<View> tiles = new ArrayList<>();
        // Starting at the content root collects only views inside the activity's set content view.
        clickables(home.findViewById(android.R.id.content), tiles);
        List<Class<?>> opened = new ArrayList<>();
        for (View tile : tiles) {
            tile.performClick();
            // Each tile must start one activity. The intent is popped from the shadow's queue and
            // its class name is loaded so the list can be compared with class literals. A tile
            // that started nothing gives a null intent, and this chain then fails with a
            // NullPointerException.
            opened.add(getClass().getClassLoader().loadClass(shadowOf(home).getNextStartedActivity().getComponent().getClassName()));
        }
        // List equality checks both the count of tiles (eight) and their layout order.
        assertEquals(List.of(CongressesActivity.class, WebinarExpandableActivity.class, ELearningExpandableActivity.class,
                ReportExpandableActivity.class, HotTopicsExandableActivity.class, NewsflashActivity.class,
                DownloadsActivity.class, BookmarksActivity.class), opened);
        for (View tile : tiles) {
            // The cast requires every clickable tile to be a TextView with non-empty text.
            assertFalse(((TextView) tile).getText().toString().isEmpty());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
        // Both reads default to false, so only a stored true passes.
        assertTrue(preferences.getBoolean("1_5Migration", false));
        assertTrue(preferences.getBoolean("1_6Migration", false));
        // The home screen's view must be among the recorded tracker hits.
        assertTrue(AppTestSupport.hits().contains("&cd=home_screen"));
    }

    @Test
    public void backShowsTheExitDialogAndCancelKeepsTheApp() throws Exception {
        Activity home = AppTestSupport.launch().get();
        // Back does not finish at once; it must show the exit dialog asking for confirmation.
        home.onBackPressed();
        android.support.v7.app.AlertDialog dialog = AppTestSupport.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.exitdialog_message),
                AppTestSupport.message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits for the dismissal to be processed before checking that the activity is not
        // finishing.
        AppTestSupport.waitFor("the dialog to close", () -> !dialog.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void toolbarMenuOpensTheScreensNoCodeOpens() throws Exception {
        Activity home = AppTestSupport.launch().get();
        ShadowActivity screen = shadowOf(home);
        // A LinkedHashMap keeps insertion order, so items are clicked in this order and each
        // started intent is read right after its own click.
        Map<Integer, Class<?>> entries = new LinkedHashMap<>();
        entries.put(R.id.menuLogin, LoginActivity.class);
        entries.put(R.id.menuRegistration, RegistrationActivity.class);
        entries.put(R.id.menuSettings, SettingsActivity.class);
        entries.put(R.id.menuItinerary, MyItineraryActivity.class);
        entries.put(R.id.menuMyCongresses, CongressMyItineraryActivity.class);
        entries.put(R.id.menuImprint, ImprintActivity.class);
        for (Map.Entry<Integer, Class<?>> entry : entries.entrySet()) {
            // clickMenuItem returns whether the menu item was handled, so an id the menu does not
            // handle fails here.
            assertTrue(screen.clickMenuItem(entry.getKey()));
            Class<? extends Activity> opened = getClass().getClassLoader()
                    .loadClass(screen.getNextStartedActivity().getComponent().getClassName()).asSubclass(Activity.class);
            assertEquals(entry.getValue(), opened);
            // each screen opens with its views and resources
            AppTestSupport.open(opened, new android.content.Intent());
        }
        // openProfileOnResume is static state on SettingsActivity. It is false before the Profile
        // item and true after, so the Profile item opens Settings and sets the flag instead of
        // starting a screen of its own.
        assertFalse(SettingsActivity.openProfileOnResume);
        assertTrue(screen.clickMenuItem(R.id.menuProfile));
        assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        assertTrue(SettingsActivity.openProfileOnResume);
        // The imprint screen opened in the loop above has recorded its own screen view.
        assertTrue(AppTestSupport.hits().contains("&cd=imprint_screen"));
    }
}
