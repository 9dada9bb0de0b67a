/*
 * Tests the session detail screen. The title shows the congress name, and the session's HTML is
 * loaded with a base URL in the assets' web folder so its relative stylesheet link resolves. Fixed
 * fragments must appear in the page in a given order. The page stays hidden until its load
 * finishes, and an unknown session id loads no page.
 */
package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melretor.copd_congress.AppTestSupport.ready;
import static com.melretor.copd_congress.activities.SessionListActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Session detail. */
@RunWith(RobolectricTestRunner.class)
public class SessionDetailActivityTest {

    private static SessionDetailActivity detail(String sessionId) {
        // The session is chosen by its remote id in the "sessionId" extra, and ready waits for the
        // screen's load.
        return ready(AppTestSupport.open(SessionDetailActivity.class, new Intent().putExtra("sessionId", sessionId)));
    }

    @Test
    public void buildsTheSessionPageWithTheAppStylesheet() throws Exception {
        AppTestSupport.launchSynced().get();
        SessionDetailActivity screen = detail("s2026-3");
        assertEquals("Winter COPD Summit 2026", ((TextView) screen.findViewById(R.id.actionBarTitle)).getText().toString());
        WebView page = screen.findViewById(R.id.sessionDetailWebView);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // The base URL makes the relative href "css/style.css" resolve to the bundled asset.
        assertEquals("file:///android_asset/web/", loaded.baseUrl);
        String html = loaded.data;
        String[] parts = { "href=\"css/style.css\"", "08:30 - 10:00", "Exacerbations", "Prevention and treatment of exacerbations.",
                "Hall A", "08:30: Triggers and prevention", "Prof. H. Sample", "09:15: Hospital discharge bundles", "Dr. I. Placeholder" };
        // at moves past each match, so the parts must occur in this order. For example, if "Hall
        // A" appeared only before the description, indexOf from at would return -1, which is below
        // at, and the check fails.
        int at = 0;
        for (String part : parts) {
            int found = html.indexOf(part, at);
            assertTrue(part + " in order in " + html, found >= at);
            at = found + part.length();
        }
        // Opening the asset throws an IOException if the linked stylesheet is not bundled.
        screen.getAssets().open("web/css/style.css").close();
        // shown once the page has loaded
        assertEquals(View.GONE, page.getVisibility());
        // The client's onPageFinished is called by hand to simulate the end of the load.
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded.baseUrl);
        assertEquals(View.VISIBLE, page.getVisibility());

        // a session the database does not hold: no page, and the progress bar still goes
        WebView none = detail("s-unknown").findViewById(R.id.sessionDetailWebView);
        // loadDataWithBaseURL was never called, so the shadow holds no record of it.
        assertNull(shadowOf(none).getLastLoadDataWithBaseURL());
    }
}
