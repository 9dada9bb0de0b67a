/*
 * Opens the short-description screen for congress c2027 on a synced app and waits until its
 * WebView has received HTML. It then checks the action-bar title, the loaded HTML, the base URL
 * and the MIME type against the stored congress list. It also checks that a screen hit for this
 * screen was recorded.
 */
package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Short description: the congress's name and its stored HTML. */
@RunWith(RobolectricTestRunner.class)
public class CongressShortDescriptionActivityTest {
    @Test
    public void showsTheNameAndTheStoredHtmlOnTheBundledWebFolder() throws Exception {
        AppTestSupport.launchSynced();
        CongressShortDescriptionActivity screen = AppTestSupport.open(CongressShortDescriptionActivity.class,
                new Intent().putExtra("congressId", "c2027"));
        WebView web = screen.findViewById(R.id.shortDescriptionWebView);
        // The WebView is filled asynchronously, so the last loadDataWithBaseURL record is polled
        // until it exists; reading it right after opening could give null.
        AppTestSupport.waitFor("the description", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

        // The expected name and HTML are read from the congresses array of the stored list, at
        // index 2, not typed in here, so the checks follow the sample data.
        JSONObject c2027 = new JSONObject(AppTestSupport.readList()).getJSONArray("congresses").getJSONObject(2);
        assertEquals(c2027.getString("name"), ((TextView) screen.findViewById(R.id.actionBarTitle)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/web/", loaded.baseUrl);
        assertEquals(c2027.getString("shortDescription"), loaded.data);
        assertEquals("text/html", loaded.mimeType);
        assertTrue(AppTestSupport.hits().contains("&cd=congress_short_description_screen"));
    }
}
