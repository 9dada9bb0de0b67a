/*
 * Shows one congress's sessions day by day under the itinerary title, reusing the plain session
 * list layout but fetching rows with getSessionsWithBookmarks. onCreate sets the title and then
 * loads the congress and bookmark map on a background thread. setupView expands the congress date
 * range into a day list and wires the adapter. Day buttons and the two exclusive filters all end
 * in showSessionList, which runs a query in the background and swaps its result into the list the
 * adapter holds. selectedDate, filterBi, filterCopd and sessions carry the state between these
 * steps.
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

public class SessionListItineraryActivity extends BaseActivity
{
    /**
     * Written by the background load in onCreate and read only by setupView for dateStart and
     * dateEnd.
     */
    private JSONObject congress;
    private String congressId;
    /**
     * Holds every calendar day from dateStart to dateEnd inclusive, built once in setupView.
     */
    private List<Date> availableDates = new ArrayList<>();
    /**
     * Position in availableDates, kept by nextDate and prevDate within 0 to size minus 1.
     */
    private Integer selectedDate = 0;
    /**
     * The public toggles never leave both filter flags true. Both false is the starting state.
     */
    private Boolean filterCopd = false;
    private Boolean filterBi = false;

    private SessionListAdapter sessionListAdapter = null;
    /**
     * Shared by reference with the adapter, so it is cleared and refilled, not reassigned.
     */
    private List<JSONObject> sessions = new ArrayList<JSONObject>();
    private ListView sessionListContentHolder = null;

    /**
     * Overwritten by getBookmarks in the background load, before setupView hands it to the
     * adapter.
     */
    private HashMap<String , Boolean> bookmarkedTalks = new HashMap<String , Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessionlist);
        FontTextView title = (FontTextView) this.findViewById(R.id.actionBarTitle);
        // The title goes into the layout's own text view, because setupActionBar turns off the
        // toolbar's built-in title.
        title.setText(this.getString(R.string.actionbar_title_itinerary));
        this.setupActionBar();
        // Null if the intent that started this activity has no congressId extra.
        this.congressId = this.getIntent().getStringExtra("congressId");
        this.showProgressBar();
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                // Both reads happen off the main thread. setupView depends on them, so it is
                // scheduled only from onPostExecute.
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
            // dateStart and dateEnd must be in MM/dd/yyyy form. A parse or JSON failure skips the
            // adapter setup, is printed and hides the progress bar.
            SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            Date dateStart = parser.parse(this.congress.getString("dateStart"));
            Date dateEnd = parser.parse(this.congress.getString("dateEnd"));
            Calendar c = Calendar.getInstance();
            // Adds each day up to and including dateEnd, so an end date one day after the start
            // yields two entries. An end before the start adds none, and the later
            // availableDates.get(0) then throws into the catch below.
            while (dateStart.before(dateEnd) || dateStart.equals(dateEnd))
            {
                availableDates.add(dateStart);
                c.setTime(dateStart);
                // Calendar.add carries across month and year ends, keeping the days consecutive.
                c.add(Calendar.DATE, 1);
                dateStart = c.getTime();
            }
            sessionListContentHolder = (ListView) this.findViewById(R.id.sessionListContentHolder);
            // The adapter receives the loaded bookmark map and the still-empty sessions list that
            // showSessionList fills.
            sessionListAdapter = new SessionListAdapter(this , sessions, bookmarkedTalks);
            sessionListAdapter.setParentActivity(this);
            sessionListContentHolder.setAdapter(sessionListAdapter);
            // Displays the first day and begins loading it. The load's callback hides the progress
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
        // Does nothing on the last day, where the forward button is also hidden. The View argument
        // is unused.
        if (this.selectedDate < this.availableDates.size() - 1)
        {
            this.selectedDate++;
            this.setSelectedDateInView();
        }
    }

    public void prevDate(View v)
    {
        // Does nothing on the first day, where the back button is hidden.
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
        // E renders the weekday name in the device locale ahead of the dd.MM.yyyy day.
        selectedDateWidget.setText(formatter.format(this.availableDates.get(this.selectedDate)));

        // The back button is hidden only on the first day and the forward button only on the last
        // day, so a single-day congress shows neither.
        if (this.selectedDate.equals(0))
        {
            this.findViewById(R.id.sessionListPrevDateButton).setVisibility(View.INVISIBLE);
        }
        else
        {
            this.findViewById(R.id.sessionListPrevDateButton).setVisibility(View.VISIBLE);
        }

        if (this.selectedDate.equals(this.availableDates.size() - 1))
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
        // Just flips the flag and recolours the button. Exclusivity and reloading are handled by
        // the public overload.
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
        // If BI was on, enabling COPD switches BI off, so only one filter is ever active.
        // Disabling COPD leaves both flags false for the reload.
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
        // Same rule in reverse: enabling BI while COPD is on switches COPD off before the reload.
        if (this.filterBi && this.filterCopd)
        {
            this.toggleFilterCopd();
        }
        this.showSessionList();
    }

    /**
     * Reloads the sessions for the chosen day and filters. sessions backs the adapter. It is
     * cleared and refilled only on the main thread, never from the background task.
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
            // A fresh list per task, so the background query never writes to the adapter's list.
            List<JSONObject> data = new ArrayList<JSONObject>();

            @Override
            protected String doInBackground(String... params)
            {
                DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
                // The day and filter flags are read when this runs in the background, so they
                // reflect the state at that moment.
                data.addAll(databaseBusiness.getSessionsWithBookmarks(congressId, availableDates.get(selectedDate), filterBi, filterCopd));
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
                        // The adapter is reinitialised from the new contents before the list view
                        // is told to redraw.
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
        // Turns off the toolbar's own title, leaving the text set in onCreate.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void closeSessionList()
    {
        this.finish();
        // Must follow finish directly for the slide animation to apply to this exit.
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed()
    {
        // Routes back through closeSessionList so leaving always uses the slide-out transition.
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
        // GONE removes the bar from layout, not just from view.
        this.findViewById(R.id.progressBarView).setVisibility(View.GONE);
    }
}
