/*
 * Shows one congress's sessions one day at a time, with a day switcher and two filters that
 * exclude each other. onCreate loads the congress record and the bookmark map on a background
 * thread. setupView then builds the list of days from the congress dates and attaches the adapter.
 * Every change of day or filter goes through showSessionList, which queries sessions on a
 * background task and swaps them into the list the adapter shares. selectedDate, both filter flags
 * and sessions are the state that links these steps.
 */
package com.melretor.copd_congress.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.adapter.SessionListAdapter;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackFontButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SessionListActivity extends BaseActivity
{
    /**
     * Set by the background load in onCreate and read afterwards by setupView for the start and
     * end dates.
     */
    private JSONObject congress;
    private String congressId;
    /**
     * One entry per calendar day from dateStart to dateEnd inclusive, filled by setupView.
     */
    private List<Date> availableDates = new ArrayList<>();
    /**
     * Index into availableDates. nextDate and prevDate keep it between 0 and size minus 1.
     */
    private Integer selectedDate = 0;
    /**
     * After each public toggle at most one of filterCopd and filterBi is true, and both false is
     * the unfiltered starting state.
     */
    private Boolean filterCopd = false;
    private Boolean filterBi = false;

    private SessionListAdapter sessionListAdapter = null;
    /**
     * The same list object is handed to the adapter, so it is refilled in place and never
     * replaced.
     */
    private List<JSONObject> sessions = new ArrayList<JSONObject>();
    private ListView sessionListContentHolder = null;

    /**
     * Replaced by the map from getBookmarks before setupView passes it to the adapter.
     */
    private HashMap<String , Boolean> bookmarkedTalks = new HashMap<String , Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessionlist);
        setupActionBar();
        // getStringExtra gives null when the starting intent carries no congressId extra.
        this.congressId = this.getIntent().getStringExtra("congressId");
        this.showProgressBar();
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                // The congress and bookmarks are read off the main thread. setupView needs both,
                // so it is started only from onPostExecute after this returns.
                congress = databaseBusiness.getCongressByRemoteId(congressId);
                bookmarkedTalks = databaseBusiness.getBookmarks();
                databaseBusiness.close();
                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupView();
                    }
                });
            }
        };
        task.execute();
    }

    private void setupView()
    {
        try
        {
            // Both congress dates must be in MM/dd/yyyy form. A parse or JSON error skips the rest
            // of this method, is printed and hides the progress bar.
            SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            Date dateStart = parser.parse(this.congress.getString("dateStart"));
            Date dateEnd = parser.parse(this.congress.getString("dateEnd"));
            Calendar c = Calendar.getInstance();
            // Walks one day at a time up to and including dateEnd, so a start and an end two days
            // later give three entries. If dateEnd is before dateStart nothing is added, and
            // availableDates.get(0) in setSelectedDateInView then throws into the catch below.
            while (dateStart.before(dateEnd) || dateStart.equals(dateEnd))
            {
                availableDates.add(dateStart);
                c.setTime(dateStart);
                // Calendar.add rolls over month and year ends, so a congress spanning two months
                // still gets consecutive days.
                c.add(Calendar.DATE, 1);
                dateStart = c.getTime();
            }
            sessionListContentHolder = (ListView) this.findViewById(R.id.sessionListContentHolder);
            // The adapter gets the bookmark map loaded in onCreate and the still-empty sessions
            // list that showSessionList fills later.
            sessionListAdapter = new SessionListAdapter(this , sessions, bookmarkedTalks);
            sessionListAdapter.setParentActivity(this);
            sessionListContentHolder.setAdapter(sessionListAdapter);
            // Shows the first day and starts its session load, whose callback hides the progress
            // bar.
            this.setSelectedDateInView();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.hideProgressBar();
        }
    }

    public void nextDate(View v)
    {
        // Stops on the last day. The button is also hidden there by setSelectedDateInView. The
        // View argument is unused.
        if (selectedDate < availableDates.size() - 1)
        {
            selectedDate++;
            this.setSelectedDateInView();
        }
    }

    public void prevDate(View v)
    {
        // Stops on the first day, where the back button is hidden anyway.
        if (selectedDate > 0)
        {
            selectedDate--;
            this.setSelectedDateInView();
        }
    }

    private void setSelectedDateInView()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("E dd.MM.yyyy", Locale.getDefault());
        FontTextView selectedDateWidget = (FontTextView) this.findViewById(R.id.sessionListSelectedDate);
        // E gives the weekday name in the device locale, followed by the day as dd.MM.yyyy.
        selectedDateWidget.setText(formatter.format(availableDates.get(selectedDate)));

        // Only the first day hides the back button and only the last day hides the forward button,
        // so a one-day congress hides both.
        if (selectedDate.equals(0))
        {
            this.findViewById(R.id.sessionListPrevDateButton).setVisibility(View.INVISIBLE);
        }
        else
        {
            this.findViewById(R.id.sessionListPrevDateButton).setVisibility(View.VISIBLE);
        }

        if (selectedDate.equals(availableDates.size() - 1))
        {
            this.findViewById(R.id.sessionListNextDateButton).setVisibility(View.INVISIBLE);
        }
        else
        {
            this.findViewById(R.id.sessionListNextDateButton).setVisibility(View.VISIBLE);
        }

        // display session list
        this.showSessionList();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void toggleFilterCopd()
    {
        // Only flips the flag and restyles the button. The public overload keeps the filters
        // exclusive and reloads the list.
        this.filterCopd = !this.filterCopd;
        TouchFeedbackFontButton sessionListFilterCopd = (TouchFeedbackFontButton) this.findViewById(R.id.sessionListFilterCopd);

        if (this.filterCopd)
        {
            sessionListFilterCopd.setBackgroundColor(this.getResources().getColor(R.color.sessionListCopdFilterColorActive));
            sessionListFilterCopd.setTextColor(this.getResources().getColor(R.color.sessionListFilterTextColorActive));
        }
        else
        {
            sessionListFilterCopd.setBackgroundColor(this.getResources().getColor(R.color.sessionListCopdFilterColor));
            sessionListFilterCopd.setTextColor(this.getResources().getColor(R.color.sessionListFilterTextColor));
        }
    }

    public void toggleFilterCopd(View v)
    {
        this.toggleFilterCopd();
        // Turning COPD on while BI is on switches BI off, so with BI set one tap leaves only COPD
        // active. Turning COPD off leaves both flags false before the reload.
        if (this.filterBi && this.filterCopd)
        {
            this.toggleFilterBi();
        }
        this.showSessionList();
    }

    private void toggleFilterBi()
    {
        this.filterBi = !this.filterBi;
        TouchFeedbackFontButton sessionListFilterBi = (TouchFeedbackFontButton) this.findViewById(R.id.sessionListFilterBi);

        if (this.filterBi)
        {
            sessionListFilterBi.setBackgroundColor(this.getResources().getColor(R.color.sessionListBiFilterColorActive));
            sessionListFilterBi.setTextColor(this.getResources().getColor(R.color.sessionListFilterTextColorActive));
        }
        else
        {
            sessionListFilterBi.setBackgroundColor(this.getResources().getColor(R.color.sessionListBiFilterColor));
            sessionListFilterBi.setTextColor(this.getResources().getColor(R.color.sessionListFilterTextColor));
        }
    }

    public void toggleFilterBi(View v)
    {
        this.toggleFilterBi();
        // Mirror of toggleFilterCopd(View): switching BI on clears an active COPD filter before
        // the reload.
        if (this.filterBi && this.filterCopd)
        {
            this.toggleFilterCopd();
        }
        this.showSessionList();
    }

    /**
     * Reloads the sessions for the selected day and current filters. sessions is the list given to
     * the adapter. It is emptied and refilled only in the main-thread callback, so the
     * background thread never writes to it.
     */
    private void showSessionList()
    {
        // setupView found no day (and may have set no adapter), so there is nothing to load.
        if (this.availableDates.isEmpty())
        {
            return;
        }
        this.showProgressBar();
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>()
        {
            // Each task fills its own list, so the background thread never touches the list the
            // adapter reads.
            List<JSONObject> data = new ArrayList<JSONObject>();

            @Override
            protected String doInBackground(String... params)
            {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                // selectedDate and both filters are read when the task runs in the background, not
                // when it was queued.
                data.addAll(databaseBusiness.getSessions(congressId, availableDates.get(selectedDate), filterBi, filterCopd));
                databaseBusiness.close();
                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Cleared here, not when the task starts: a later task then
                        // replaces an earlier one's rows instead of adding to them.
                        sessions.clear();
                        sessions.addAll(data);
                        // The adapter is reinitialised from the refilled list before it is told
                        // its data changed.
                        sessionListAdapter.initSessionItems();
                        sessionListAdapter.notifyDataSetChanged();
                        hideProgressBar();
                    }
                });
            }
        };
        task.execute();
    }

    /*
     * setup the action bar
     */
    private void setupActionBar()
    {
        Toolbar actionBar = (Toolbar) this.findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        // Hides the toolbar's built-in title text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void closeSessionList()
    {
        this.finish();
        // Called right after finish so the slide transition applies to this exit.
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through closeSessionList so it uses the same slide-out transition.
        this.closeSessionList();
    }

    @Override
    public void showProgressBar()
    {
        this.findViewById(R.id.progressBarView).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar()
    {
        // GONE also frees the bar's layout space, unlike INVISIBLE.
        this.findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }
}
