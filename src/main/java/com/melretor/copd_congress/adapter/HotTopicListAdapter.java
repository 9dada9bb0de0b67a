/*
 * Binds a list of hot-topic JSON records to rows of the hottopic_item layout and sends each row's
 * show, download, delete, share and bookmark buttons to the business classes. getView writes each
 * record's row index into it under "_arrayPosition" and tags every button with the record itself.
 * That lets one shared listener per button kind find which entry was clicked. Download, delete and
 * bookmark fetch the entry from the list by that index, while show and share use the tagged record
 * directly. Every listener passes parentActivity on, so setParentActivity must be called before
 * rows can be clicked.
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
import com.melretor.copd_congress.activities.HotTopicActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.HotTopicBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HotTopicListAdapter extends BaseAdapter implements
		INotifyableListAdapter {
	private LayoutInflater l_Inflater;
	/**
	 * Each instance keeps the list passed to its own constructor. The caller's list is kept by
	 * reference, so add and addAll change that same list.
	 */
	private List<JSONObject> hotTopics;
	private Context context;
	private AppConfig appConfig = new AppConfig();
	private HotTopicActivity parentActivity;

	/**
	 * One listener serves every row's show button; the record comes from the view tag set in
	 * getView, not from a captured position.
	 */
	OnClickListener showHotTopic = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject hotTopic = (JSONObject) v.getTag();

			HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(hotTopic,
					parentActivity, getMyInstance());
			hotTopicBusiness.showHotTopic();
		}
	};

	/**
	 * Looks the record up in the list by the "_arrayPosition" stored in getView; if that key is
	 * absent, the JSONException is only printed and nothing is downloaded.
	 */
	OnClickListener downloadHotTopic = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject hotTopic = (JSONObject) v.getTag();

			try {
				HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(hotTopics.get(hotTopic
						.getInt("_arrayPosition")), parentActivity, getMyInstance());
				hotTopicBusiness.downloadHotTopic();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Uses the same index lookup as download; a missing index key prints the exception and skips
	 * the delete.
	 */
	OnClickListener deleteHotTopic = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject hotTopic = (JSONObject) v.getTag();

			try {
				HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(hotTopics.get(hotTopic
						.getInt("_arrayPosition")), parentActivity, getMyInstance());
				hotTopicBusiness.deleteHotTopic();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener shareHotTopic = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject hotTopic = (JSONObject) v.getTag();

			ShareItemBusiness.shareHotTopic(parentActivity, hotTopic);
		}
	};

	/**
	 * Picks remove or add from the record's current "isBookmarked", which must exist, or the
	 * exception skips the business call, the write-back and the refresh.
	 */
	OnClickListener bookmarkHotTopic = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject hotTopic = (JSONObject) v.getTag();

			try {
				if (hotTopic.getBoolean("isBookmarked")) {
					BookmarkItemBusiness.removeBookmarkHotTopic(parentActivity,
							hotTopic);
				} else {
					BookmarkItemBusiness.bookmarkHotTopic(parentActivity,
							hotTopic);
				}

				// set the state in the list
				hotTopics.get(hotTopic.getInt("_arrayPosition")).put(
						"isBookmarked", hotTopic.getBoolean("isBookmarked"));

				// Redraws the rows so getView rereads the flag and swaps the icon between
				// reports_bookmarkbutton_on and reports_bookmarkbutton.
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * parentActivity is still null after construction; set it before the list can be clicked.
	 */
	public HotTopicListAdapter(Context context, List<JSONObject> results) {
		this.hotTopics = results;
		l_Inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Only grows the list; call notifyDataSetChanged afterwards or the ListView keeps showing the
	 * old row count.
	 */
	public void addAll(List<JSONObject> newItems) {
		hotTopics.addAll(newItems);
	}
	
	public void add(JSONObject newItem) {
		hotTopics.add(newItem);
	}
	
	public int getCount() {
		return hotTopics.size();
	}

	public Object getItem(int position) {
		return hotTopics.get(position);
	}

	/**
	 * The position serves as the id, which matches hasStableIds returning false: an insert before
	 * a row changes that row's id.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Marked synchronized, so concurrent callers take this adapter's lock in turn; BaseAdapter
	 * does the actual notification.
	 */
	@Override
	public synchronized void notifyDataSetChanged() {
		// notify that the data source changed
		super.notifyDataSetChanged();
	}

	public boolean hasStableIds() {
		return false;
	}

	public void setParentActivity(HotTopicActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * Lets the anonymous listeners hand over the outer adapter, since this inside them means the
	 * listener.
	 */
	public HotTopicListAdapter getMyInstance() {
		return this;
	}

	/**
	 * A new row is inflated with a null parent (what the InflateParams suppression covers) and its
	 * child views are cached in a ViewHolder kept as the row's tag. A recycled convertView gets
	 * that holder back instead.
	 */
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		JSONObject hotTopic = hotTopics.get(position);

		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.hottopic_item, null);

			holder = new ViewHolder();
			holder.hotTopicssListHotTopicItemTitle = (FontTextView) convertView
					.findViewById(R.id.hotTopicsListHotTopicItemTitle);
			holder.hotTopicsListHotTopicItemSubtitle = (FontTextView) convertView
					.findViewById(R.id.hotTopicsListHotTopicItemSubtitle);
			holder.hotTopicsListHotTopicItemShowButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.hotTopicsListHotTopicItemShowButton);
			holder.hotTopicsListHotTopicItemDownloadButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.hotTopicsListHotTopicItemDownloadButton);
			holder.hotTopicsListHotTopicItemDeleteButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.hotTopicsListHotTopicItemDeleteButton);
			holder.hotTopicsListHotTopicItemShareButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.hotTopicsListHotTopicItemShareButton);
			holder.hotTopicsListHotTopicItemBookmarkButton = (TouchFeedbackImageButton) convertView
					.findViewById(R.id.hotTopicsListHotTopicItemBookmarkButton);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// Rewritten on every bind so the index matches where the record was last drawn; for
			// example, the record bound at position 3 carries _arrayPosition 3.
			hotTopic.put("_arrayPosition", position);

			// title, subtitle, isOffline and isBookmarked must all be present; the first missing
			// key ends this row's binding with a printed exception, so a recycled row can keep
			// values from its earlier record.
			holder.hotTopicssListHotTopicItemTitle.setText(hotTopic
					.getString("title"));
			holder.hotTopicsListHotTopicItemSubtitle.setText(hotTopic
					.getString("subtitle"));
			// Each button is tagged with the very object held in the list, so edits made through
			// the tag show up in the list entry.
			holder.hotTopicsListHotTopicItemShowButton.setTag(hotTopic);
			holder.hotTopicsListHotTopicItemShowButton
					.setOnClickListener(showHotTopic);
			holder.hotTopicsListHotTopicItemDownloadButton.setTag(hotTopic);
			holder.hotTopicsListHotTopicItemDownloadButton
					.setOnClickListener(downloadHotTopic);
			holder.hotTopicsListHotTopicItemDeleteButton.setTag(hotTopic);
			holder.hotTopicsListHotTopicItemDeleteButton
					.setOnClickListener(deleteHotTopic);
			holder.hotTopicsListHotTopicItemShareButton.setTag(hotTopic);
			holder.hotTopicsListHotTopicItemShareButton
					.setOnClickListener(shareHotTopic);
			holder.hotTopicsListHotTopicItemBookmarkButton.setTag(hotTopic);
			holder.hotTopicsListHotTopicItemBookmarkButton
					.setOnClickListener(bookmarkHotTopic);

			// Exactly one of download and delete is visible: offline records offer delete, others
			// offer download.
			if (hotTopic.getBoolean("isOffline")) {
				holder.hotTopicsListHotTopicItemDownloadButton
						.setVisibility(View.GONE);
				holder.hotTopicsListHotTopicItemDeleteButton
						.setVisibility(View.VISIBLE);
			} else {
				holder.hotTopicsListHotTopicItemDownloadButton
						.setVisibility(View.VISIBLE);
				holder.hotTopicsListHotTopicItemDeleteButton
						.setVisibility(View.GONE);
			}

			if (hotTopic.getBoolean("isBookmarked")) {
				holder.hotTopicsListHotTopicItemBookmarkButton
						.setImageResource(R.drawable.reports_bookmarkbutton_on);
			} else {
				holder.hotTopicsListHotTopicItemBookmarkButton
						.setImageResource(R.drawable.reports_bookmarkbutton);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Built only for newly inflated rows, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		FontTextView hotTopicssListHotTopicItemTitle;
		FontTextView hotTopicsListHotTopicItemSubtitle;
		TouchFeedbackImageButton hotTopicsListHotTopicItemShowButton;
		TouchFeedbackImageButton hotTopicsListHotTopicItemDownloadButton;
		TouchFeedbackImageButton hotTopicsListHotTopicItemDeleteButton;
		TouchFeedbackImageButton hotTopicsListHotTopicItemShareButton;
		TouchFeedbackImageButton hotTopicsListHotTopicItemBookmarkButton;
	}
}
