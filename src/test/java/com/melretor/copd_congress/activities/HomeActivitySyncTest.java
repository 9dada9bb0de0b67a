package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.NetworkHelper;
import com.melretor.copd_congress.storage.DatabaseBusiness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Data sync on Home's resume. Also holds the helpers the congress and imprint tests share:
 * {@link #AppTestSupport.launchSynced()}, {@link #awaitSync(Activity)}, {@link #local(String)}, {@link #resume(ActivityController)}.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivitySyncTest {
    @Rule
    public final TestRule restoreSampleList = AppTestSupport.keepSampleList();

    /** Waits until the sync has stored the md5 of the stand-in's current list and hid its progress bar. */
    public static void awaitSync(Activity home) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(AppTestSupport.readList().getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        AppTestSupport.waitFor("the data sync", () -> md5.toString().equals(new AppConfig().getServerVersionMD5())
                && home.findViewById(R.id.progressBarView).getVisibility() == View.GONE);
    }

    /** A file in the app's local folder (LOCALFOLDER_NAME). */
    public static File local(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(new AppConfig().getConfigString("LOCALFOLDER_NAME")), name);
    }

    private static List<String> log() throws Exception {
        return Files.readAllLines(AppTestSupport.serverData().resolve("server.log"));
    }

    /** The paths the stand-in was asked for since the given line of its log. */
    private static List<String> requests(int mark) {
        try {
            List<String> lines = log();
            // whole request lines only: "http GET /files/c2026/icon/ -> 200"
            return lines.subList(mark, lines.size()).stream().filter(l -> l.matches("https? \\S+ \\S+ -> \\d+"))
                    .map(l -> l.split(" ")[2]).collect(Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Resumes Home again and returns the paths the stand-in was asked for: waits for the md5 check
     * (when online) and for a sync it starts to end, then for one more second without a sync.
     */
    public static List<String> resume(ActivityController<? extends Activity> home) throws Exception {
        int mark = log().size();
        home.pause().resume();
        boolean online = NetworkHelper.isOnline();
        long[] quietSince = {0};
        AppTestSupport.waitFor("the resume's requests to end", () -> {
            if (online && !requests(mark).contains("/v3/congress/md5hash")
                    || home.get().findViewById(R.id.progressBarView).getVisibility() != View.GONE) {
                quietSince[0] = 0;
                return false;
            }
            if (quietSince[0] == 0) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 1000;
        });
        return requests(mark);
    }

    private static String name(String congressId) throws Exception {
        JSONObject congress = new DatabaseBusiness(RuntimeEnvironment.getApplication()).getCongressByRemoteId(congressId);
        return congress == null ? null : congress.getString("name");
    }

    @Test
    public void resumeSyncsTheDataThenFetchesNothingUntilTheListChanges() throws Exception {
        ActivityController<? extends Activity> home = AppTestSupport.launchSynced();
        assertEquals("Respiratory Autumn Congress 2025", name("c2025"));
        assertEquals("Winter COPD Summit 2026", name("c2026"));
        assertEquals("Spring Lung Days 2027", name("c2027"));
        for (String id : new String[] {"c2025", "c2026", "c2027"}) {
            assertArrayEquals(Files.readAllBytes(AppTestSupport.serverData().resolve("http/files/" + id + "/icon/index")),
                    Files.readAllBytes(local("icon_" + id + ".png").toPath()));
        }

        // same md5: only the check, nothing fetched (a deleted icon stays missing)
        assertTrue(local("icon_c2026.png").delete());
        assertEquals(List.of("/v3/congress/md5hash"), resume(home));
        assertFalse(local("icon_c2026.png").exists());

        // a changed list: fetched, icons downloaded, database rewritten, new md5 stored
        AppTestSupport.writeList(AppTestSupport.readList().replace("Spring Lung Days 2027", "Spring Lung Days 2027 (moved)"));
        List<String> requests = resume(home);
        assertTrue(requests.toString(), requests.containsAll(List.of("/v3/congress/md5hash", "/v3/congress/list", "/files/c2026/icon/")));
        awaitSync(home.get());
        assertTrue(local("icon_c2026.png").isFile());
        assertEquals("Spring Lung Days 2027 (moved)", name("c2027"));
    }

    @Test
    public void offlineResumeChecksNothingKeepsTheDataAndStillEmptiesTheTempFolder() throws Exception {
        ActivityController<? extends Activity> home = AppTestSupport.launchSynced();
        String md5 = new AppConfig().getServerVersionMD5();
        File temp = RuntimeEnvironment.getApplication().getExternalFilesDir(new AppConfig().getConfigString("TMPFOLDER_NAME"));
        File old = new File(temp, "report.pdf");
        Files.write(old.toPath(), new byte[] {1});

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppTestSupport.writeList(AppTestSupport.readList().replace("Spring Lung Days 2027", "Spring Lung Days 2027 (moved)"));
        assertEquals(List.of(), resume(home));
        assertFalse(old.exists());
        assertEquals(md5, new AppConfig().getServerVersionMD5());
        assertEquals("Spring Lung Days 2027", name("c2027"));
    }

    @Test
    public void aFailedDownloadLeavesTheMd5EmptySoTheNextResumeSyncsAgainAsAfterAnAppUpdate() throws Exception {
        ActivityController<? extends Activity> home = AppTestSupport.launchSynced();

        // an app update asks for a full sync even with the same md5
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lastSyncedAppVersion", -1).commit();
        List<String> requests = resume(home);
        assertTrue(requests.toString(), requests.contains("/v3/congress/list"));
        awaitSync(home.get());

        // an icon the server lacks: no database write, md5 left empty
        AppTestSupport.writeList(AppTestSupport.readList().replace("\"_id\": \"c2027\"", "\"_id\": \"c2099\""));
        requests = resume(home);
        assertTrue(requests.toString(), requests.contains("/files/c2099/icon/"));
        assertEquals("", new AppConfig().getServerVersionMD5());
        assertNull(name("c2099"));
        assertEquals("Spring Lung Days 2027", name("c2027"));
        // so the next resume fetches the list again
        assertTrue(resume(home).contains("/v3/congress/list"));
    }

    @Test
    public void aListThatCannotBeReadOrWrittenKeepsTheDataAndAListWithoutCongressesStillEndsTheSync() throws Exception {
        ActivityController<? extends Activity> home = AppTestSupport.launchSynced();
        String sample = AppTestSupport.readList();

        // not a list: the chain ends (resume waits for the progress bar to go), the md5 stays empty
        AppTestSupport.writeList("{}");
        assertTrue(resume(home).contains("/v3/congress/list"));
        assertEquals("", new AppConfig().getServerVersionMD5());
        assertEquals("Spring Lung Days 2027", name("c2027"));

        // a session date that can't be read: none of the new list is written, the md5 stays empty
        AppTestSupport.writeList(sample.replace("Spring Lung Days 2027", "Spring Lung Days 2027 (moved)")
                .replaceFirst("\"sessionDate\": \"", "\"sessionDate\": \"x"));
        assertTrue(resume(home).contains("/v3/congress/list"));
        assertEquals("", new AppConfig().getServerVersionMD5());
        assertEquals("Winter COPD Summit 2026", name("c2026"));
        assertEquals("Spring Lung Days 2027", name("c2027"));

        // no congress and no newer imprint: nothing to download, the sync still ends and writes
        AppTestSupport.writeList(new JSONObject(sample).put("congresses", new JSONArray()).toString());
        resume(home);
        awaitSync(home.get());
        assertNull(name("c2026"));
    }

    @Test
    public void anAppUpdateFromTheFirstDatabaseVersionUpgradesTheDatabaseAndSyncs() throws Exception {
        // the first version's database: congresses without the later columns, none of the later tables
        SQLiteDatabase db = new DatabaseBusiness(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[] {"t_congress_reports", "t_webinars", "t_newsflash", "t_elearning", "t_hottopics", "t_category_group"}) {
            db.execSQL("DROP TABLE " + table);
        }
        for (String column : new String[] {"showProgram", "showNewsflash", "showWebinar", "showReport", "showHotTopic", "name", "shortDescription"}) {
            db.execSQL("ALTER TABLE t_congresses DROP COLUMN " + column);
        }
        db.setVersion(1);
        db.close();

        AppTestSupport.launchSynced();
        assertEquals("Winter COPD Summit 2026", name("c2026"));
        assertFalse(new DatabaseBusiness(RuntimeEnvironment.getApplication()).getWebinars("c2026").isEmpty());
    }

    @Test
    public void aResumeWhileASyncRunsStartsNoSecondOne() throws Exception {
        ActivityController<? extends Activity> home = AppTestSupport.launchSynced();
        AppTestSupport.writeList(AppTestSupport.readList().replace("Spring Lung Days 2027", "Spring Lung Days 2027 (moved)"));
        int mark = log().size();
        home.pause().resume();
        AppTestSupport.waitFor("the list fetch", () -> requests(mark).contains("/v3/congress/list"));
        resume(home);
        awaitSync(home.get());
        assertEquals(1, requests(mark).stream().filter("/v3/congress/list"::equals).count());
        assertEquals("Spring Lung Days 2027 (moved)", name("c2027"));
    }
}
