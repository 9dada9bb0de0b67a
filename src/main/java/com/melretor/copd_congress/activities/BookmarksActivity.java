/*
 * Shows the user's bookmarked items of five kinds in one sorted list. onCreate sends a screen view
 * to the application's analytics tracker, binds a BookmarksListAdapter to the bookmarks list and
 * calls setupView. setupView shows the progress bar and reads each kind of bookmark from
 * DatabaseBusiness as JSON objects on a background AsyncTask, turning each into a DownloadItem
 * tagged with its type and tile drawable. When the task finishes, the combined list is sorted,
 * copied into bookmarks on the UI thread, and the progress bar is hidden. Back navigation finishes
 * the screen with a slide-out animation.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.BookmarksListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.storage.DownloadItem;
import com.melretor.copd_congress.storage.DownloadItemComparator;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksActivity extends BaseActivity {
    private BookmarksListAdapter bookmarksListAdapter = null;
    /**
     * This is the same list instance the adapter receives in onCreate, so it is only ever cleared
     * and refilled, never replaced; notifyDataSetChanged then redraws from it.
     */
    private List<DownloadItem> bookmarks = new ArrayList<>();
    private ListView bookmarksListContentHolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        // Get tracker.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();

        mTracker.setScreenName("bookmarks_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupActionBar();

        bookmarksListContentHolder = (ListView) findViewById(R.id.bookmarksListContentHolder);

        bookmarksListAdapter = new BookmarksListAdapter(this, bookmarks);
        bookmarksListAdapter.setParentActivity(this);
        bookmarksListContentHolder.setAdapter(bookmarksListAdapter);

        setupView();
    }

    private void setupView() {
        showProgressBar();

        // This empties the adapter's backing list before the reload; the new entries are added
        // back only once the background read finishes.
        bookmarks.clear();

        new AsyncTask<String, String, String>() {
            // Filled off the UI thread and merged into bookmarks only in onPostExecute, so the
            // adapter's list is never modified from the background thread.
            List<DownloadItem> data = new ArrayList<>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());

                // Each JSON object must hold sortNumber, title and subtitle. If any of them is
                // missing or has the wrong type, getInt or getString throws JSONException, and
                // only that one entry is skipped while the rest are kept. The same pattern repeats
                // for the four other types below.
                for(JSONObject obj : databaseBusiness.getBookmarkElearning()) {
                    try {
                        data.add(new DownloadItem(obj,DownloadItem.DownloadItemType.ELEARNING,obj.getInt("sortNumber"),obj.getString("title"),obj.getString("subtitle"), R.drawable.elearning_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for(JSONObject obj : databaseBusiness.getBookmarkHotTopics()) {
                    try {
                        data.add(new DownloadItem(obj,DownloadItem.DownloadItemType.HOTTOPIC,obj.getInt("sortNumber"),obj.getString("title"),obj.getString("subtitle"), R.drawable.hot_topic_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for(JSONObject obj : databaseBusiness.getBookmarkNewsflash()) {
                    try {
                        data.add(new DownloadItem(obj,DownloadItem.DownloadItemType.NEWSFLASH,obj.getInt("sortNumber"),obj.getString("title"),obj.getString("subtitle"), R.drawable.newsflash_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for(JSONObject obj : databaseBusiness.getBookmarkReports()) {
                    try {
                        data.add(new DownloadItem(obj,DownloadItem.DownloadItemType.REPORT,obj.getInt("sortNumber"),obj.getString("title"),obj.getString("subtitle"), R.drawable.report_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for(JSONObject obj : databaseBusiness.getBookmarkWebinars()) {
                    try {
                        data.add(new DownloadItem(obj,DownloadItem.DownloadItemType.WEBINAR,obj.getInt("sortNumber"),obj.getString("title"),obj.getString("subtitle"), R.drawable.webinar_tile));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The connection is closed only after all five queries have been read into data.
                databaseBusiness.close();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                BookmarksActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sorting the combined list orders the five types together by
                        // DownloadItemComparator, rather than leaving them grouped in query order.
                        Collections.sort(data, new DownloadItemComparator());

                        bookmarks.addAll(data);
                        bookmarksListAdapter.notifyDataSetChanged();
                        hideProgressBar();
                    }
                });
            }
        }.execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupActionBar() {
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * The transition is overridden right after finish so this screen's exit uses the left-to-right
     * slide pair instead of the default animation.
     */
    private void closeBookmarks() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        closeBookmarks();
    }

    @Override
    public void showProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }
}
