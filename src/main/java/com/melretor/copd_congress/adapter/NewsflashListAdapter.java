/*
 * Shows a list of newsflash JSON records in newsflash_item rows and forwards each row's show,
 * download, delete, share and bookmark taps to NewsflashBusiness, ShareItemBusiness or
 * BookmarkItemBusiness. On each bind, getView stores the row position in the record as
 * "_arrayPosition" and tags all five buttons with that record. The shared listeners read the tag
 * back, and download, delete and bookmark use the stored position to fetch the list entry. The
 * activity used by every listener comes from setParentActivity, which has to run before the first
 * tap.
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
import com.melretor.copd_congress.activities.NewsflashActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.NewsflashBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsflashListAdapter extends BaseAdapter implements
		INotifyableListAdapter {
	private LayoutInflater l_Inflater;
	/**
	 * Each instance keeps the list passed to its own constructor. The caller's list is kept by
	 * reference, so add and addAll change that same list.
	 */
	private List<JSONObject> newsflash;
	private Context context;
	private AppConfig appConfig = new AppConfig();
	private NewsflashActivity parentActivity;

	/**
	 * A single listener for all show buttons; the clicked record is read from the button's tag
	 * rather than from a position captured at bind time.
	 */
	OnClickListener showNewsflash = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject newsflashObj = (JSONObject) v.getTag();

			NewsflashBusiness newsflashBusiness = new NewsflashBusiness(
					newsflashObj, parentActivity, getMyInstance());
			newsflashBusiness.showNewsflash();
		}
	};

	/**
	 * Resolves the list entry through the "_arrayPosition" written in getView; without that key,
	 * the JSONException is printed and the download never starts.
	 */
	OnClickListener downloadNewsflash = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject newsflashObj = (JSONObject) v.getTag();

			try {
				NewsflashBusiness newsflashBusiness = new NewsflashBusiness(
						newsflash.get(newsflashObj.getInt("_arrayPosition")),
						parentActivity, getMyInstance());
				newsflashBusiness.downloadNewsflash();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Resolves the entry the same way as download; a missing position key only prints the
	 * exception, and no delete happens.
	 */
	OnClickListener deleteNewsflash = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject newsflashObj = (JSONObject) v.getTag();

			try {
				NewsflashBusiness newsflashBusiness = new NewsflashBusiness(
						newsflash.get(newsflashObj.getInt("_arrayPosition")),
						parentActivity, getMyInstance());
				newsflashBusiness.deleteNewsflash();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sharing needs no list lookup; the tagged record is passed as is.
	 */
	OnClickListener shareNewsflash = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject newsflashObj = (JSONObject) v.getTag();

			ShareItemBusiness.shareNewsflash(parentActivity, newsflashObj);
		}
	};

	/**
	 * The current "isBookmarked" value decides between removing and adding; if it is missing,
	 * neither call runs, the list entry is not updated and no redraw happens.
	 */
	OnClickListener bookmarkNewsflash = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject newsflashObj = (JSONObject) v.getTag();

			try {
				if (newsflashObj.getBoolean("isBookmarked")) {
					BookmarkItemBusiness.removeBookmarkNewsflash(
							parentActivity, newsflashObj);
				} else {
					BookmarkItemBusiness.bookmarkNewsflash(parentActivity,
							newsflashObj);
				}

				// set the state in the list
				newsflash.get(newsflashObj.getInt("_arrayPosition")).put(
						"isBookmarked", newsflashObj.getBoolean("isBookmarked"));

				// Triggers a redraw so getView picks the bookmark icon from the stored flag.
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * parentActivity is left null here; setParentActivity fills it in.
	 */
	public NewsflashListAdapter(Context context, List<JSONObject> results) {
		this.newsflash = results;
		l_Inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Does not notify the ListView; callers must call notifyDataSetChanged after adding for the
	 * new rows to appear.
	 */
	public void addAll(List<JSONObject> newItems) {
		newsflash.addAll(newItems);
	}
	
	public void add(JSONObject newItem) {
		newsflash.add(newItem);
	}
	
	public int getCount() {
		return newsflash.size();
	}

	public Object getItem(int position) {
		return newsflash.get(position);
	}

	/**
	 * Ids are plain positions, consistent with hasStableIds returning false, since inserting an
	 * item shifts every later id by one.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Calls on this adapter are serialized on its own lock; the notification work is inherited
	 * from BaseAdapter.
	 */
	@Override
	public synchronized void notifyDataSetChanged() {
		// notify that the data source changed
		super.notifyDataSetChanged();
	}

	public boolean hasStableIds() {
		return false;
	}

	public void setParentActivity(NewsflashActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * Needed inside the anonymous listeners, where this refers to the listener instead of the
	 * adapter.
	 */
	public NewsflashListAdapter getMyInstance() {
		return this;
	}

	/**
	 * Inflates a row only when no convertView is given, looks up its seven child views once and
	 * keeps them in a ViewHolder stored as the row's tag. Reused rows take the holder from that
	 * tag.
	 */
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		JSONObject newsflashObj = newsflash.get(position);

		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.newsflash_item, null);

			holder = new ViewHolder();
			holder.newsflashListReportItemTitle = (FontTextView) convertView
					.findViewById(R.id.newsflashListReportItemTitle);
			holder.newsflashListReportItemSubtitle = (FontTextView) convertView
					.findViewById(R.id.newsflashListReportItemSubtitle);
			holder.newsflashListReportItemShowButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.newsflashListReportItemShowButton);
			holder.newsflashListReportItemDownloadButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.newsflashListReportItemDownloadButton);
			holder.newsflashListReportItemDeleteButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.newsflashListReportItemDeleteButton);
			holder.newsflashListReportItemShareButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.newsflashListReportItemShareButton);
			holder.newsflashListReportItemBookmarkButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.newsflashListReportItemBookmarkButton);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// Updated on every bind, so after scrolling the record drawn at position 7 holds
			// _arrayPosition 7 for the listeners to use.
			newsflashObj.put("_arrayPosition", position);

			// A missing title, subtitle, isOffline or isBookmarked key stops binding at that point
			// with a printed exception, so fields not yet set keep whatever a recycled row showed
			// before.
			holder.newsflashListReportItemTitle.setText(newsflashObj
					.getString("title"));
			holder.newsflashListReportItemSubtitle.setText(newsflashObj
					.getString("subtitle"));
			// Buttons carry the same object that the list holds, so state written through a tag is
			// visible in the list.
			holder.newsflashListReportItemShowButton.setTag(newsflashObj);
			holder.newsflashListReportItemShowButton
					.setOnClickListener(showNewsflash);
			holder.newsflashListReportItemDownloadButton.setTag(newsflashObj);
			holder.newsflashListReportItemDownloadButton
					.setOnClickListener(downloadNewsflash);
			holder.newsflashListReportItemDeleteButton.setTag(newsflashObj);
			holder.newsflashListReportItemDeleteButton
					.setOnClickListener(deleteNewsflash);
			holder.newsflashListReportItemShareButton.setTag(newsflashObj);
			holder.newsflashListReportItemShareButton
					.setOnClickListener(shareNewsflash);
			holder.newsflashListReportItemBookmarkButton.setTag(newsflashObj);
			holder.newsflashListReportItemBookmarkButton
					.setOnClickListener(bookmarkNewsflash);

			// Download and delete are mutually exclusive: an offline record shows delete, an
			// online one shows download.
			if (newsflashObj.getBoolean("isOffline")) {
				holder.newsflashListReportItemDownloadButton
						.setVisibility(View.GONE);
				holder.newsflashListReportItemDeleteButton
						.setVisibility(View.VISIBLE);
			} else {
				holder.newsflashListReportItemDownloadButton
						.setVisibility(View.VISIBLE);
				holder.newsflashListReportItemDeleteButton
						.setVisibility(View.GONE);
			}

			if (newsflashObj.getBoolean("isBookmarked")) {
				holder.newsflashListReportItemBookmarkButton
						.setImageResource(R.drawable.reports_bookmarkbutton_on);
			} else {
				holder.newsflashListReportItemBookmarkButton
						.setImageResource(R.drawable.reports_bookmarkbutton);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds the looked-up child views of one row; created only when a row is inflated.
	 */
	static class ViewHolder {
		FontTextView newsflashListReportItemTitle;
		FontTextView newsflashListReportItemSubtitle;
		TouchFeedbackImageButton newsflashListReportItemShowButton;
		TouchFeedbackImageButton newsflashListReportItemDownloadButton;
		TouchFeedbackImageButton newsflashListReportItemDeleteButton;
		TouchFeedbackImageButton newsflashListReportItemShareButton;
		TouchFeedbackImageButton newsflashListReportItemBookmarkButton;
	}
}
