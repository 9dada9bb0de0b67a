/*
 * Binds groups and their e-learning entries to an expandable list. Each group is a JSON object
 * from the header list, and its children are the list stored in the child map under that group's
 * _id. Child rows are inflated once and reused through a ViewHolder. Binding stamps the entry with
 * its group and child position and tags the five action buttons with it. The shared click
 * listeners read that tag, and most of them look the entry up again in the child map through its
 * groupId and _childPosition before passing it, with the parent activity, to the business classes.
 */
package com.melretor.copd_congress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.ELearningExpandableActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.ELearningBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ELearningExpandableListAdapter extends BaseExpandableListAdapter implements INotifyableListAdapter {
	
	private Context _context;
	private List<JSONObject> _listDataHeader;
	private HashMap<String, List<JSONObject>> _listDataChild;
	/**
	 * Set through setParentActivity; until then every click handler passes null to the business
	 * classes.
	 */
	private ELearningExpandableActivity parentActivity;
	
	private AppConfig appConfig = new AppConfig();
	private LayoutInflater l_Inflater;
	 
	/**
	 * One listener instance per action is shared by all rows; the row's entry arrives only through
	 * the view tag.
	 */
	View.OnClickListener showElearning = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	JSONObject elearning = (JSONObject) view.getTag();
        	    	
			ELearningBusiness eLearningBusiness = new ELearningBusiness(elearning, parentActivity, getMyInstance());
			eLearningBusiness.showElearning();
        }
	};
	
	View.OnClickListener downloadElearning = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	JSONObject elearning = (JSONObject) view.getTag();
        	
			try {
	        	// Resolves the entry through the child map using its groupId field and the child
	        	// position stamped at binding; if either key is missing, a JSONException is caught
	        	// and nothing is downloaded.
	        	ELearningBusiness eLearningBusiness = new ELearningBusiness(_listDataChild.get(elearning.getString("groupId")).get(elearning.getInt("_childPosition")), parentActivity, getMyInstance());
	        	eLearningBusiness.downloadElearning();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	};
	
	View.OnClickListener deleteElearning = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	JSONObject elearning = (JSONObject) view.getTag();
			
			try {
				ELearningBusiness eLearningBusiness = new ELearningBusiness(_listDataChild.get(elearning.getString("groupId")).get(elearning.getInt("_childPosition")), parentActivity, getMyInstance());
				eLearningBusiness.deleteElearning();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	};
	
	View.OnClickListener shareElearning = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	JSONObject elearning = (JSONObject) view.getTag();
        	ShareItemBusiness.shareElearning(parentActivity, elearning);
        }
	};
	
	View.OnClickListener bookmarkElearning = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	JSONObject elearning = (JSONObject) view.getTag();
			
			try {
	        	// Chooses remove or add from the current isBookmarked value of the tagged entry.
	        	if (elearning.getBoolean("isBookmarked")) {
					//Handle bookmark delete
					BookmarkItemBusiness.removeBookmarkElearning(parentActivity, elearning);
					
				}else{
					//Handle bookmark add
					BookmarkItemBusiness.bookmarkElearning(parentActivity, elearning);
				}
	        	
	        	// Update hash map and child list
	        	_listDataChild.get(elearning.getString("groupId")).get(elearning.getInt("_childPosition")).put("isBookmarked", elearning.getBoolean("isBookmarked"));
	        	
	        	// The map entry has just been given the tagged entry's isBookmarked value as left
	        	// by the bookmark call; redrawing now makes getChildView pick the matching icon.
	        	notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Stores the caller's list and map references as given, so later changes to them show after
     * notifyDataSetChanged; the inflater is created once for child rows.
     */
    public ELearningExpandableListAdapter(Context context, List<JSONObject> listDataHeader, HashMap<String, List<JSONObject>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.l_Inflater = LayoutInflater.from(context);
    }
    
    /**
     * Caches a child row's views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
		FontTextView elearningsListReportItemTitle;
		FontTextView elearningsListReportItemSubtitle;
		TouchFeedbackImageButton elearningsListReportItemShowButton;
		TouchFeedbackImageButton elearningsListReportItemDownloadButton;
		TouchFeedbackImageButton elearningsListReportItemDeleteButton;
		TouchFeedbackImageButton elearningsListReportItemShareButton;
		TouchFeedbackImageButton elearningsListReportItemBookmarkButton;
	}
    
	public void setParentActivity(ELearningExpandableActivity parentActivity) {
		this.parentActivity = parentActivity;
	}
	
	/**
	 * Lets the anonymous listeners pass the adapter, since this inside them refers to the
	 * listener.
	 */
	public ELearningExpandableListAdapter getMyInstance(){
		return this;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		Object o = null;
		
		try {
			// Resolves the group's _id and indexes that group's child list; on JSONException the
			// result is null.
			o = this._listDataChild.get(this._listDataHeader.get(groupPosition).getString("_id")).get(childPosititon);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return o;
    }

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, matching hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final JSONObject elearning = (JSONObject) getChild(groupPosition, childPosition);
		ViewHolder holder;
		
		// convertView is null only when the list has no row to recycle; otherwise the cached
		// holder is reused.
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.elearning_item, null);
			holder = new ViewHolder();
			holder.elearningsListReportItemTitle = (FontTextView) convertView.findViewById(R.id.elearningsListReportItemTitle);
			holder.elearningsListReportItemSubtitle = (FontTextView) convertView.findViewById(R.id.elearningsListReportItemSubtitle);
			holder.elearningsListReportItemShowButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.elearningsListReportItemShowButton);
			holder.elearningsListReportItemDownloadButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.elearningsListReportItemDownloadButton);
			holder.elearningsListReportItemDeleteButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.elearningsListReportItemDeleteButton);
			holder.elearningsListReportItemShareButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.elearningsListReportItemShareButton);
			holder.elearningsListReportItemBookmarkButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.elearningsListReportItemBookmarkButton);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// To easily fetch current group and child position later on
			elearning.put("_groupPosition", groupPosition);
			elearning.put("_childPosition", childPosition);
			
			// Update View
			holder.elearningsListReportItemTitle.setText(elearning.getString("title"));
			holder.elearningsListReportItemSubtitle.setText(elearning.getString("subtitle"));
			
			// Every binding resets tag and listener because a recycled row still holds the
			// previous entry.
			holder.elearningsListReportItemShowButton.setTag(elearning);
			holder.elearningsListReportItemShowButton.setOnClickListener(showElearning);
			
			holder.elearningsListReportItemDownloadButton.setTag(elearning);
			holder.elearningsListReportItemDownloadButton.setOnClickListener(downloadElearning);
			
			holder.elearningsListReportItemDeleteButton.setTag(elearning);
			holder.elearningsListReportItemDeleteButton.setOnClickListener(deleteElearning);
			
			holder.elearningsListReportItemShareButton.setTag(elearning);
			holder.elearningsListReportItemShareButton.setOnClickListener(shareElearning);
			
			holder.elearningsListReportItemBookmarkButton.setTag(elearning);
			holder.elearningsListReportItemBookmarkButton.setOnClickListener(bookmarkElearning);
			
			// Offline entries show delete and hide download; others show download and hide delete,
			// so exactly one of the two is visible.
			if (elearning.getBoolean("isOffline")) {
				holder.elearningsListReportItemDownloadButton.setVisibility(View.GONE);
				holder.elearningsListReportItemDeleteButton.setVisibility(View.VISIBLE);
			}else{
				holder.elearningsListReportItemDownloadButton.setVisibility(View.VISIBLE);
				holder.elearningsListReportItemDeleteButton.setVisibility(View.GONE);
			}
			
			// Both branches set the image, so a recycled row never keeps the previous entry's
			// icon.
			if (elearning.getBoolean("isBookmarked")) {
				holder.elearningsListReportItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton_on);
			}else{
				holder.elearningsListReportItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int size = 0;
		
		try {
			// Counts the child list stored under the group's _id; a JSONException leaves the count
			// at 0.
			size = this._listDataChild.get(this._listDataHeader.get(groupPosition).getString("_id")).size();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return size;
	}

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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Stays null if the group lacks a title key, so the header then shows no text.
		String headerTitle = null;
		
		try {
			headerTitle = ((JSONObject) getGroup(groupPosition)).getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.expandable_list_header, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerLabel);
		lblListHeader.setText(headerTitle);
		
		View settingsItemProfileArrow = convertView.findViewById(R.id.settingsItemProfileArrow);
		
		if (isExpanded) {
			// A vertical scale of -1 flips the arrow while the group is open; 1 restores it for
			// collapsed groups.
			settingsItemProfileArrow.setScaleY(-1);
		}else{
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
		// Child rows report themselves selectable, so the list accepts clicks on them.
		return true;
	}
}
