/*
 * Opens the congress detail screen for a congress id from the synced sample list. It checks which
 * of the five items are visible, and which list screen each item starts for that same id. The
 * second test first edits the stored sample list, so that different flags are seen after
 * launching; the rule restores that list.
 */
package com.melretor.copd_congress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/** Congress detail: title, the items the congress's flags show, each opening its list for this congress. */
@RunWith(RobolectricTestRunner.class)
public class CongressDetailActivityTest {
    /**
     * The order here sets the digit order of shown's result.
     */
    private static final int[] ITEMS = {R.id.congressDetailItemProgram, R.id.congressDetailItemNewsflash,
            R.id.congressDetailItemWebinar, R.id.congressDetailItemReport, R.id.congressDetailItemHotTopics};
    /**
     * Puts the sample list back after tests that rewrite it with writeList.
     */
    @Rule
    public final TestRule restoreSampleList = AppTestSupport.keepSampleList();

    private static CongressDetailActivity open(String congressId) {
        // The congress id is passed in the congressId extra.
        return AppTestSupport.ready(AppTestSupport.open(CongressDetailActivity.class, new Intent().putExtra("congressId", congressId)));
    }

    /** Program, newsflash, webinar, report, hot topics: 1 when shown. */
    private static String shown(Activity detail) {
        // Example: only the webinar and hot-topic items visible gives "00101".
        StringBuilder shown = new StringBuilder();
        for (int item : ITEMS) {
            shown.append(detail.findViewById(item).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return shown.toString();
    }

    @Test
    public void detailShowsTheTitleAndItsItemsAndEachOpensItsListForThisCongress() throws Exception {
        AppTestSupport.launchSynced();
        CongressDetailActivity detail = open("c2026");
        assertEquals("Winter COPD Summit 2026", ((TextView) detail.findViewById(R.id.actionBarTitle)).getText().toString());
        // all flags are set, the program item stays hidden
        assertEquals("01111", shown(detail));
        Map<Integer, Class<?>> lists = new LinkedHashMap<>();
        lists.put(R.id.congressDetailItemNewsflash, NewsflashActivity.class);
        lists.put(R.id.congressDetailItemWebinar, WebinarsActivity.class);
        lists.put(R.id.congressDetailItemReport, ReportActivity.class);
        lists.put(R.id.congressDetailItemHotTopics, HotTopicActivity.class);
        // Each click's intent is taken off the queue by getNextStartedActivity, so every pass
        // reads its own intent; the LinkedHashMap keeps the click order fixed.
        for (Map.Entry<Integer, Class<?>> list : lists.entrySet()) {
            assertTrue(detail.findViewById(list.getKey()).performClick());
            Intent intent = shadowOf(detail).getNextStartedActivity();
            assertEquals(list.getValue().getName(), intent.getComponent().getClassName());
            assertEquals("c2026", intent.getStringExtra("congressId"));
        }
        assertTrue(AppTestSupport.hits().contains("&cd=congress_detail_screen"));
    }

    @Test
    public void eachItemFollowsItsOwnFlag() throws Exception {
        JSONObject list = new JSONObject(AppTestSupport.readList());
        JSONArray congresses = list.getJSONArray("congresses");
        // Going by the checks below, entry 0 is c2025 and entry 1 is c2026; each loses two flags.
        congresses.getJSONObject(0).put("showNewsflash", false).put("showReport", false);
        congresses.getJSONObject(1).put("showWebinar", false).put("showHotTopic", false);
        AppTestSupport.writeList(list.toString());
        // Launched after writing, so the sync reads the edited list.
        AppTestSupport.launchSynced();
        // c2025 keeps webinar and hot topics, and the program item stays hidden whatever the
        // flags.
        assertEquals("00101", shown(open("c2025")));
        assertEquals("01010", shown(open("c2026")));
    }
}
