/*
 * Shows hot topics as an expandable list: the group headers are JSONObjects, and each header's
 * children are a list in a map, keyed by the header's "_id" string. getChildView writes
 * "_groupPosition" and "_childPosition" into each child object and sets that object as the tag of
 * its five buttons. Show and share use the tagged object directly. Download, delete and bookmark
 * look the child up again in the map by its own "groupId" and "_childPosition", so a child's
 * "groupId" must equal its header's "_id" for both lookups to reach the same list. The listeners
 * pass parentActivity, which stays null until setParentActivity is called.
 */
package com.melretor.copd_congress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.HotTopicsExandableActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.HotTopicBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HotTopicExpandableListAdapter
		extends BaseExpandableListAdapter implements INotifyableListAdapter
{
	private Context							_context;
	private List<JSONObject>				_listDataHeader; // header titles
	/**
	 * Holds the children of each group, keyed by the "_id" string of the matching header in
	 * _listDataHeader.
	 */
	private HashMap<String, List<JSONObject>> _listDataChild;
	private LayoutInflater					l_Inflater;
	private AppConfig						appConfig = new AppConfig();
	private HotTopicsExandableActivity		parentActivity;
	View.OnClickListener					showHotTopic = new View.OnClickListener()
															{
																public void onClick(View v)
																{
																	JSONObject jsonObject = (JSONObject) v.getTag();
																	// getMyInstance supplies the adapter itself, because
																	// `this` inside the listener is the listener.
																	HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(jsonObject,parentActivity,getMyInstance());
																	hotTopicBusiness.showHotTopic();
																}
															};
	View.OnClickListener					downloadHotTopic = new View.OnClickListener()
																{
																	public void onClick(View v)
																	{
																		JSONObject jsonObject = (JSONObject) v.getTag();
																    	try
																    	{
																			// Finds the child through the map key from its own
																			// "groupId" and the child index from the last bind;
																			// "_groupPosition" is written but not read here. A
																			// missing key raises JSONException, which is only
																			// printed, and then nothing is downloaded.
																			HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(_listDataChild.get(jsonObject.getString("groupId")).get(jsonObject.getInt("_childPosition")),parentActivity,getMyInstance());
																			hotTopicBusiness.downloadHotTopic();
																    	}
																    	catch (JSONException e)
																    	{
																    		e.printStackTrace();
																    	}
																	}
																};
	View.OnClickListener					deleteHotTopic = new View.OnClickListener()
																{
																	public void onClick(View v)
																	{
																		JSONObject jsonObject = (JSONObject) v.getTag();
																    	try
																    	{
																			// Uses the same lookup as downloadHotTopic, so it
																			// needs the same "groupId" and "_childPosition"
																			// keys.
																			HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(_listDataChild.get(jsonObject.getString("groupId")).get(jsonObject.getInt("_childPosition")),parentActivity,getMyInstance());
																			hotTopicBusiness.deleteHotTopic();
																    	}
																    	catch (JSONException e)
																    	{
																    		e.printStackTrace();
																    	}
																	}
																};
	View.OnClickListener					shareHotTopic = new View.OnClickListener()
															{
																public void onClick(View v)
																{
																	JSONObject jsonObject = (JSONObject) v.getTag();
																	ShareItemBusiness.shareHotTopic(parentActivity,jsonObject);
																}
															};
	View.OnClickListener					bookmarkHotTopic = new View.OnClickListener()
																{
																	public void onClick(View v)
																	{
																		JSONObject jsonObject = (JSONObject) v.getTag();
																    	try
																    	{
																    		// The current flag picks between removing the
																    		// bookmark and adding one.
																    		if (jsonObject.getBoolean("isBookmarked"))
																    		{
																    			BookmarkItemBusiness.removeBookmarkHotTopic(parentActivity,jsonObject);
																    		}
																    		else
																    		{
																    			BookmarkItemBusiness.bookmarkHotTopic(parentActivity,jsonObject);
																    		}
																    		// Copies the flag from the tagged object back onto
																    		// the map's child after the bookmark call, then
																    		// redraws, so getChildView chooses the icon from the
																    		// stored value.
																    		_listDataChild.get(jsonObject.getString("groupId")).get(jsonObject.getInt("_childPosition")).put("isBookmarked", jsonObject.getBoolean("isBookmarked"));
			                        										notifyDataSetChanged();		
																    	}
																    	catch (JSONException e)
																    	{
																    		e.printStackTrace();
																    	}																		
																	}
																};
	/**
	 * Keeps references to the caller's header list and map, not copies.
	 */
	public HotTopicExpandableListAdapter(Context context, List<JSONObject> listDataHeader,
											HashMap<String, List<JSONObject>> listChildData)
	{
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		this.l_Inflater = LayoutInflater.from(context);
	}
	
	public void setParentActivity(HotTopicsExandableActivity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	public HotTopicExpandableListAdapter getMyInstance()
	{
		return this;
	}
	/**
	 * Goes from header position to header "_id", then through the map to the child; for example,
	 * group 0 with "_id" "7" and child position 2 returns the third element of the list under "7".
	 * Returns null if that header has no "_id".
	 */
	@Override
	public Object getChild(int groupPosition, int childPosititon)
	{
    	Object result = null;
    	try
    	{
    		result = this._listDataChild.get(this._listDataHeader.get(groupPosition).getString("_id")).get(childPosititon);
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
		return result;
	}
	
	/**
	 * Child ids are positions within their group, so the same id repeats across groups.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}
	
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// The child object is the map's own element, so the keys written below stay on it.
		JSONObject object = (JSONObject) getChild(groupPosition, childPosition);
		// A recycled row already carries its ViewHolder as its tag, so the views are looked up
		// only once for each inflated row.
		if (convertView == null)
		{
			convertView = l_Inflater.inflate(R.layout.hottopic_item, null);
			holder = new ViewHolder();
			holder.hotTopicssListHotTopicItemTitle = (FontTextView) convertView.findViewById(R.id.hotTopicsListHotTopicItemTitle);
			holder.hotTopicsListHotTopicItemSubtitle = (FontTextView) convertView.findViewById(R.id.hotTopicsListHotTopicItemSubtitle);
			holder.hotTopicsListHotTopicItemShowButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.hotTopicsListHotTopicItemShowButton);
			holder.hotTopicsListHotTopicItemDownloadButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.hotTopicsListHotTopicItemDownloadButton);
			holder.hotTopicsListHotTopicItemDeleteButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.hotTopicsListHotTopicItemDeleteButton);
			holder.hotTopicsListHotTopicItemShareButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.hotTopicsListHotTopicItemShareButton);
			holder.hotTopicsListHotTopicItemBookmarkButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.hotTopicsListHotTopicItemBookmarkButton);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
    	try
    	{
    		// Both positions are rewritten on every bind, because a recycled row may now show a
    		// different child, and the listeners rely on "_childPosition".
    		object.put("_groupPosition",groupPosition);
    		object.put("_childPosition",childPosition);
    		holder.hotTopicssListHotTopicItemTitle.setText(object.getString("title"));
    		holder.hotTopicsListHotTopicItemSubtitle.setText(object.getString("subtitle"));
	    	// Tags are reset on each bind, so the buttons of a recycled row point to the child now
	    	// shown.
	    	holder.hotTopicsListHotTopicItemShowButton.setTag(object);
	    	holder.hotTopicsListHotTopicItemShowButton.setOnClickListener(showHotTopic);		    	
	    	holder.hotTopicsListHotTopicItemDownloadButton.setTag(object);
	    	holder.hotTopicsListHotTopicItemDownloadButton.setOnClickListener(downloadHotTopic);		    	
	    	holder.hotTopicsListHotTopicItemDeleteButton.setTag(object);
	    	holder.hotTopicsListHotTopicItemDeleteButton.setOnClickListener(deleteHotTopic);	
	    	holder.hotTopicsListHotTopicItemShareButton.setTag(object);
	    	holder.hotTopicsListHotTopicItemShareButton.setOnClickListener(shareHotTopic);	
	    	holder.hotTopicsListHotTopicItemBookmarkButton.setTag(object);
	    	holder.hotTopicsListHotTopicItemBookmarkButton.setOnClickListener(bookmarkHotTopic);
			// Exactly one of download and delete is visible. A missing "title", "subtitle" or flag
			// key stops the binding at that step, so a recycled row keeps the earlier child's
			// values from that point on.
			if (object.getBoolean("isOffline"))
			{
				holder.hotTopicsListHotTopicItemDownloadButton.setVisibility(View.GONE);
				holder.hotTopicsListHotTopicItemDeleteButton.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.hotTopicsListHotTopicItemDownloadButton.setVisibility(View.VISIBLE);
				holder.hotTopicsListHotTopicItemDeleteButton.setVisibility(View.GONE);
			}    		
	    	if (object.getBoolean("isBookmarked"))
	    	{
				holder.hotTopicsListHotTopicItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton_on);
	    	}
	    	else
	    	{
	    		holder.hotTopicsListHotTopicItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton);
	    	}
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
		return convertView;
	}
	
	/**
	 * Counts the list stored under the header's "_id"; it returns 0 when that header has no "_id".
	 */
	@Override
	public int getChildrenCount(int groupPosition)
	{
    	int result = 0;
    	try
    	{
    		result = this._listDataChild.get(this._listDataHeader.get(groupPosition).getString("_id")).size();
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    	return result;
	}
	
	@Override
	public Object getGroup(int groupPosition)
	{
		return this._listDataHeader.get(groupPosition);
	}
	
	@Override
	public int getGroupCount()
	{
		return this._listDataHeader.size();
	}
	
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Stays null when the header has no "title", and the label is then set with that null.
		String headerTitle = null;
		try
		{
			headerTitle = ((JSONObject)getGroup(groupPosition)).getString("title");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (convertView == null)
		{
			// Gets its inflater from the context's system service instead of the cached
			// l_Inflater; both come from the same context.
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.expandable_list_header, null);
		}
		
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerLabel);
		lblListHeader.setText(headerTitle);
		View settingsItemProfileArrow = convertView.findViewById(R.id.settingsItemProfileArrow);
		// A vertical scale of -1 mirrors the arrow, so it points the other way while the group is
		// expanded.
		if (isExpanded)
		{
			settingsItemProfileArrow.setScaleY(-1);
		}
		else
		{
			settingsItemProfileArrow.setScaleY(1);
		}
		return convertView;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	/**
	 * Every child row can be selected, so child clicks reach the list as well as the buttons.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
	/**
	 * Caches the seven child views of one child row, so a rebind does not search the view tree
	 * again.
	 */
	static class ViewHolder
	{
		FontTextView	hotTopicssListHotTopicItemTitle;
		FontTextView	hotTopicsListHotTopicItemSubtitle;
		TouchFeedbackImageButton	hotTopicsListHotTopicItemShowButton;
		TouchFeedbackImageButton	hotTopicsListHotTopicItemDownloadButton;
		TouchFeedbackImageButton	hotTopicsListHotTopicItemDeleteButton;
		TouchFeedbackImageButton	hotTopicsListHotTopicItemShareButton;
		TouchFeedbackImageButton	hotTopicsListHotTopicItemBookmarkButton;
	}
}
