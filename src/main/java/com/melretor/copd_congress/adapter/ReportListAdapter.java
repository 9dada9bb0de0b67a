/*
 * Feeds a flat list of report JSON objects into report_item rows, each with show, download,
 * delete, share and bookmark buttons. getView binds a recycled row, stores the row index in the
 * report under "_arrayPosition", and tags every button with the report. The click handlers read
 * the tag and pass either the report or the list entry found again at "_arrayPosition" to
 * ReportBusiness, ShareItemBusiness or BookmarkItemBusiness, along with the parent activity and
 * this adapter. add and addAll only append and do not notify, so rows redraw only when
 * notifyDataSetChanged is called.
 */
package com.melretor.copd_congress.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.ReportActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.ReportBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportListAdapter extends BaseAdapter implements
		INotifyableListAdapter {

	private AppConfig appConfig = new AppConfig();

	/**
	 * Each instance reads the list passed to its own constructor.
	 */
	private List<JSONObject> reports;

	private LayoutInflater l_Inflater;
	private Context context;
	/**
	 * Stays null until setParentActivity is called. Every click handler passes it on.
	 */
	private ReportActivity parentActivity;

	/**
	 * Keeps the caller's list itself, so add and addAll also grow that caller's list.
	 */
	public ReportListAdapter(Context context, List<JSONObject> results) {
		reports = results;
		l_Inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Appends without notifying. Call notifyDataSetChanged afterwards for the new rows to appear.
	 */
	public void addAll(List<JSONObject> newItems) {
		reports.addAll(newItems);
	}

	public void add(JSONObject newItem) {
		reports.add(newItem);
	}

	public int getCount() {
		return reports.size();
	}

	public Object getItem(int position) {
		return reports.get(position);
	}

	/**
	 * Ids are positions, matching hasStableIds returning false.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Synchronized on this adapter so that concurrent callers run the base notification one at a
	 * time.
	 */
	@Override
	public synchronized void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Gives the anonymous listeners a reference to the adapter, since `this` inside them is the
	 * listener.
	 */
	public ReportListAdapter getMyInstance() {
		return this;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public void setParentActivity(ReportActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	static class ViewHolder {

		FontTextView reportsListReportItemTitle;
		FontTextView reportsListReportItemSubtitle;
		TouchFeedbackImageButton reportsListReportItemShowButton;
		TouchFeedbackImageButton reportsListReportItemDownloadButton;
		TouchFeedbackImageButton reportsListReportItemDeleteButton;
		TouchFeedbackImageButton reportsListReportItemShareButton;
		TouchFeedbackImageButton reportsListReportItemBookmarkButton;

	}

	/**
	 * Click handlers for the buttons in a row
	 */

	OnClickListener showReport = new OnClickListener() {

		@Override
		public void onClick(View view) {
			JSONObject report = (JSONObject) view.getTag();
			ReportBusiness reportBusiness = new ReportBusiness(report,
					parentActivity, getMyInstance());
			reportBusiness.showReport();
		}
	};

	OnClickListener downloadReport = new OnClickListener() {

		@Override
		public void onClick(View view) {
			final JSONObject report = (JSONObject) view.getTag();
			try {
				// Looks the report up by the "_arrayPosition" written at its last bind; for
				// example, a row bound at position 3 fetches reports.get(3).
				ReportBusiness reportBusiness = new ReportBusiness(
						reports.get(report.getInt("_arrayPosition")),
						parentActivity, getMyInstance());
				reportBusiness.downloadReport();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	OnClickListener deleteReport = new OnClickListener() {

		@Override
		public void onClick(View view) {
			final JSONObject report = (JSONObject) view.getTag();

			try {
				ReportBusiness reportBusiness = new ReportBusiness(
						reports.get(report.getInt("_arrayPosition")),
						parentActivity, getMyInstance());
				reportBusiness.deleteReport();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	OnClickListener shareReport = new OnClickListener() {

		@Override
		public void onClick(View view) {
			JSONObject report = (JSONObject) view.getTag();
			ShareItemBusiness.shareReport(parentActivity, report);
		}
	};

	OnClickListener bookmarkReport = new OnClickListener() {

		@Override
		public void onClick(View view) {
			JSONObject report = (JSONObject) view.getTag();
			try {
				// Adds or removes the bookmark depending on the flag the report holds when
				// clicked.
				if (report.getBoolean("isBookmarked")) {
					BookmarkItemBusiness.removeBookmarkReport(parentActivity,
							report);
				} else {
					BookmarkItemBusiness
							.bookmarkReport(parentActivity, report);
				}
				// Writes the tag's current "isBookmarked" onto the list entry at "_arrayPosition",
				// then rebinds the rows so the icon redraws.
				reports.get(report.getInt("_arrayPosition")).put("isBookmarked",
						report.getBoolean("isBookmarked"));
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Inflating with a null parent is what this lint suppression covers. The row is attached by
	 * the list itself.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject report = reports.get(position);
		ViewHolder holder;

		// Looks up the row's views only for freshly inflated rows. Recycled rows reuse the
		// ViewHolder kept in their tag.
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.report_item, null);
			holder = new ViewHolder();

			holder.reportsListReportItemTitle = (FontTextView) convertView
					.findViewById(R.id.reportsListReportItemTitle);
			holder.reportsListReportItemSubtitle = (FontTextView) convertView
					.findViewById(R.id.reportsListReportItemSubtitle);
			holder.reportsListReportItemShowButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.reportsListReportItemShowButton);
			holder.reportsListReportItemDownloadButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.reportsListReportItemDownloadButton);
			holder.reportsListReportItemDeleteButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.reportsListReportItemDeleteButton);
			holder.reportsListReportItemShareButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.reportsListReportItemShareButton);
			holder.reportsListReportItemBookmarkButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.reportsListReportItemBookmarkButton);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// Records the row index on the report for the handlers, e.g. position 3 stores
			// "_arrayPosition" 3.
			report.put("_arrayPosition", position);
			holder.reportsListReportItemTitle.setText(report.getString("title"));
			holder.reportsListReportItemSubtitle.setText(report
					.getString("subtitle"));

			// Tags and listeners are reassigned on every bind so a recycled row never acts on the
			// report it showed before.
			holder.reportsListReportItemShowButton.setTag(report);
			holder.reportsListReportItemShowButton
					.setOnClickListener(showReport);

			holder.reportsListReportItemDownloadButton.setTag(report);
			holder.reportsListReportItemDownloadButton
					.setOnClickListener(downloadReport);

			holder.reportsListReportItemDeleteButton.setTag(report);
			holder.reportsListReportItemDeleteButton
					.setOnClickListener(deleteReport);

			holder.reportsListReportItemShareButton.setTag(report);
			holder.reportsListReportItemShareButton
					.setOnClickListener(shareReport);

			holder.reportsListReportItemBookmarkButton.setTag(report);
			holder.reportsListReportItemBookmarkButton
					.setOnClickListener(bookmarkReport);

			// Offline reports show delete and hide download; others show the reverse. A missing
			// key throws before this point, leaving the recycled row's visibility and icon
			// unchanged.
			if (report.getBoolean("isOffline")) {
				holder.reportsListReportItemDownloadButton
						.setVisibility(View.GONE);
				holder.reportsListReportItemDeleteButton
						.setVisibility(View.VISIBLE);
			} else {
				holder.reportsListReportItemDownloadButton
						.setVisibility(View.VISIBLE);
				holder.reportsListReportItemDeleteButton
						.setVisibility(View.GONE);

			}

			if (report.getBoolean("isBookmarked")) {
				holder.reportsListReportItemBookmarkButton
						.setImageResource(R.drawable.reports_bookmarkbutton_on);
			} else {
				holder.reportsListReportItemBookmarkButton
						.setImageResource(R.drawable.reports_bookmarkbutton);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
