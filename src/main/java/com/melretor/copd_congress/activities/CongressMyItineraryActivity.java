/*
 * Shows the congresses the user has bookmarked in four sections (current, upcoming, future,
 * previous) and can copy them into the device calendar. onCreate shows the progress bar and starts
 * a chain of background tasks. Each task reads one group from DatabaseBusiness and keeps the
 * bookmarked ones; when it finishes it adds a section on the main thread and starts the next task.
 * The chain ends with a bottom spacer that hides the progress bar. The first task loads the
 * bookmark map that later tasks, the tile click handler and exportDate all read, and every task
 * appends its matches to bookmarkedCongresses, which exportDate walks.
 */
package com.melretor.copd_congress.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class CongressMyItineraryActivity extends BaseActivity {
	//Properties
	private HashMap<String, Boolean> congressBookmarks = new HashMap<>();
	/**
	 * congressBookmarks maps a congress id to its bookmark flag, and a missing key counts as not
	 * bookmarked. bookmarkedCongresses collects, in section order, every congress the loading
	 * tasks kept, so exportDate only sees congresses that were bookmarked when the screen loaded.
	 */
	private List<JSONObject> bookmarkedCongresses = new ArrayList<>();

	/* *************************************
	 * GUI
	 * *************************************
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupActionBar and showProgressBar, because both look up
		// views in it.
		this.setContentView(R.layout.activity_congress_myitinerary);
		// Obtain the shared Tracker instance.
		ApplicationContextFactory application = (ApplicationContextFactory) getApplication();
		// One screen view is reported to the app's analytics tracker each time the activity is
		// created.
		Tracker mTracker = application.getDefaultTracker();
		mTracker.setScreenName("congress_my_itinerary_screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		this.setupActionBar();

		/**
		 * We show the progress bar
		 */
		this.showProgressBar();
		/**
		 * We load the congresses
		 */
		this.loadCongresses();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// We center the congressesContentHolder
		LinearLayout congressesContentHolder = (LinearLayout) this.findViewById(R.id.congressesContentHolder);
		// Centers a row of two 143dp tiles with a 15dp gap by giving the holder equal side
		// margins. For example, if dipToPixels gives 429 for 143 and 45 for 15 on a 1080px-wide
		// screen, the rows take 903px and each margin is (1080 - 903) / 2 = 88.5, truncated to 88.
		int congressesContentHolderMargins = (int) ((this.getScreenWidth() - ((LayoutHelper.dipToPixels(143) * 2) + LayoutHelper.dipToPixels(15))) / 2f);
		((FrameLayout.LayoutParams) congressesContentHolder.getLayoutParams()).setMargins(congressesContentHolderMargins, 0, congressesContentHolderMargins, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * First link of the loading chain. It also fills congressBookmarks, which every later link
	 * reads, so the later links must start only after this task finishes.
	 */
	private void loadCongresses() {
		new AsyncTask<String, String, String>() {
			// Filled in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute
			// only after doInBackground returns.
			List<JSONObject> congresses = new ArrayList<>();

			@Override
			protected String doInBackground(String... params) {
				// Init database business with the main context
				DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
				// Replaces the whole bookmark map with the stored state.
				congressBookmarks = databaseBusiness.getCongressBookmarks();

				// Current congresses
				try {
					List<JSONObject> tmpCongresses = databaseBusiness.getCurrentCongresses();
					for (JSONObject tmp : tmpCongresses) {
						// The null check comes first because unboxing a missing Boolean would
						// throw; only ids mapped to true are kept.
						if ((congressBookmarks.get(tmp.getString("_id")) != null) && (congressBookmarks.get(tmp.getString("_id")))) {
							this.congresses.add(tmp);
						}
					}
					// Add this list to the general overview
					bookmarkedCongresses.addAll(this.congresses);
				} catch (Exception ex) {
					// A JSON or database error is only printed. The section may then be partial or
					// empty, but the chain still goes on to the next link.
					ex.printStackTrace();
				}

				// Close database
				databaseBusiness.close();

				// Return
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				CongressMyItineraryActivity.this.runOnUiThread(new Runnable() {
					                                               @Override
					                                               public void run() {
						                                               // An empty group adds no section, yet the next link
						                                               // is still started below.
						                                               if (congresses.size() > 0) {
							                                               addCongressesSection(getString(R.string.congresses_section_current), congresses);
						                                               }

						                                               addUpcomingCongress();
					                                               }
				                                               }
				);
			}
		}.execute();
	}

	/**
	 * Second link. The database gives at most one upcoming congress, and it gets its own section
	 * only when bookmarked.
	 */
	private void addUpcomingCongress() {
		new AsyncTask<String, String, String>() {
			List<JSONObject> congresses = new ArrayList<>();

			@Override
			protected String doInBackground(String... params) {
				// Init database business with the main context
				DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());

				// Upcoming congress
				JSONObject upcomingCongress = databaseBusiness.getUpcomingCongress();
				// With no upcoming congress nothing is added, and onPostExecute still moves the
				// chain on.
				if (upcomingCongress != null) {
					try {
						// Check if we have to add this one to the list
						if ((congressBookmarks.get(upcomingCongress.getString("_id")) != null) && (congressBookmarks.get(upcomingCongress.getString("_id")))) {
							this.congresses.add(upcomingCongress);
						}

						// Add this list to the general overview
						bookmarkedCongresses.addAll(this.congresses);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// Close database
				databaseBusiness.close();

				// Return
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				CongressMyItineraryActivity.this.runOnUiThread(new Runnable() {
					                                               @Override
					                                               public void run() {
						                                               if (congresses.size() > 0) {
							                                               addCongressesSection(getString(R.string.congresses_section_upcoming), congresses);
						                                               }

						                                               addFutureCongresses();
					                                               }
				                                               }
				);
			}
		}.execute();
	}

	/**
	 * Third link: filters the future congresses the same way as the current ones.
	 */
	private void addFutureCongresses() {
		new AsyncTask<String, String, String>() {
			List<JSONObject> congresses = new ArrayList<>();

			@Override
			protected String doInBackground(String... params) {
				// Init database business with the main context
				DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());

				// Future congresses
				try {
					List<JSONObject> tmpCongresses = databaseBusiness.getFutureCongresses();
					for (JSONObject tmp : tmpCongresses) {
						if ((congressBookmarks.get(tmp.getString("_id")) != null) && (congressBookmarks.get(tmp.getString("_id")))) {
							this.congresses.add(tmp);
						}
					}
					// Add this list to the general overview
					bookmarkedCongresses.addAll(this.congresses);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Close database
				databaseBusiness.close();

				// Return
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				CongressMyItineraryActivity.this.runOnUiThread(new Runnable() {
					                                               @Override
					                                               public void run() {
						                                               if (congresses.size() > 0) {
							                                               addCongressesSection(getString(R.string.congresses_section_future), congresses);
						                                               }

						                                               addPreviousCongresses();
					                                               }
				                                               }
				);
			}
		}.execute();
	}

	/**
	 * Last loading link. After the previous congresses are shown, it adds the spacer that ends the
	 * chain.
	 */
	private void addPreviousCongresses() {
		new AsyncTask<String, String, String>() {
			List<JSONObject> congresses = new ArrayList<>();

			@Override
			protected String doInBackground(String... params) {
				// Init database business with the main context
				DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());

				// Previous congresses
				try {
					List<JSONObject> tmpCongresses = databaseBusiness.getPreviousCongresses();
					for (JSONObject tmp : tmpCongresses) {
						if ((congressBookmarks.get(tmp.getString("_id")) != null) && (congressBookmarks.get(tmp.getString("_id")))) {
							this.congresses.add(tmp);
						}
					}
					// Add this list to the general overview
					bookmarkedCongresses.addAll(this.congresses);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Close database
				databaseBusiness.close();

				// Return
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				CongressMyItineraryActivity.this.runOnUiThread(new Runnable() {
					                                               @Override
					                                               public void run() {
						                                               if (congresses.size() > 0) {
							                                               addCongressesSection(getString(R.string.congresses_section_previous), congresses);
						                                               }

						                                               // The progress bar shown in onCreate is hidden only
						                                               // here, once all four sections have been handled.
						                                               addSpaceOnBottom();
					                                               }
				                                               }
				);
			}
		}.execute();
	}

	/**
	 * Appends a titled section to congressesContentHolder and lays the congresses out two per row
	 * as square tiles with a bookmark star. Any JSON or view error stops the remaining tiles of
	 * this section, but the tiles already added stay on screen.
	 */
	@SuppressLint({"InflateParams", "RtlHardcoded"})
	private void addCongressesSection(String sectionName, List<JSONObject> congresses) {
		if (congresses.size() > 0) {
			try {
				AppConfig appConfig = new AppConfig();
				LinearLayout congressesContentHolder = (LinearLayout) this.findViewById(R.id.congressesContentHolder);
				// Section title
				View congressesSectionTitleView = LayoutInflater.from(this).inflate(R.layout.congresses_section_title, null);
				((FontTextView) congressesSectionTitleView.findViewById(R.id.congressesSectionTitle)).setText(sectionName);
				LinearLayout.LayoutParams congressesSectionTitleViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				congressesSectionTitleViewParams.setMargins(0, (int) LayoutHelper.dipToPixels(15), 0, 0);
				congressesSectionTitleView.setLayoutParams(congressesSectionTitleViewParams);
				congressesContentHolder.addView(congressesSectionTitleView);
				// This placeholder is never used, because i = 0 always starts a new row before the
				// first tile is added.
				LinearLayout horizontalLayout = new LinearLayout(this);

				for (int i = 0; i < congresses.size(); i++) {
					// Check if we have to add a horizontal spreader
					if (((i % 2) == 0)) {
						horizontalLayout = new LinearLayout(this);
						horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						horizontalLayoutParams.setMargins(0, (int) LayoutHelper.dipToPixels(10), 0, 0);
						horizontalLayoutParams.gravity = Gravity.TOP;
						horizontalLayout.setLayoutParams(horizontalLayoutParams);
						congressesContentHolder.addView(horizontalLayout);
					}
					// The icon is read from the app's external files directory, under the folder
					// named by the LOCALFOLDER_NAME config entry, followed by the congress's icon
					// path.
					String congressId = congresses.get(i).getString("_id");
					// We load the stored icon
					File congressBitmapFile = ApplicationContextFactory.getAppContext().getExternalFilesDir(appConfig.getConfigString("LOCALFOLDER_NAME") + "/" + congresses.get(i).getString("icon"));

					// Adding the congress to the holder
					LinearLayout.LayoutParams congressButtonParams = new LinearLayout.LayoutParams((int) LayoutHelper.dipToPixels(143), (int) LayoutHelper.dipToPixels(143));
					// Only left tiles get a 15dp right gap, which matches the 15dp used for
					// centering in onPostCreate.
					if (((i % 2) == 0)) {
						congressButtonParams.setMargins(0, 0, (int) LayoutHelper.dipToPixels(15), 0);
					}

					TouchFeedbackFrameLayout congressButton = new TouchFeedbackFrameLayout(this);
					congressButton.setLayoutParams(congressButtonParams);
					congressButton.setBackground(Drawable.createFromPath(congressBitmapFile.getAbsolutePath()));
					// The tag carries the congress id to the click handler, and to
					// gotoCongressDetail if that handler is attached.
					congressButton.setTag(congressId);
					// Logged-out users get an error dialog. Otherwise a click flips the entry in
					// the in-memory map and in the stored bookmarks, and swaps the star image. The
					// tile itself stays on screen either way.
					congressButton.setOnClickListener(new View.OnClickListener() {
						                                  @Override
						                                  public void onClick(View v) {

							                                  // Check if the user is logged in or not
							                                  if (!appConfig.getLoggedIn()) {
								                                  showAlertDialog(getString(R.string.error_title), getString(R.string.error_bookmark));
							                                  } else {
								                                  String congressId = v.getTag().toString();
								                                  DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
								                                  // Looks for the star among this tile's own views by
								                                  // the id set on it below, so each tile finds its own
								                                  // star.
								                                  ImageView congressBookmarkIndicator = (ImageView) v.findViewById(R.id.congressesSectionTitle);
								                                  if ((congressBookmarks.get(congressId) != null) && (congressBookmarks.get(congressId))) {
									                                  congressBookmarks.put(congressId, false);
									                                  databaseBusiness.removeCongressBookmark(congressId);
									                                  congressBookmarkIndicator.setImageDrawable(ContextCompat.getDrawable(getMyInstance(), R.drawable.bookmark_star_empty));
								                                  } else {
									                                  congressBookmarks.put(congressId, true);
									                                  databaseBusiness.addCongressBookmark(congressId);
									                                  congressBookmarkIndicator.setImageDrawable(ContextCompat.getDrawable(getMyInstance(), R.drawable.bookmark_star_filled));
								                                  }
								                                  databaseBusiness.close();
							                                  }
						                                  }
					                                  }
					);

					// Adding the bookmark info to the congress view
					// We add the bookmark indicator
					FrameLayout.LayoutParams congressBookmarkIndicatorParams = new FrameLayout.LayoutParams((int) LayoutHelper.dipToPixels(48), (int) LayoutHelper.dipToPixels(48));
					// The 48dp star sits in the tile's bottom-right corner.
					congressBookmarkIndicatorParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
					ImageView congressBookmarkIndicator = new ImageView(this);
					congressBookmarkIndicator.setLayoutParams(congressBookmarkIndicatorParams);
					if ((congressBookmarks.get(congressId) != null) && (congressBookmarks.get(congressId))) {
						congressBookmarkIndicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bookmark_star_filled));
					} else {
						congressBookmarkIndicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bookmark_star_empty));
					}
					// The click handler looks the star up by this id, so the two must stay the
					// same.
					congressBookmarkIndicator.setId(R.id.congressesSectionTitle); // Reuse identifier from the inflated view
					congressButton.addView(congressBookmarkIndicator);

					horizontalLayout.addView(congressButton);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Adds a 55dp empty strip after the last section, then hides the progress bar, which marks the
	 * end of loading.
	 */
	public void addSpaceOnBottom() {
		LinearLayout congressesContentHolder = (LinearLayout) findViewById(R.id.congressesContentHolder);
		LinearLayout placeHolder = new LinearLayout(this);
		LinearLayout.LayoutParams placeHolderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) LayoutHelper.dipToPixels(55));
		placeHolder.setLayoutParams(placeHolderParams);
		congressesContentHolder.addView(placeHolder);
		this.hideProgressBar();
	}

	/**
	 * Adds each still-bookmarked congress to the first calendar on the device, unless a matching
	 * event already exists, then shows a success dialog or the error message.
	 */
	@SuppressLint("SimpleDateFormat")
	public void exportDate(View view) {
		this.showProgressBar();

		new AsyncTask<String, String, String>() {
			// Gives the message of the failure, or null when every bookmarked congress is in the calendar
			@Override
			protected String doInBackground(String... params) {
				try {
					// Without the WRITE_CALENDAR permission the whole block is skipped and the
					// generic calendar error is returned.
					if (ActivityCompat.checkSelfPermission(getMyInstance(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
						// Init database business with the main context
						DatabaseBusiness databaseBusiness = new DatabaseBusiness(getMyInstance());
						// Reloads the bookmarks so that stars toggled on this screen count.
						// Un-bookmarked congresses are skipped below, but newly bookmarked ones
						// are exported only if they were already in bookmarkedCongresses.
						congressBookmarks = databaseBusiness.getCongressBookmarks();
						databaseBusiness.close();

						// Get the first calendar in the device
						String calId = "";
						// Only the first row of the calendars table is used. calId stays empty
						// when the query returns no cursor or no rows.
						Uri calendars = Uri.parse("content://com.android.calendar/calendars");
						String[] projection = new String[]{"_id"};
						Cursor managedCursor = getContentResolver().query(calendars, projection, null, null, null);
						if (managedCursor != null && managedCursor.moveToFirst()) {
							int idCol = managedCursor.getColumnIndex(projection[0]);    //Returns the column index for the "_id" column
							calId = managedCursor.getString(idCol);                        //Returns the calendar ID
						}
						if (managedCursor != null) {
							managedCursor.close();
						}
						if ("".equals(calId)) {
							// No calendar found
							return getString(R.string.error_calendar);
						} else {
							for (JSONObject congress : bookmarkedCongresses) {
								int localTimezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());
								int timeZoneDiff = ((int) (congress.getDouble("timezone") * 60 * 60 * 1000) - localTimezoneOffset) * -1;
								// SimpleDateFormat uses the device time zone by default, which the
								// note below relies on.
								SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
								if ((congressBookmarks.get(congress.getString("_id")) != null) && (congressBookmarks.get(congress.getString("_id")))) {
									// The dates are parsed as MM/dd/yyyy in the device time zone,
									// so each date becomes midnight local time of that day. The
									// event ends at the midnight after the last day.
									Date startDate = dateFormat.parse(congress.getString("dateStart"));
									Date endDate = dateFormat.parse(congress.getString("dateEnd"));

									// We will check if the congress is already in the calendar
									long begin = startDate.getTime() - (24 * 60 * 60 * 1000);
									// Duplicate check window: from one day (86,400,000 ms) before
									// the start midnight to one day after the end midnight. An
									// event that this code inserted earlier, which runs from the
									// start midnight to the end midnight plus one day, falls
									// inside the window and is found again.
									long end = endDate.getTime() + (24 * 60 * 60 * 1000);
									// The title is passed as a bound selection argument, so quotes
									// in a congress name cannot break the query.
									String selection = "(dtstart >= " + begin + " and dtend <= " + end + " and title = ?)";
									Cursor cur = getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[]{
											"calendar_id", "title", "description",
											"dtstart", "dtend", "eventTimezone", "eventLocation"
									},
											selection,
											new String[]{congress.getString("name")},
											"dtstart ASC");
									// The event is inserted only when no event with the same title
									// lies in the window.
									if (cur.getCount() == 0) {
										ContentResolver cr = getContentResolver();
										ContentValues values = new ContentValues();
										values.put(CalendarContract.Events.DTSTART, startDate.getTime());
										// One day is added so that the last congress day is
										// included.
										values.put(CalendarContract.Events.DTEND, endDate.getTime() + (24 * 60 * 60 * 1000));
										values.put(CalendarContract.Events.TITLE, congress.getString("name"));
										values.put(CalendarContract.Events.DESCRIPTION, congress.getString("city") + ", " + congress.getString("country"));
										// The event uses the device time zone, the same zone the
										// dates were parsed in.
										values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
										values.put(CalendarContract.Events.CALENDAR_ID, calId);
										Uri event = cr.insert(CalendarContract.Events.CONTENT_URI, values);
										long eventID =
												Long.parseLong(
														event.getLastPathSegment()
												);
									}
									// The cursor is closed whether or not an event was inserted.
									cur.close();
								}
							}
							// Null tells onPostExecute that every congress in the list was
							// handled.
							return null;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// No calendar permission, or the export failed
				return getString(R.string.error_calendar);
			}

			@Override
			protected void onPostExecute(final String result) {
				CongressMyItineraryActivity.this.runOnUiThread(new Runnable() {
					                                               @Override
					                                               public void run() {
						                                               // Hides the progress bar shown at the start of
						                                               // exportDate, on both success and failure.
						                                               hideProgressBar();
						                                               // Success only when the whole export ran.
						                                               if (result == null) {
							                                               showAlertDialog(getString(R.string.bookmark_success_title), getString(R.string.bookmark_success_message));
						                                               } else {
							                                               showAlertDialog(getString(R.string.error_title), result);
						                                               }
					                                               }
				                                               }
				);
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void setupActionBar() {
		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		this.setSupportActionBar(actionBar);
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	/**
	 * Slides from the left, the reverse of the animation in gotoCongressDetail.
	 */
	private void closeCongresses() {
		// Get back to previous activity
		this.finish();
		// Slide back to the previous screen
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	/* *************************************
	 * Navigation related
	 * *************************************
	 */
	@Override
	public void onBackPressed() {
		// Back goes through closeCongresses so that the reverse slide is played.
		closeCongresses();
	}

	public void gotoCongressDetail(View v) {
		Intent intent = new Intent(this, CongressDetailActivity.class);
		// Needs a view whose tag holds a congress id, as set on the tiles.
		intent.putExtra("congressId", v.getTag().toString());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	@Override
	public void showProgressBar() {
		// The progressBarView must exist in the layout, which is set in onCreate before the first
		// call.
		View progressBarView = this.findViewById(R.id.progressBarView);
		progressBarView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgressBar() {
		View progressBarView = findViewById(R.id.progressBarView);
		progressBarView.setVisibility(View.GONE);
	}
}
