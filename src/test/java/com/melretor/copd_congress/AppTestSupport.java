package com.melretor.copd_congress;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.melretor.copd_congress.helper.AppConfig;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.calendar.CalendarStandIn;

/**
 * What the tests share: the web service stand-in (stubs/server) on this machine, started once per
 * test run with a copy of its sample data whose dates are moved to today, the app's start through
 * its launcher entry, and waiting for background work to reach the screen.
 */
public final class AppTestSupport {
    /** The day the sample data's dates are written around. */
    private static final String SAMPLE_DAY = "12/17/2026";
    private static final Pattern DATE = Pattern.compile("\\d\\d/\\d\\d/\\d{4}");

    private AppTestSupport() {
    }

    /** The stand-in's data folder of this run. System properties outlive Robolectric's sandboxes. */
    public static Path serverData() {
        return Paths.get(System.getProperty("standin.data"));
    }

    /** Starts the stand-in once per run (it stops with the JVM) with today's copy of the sample data. */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("standin.data") != null) {
            return;
        }
        Path data = Files.createTempDirectory("standin-data");
        Path sample = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        System.setProperty("standin.data", data.toString());
        moveDatesToToday();
        File log = new File(data.toFile(), "server.log");
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/WebServiceStandIn.java", data.toString())
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            try (Stream<Path> files = Files.walk(data)) {
                server.waitFor();
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }));
        long deadline = System.currentTimeMillis() + 60000;
        while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("WebServiceStandIn ready")) {
            assertTrue("the stand-in did not start, see " + log, server.isAlive() && System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    public static String readList() throws IOException {
        return new String(Files.readAllBytes(serverData().resolve("list.json")), StandardCharsets.UTF_8);
    }

    public static void writeList(String list) throws IOException {
        Files.write(serverData().resolve("list.json"), list.getBytes(StandardCharsets.UTF_8));
    }

    /** Moves every MM/dd/yyyy date of the sample list by the days between the sample's day and today. */
    private static void moveDatesToToday() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        format.setLenient(true);
        long shift = Math.round((format.parse(format.format(new Date())).getTime() - format.parse(SAMPLE_DAY).getTime()) / 86400000.0);
        Matcher matcher = DATE.matcher(readList());
        StringBuffer moved = new StringBuffer();
        while (matcher.find()) {
            Date date = format.parse(matcher.group());
            matcher.appendReplacement(moved, format.format(new Date(date.getTime() + TimeUnit.DAYS.toMillis(shift) + TimeUnit.HOURS.toMillis(12))));
        }
        matcher.appendTail(moved);
        writeList(moved.toString());
    }

    /** Lets the main looper run until the condition holds, while background tasks go on. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen's progress bar is gone, i.e. its background work has reached it. */
    public static <T extends Activity> T ready(T screen) {
        waitFor("the screen's data", () -> screen.findViewById(R.id.progressBarView).getVisibility() == View.GONE);
        return screen;
    }

    /** Starts the app the way Android does: the manifest's launcher entry, inside the app's Application. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarStandIn.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
        return Robolectric.buildActivity(screen, launcher).setup();
    }

    /** Starts the stand-in and the app, and waits until Home's resume has synced the stand-in's data. */
    public static ActivityController<? extends Activity> launchSynced() throws Exception {
        startServer();
        ActivityController<? extends Activity> home = launch();
        waitFor("the data sync", () -> !new AppConfig().getServerVersionMD5().isEmpty()
                && home.get().findViewById(R.id.progressBarView).getVisibility() == View.GONE);
        return home;
    }

    /** Starts the stand-in for a test that changes its list.json, and puts the sample list back after it. */
    public static TestRule keepSampleList() {
        return new ExternalResource() {
            private String sample;

            @Override
            protected void before() throws Throwable {
                startServer();
                sample = readList();
            }

            @Override
            protected void after() {
                try {
                    writeList(sample);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /** Starts the screen of the given intent as the app would when it starts it. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    public static Tracker tracker() {
        return ((ApplicationContextFactory) RuntimeEnvironment.getApplication()).getDefaultTracker();
    }

    /** The hits the tracker has recorded as one text, for assertions on what reached it. */
    public static String hits() {
        StringBuilder all = new StringBuilder();
        for (Map<String, String> hit : tracker().getHits()) {
            all.append(hit).append('\n');
        }
        return all.toString();
    }

    /** The message text of an alert dialog. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static android.support.v7.app.AlertDialog latestDialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }
}
