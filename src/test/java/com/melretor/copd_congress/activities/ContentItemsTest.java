/*
 * Drives the content list screens of a synced app (reports, hot topics, newsflash, webinars,
 * e-learnings, downloads, bookmarks) through their row buttons. It checks the files on disk, the
 * database flags, the started intents and the tracker hits that result. Row finds a list row by
 * its title through the list adapter and reaches its buttons by resource names built from a
 * per-kind prefix. follow runs a navigation method and opens the screen it started. Rows are
 * rebound from the adapter on every access, so each check sees the data as it stands after the
 * last click.
 */
package com.melretor.copd_congress.activities;

import static com.melretor.copd_congress.AppTestSupport.message;
import static com.melretor.copd_congress.AppTestSupport.ready;
import static com.melretor.copd_congress.activities.HomeActivitySyncTest.local;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.storage.DownloadItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content items' row actions (download, show, share, bookmark, delete), downloads,
 * bookmarks, delete all offline data, and the branches they rest on (show while online,
 * failed downloads, Cancel in the delete dialog, item events).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentItemsTest {
    /**
     * View-name prefixes for each item kind's row layout: a row's title view is prefix + "Title"
     * and its buttons are prefix + name + "Button".
     */
    private static final String REPORT = "reportsListReportItem";
    private static final String HOT_TOPIC = "hotTopicsListHotTopicItem";
    private static final String NEWSFLASH = "newsflashListReportItem";
    private static final String WEBINAR = "webinarsListReportItem";
    private static final String ELEARNING = "elearningsListReportItem";

    /**
     * Home screen after the initial sync, set before each test; most screens are reached through
     * its navigation methods.
     */
    private HomeActivity home;

    @Before
    public void launchAndSync() throws Exception {
        home = (HomeActivity) AppTestSupport.launchSynced().get();
    }

    // ---------------------------------------------------------------- helpers

    /** One row of a list screen, found by its title; its buttons are named prefix + name + "Button". */
    private static final class Row {
        /**
         * The screen, list id and prefix fix where the row is looked up, and the title picks it
         * out; only the title is kept, not a view, so the row is found again on each use.
         */
        final Activity screen;
        final int listId;
        final String prefix;
        final String title;

        Row(Activity screen, int listId, String prefix, String title) {
            this.screen = screen;
            this.listId = listId;
            this.prefix = prefix;
            this.title = title;
            // Looking the row up here makes the test fail at once with an AssertionError if no row
            // has this title.
            view();
        }

        /** The row as the list's adapter binds it now. */
        View view() {
            // Rows are rebuilt from the adapter on each call, never cached, so visibility and
            // images reflect the adapter's current data.
            View list = screen.findViewById(listId);
            for (View row : rows(list)) {
                if (text(row, "Title").equals(title)) {
                    return row;
                }
            }
            throw new AssertionError("no row " + title + " in " + screen.getClass().getSimpleName());
        }

        String text(View row, String name) {
            TextView text = row.findViewById(id(prefix + name));
            // A missing TextView counts as empty text, so rows of another kind, which lack prefix
            // + "Title", never match a title.
            return text == null ? "" : text.getText().toString();
        }

        View button(String name) {
            return view().findViewById(id(prefix + name + "Button"));
        }

        void click(String name) {
            button(name).performClick();
        }

        boolean offline() {
            // Offline means Delete is visible; Download must then be hidden and the other way
            // round, and the assert fails if both or neither show.
            boolean offline = button("Delete").getVisibility() == View.VISIBLE;
            assertEquals(offline, button("Download").getVisibility() != View.VISIBLE);
            return offline;
        }

        int bookmarkImage() {
            // The resource id the bookmark button's image was created from, compared with the on
            // and off drawables.
            return shadowOf(((ImageButton) button("Bookmark")).getDrawable()).getCreatedFromResId();
        }

        int id(String name) {
            return ContentItemsTest.id(screen, name);
        }
    }

    private static int id(Activity screen, String name) {
        // Ids are looked up by name at run time because the names are built from prefixes;
        // getIdentifier gives 0 for an unknown name.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    /** Every row of a flat list, or every child row of an expandable list. */
    private static List<View> rows(View list) {
        List<View> rows = new ArrayList<>();
        // For expandable lists, every child of every group is bound with getChildView and no view
        // to reuse; group headers are left out.
        if (list instanceof ExpandableListView) {
            ExpandableListAdapter adapter = ((ExpandableListView) list).getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    rows.add(adapter.getChildView(g, c, false, null, (ViewGroup) list));
                }
            }
        } else {
            // For flat lists, every adapter position is bound through getView with a null convert
            // view, whether or not it is on screen.
            ListView flat = (ListView) list;
            for (int i = 0; i < flat.getAdapter().getCount(); i++) {
                rows.add(flat.getAdapter().getView(i, null, flat));
            }
        }
        return rows;
    }

    /** The group headers of an expandable list with their children's titles. */
    private static String groups(Activity screen, int listId, String prefix) {
        ExpandableListView list = screen.findViewById(listId);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder groups = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group becomes its header text and ':', then a space and a title per child, then
            // a newline, e.g. "Inhaled therapy: Triple therapy\n".
            groups.append(((TextView) adapter.getGroupView(g, false, null, list).findViewById(R.id.headerLabel)).getText()).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                groups.append(' ').append(((TextView) row.findViewById(id(screen, prefix + "Title"))).getText());
            }
            groups.append('\n');
        }
        return groups.toString();
    }

    /** Runs a navigation method of a screen and opens the screen it starts, once its list is loaded. */
    private static <T extends Activity> T follow(Activity from, Runnable navigation, Class<T> screen) {
        // The navigation method only records a started intent; the assert checks it targets the
        // expected class before the screen is opened and made ready.
        navigation.run();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return ready(AppTestSupport.open(screen, intent));
    }

    private static CongressDetailActivity congress(String congressId) {
        // Opens a congress detail screen directly with the congressId extra, without going through
        // Home.
        return AppTestSupport.open(CongressDetailActivity.class, new Intent().putExtra("congressId", congressId));
    }

    private static File temp(String name) {
        // A file in the temp folder under the app's external files dir, named by the
        // TMPFOLDER_NAME config value; showing a PDF that is not downloaded writes there.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(new AppConfig().getConfigString("TMPFOLDER_NAME")), name);
    }

    private static byte[] served(String path) throws Exception {
        // The bytes the test server serves for a path, read from the served data folder, used to
        // compare downloaded files byte for byte.
        return Files.readAllBytes(AppTestSupport.serverData().resolve("http/" + path));
    }

    /** The item as the database holds it now. */
    private static JSONObject stored(Function<DatabaseBusiness, List<JSONObject>> query, String id) throws Exception {
        // A fresh DatabaseBusiness per call, closed in finally even when the query throws; null if
        // no item has the id.
        DatabaseBusiness database = new DatabaseBusiness(RuntimeEnvironment.getApplication());
        try {
            for (JSONObject item : query.apply(database)) {
                if (item.getString("_id").equals(id)) {
                    return item;
                }
            }
            return null;
        } finally {
            database.close();
        }
    }

    private static boolean event(String category, String action) {
        // True if any tracker hit carries this category under &ec and this action under &ea.
        for (Map<String, String> hit : AppTestSupport.tracker().getHits()) {
            if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) {
                return true;
            }
        }
        return false;
    }

    /** The screen names of the screen views the tracker has recorded. */
    private static List<String> screens() {
        List<String> screens = new ArrayList<>();
        for (Map<String, String> hit : AppTestSupport.tracker().getHits()) {
            // Only screenview hits count; their &cd value is collected in recording order,
            // duplicates included.
            if ("screenview".equals(hit.get("&t"))) {
                screens.add(hit.get("&cd"));
            }
        }
        return screens;
    }

    /** Download: the success dialog (closed with OK), then the row shows the item offline. */
    private static void download(Row row, int successMessage) {
        // Precondition: the row starts online, with Download shown and Delete hidden.
        assertFalse(row.offline());
        row.click("Download");
        // The download runs asynchronously, so the success dialog is polled for instead of read at
        // once.
        AppTestSupport.waitFor("the download of " + row.title, () -> AppTestSupport.latestDialog() != null && AppTestSupport.latestDialog().isShowing());
        android.support.v7.app.AlertDialog dialog = AppTestSupport.latestDialog();
        assertEquals(row.screen.getString(successMessage), message(dialog));
        // OK closes the dialog; the row is checked as offline only after it has closed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("the dialog to close", () -> !dialog.isShowing());
        assertTrue(row.offline());
    }

    private static Intent show(Row row) {
        row.click("Show");
        // The started intent is taken from Robolectric's record; it is null if Show started
        // nothing.
        return shadowOf(row.screen).getNextStartedActivity();
    }

    /** Share opens a plain-text chooser whose text holds the item's link. */
    private static void share(Row row, String link) {
        row.click("Share");
        // Share starts a chooser that wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(row.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(row.title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text must end with a newline plus the link; the actual text is the failure message,
        // so a mismatch shows what was sent.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
    }

    /** Bookmark on, then off again: the row's image and the database follow. */
    private static void bookmark(Row row, Function<DatabaseBusiness, List<JSONObject>> query, String id) throws Exception {
        // Starts unbookmarked; each click flips both the button image and the stored isBookmarked
        // flag, and the item ends unbookmarked as it began.
        assertEquals(R.drawable.reports_bookmarkbutton, row.bookmarkImage());
        row.click("Bookmark");
        assertEquals(R.drawable.reports_bookmarkbutton_on, row.bookmarkImage());
        assertTrue(stored(query, id).getBoolean("isBookmarked"));
        row.click("Bookmark");
        assertEquals(R.drawable.reports_bookmarkbutton, row.bookmarkImage());
        assertFalse(stored(query, id).getBoolean("isBookmarked"));
    }

    /** Delete asks first; the given button answers. */
    private static void delete(Row row, int deleteMessage, int button) {
        row.click("Delete");
        // The confirmation dialog opens synchronously, so it is read right after the click without
        // polling.
        android.support.v7.app.AlertDialog dialog = AppTestSupport.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(row.screen.getString(deleteMessage), message(dialog));
        // BUTTON_POSITIVE confirms the deletion and BUTTON_NEGATIVE cancels it; the helper returns
        // only after the dialog has closed.
        dialog.getButton(button).performClick();
        AppTestSupport.waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    private static void assertView(Intent intent, File file, String type) {
        // An ACTION_VIEW intent must carry the local file's Uri and the given MIME type.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals(type, intent.getType());
    }

    // ---------------------------------------------------------------- row actions

    @Test
    public void reportRowDownloadsShowsSharesBookmarksAndDeletes() throws Exception {
        // Reports are reached per congress: the detail screen of c2026, then its report list.
        CongressDetailActivity detail = congress("c2026");
        ReportActivity screen = follow(detail, () -> detail.gotoReport(null), ReportActivity.class);
        Row row = new Row(screen, R.id.reportsListContentHolder, REPORT, "Day 1 report");
        Function<DatabaseBusiness, List<JSONObject>> reports = db -> db.getReports("c2026");

        // After the download, the PDF is stored locally as report_<id>.pdf, and its bytes must
        // equal what the server serves for that report.
        download(row, R.string.report_download_success_message);
        File pdf = local("report_r2026-1.pdf");
        assertArrayEquals(served("files/c2026/report/r2026-1/pdf/index"), Files.readAllBytes(pdf.toPath()));
        assertTrue(stored(reports, "r2026-1").getBoolean("isOffline"));
        // the item event reaches the tracker
        assertTrue(event("download_congress_report", "Day 1 report - Opening plenary and guideline news"));

        // Show on a downloaded report opens the local PDF with a view intent.
        assertView(show(row), pdf, "application/pdf");
        share(row, new AppConfig().getConfigString("FILES_URL") + "c2026/report/r2026-1/pdf/");
        assertTrue(event("share_congress_report", "Day 1 report - Opening plenary and guideline news"));
        bookmark(row, reports, "r2026-1");

        // Cancel leaves the file, the row and the isOffline flag as they were; only the positive
        // answer below removes them.
        delete(row, R.string.report_delete_message, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pdf.isFile());
        assertTrue(row.offline());
        assertTrue(stored(reports, "r2026-1").getBoolean("isOffline"));

        delete(row, R.string.report_delete_message, DialogInterface.BUTTON_POSITIVE);
        assertFalse(pdf.exists());
        assertFalse(row.offline());
        assertFalse(stored(reports, "r2026-1").getBoolean("isOffline"));
    }

    @Test
    public void hotTopicsGroupedByCategoryAndTheirRowActions() throws Exception {
        // This list is reached from Home and groups hot topics by category.
        HotTopicsExandableActivity screen = follow(home, () -> home.gotoHotTopics(null), HotTopicsExandableActivity.class);
        String groups = groups(screen, R.id.hotTopicsListContentHolder, HOT_TOPIC);
        // The two children of Exacerbations may come in either order; Inhaled therapy has exactly
        // Triple therapy.
        assertTrue(groups, groups.matches("Exacerbations:( Early exacerbation signs| Exacerbation prevention){2}\nInhaled therapy: Triple therapy\n"));
        Row row = new Row(screen, R.id.hotTopicsListContentHolder, HOT_TOPIC, "Triple therapy");
        // getHotTopics takes no congress id, so the item is searched among all stored hot topics.
        Function<DatabaseBusiness, List<JSONObject>> hotTopics = DatabaseBusiness::getHotTopics;

        download(row, R.string.hottopic_download_success_message);
        File pdf = local("hottopic_h2026-2.pdf");
        assertArrayEquals(served("files/c2026/hottopic/h2026-2/pdf/index"), Files.readAllBytes(pdf.toPath()));
        assertTrue(stored(hotTopics, "h2026-2").getBoolean("isOffline"));
        assertTrue(event("download_hot_topic", "Triple therapy - Who benefits"));
        // The expandable list screen must have recorded its screen view.
        assertTrue(screens().contains("hottopic_expandable_list_screen"));

        assertView(show(row), pdf, "application/pdf");
        share(row, new AppConfig().getConfigString("FILES_URL") + "c2026/hottopic/h2026-2/pdf/");
        bookmark(row, hotTopics, "h2026-2");

        delete(row, R.string.hottopic_delete_message, DialogInterface.BUTTON_POSITIVE);
        assertFalse(pdf.exists());
        assertFalse(row.offline());
        assertFalse(stored(hotTopics, "h2026-2").getBoolean("isOffline"));
    }

    @Test
    public void newsflashRowDownloadsPlaysTheLocalVideoSharesBookmarksAndDeletes() throws Exception {
        NewsflashActivity screen = follow(home, () -> home.gotoNewsflash(null), NewsflashActivity.class);
        Row row = new Row(screen, R.id.newsflashListContentHolder, NEWSFLASH, "Workshop day");
        // Built only for its lookup in the constructor: it fails unless a row titled "Day 1
        // highlights" is also in the list.
        new Row(screen, R.id.newsflashListContentHolder, NEWSFLASH, "Day 1 highlights");
        Function<DatabaseBusiness, List<JSONObject>> newsflash = DatabaseBusiness::getNewsflash;

        download(row, R.string.newsflash_download_success_message);
        File video = local("newsflash_n2026-2.mp4");
        // Newsflash videos are served from the video folder and stored locally as
        // newsflash_<id>.mp4.
        assertArrayEquals(served("video/newsflash_n2026-2.mp4"), Files.readAllBytes(video.toPath()));
        assertTrue(stored(newsflash, "n2026-2").getBoolean("isOffline"));

        // Once downloaded, the row's Show opens the local file as video/mp4, not the stream.
        assertView(show(row), video, "video/mp4");
        // The shared link is the stream address, not the address the file was downloaded from.
        share(row, "http://localhost:18080/stream/newsflash_n2026-2.mp4");
        bookmark(row, newsflash, "n2026-2");

        delete(row, R.string.newsflash_delete_message, DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        assertFalse(row.offline());
        assertFalse(stored(newsflash, "n2026-2").getBoolean("isOffline"));
    }

    @Test
    public void webinarRowDownloadsVideoAndSlidesShowsTheOfflinePageSharesBookmarksAndDeletes() throws Exception {
        CongressDetailActivity detail = congress("c2026");
        WebinarsActivity screen = follow(detail, () -> detail.gotoWebinar(null), WebinarsActivity.class);
        Row row = new Row(screen, R.id.webinarsListContentHolder, WEBINAR, "Inhaler technique");
        Function<DatabaseBusiness, List<JSONObject>> webinars = db -> db.getWebinars("c2026");

        // A webinar download fetches the video plus slide images, thumbnails and subtitles, stored
        // under download/ by folder, webcast id, slide and language.
        download(row, R.string.webinar_download_success_message);
        File video = local("webinar_w2026-1.mp4");
        assertArrayEquals(served("video/webinar_w2026-1.mp4"), Files.readAllBytes(video.toPath()));
        for (String file : new String[] {"slideorigin/wc2026a/wc2026a-s1/en/wc2026a-s1_en.png", "slideorigin/wc2026a/wc2026a-s2/de/wc2026a-s2_de.png",
                "slidethumb/wc2026a/wc2026a-s2/en/wc2026a-s2_en_thumb.png", "srt/wc2026a/de/wc2026a_de.srt"}) {
            assertTrue(file, local("download/" + file).isFile());
        }
        // The stored webinar keeps the webcast data under webinarJsonData, whose _id is the
        // webcast id wc2026a.
        JSONObject stored = stored(webinars, "w2026-1");
        assertTrue(stored.getBoolean("isOffline"));
        assertEquals("wc2026a", stored.getJSONObject("webinarJsonData").getString("_id"));

        // For webinars, Show opens WebinarDetailActivity instead of a player.
        Intent detailIntent = show(row);
        assertEquals(WebinarDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        WebinarDetailActivity page = AppTestSupport.open(WebinarDetailActivity.class, detailIntent);
        String html = shadowOf((WebView) page.findViewById(R.id.webinarWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("file://" + video.getAbsolutePath()));
        // Captures the file path in the src of every chapter image; each must be an existing file,
        // and exactly two must occur.
        Matcher images = Pattern.compile("class=\"chapterimage\" id=\"image_\\d+\" src=\"file://([^\"]+)\"").matcher(html);
        int count = 0;
        while (images.find()) {
            assertTrue(images.group(1), new File(images.group(1)).isFile());
            count++;
        }
        assertEquals(2, count);
        assertTrue(screens().containsAll(List.of("webinar_list_screen", "webinar_detail_screen")));

        share(row, "http://localhost:18080/webcast/wc2026a/");
        bookmark(row, webinars, "w2026-1");

        // Delete removes the video and the webcast's folder in each of slideorigin, slidethumb and
        // srt.
        delete(row, R.string.webinar_delete_message, DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        for (String folder : new String[] {"slideorigin", "slidethumb", "srt"}) {
            assertFalse(folder, local("download/" + folder + "/wc2026a").exists());
        }
        assertFalse(row.offline());
        assertFalse(stored(webinars, "w2026-1").getBoolean("isOffline"));
    }

    @Test
    public void eLearningsGroupedByCategoryAndTheirRowActions() throws Exception {
        ELearningExpandableActivity screen = follow(home, () -> home.gotoELearning(null), ELearningExpandableActivity.class);
        // Two groups, one child each: the expected text must match the whole list exactly.
        assertEquals("COPD basics: Spirometry in five steps\nClinical practice: Managing an exacerbation\n",
                groups(screen, R.id.elearningListContentHolder, ELEARNING));
        Row row = new Row(screen, R.id.elearningListContentHolder, ELEARNING, "Spirometry in five steps");
        Function<DatabaseBusiness, List<JSONObject>> elearnings = DatabaseBusiness::getElearning;

        // The e-learning download ends as the unpacked folder elearning_e1 with an index.html; the
        // zip no longer exists afterwards.
        download(row, R.string.elearning_download_success_message);
        File index = local("elearning_e1/index.html");
        assertTrue(index.isFile());
        assertFalse(local("elearning_e1.zip").exists());
        assertTrue(stored(elearnings, "e1").getBoolean("isOffline"));

        Intent detailIntent = show(row);
        assertEquals(ELearningDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ELearningDetailActivity page = AppTestSupport.open(ELearningDetailActivity.class, detailIntent);
        assertEquals("file://" + index.getAbsolutePath(), shadowOf((WebView) page.findViewById(R.id.elearningWebView)).getLastLoadedUrl());
        assertTrue(index.isFile());
        assertTrue(screens().containsAll(List.of("elearning_expandable_list_screen", "elearning_detail_screen")));

        // The shared link is the ELEARNING_URL config value plus the item id and a slash.
        share(row, new AppConfig().getConfigString("ELEARNING_URL") + "e1/");
        bookmark(row, elearnings, "e1");

        delete(row, R.string.elearning_delete_message, DialogInterface.BUTTON_POSITIVE);
        assertFalse(local("elearning_e1").exists());
        assertFalse(row.offline());
        assertFalse(stored(elearnings, "e1").getBoolean("isOffline"));
    }

    /** A congress's list screen keeps its rows when the same screen opens for another congress. */
    private static void keepsItsRows(Class<? extends Activity> screen, Consumer<CongressDetailActivity> open, int listId, String prefix, String... titles) {
        // Opens the list for c2026, then the same kind of list for c2025, and reads the first
        // screen again: its rows must still be exactly the c2026 titles given, in order.
        CongressDetailActivity detail = congress("c2026");
        CongressDetailActivity past = congress("c2025");
        Activity first = follow(detail, () -> open.accept(detail), screen);
        follow(past, () -> open.accept(past), screen);
        assertEquals(List.of(titles), titles(first, listId, prefix));
    }

    @Test
    public void aCongressListKeepsItsRowsWhenTheSameListOpensForAnotherCongress() {
        // Each call checks one kind; HotTopicActivity is the per-congress hot topic list, unlike
        // the Home-wide expandable one.
        keepsItsRows(ReportActivity.class, d -> d.gotoReport(null), R.id.reportsListContentHolder, REPORT, "Day 1 report", "Day 2 report");
        keepsItsRows(HotTopicActivity.class, d -> d.gotoHotTopic(null), R.id.hotTopicListContentHolder, HOT_TOPIC, "Exacerbation prevention", "Triple therapy");
        keepsItsRows(NewsflashActivity.class, d -> d.gotoNewsflash(null), R.id.newsflashListContentHolder, NEWSFLASH, "Opening day", "Workshop day");
        keepsItsRows(WebinarsActivity.class, d -> d.gotoWebinar(null), R.id.webinarsListContentHolder, WEBINAR, "Inhaler technique");
    }

    // ---------------------------------------------------------------- downloads, bookmarks, delete all

    private static List<String> titles(Activity screen, int listId, String... prefixes) {
        // Each row is tried with every prefix, so a list mixing kinds yields each row's title
        // through whichever prefix's Title view it has.
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen.findViewById(listId))) {
            for (String prefix : prefixes) {
                View title = row.findViewById(id(screen, prefix + "Title"));
                if (title != null) {
                    titles.add(((TextView) title).getText().toString());
                }
            }
        }
        return titles;
    }

    @Test
    public void downloadsListsTheOfflineItemsOfAllKindsBySortNumberAndActsOnThem() throws Exception {
        CongressDetailActivity detail = congress("c2026");
        // Three kinds are downloaded from three different screens: a congress's hot topic list,
        // the e-learning list and Home's grouped report list.
        HotTopicActivity hotTopics = follow(detail, () -> detail.gotoHotTopic(null), HotTopicActivity.class);
        download(new Row(hotTopics, R.id.hotTopicListContentHolder, HOT_TOPIC, "Triple therapy"), R.string.hottopic_download_success_message);
        ELearningActivity elearnings = AppTestSupport.open(ELearningActivity.class, new Intent());
        // ELearningActivity is opened with an empty intent, then ready waits for its list before
        // the row is looked up.
        ready(elearnings);
        download(new Row(elearnings, R.id.elearningsListContentHolder, ELEARNING, "Spirometry in five steps"), R.string.elearning_download_success_message);
        ReportExpandableActivity reports = follow(home, () -> home.gotoReports(null), ReportExpandableActivity.class);
        // newest congress first
        assertEquals("Winter COPD Summit 2026: Day 1 report Day 2 report\nRespiratory Autumn Congress 2025: Congress summary 2025\n",
                groups(reports, R.id.reportsListContentHolder, REPORT));
        download(new Row(reports, R.id.reportsListContentHolder, REPORT, "Day 2 report"), R.string.report_download_success_message);

        DownloadsActivity downloads = follow(home, () -> home.gotoDownloads(null), DownloadsActivity.class);
        // sortNumber 1, then the two with sortNumber 2
        assertEquals(List.of("Spirometry in five steps", "Triple therapy", "Day 2 report"),
                titles(downloads, R.id.downloadsListContentHolder, ELEARNING, HOT_TOPIC, REPORT));

        // On the downloads screen, a hot topic row is found by its own kind's prefix, and its
        // Delete acts as on the hot topic list.
        Row row = new Row(downloads, R.id.downloadsListContentHolder, HOT_TOPIC, "Triple therapy");
        assertTrue(row.offline());
        delete(row, R.string.hottopic_delete_message, DialogInterface.BUTTON_POSITIVE);
        assertFalse(local("hottopic_h2026-2.pdf").exists());
        assertFalse(row.offline());
        assertFalse(stored(DatabaseBusiness::getHotTopics, "h2026-2").getBoolean("isOffline"));
        // Deleting one item leaves the other downloads, such as the Day 2 report file, in place.
        assertTrue(local("report_r2026-2.pdf").isFile());
        assertTrue(screens().containsAll(List.of("hottopic_list_screen", "elearning_list_screen", "report_expandable_list_screen", "downloads_list_screen")));
    }

    @Test
    public void bookmarksListsTheBookmarkedItemsOfAllKindsAndActsOnThem() throws Exception {
        WebinarExpandableActivity webinars = follow(home, () -> home.gotoWebinars(null), WebinarExpandableActivity.class);
        assertEquals("Winter COPD Summit 2026: Inhaler technique\nRespiratory Autumn Congress 2025: Pulmonary rehabilitation\n",
                groups(webinars, R.id.webinarsListContentHolder, WEBINAR));
        // One item is bookmarked from each of three screens: the Home webinar list, a congress's
        // newsflash list and a past congress's report list.
        new Row(webinars, R.id.webinarsListContentHolder, WEBINAR, "Inhaler technique").click("Bookmark");
        CongressDetailActivity detail = congress("c2026");
        NewsflashActivity newsflash = follow(detail, () -> detail.gotoNewsflash(null), NewsflashActivity.class);
        assertEquals(List.of("Opening day", "Workshop day"), titles(newsflash, R.id.newsflashListContentHolder, NEWSFLASH));
        new Row(newsflash, R.id.newsflashListContentHolder, NEWSFLASH, "Workshop day").click("Bookmark");
        CongressDetailActivity past = congress("c2025");
        ReportActivity reports = follow(past, () -> past.gotoReport(null), ReportActivity.class);
        new Row(reports, R.id.reportsListContentHolder, REPORT, "Congress summary 2025").click("Bookmark");

        BookmarksActivity bookmarks = follow(home, () -> home.gotoBookmarks(null), BookmarksActivity.class);
        // The bookmarks screen lists all three kinds together, in the order given.
        assertEquals(List.of("Congress summary 2025", "Inhaler technique", "Workshop day"),
                titles(bookmarks, R.id.bookmarksListContentHolder, REPORT, WEBINAR, NEWSFLASH));

        Row row = new Row(bookmarks, R.id.bookmarksListContentHolder, NEWSFLASH, "Workshop day");
        // The bookmarks screen shows the row's bookmark as on, and its Download works as on the
        // newsflash list.
        assertEquals(R.drawable.reports_bookmarkbutton_on, row.bookmarkImage());
        download(row, R.string.newsflash_download_success_message);
        assertTrue(local("newsflash_n2026-2.mp4").isFile());
        assertTrue(stored(DatabaseBusiness::getNewsflash, "n2026-2").getBoolean("isOffline"));
        assertTrue(screens().containsAll(List.of("webinar_expandable_list_screen", "newsflash_list_screen", "congress_report_list_screen", "bookmarks_list_screen")));
    }

    @Test
    public void bookmarksAndDownloadsDrawEveryRowInItsKindsLayoutWhileScrolling() throws Exception {
        // Direct SQL marks every row of all five tables as bookmarked and offline, so both lists
        // hold every item of every kind.
        DatabaseBusiness database = new DatabaseBusiness(home);
        for (String table : new String[] {"t_congress_reports", "t_hottopics", "t_newsflash", "t_webinars", "t_elearning"}) {
            database.getWritableDatabase().execSQL("UPDATE " + table + " SET isBookmarked = 1, isOffline = 1");
        }
        database.close();
        // The item type picks the prefix of the layout its row must be drawn in.
        Map<DownloadItem.DownloadItemType, String> prefixes = Map.of(DownloadItem.DownloadItemType.REPORT, REPORT,
                DownloadItem.DownloadItemType.HOTTOPIC, HOT_TOPIC, DownloadItem.DownloadItemType.NEWSFLASH, NEWSFLASH,
                DownloadItem.DownloadItemType.WEBINAR, WEBINAR, DownloadItem.DownloadItemType.ELEARNING, ELEARNING);
        List<ListView> lists = List.of(
                follow(home, () -> home.gotoBookmarks(null), BookmarksActivity.class).findViewById(R.id.bookmarksListContentHolder),
                follow(home, () -> home.gotoDownloads(null), DownloadsActivity.class).findViewById(R.id.downloadsListContentHolder));
        for (ListView list : lists) {
            // a third of its height at a time, as a user scrolls: rows leaving at the top are reused below
            while (list.getLastVisiblePosition() < list.getCount() - 1) {
                // Scrolls a third of the height at a time until the last item is visible, checking
                // the visible children after each step.
                list.scrollListBy(list.getHeight() / 3);
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Visible child i shows adapter position firstVisible + i. A reused row of
                    // another kind lacks this kind's title view, which gives null and fails
                    // against the item's title.
                    DownloadItem item = (DownloadItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                    TextView title = list.getChildAt(i).findViewById(id(home, prefixes.get(item.getType()) + "Title"));
                    assertEquals(item.getTitle(), title == null ? null : title.getText().toString());
                }
            }
        }
    }

    @Test
    public void deleteAllMakesEveryOfflineItemOnlineAgainAndDeletesItsFiles() throws Exception {
        CongressDetailActivity detail = congress("c2026");
        // One item of each of the five kinds is downloaded, so deleting everything has every kind
        // to clear.
        download(new Row(follow(detail, () -> detail.gotoReport(null), ReportActivity.class), R.id.reportsListContentHolder, REPORT, "Day 1 report"),
                R.string.report_download_success_message);
        download(new Row(follow(detail, () -> detail.gotoHotTopic(null), HotTopicActivity.class), R.id.hotTopicListContentHolder, HOT_TOPIC, "Exacerbation prevention"),
                R.string.hottopic_download_success_message);
        download(new Row(follow(detail, () -> detail.gotoNewsflash(null), NewsflashActivity.class), R.id.newsflashListContentHolder, NEWSFLASH, "Opening day"),
                R.string.newsflash_download_success_message);
        download(new Row(follow(detail, () -> detail.gotoWebinar(null), WebinarsActivity.class), R.id.webinarsListContentHolder, WEBINAR, "Inhaler technique"),
                R.string.webinar_download_success_message);
        download(new Row(follow(home, () -> home.gotoELearning(null), ELearningExpandableActivity.class), R.id.elearningListContentHolder, ELEARNING, "Managing an exacerbation"),
                R.string.elearning_download_success_message);
        // The local files expected after those downloads; the e-learning item is a folder, not a
        // single file.
        File[] files = {local("report_r2026-1.pdf"), local("hottopic_h2026-1.pdf"), local("newsflash_n2026-1.mp4"), local("webinar_w2026-1.mp4"), local("elearning_e2")};
        for (File file : files) {
            assertTrue(file.getName(), file.exists());
        }

        // Settings is reached through Home's options menu; the started intent is then opened by
        // hand.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menuSettings));
        SettingsActivity settings = AppTestSupport.open(SettingsActivity.class, shadowOf(home).getNextStartedActivity());
        // Calling the button handler with a null view shows the confirmation dialog.
        settings.settingsDeleteAll(null);
        android.support.v7.app.AlertDialog dialog = AppTestSupport.latestDialog();
        assertEquals(settings.getString(R.string.settings_delete_message), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion finishes asynchronously, so the test waits until the dialog has closed and
        // the progress bar is GONE.
        AppTestSupport.waitFor("the deletion", () -> !dialog.isShowing() && settings.findViewById(R.id.progressBarView).getVisibility() == View.GONE);

        for (File file : files) {
            assertFalse(file.getName(), file.exists());
        }
        DatabaseBusiness database = new DatabaseBusiness(settings);
        // The offline counts of all five kinds are summed and must be zero.
        assertEquals(0, database.getOfflineReports().size() + database.getOfflineHotTopics().size() + database.getOfflineNewsflash().size()
                + database.getOfflineWebinars().size() + database.getOfflineElearning().size());
        database.close();
    }

    // ---------------------------------------------------------------- branches

    @Test
    public void showWhileOnlineFetchesThePdfIntoTheTempFolderAndOpensTheOthersFromTheServer() throws Exception {
        CongressDetailActivity detail = congress("c2026");
        ReportActivity reports = follow(detail, () -> detail.gotoReport(null), ReportActivity.class);
        Row row = new Row(reports, R.id.reportsListContentHolder, REPORT, "Day 2 report");
        // Day 2 report is not downloaded: Show fetches the PDF first, so the started intent is
        // polled with peek, which does not consume it.
        row.click("Show");
        AppTestSupport.waitFor("the report to open", () -> shadowOf(reports).peekNextStartedActivity() != null);
        File pdf = temp("report_r2026-2.pdf");
        assertView(shadowOf(reports).getNextStartedActivity(), pdf, "application/pdf");
        assertArrayEquals(served("files/c2026/report/r2026-2/pdf/index"), Files.readAllBytes(pdf.toPath()));
        // The fetched PDF goes only to the temp folder; the local copy, the row and the stored
        // flag all stay online.
        assertFalse(local("report_r2026-2.pdf").exists());
        assertFalse(row.offline());
        assertFalse(stored(db -> db.getReports("c2026"), "r2026-2").getBoolean("isOffline"));

        NewsflashActivity newsflash = follow(detail, () -> detail.gotoNewsflash(null), NewsflashActivity.class);
        Intent video = show(new Row(newsflash, R.id.newsflashListContentHolder, NEWSFLASH, "Opening day"));
        // A newsflash item that is not downloaded plays straight from the stream address.
        assertEquals(Uri.parse("http://localhost:18080/stream/newsflash_n2026-1.mp4"), video.getData());
        assertEquals("video/mp4", video.getType());

        WebinarsActivity webinars = follow(detail, () -> detail.gotoWebinar(null), WebinarsActivity.class);
        WebinarDetailActivity webinar = AppTestSupport.open(WebinarDetailActivity.class,
                show(new Row(webinars, R.id.webinarsListContentHolder, WEBINAR, "Inhaler technique")));
        // A webinar that is not downloaded loads the webcast address in the detail page's WebView.
        assertEquals("http://localhost:18080/webcast/wc2026a/", shadowOf((WebView) webinar.findViewById(R.id.webinarWebView)).getLastLoadedUrl());

        ELearningActivity elearnings = AppTestSupport.open(ELearningActivity.class, new Intent());
        ready(elearnings);
        ELearningDetailActivity elearning = AppTestSupport.open(ELearningDetailActivity.class,
                show(new Row(elearnings, R.id.elearningsListContentHolder, ELEARNING, "Managing an exacerbation")));
        // An e-learning item that is not downloaded loads ELEARNING_URL plus its id and a slash.
        assertEquals(new AppConfig().getConfigString("ELEARNING_URL") + "e2/", shadowOf((WebView) elearning.findViewById(R.id.elearningWebView)).getLastLoadedUrl());
    }

    @Test
    public void theOfflineWebinarPageKeepsQuotesAndDollarSignsOfTheWebinarData() throws Exception {
        // Quotes and a dollar sign are characters that escaping or string replacement could alter;
        // the page must hold the JSON text unchanged.
        JSONObject data = new JSONObject().put("_id", "wc2026a").put("title", "Ask \"why\", save $5").put("slides", new JSONArray());
        // The page is opened directly with a webinar JSON marked offline, without any database
        // lookup.
        WebinarDetailActivity page = AppTestSupport.open(WebinarDetailActivity.class, new Intent().putExtra("webinar", new JSONObject()
                .put("title", "Inhaler technique").put("isOffline", true).put("offlineVideo", "webinar_w2026-1.mp4").put("webinarJsonData", data).toString()));
        String html = shadowOf((WebView) page.findViewById(R.id.webinarWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("var webcast = " + data + ";"));
    }

    @Test
    public void detailScreensOfAnItemWithoutATitleCloseOnBack() throws Exception {
        // Both items carry only an _id, with no title.
        Activity elearning = AppTestSupport.open(ELearningDetailActivity.class, new Intent().putExtra("elearning", "{\"_id\": \"e1\"}"));
        Activity webinar = AppTestSupport.open(WebinarDetailActivity.class, new Intent().putExtra("webinar", "{\"_id\": \"w2026-1\"}"));
        elearning.onBackPressed();
        webinar.onBackPressed();
        // Back must finish both screens even without a title.
        assertTrue(elearning.isFinishing() && webinar.isFinishing());
    }

    @Test
    public void failedDownloadsShowNothingOfflineAndChangeNothing() throws Exception {
        // The hot topic PDF and the webinar video are moved aside on the server, so their
        // downloads fail; the webcast bytes are kept for restoring. The finally block puts all
        // three back for later tests.
        Path pdf = AppTestSupport.serverData().resolve("http/files/c2026/hottopic/h2026-1/pdf/index");
        Path video = AppTestSupport.serverData().resolve("http/video/webinar_w2026-1.mp4");
        Path pdfAside = Files.move(pdf, pdf.resolveSibling("index.aside"));
        Path videoAside = Files.move(video, video.resolveSibling("webinar_w2026-1.aside"));
        Path webcast = AppTestSupport.serverData().resolve("http/webcast/webservice/webcast/wc2026a");
        byte[] webcastData = Files.readAllBytes(webcast);
        try {
            CongressDetailActivity detail = congress("c2026");
            HotTopicActivity hotTopics = follow(detail, () -> detail.gotoHotTopic(null), HotTopicActivity.class);
            Row row = new Row(hotTopics, R.id.hotTopicListContentHolder, HOT_TOPIC, "Exacerbation prevention");
            row.click("Download");
            // ready lets the failed attempt settle; no dialog, file or flag may result.
            ready(hotTopics);
            assertNull(AppTestSupport.latestDialog());
            assertFalse(row.offline());
            assertFalse(local("hottopic_h2026-1.pdf").exists());
            assertFalse(stored(DatabaseBusiness::getHotTopics, "h2026-1").getBoolean("isOffline"));

            // showing it online fails as well: a message, nothing opened
            row.click("Show");
            ready(hotTopics);
            // The toast text is compared word for word, and nothing may have been started.
            assertEquals("Could not open PDF, please connect to the internet", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(hotTopics).getNextStartedActivity());

            WebinarsActivity webinars = follow(detail, () -> detail.gotoWebinar(null), WebinarsActivity.class);
            Row webinar = new Row(webinars, R.id.webinarsListContentHolder, WEBINAR, "Inhaler technique");
            webinar.click("Download");
            ready(webinars);
            // A missing video stops the webinar download before any slides are stored.
            assertEquals("Webinar video could not be downloaded, please connect to the internet", ShadowToast.getTextOfLatestToast());
            assertNull(AppTestSupport.latestDialog());
            assertFalse(webinar.offline());
            assertFalse(local("webinar_w2026-1.mp4").exists());
            assertFalse(local("download/slideorigin/wc2026a").exists());
            assertFalse(stored(DatabaseBusiness::getWebinars, "w2026-1").getBoolean("isOffline"));

            // the video comes, but the webcast data lacks its slides: a message, nothing offline
            Files.copy(videoAside, video);
            // The webcast data is replaced by a JSON holding only its _id.
            Files.write(webcast, "{\"_id\": \"wc2026a\"}".getBytes(StandardCharsets.UTF_8));
            webinar.click("Download");
            ready(webinars);
            assertEquals("Webinar data could not be downloaded, please connect to the internet", ShadowToast.getTextOfLatestToast());
            assertNull(AppTestSupport.latestDialog());
            assertFalse(webinar.offline());
            assertFalse(stored(DatabaseBusiness::getWebinars, "w2026-1").getBoolean("isOffline"));
        } finally {
            Files.move(pdfAside, pdf);
            // REPLACE_EXISTING is needed because a copy of the video was put back at its path
            // earlier in the test.
            Files.move(videoAside, video, StandardCopyOption.REPLACE_EXISTING);
            Files.write(webcast, webcastData);
        }
    }
}
