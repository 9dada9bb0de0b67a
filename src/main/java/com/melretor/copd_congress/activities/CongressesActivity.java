/*
 * Shows the congress list as titled sections of square tiles, two per row, each tile opening a
 * congress screen and carrying a bookmark star that toggles a stored bookmark. Loading is a chain
 * of four background tasks: current, upcoming, future and previous congresses. Each task reads its
 * list from DatabaseBusiness on a worker thread. Back on the UI thread it appends its section and
 * only then starts the next task, so the sections always appear in that order. The bookmark map
 * filled by the first task is read by every later section and changed by the star click handlers,
 * and the chain ends by adding bottom padding and hiding the progress bar shown in onCreate.
 */
package com.melretor.copd_congress.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melretor.copd_congress.ApplicationContextFactory;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.LayoutHelper;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackFrameLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CongressesActivity extends BaseActivity {

    /**
     * Maps a congress id to its bookmarked flag. The first loading task replaces the whole map,
     * tiles read it when drawing their stars, and star taps update it in place. An id missing from
     * the map counts as not bookmarked.
     */
    private HashMap<String, Boolean> congressBookmarks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_congresses);

        // Obtain the shared Tracker instance.
        ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("congress_list_screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // action bar
        setupActionBar();

        // The progress bar stays visible until addSpaceOnBottom, the last step of the load chain,
        // hides it.
        showProgressBar();

        // Starts the chain current, upcoming, future, previous, then bottom padding; each step
        // starts the next from its UI-thread callback.
        loadCongresses();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LinearLayout congressesContentHolder = (LinearLayout) findViewById(R.id.congressesContentHolder);
        // Centers the two-column grid: each side margin is (screen width - (2 x 143dp tile + 15dp
        // gap)) / 2. For example, if dipToPixels gave 3 px per dp on a 1080 px wide screen, that
        // is (1080 - (858 + 45)) / 2 = 88 px. The content view exists here because onPostCreate
        // runs after onCreate has called setContentView.
        int congressesContentHolderMargins = (int) ((getScreenWidth() - ((LayoutHelper.dipToPixels(143) * 2) + LayoutHelper.dipToPixels(15))) / 2);
        ((FrameLayout.LayoutParams) congressesContentHolder.getLayoutParams()).setMargins(congressesContentHolderMargins, 0, congressesContentHolderMargins, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadCongresses() {
        new AsyncTask<String, String, String>() {

            // Assigned in doInBackground and read in onPostExecute. AsyncTask runs these in that
            // order, so the UI thread sees the loaded list.
            List<JSONObject> congresses = new ArrayList<>();

            @Override
            protected String doInBackground(String... params) {

                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                congresses = databaseBusiness.getCurrentCongresses();

                // The map is replaced before any section is drawn, because addCongressesSection
                // first runs after this task has finished.
                congressBookmarks = databaseBusiness.getCongressBookmarks();

                databaseBusiness.close();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs the Runnable
                // straight away.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty current list adds no section, but the chain still goes on to
                        // the upcoming congress.
                        if (congresses.size() > 0) {
                            addCongressesSection(getString(R.string.congresses_section_current), congresses);
                        }
                        addUpcomingCongress();
                    }
                });
            }

        }.execute();
    }

    /**
     * Second step. The single upcoming congress is wrapped in a list so that addCongressesSection
     * can draw it. A null result from the database leaves the list empty, so no upcoming section
     * is added.
     */
    private void addUpcomingCongress() {
        new AsyncTask<String, String, String>() {

            List<JSONObject> congresses = new ArrayList<>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                JSONObject upcomingCongress = databaseBusiness.getUpcomingCongress();

                if(upcomingCongress != null)
                {
                    congresses.add(upcomingCongress);
                }
                databaseBusiness.close();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (congresses.size() > 0) {
                            addCongressesSection(getString(R.string.congresses_section_upcoming), congresses);
                        }
                        // Starts the next step only after the upcoming section is in place, which
                        // keeps the section order fixed.
                        addFutureCongresses();
                    }
                });
            }

        }.execute();
    }

    /**
     * Third step: future congresses; when done it starts the previous-congresses step.
     */
    private void addFutureCongresses() {
        new AsyncTask<String, String, String>() {

            List<JSONObject> congresses = new ArrayList<>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                congresses = databaseBusiness.getFutureCongresses();

                databaseBusiness.close();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (congresses.size() > 0) {
                            addCongressesSection(getString(R.string.congresses_section_future), congresses);
                        }
                        addPreviousCongresses();
                    }
                });
            }

        }.execute();
    }

    /**
     * Last loading step. Whether or not a previous section is added, it ends with
     * addSpaceOnBottom, which also hides the progress bar.
     */
    private void addPreviousCongresses() {
        new AsyncTask<String, String, String>() {

            List<JSONObject> congresses = new ArrayList<>();

            @Override
            protected String doInBackground(String... params) {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                congresses = databaseBusiness.getPreviousCongresses();

                databaseBusiness.close();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (congresses.size() > 0) {
                            addCongressesSection(getString(R.string.congresses_section_previous), congresses);
                        }
                        addSpaceOnBottom();
                    }
                });
            }

        }.execute();
    }

    /**
     * Appends a title and then the tiles, in rows of two, to the content holder. An empty list
     * adds nothing, not even the title. Any exception, such as a missing JSON key, stops the rest
     * of this section but keeps the views already added. The caller then goes on with the next
     * step of the chain.
     */
    @SuppressLint({"InflateParams", "RtlHardcoded"})
    private void addCongressesSection(String sectionName, List<JSONObject> congresses) {
        if (congresses.size() > 0) {
            try {

                final AppConfig appConfig = new AppConfig();

                LinearLayout congressesContentHolder = (LinearLayout) findViewById(R.id.congressesContentHolder);

                // section title
                View congressesSectionTitleView = LayoutInflater.from(this).inflate(R.layout.congresses_section_title, null);
                FontTextView congressesSectionTitle = (FontTextView) congressesSectionTitleView.findViewById(R.id.congressesSectionTitle);
                congressesSectionTitle.setText(sectionName);
                LinearLayout.LayoutParams congressesSectionTitleViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                congressesSectionTitleViewParams.setMargins(0, (int) LayoutHelper.dipToPixels(15), 0, 0);
                congressesSectionTitleView.setLayoutParams(congressesSectionTitleViewParams);
                congressesContentHolder.addView(congressesSectionTitleView);

                // This first layout is never shown: index 0 is even, so it is replaced before any
                // tile is added.
                LinearLayout horizontalLayout = new LinearLayout(this);
                for (int i = 0; i < congresses.size(); i++) {
                    // An even index opens a new row. Tiles 0 and 1 share the first row and tiles 2
                    // and 3 the second; an odd count leaves one tile on the left of the last row.
                    if (i % 2 == 0) {
                        // horizontal layout
                        horizontalLayout = new LinearLayout(this);
                        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        horizontalLayoutParams.setMargins(0, (int) LayoutHelper.dipToPixels(10), 0, 0);
                        horizontalLayoutParams.gravity = Gravity.TOP;
                        horizontalLayout.setLayoutParams(horizontalLayoutParams);
                        congressesContentHolder.addView(horizontalLayout);
                    }

                    final String congressId = congresses.get(i).getString("_id");
                    final JSONObject selectedCongress = congresses.get(i);

                    // The tile image is a file under the app's external files directory, at the
                    // configured local folder plus the congress's icon name. If
                    // Drawable.createFromPath cannot decode it, the tile gets no background image.
                    File congressBitmapFile = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + congresses.get(i).getString("icon"));

                    // congress button
                    LinearLayout.LayoutParams congressButtonParams = new LinearLayout.LayoutParams((int) LayoutHelper.dipToPixels(143), (int) LayoutHelper.dipToPixels(143));
                    // Only the left tile of a row gets the 15dp right margin, matching the 15dp
                    // gap used to center the grid in onPostCreate.
                    if (i % 2 == 0) {
                        congressButtonParams.setMargins(0, 0, (int) LayoutHelper.dipToPixels(15), 0);
                    }
                    TouchFeedbackFrameLayout congressButton = new TouchFeedbackFrameLayout(this);
                    congressButton.setLayoutParams(congressButtonParams);
                    congressButton.setBackground(Drawable.createFromPath(congressBitmapFile.getAbsolutePath()));
                    // The tag carries the congress id, which gotoCongressDetail and
                    // goToCongressShortDescription read to fill the congressId extra.
                    congressButton.setTag(congressId);
                    congressButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                            // If any of the five show flags is true, the full detail screen opens;
                            // otherwise the short description opens. Checking stops at the first
                            // true flag. A missing flag key before that point throws, which is
                            // caught, so no screen opens.
                            if (selectedCongress.getBoolean("showProgram") || selectedCongress.getBoolean("showNewsflash") || selectedCongress.getBoolean("showWebinar") || selectedCongress.getBoolean("showReport") || selectedCongress.getBoolean("showHotTopic")) {
                                gotoCongressDetail(v);
                            } else {
                                goToCongressShortDescription(v);
                            }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    // bookmark indicator
                    FrameLayout.LayoutParams congressBookmarkIndicatorParams = new FrameLayout.LayoutParams((int) LayoutHelper.dipToPixels(48), (int) LayoutHelper.dipToPixels(48));
                    congressBookmarkIndicatorParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    final TouchFeedbackFrameLayout congressBookmarkIndicator = new TouchFeedbackFrameLayout(this);
                    congressBookmarkIndicator.setTag(congressId);
                    congressBookmarkIndicator.setLayoutParams(congressBookmarkIndicatorParams);
                    // The null check avoids unboxing null for congresses with no entry in the map.
                    if (congressBookmarks.get(congressId) != null && congressBookmarks.get(congressId).booleanValue()) {
                        congressBookmarkIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.bookmark_star_filled));
                    } else {
                        congressBookmarkIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.bookmark_star_empty));
                    }
                    // The star reuses the title id so that its click handler can find it again:
                    // v.findViewById on the star returns the star itself when the id matches.
                    congressBookmarkIndicator.setId(R.id.congressesSectionTitle);
                    congressButton.addView(congressBookmarkIndicator);
                    congressBookmarkIndicator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A user who is not logged in gets an error dialog, and neither the
                            // map nor the database changes.
                            if (!appConfig.getLoggedIn()) {
                                showAlertDialog(getString(R.string.error_title), getString(R.string.error_bookmark));
                            } else {
                                String congressId = v.getTag().toString();
                                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                                TouchFeedbackFrameLayout congressBookmarkIndicator = (TouchFeedbackFrameLayout) v.findViewById(R.id.congressesSectionTitle);

                                // A toggle updates the map, the database and the icon together, so
                                // the next tap reads the new state.
                                if (congressBookmarks.get(congressId) != null && congressBookmarks.get(congressId)) {
                                    congressBookmarks.put(congressId, false);
                                    databaseBusiness.removeCongressBookmark(congressId);
                                    congressBookmarkIndicator.setBackground(ContextCompat.getDrawable(getMyInstance(), R.drawable.bookmark_star_empty));
                                } else {
                                    congressBookmarks.put(congressId, true);
                                    databaseBusiness.addCongressBookmark(congressId);
                                    congressBookmarkIndicator.setBackground(ContextCompat.getDrawable(getMyInstance(), R.drawable.bookmark_star_filled));
                                }

                                databaseBusiness.close();
                            }
                        }
                    });
                    // Adds the tile to the row opened at the last even index.
                    horizontalLayout.addView(congressButton);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Adds dummy padding on the bottom of the list LinearLayout that is needed so that the last view
    // can scroll fully on the screen (and not be always on the bottom)
    public void addSpaceOnBottom() {
        LinearLayout congressesContentHolder = (LinearLayout) findViewById(R.id.congressesContentHolder);

        LinearLayout placeHolder = new LinearLayout(this);
        // The 55dp height sets how far the last row can scroll above the bottom edge.
        LinearLayout.LayoutParams placeHolderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) LayoutHelper.dipToPixels(55));
        placeHolder.setLayoutParams(placeHolderParams);
        congressesContentHolder.addView(placeHolder);
        // The load chain ends here, so this is the point where the progress bar shown in onCreate
        // is hidden.
        hideProgressBar();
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

    private void closeCongresses() {
        finish();
        // Slides left to right, the reverse of the animation used when a congress screen is
        // opened.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through closeCongresses so that the reverse slide plays.
        closeCongresses();
    }

    public void gotoCongressDetail(View v) {
        Intent intent = new Intent(this, CongressDetailActivity.class);
        // Passes the tapped tile's tag, its congress id, as the congressId extra.
        intent.putExtra("congressId", v.getTag().toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void goToCongressShortDescription(View v) {
        Intent intent = new Intent(this, CongressShortDescriptionActivity.class);
        intent.putExtra("congressId", v.getTag().toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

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
