/*
 * Feeds an expandable list in which each group is a congress header JSON object and its children
 * are report JSON objects, kept in a map keyed by the header's "_id" string. Binding a child fills
 * a recycled report_item row, writes the row's group and child positions into the report object
 * itself, and tags each of the five buttons with that object. The click listeners read the tag
 * back and pass the report to ReportBusiness, ShareItemBusiness or BookmarkItemBusiness, together
 * with the parent activity and this adapter. Download, delete and bookmark first look the report
 * up again by its "congressId" and "_childPosition". setParentActivity should be called before any
 * button is clicked, because every handler passes that field on.
 */
package com.melretor.copd_congress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.ReportExpandableActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.ReportBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportExpandableListAdapter extends BaseExpandableListAdapter
		implements INotifyableListAdapter {

	private AppConfig appConfig = new AppConfig();

	private LayoutInflater l_Inflater;
	/**
	 * Used only by getGroupView to get an inflater for header rows; child rows use l_Inflater.
	 */
	private Context _context;
	private ReportExpandableActivity parentActivity;
	private List<JSONObject> _listDataHeader; // header objects
	// child reports, keyed by congress id
	private HashMap<String, List<JSONObject>> _listDataChild;

	/**
	 * Stores the caller's list and map by reference, so later changes to either show up after
	 * notifyDataSetChanged.
	 */
	public ReportExpandableListAdapter(Context context,
			List<JSONObject> listDataHeader,
			HashMap<String, List<JSONObject>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		this.l_Inflater = LayoutInflater.from(context);
	}

	public void setParentActivity(ReportExpandableActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * Lets the anonymous click listeners pass the adapter itself, since inside them `this` is the
	 * listener.
	 */
	public ReportExpandableListAdapter getMyInstance() {
		return this;
	}

	/**
	 * ****************************** Child Elements******************************
	 */

	@Override
	public Object getChild(int groupPosition, int childPosititon) {

		Object report = null;
		try {
			// Resolves the header at groupPosition to its "_id", uses that as the key into the
			// child map, then indexes the child list. If the header has no "_id", getString
			// throws, the exception is only printed, and null is returned.
			report = this._listDataChild.get(
					this._listDataHeader.get(groupPosition).getString("_id"))
					.get(childPosititon);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return report;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return childPosition;

	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final JSONObject report = (JSONObject) getChild(groupPosition,
				childPosition);
		ViewHolder holder;
		// Inflates and looks up the row's views only when no recycled row is offered, and caches
		// them in a ViewHolder stored as the row's tag for reuse.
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
			// Stamps the positions onto the report object the handlers will receive, e.g. group 1,
			// child 2 gives "_groupPosition" 1 and "_childPosition" 2. The handlers use the child
			// index to find the list entry again.
			report.put("_groupPosition", groupPosition);
			report.put("_childPosition", childPosition);
			holder.reportsListReportItemTitle.setText(report.getString("title"));
			holder.reportsListReportItemSubtitle.setText(report
					.getString("subtitle"));

			// Tags and listeners are reset on every bind because a recycled row may still point at
			// the report it showed before.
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

			// Offline reports offer delete instead of download. If "isOffline" or "isBookmarked"
			// is missing, getBoolean throws, and the button visibility and bookmark icon keep
			// whatever the recycled row last had.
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

	@Override
	public int getChildrenCount(int groupPosition) {

		int childs = 0;
		try {
			// Returns 0 when the header has no "_id", so that group shows no children.
			childs = this._listDataChild.get(
					this._listDataHeader.get(groupPosition).getString("_id"))
					.size();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return childs;
	}

	/**
	 * ****************************** Head Elements******************************
	 */

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = null;
		try {
			// Header text is the group's "name". If the key is missing, null is shown.
			headerTitle = ((JSONObject) getGroup(groupPosition))
					.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.expandable_list_header, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.headerLabel);
		lblListHeader.setText(headerTitle);
		View settingsItemProfileArrow = convertView
				.findViewById(R.id.settingsItemProfileArrow);
		// Mirrors the arrow vertically with scale -1 while the group is expanded and restores it
		// with 1 when collapsed. Both branches are needed because header views are recycled.
		if (isExpanded) {
			settingsItemProfileArrow.setScaleY(-1);
		} else {
			settingsItemProfileArrow.setScaleY(1);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds the row's views, found once per inflated row so binding does not search the layout
	 * again.
	 */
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
				// Fetches the entry at "_childPosition" in the child list keyed by the report's
				// "congressId". This reaches the bound group's list only when "congressId" equals
				// the header's "_id".
				ReportBusiness reportBusiness = new ReportBusiness(
						_listDataChild.get(report.getString("congressId")).get(
								report.getInt("_childPosition")),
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
						_listDataChild.get(report.getString("congressId")).get(
								report.getInt("_childPosition")),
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
				// Chooses between removing and adding a bookmark by the flag the report holds at
				// click time.
				if (report.getBoolean("isBookmarked")) {
					BookmarkItemBusiness.removeBookmarkReport(parentActivity,
							report);
				} else {
					BookmarkItemBusiness
							.bookmarkReport(parentActivity, report);
				}
				// Copies the tag's current "isBookmarked" onto the list entry found by
				// "congressId" and "_childPosition". notifyDataSetChanged then rebinds the rows so
				// the icon matches.
				_listDataChild
						.get(report.getString("congressId"))
						.get(report.getInt("_childPosition"))
						.put("isBookmarked", report.getBoolean("isBookmarked"));
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
