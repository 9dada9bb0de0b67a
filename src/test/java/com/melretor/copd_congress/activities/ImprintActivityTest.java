/*
 * Tests the imprint screen: which URL its WebView loads with and without a synced imprint, the
 * WebView staying hidden until its page loads, and the JavaScript bridge turning a link into an
 * ACTION_VIEW intent. HomeActivitySyncTest supplies the downloaded file's path and the
 * resume-and-wait steps that run a second sync. Downloaded bytes are compared with the fixture in
 * AppTestSupport.serverData().
 */
package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Imprint: the bundled page until a sync loaded a newer one, then the downloaded page; the link bridge. */
@RunWith(RobolectricTestRunner.class)
public class ImprintActivityTest {
    /**
     * The second test rewrites the sample list through writeList, and this rule restores it
     * afterwards.
     */
    @Rule
    public final TestRule restoreSampleList = AppTestSupport.keepSampleList();

    /** Opens the imprint from Home's toolbar and returns its web view. */
    private static WebView openImprint(Activity home) {
        assertTrue(shadowOf(home).clickMenuItem(R.id.menuImprint));
        // The intent Home built is handed to open, so the imprint gets exactly what the menu click
        // produced.
        ImprintActivity imprint = AppTestSupport.open(ImprintActivity.class, shadowOf(home).getNextStartedActivity());
        return imprint.findViewById(R.id.imprintWebView);
    }

    private static void assertShowsTheDownloadedImprint(WebView web) {
        File local = HomeActivitySyncTest.local("imprint.html");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:/") && url.endsWith(local.getAbsolutePath()));
        assertTrue(local.isFile());
    }

    @Test
    public void bundledImprintUntilASyncLoadsOneThenTheDownloadedOneWhoseLinksOpenOutside() throws Exception {
        WebView bundled = AppTestSupport.open(ImprintActivity.class, new Intent()).findViewById(R.id.imprintWebView);
        // With no sync yet, the page comes from the app's bundled assets.
        assertEquals("file:///android_asset/web/imprint.html", shadowOf(bundled).getLastLoadedUrl());

        Activity home = AppTestSupport.launchSynced().get();
        // The first sync stores imprint version 1 and writes the server's page byte for byte.
        assertEquals(1, (int) new AppConfig().getServerVersionImprint());
        assertArrayEquals(Files.readAllBytes(AppTestSupport.serverData().resolve("http/imprint/imprint.html")),
                Files.readAllBytes(HomeActivitySyncTest.local("imprint.html").toPath()));
        WebView web = openImprint(home);
        assertShowsTheDownloadedImprint(web);
        // hidden until the page has loaded
        assertEquals(View.GONE, web.getVisibility());
        // The client's onPageFinished is called by hand, because the page is never actually loaded
        // here.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        ((ImprintActivity.WebViewFunctions) shadowOf(web).getJavascriptInterface("androidFunctions")).openUrl("https://www.example.com/");
        // The web view's context is the imprint activity, so that activity's shadow holds the
        // intent started by openUrl.
        Intent view = shadowOf((Activity) web.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), view.getData());
    }

    @Test
    public void storedImprintVersionSurvivesASyncThatLoadsNoImprint() throws Exception {
        ActivityController<? extends Activity> home = AppTestSupport.launchSynced();
        // Renaming a congress changes the list, so the resume below finds a newer list and
        // downloads it. The imprint stays unchanged.
        AppTestSupport.writeList(AppTestSupport.readList().replace("Spring Lung Days 2027", "Spring Lung Days 2027 (moved)"));
        List<String> requests = HomeActivitySyncTest.resume(home);
        // The requests must include the list and must not include the imprint page.
        assertTrue(requests.toString(), requests.contains("/v3/congress/list") && !requests.contains("/imprint/imprint.html"));
        HomeActivitySyncTest.awaitSync(home.get());
        // A sync that skips the imprint leaves the stored version at 1 and the downloaded page in
        // use.
        assertEquals(1, (int) new AppConfig().getServerVersionImprint());
        assertShowsTheDownloadedImprint(openImprint(home.get()));
    }
}
