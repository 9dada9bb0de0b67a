/*
 * Shows a list of e-learning entries, each held as a JSONObject, as rows with a title, a subtitle
 * and five buttons. getView writes each entry's list index into the entry under "_arrayPosition"
 * and sets the entry as the tag of every button in its row. The shared click listeners read that
 * tag and hand the entry, or the list element found again by its index, to ELearningBusiness,
 * ShareItemBusiness or BookmarkItemBusiness. The listeners pass parentActivity along, which stays
 * null until setParentActivity is called. add and addAll change the list without refreshing the
 * view.
 */
package com.melretor.copd_congress.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.ELearningActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.ELearningBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ELearningListAdapter
		extends BaseAdapter implements INotifyableListAdapter
{
	/**
	 * Each instance keeps the list passed to its own constructor. The click listeners below read
	 * this field.
	 */
	private List<JSONObject>				elearnings;
	private LayoutInflater					l_Inflater;
	private Context							context;
	private AppConfig						appConfig = new AppConfig();
	private ELearningActivity				parentActivity;
	/**
	 * Uses the tagged object directly, which getView took from elearnings, so it is the list
	 * element itself.
	 */
	View.OnClickListener					showElearning = new View.OnClickListener()
															{
																public void onClick(View v)
																{
																	JSONObject jsonObject = (JSONObject) v.getTag();
																	// getMyInstance supplies the adapter, because inside
																	// this anonymous listener `this` is the listener and
																	// not the adapter.
																	ELearningBusiness elearningBusiness = new ELearningBusiness(jsonObject,parentActivity,getMyInstance());
																	elearningBusiness.showElearning();
																}
															};
	View.OnClickListener					downloadElearning = new View.OnClickListener()
																{
																	public void onClick(View v)
																	{
																		JSONObject jsonObject = (JSONObject) v.getTag();
																    	try
																    	{
																			// Looks the entry up again by the index that the
																			// last getView stored in it; for example, a row
																			// bound at position 3 resolves to elearnings.get(3).
																			// A missing or non-integer "_arrayPosition" raises
																			// JSONException, which is only printed, and then
																			// nothing is downloaded.
																			ELearningBusiness elearningBusiness = new ELearningBusiness(elearnings.get(jsonObject.getInt("_arrayPosition")),parentActivity,getMyInstance());
																			elearningBusiness.downloadElearning();
																    	}
																    	catch (JSONException e)
																    	{
																    		e.printStackTrace();
																    	}
																	}
																};
	/**
	 * Finds its entry the same way as downloadElearning, by "_arrayPosition", so the same rules on
	 * that key apply.
	 */
	View.OnClickListener					deleteElearning = new View.OnClickListener()
																{
																	public void onClick(View v)
																	{
																		JSONObject jsonObject = (JSONObject) v.getTag();
																    	try
																    	{
																			ELearningBusiness elearningBusiness = new ELearningBusiness(elearnings.get(jsonObject.getInt("_arrayPosition")),parentActivity,getMyInstance());
																			elearningBusiness.deleteElearning();
																    	}
																    	catch (JSONException e)
																    	{
																    		e.printStackTrace();
																    	}
																	}
																};
	View.OnClickListener					shareElearning = new View.OnClickListener()
															{
																public void onClick(View v)
																{
																	JSONObject jsonObject = (JSONObject) v.getTag();
																	ShareItemBusiness.shareElearning(parentActivity,jsonObject);
																}
															};
	View.OnClickListener					bookmarkElearning = new View.OnClickListener()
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
																    			BookmarkItemBusiness.removeBookmarkElearning(parentActivity,jsonObject);
																    		}
																    		else
																    		{
																    			BookmarkItemBusiness.bookmarkElearning(parentActivity,jsonObject);
																    		}
																    		// Reads isBookmarked again from the tagged object
																    		// after the bookmark call, copies it onto the list
																    		// element at "_arrayPosition" and redraws, so
																    		// getView chooses the on or off icon from the stored
																    		// value.
																    		elearnings.get(jsonObject.getInt("_arrayPosition")).put("isBookmarked", jsonObject.getBoolean("isBookmarked"));
			                        										notifyDataSetChanged();		
																    	}
																    	catch (JSONException e)
																    	{
																    		e.printStackTrace();
																    	}																		
																	}
																};
 	/**
 	 * Keeps a reference to the caller's list rather than a copy, so add and addAll also change the
 	 * caller's list.
 	 */
 	public ELearningListAdapter(Context context, List<JSONObject> results)
	{
		this.elearnings = results;
		this.l_Inflater = LayoutInflater.from(context);
		this.context = context;
	}
 	
 	/**
 	 * Appends without calling notifyDataSetChanged, so the caller must call it before the new rows
 	 * appear.
 	 */
 	public void addAll(List<JSONObject> newItems)
 	{
 		this.elearnings.addAll(newItems);
 	}
 	
 	public void add(JSONObject newItem)
 	{
 		this.elearnings.add(newItem);
 	}
 	
 	public int getCount()
	{
		return this.elearnings.size();
	}

	public Object getItem(int position)
	{
		return this.elearnings.get(position);
	}

	/**
	 * Row ids are plain positions, which matches hasStableIds returning false.
	 */
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Adds only a lock on the adapter instance around the base refresh.
	 */
	@Override
	public synchronized void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
	
	public ELearningListAdapter getMyInstance()
	{
		return this;
	}
	
	public boolean hasStableIds()
	{
		return (false);
	}
	
	public void setParentActivity(ELearningActivity parentActivity)
	{
		this.parentActivity = parentActivity;
	}
	
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Every call works on the live list element, so the keys written below stay on that
		// element.
		JSONObject object = this.elearnings.get(position);
		// A recycled row already carries its ViewHolder as its tag, so findViewById runs only once
		// for each inflated row.
		if (convertView == null)
		{
			// Inflates with no parent, so the layout's root parameters are not applied; the
			// annotation only silences the lint warning about this.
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
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
    	try
    	{
    		// The index is rewritten on every bind, because the listeners depend on it to find the
    		// entry once the row has been recycled.
    		object.put("_arrayPosition",position);
    		holder.elearningsListReportItemTitle.setText(object.getString("title"));
    		holder.elearningsListReportItemSubtitle.setText(object.getString("subtitle"));
	    	// Tags are reset on each bind, so the buttons of a recycled row point to the entry now
	    	// shown and not to an earlier one.
	    	holder.elearningsListReportItemShowButton.setTag(object);
	    	holder.elearningsListReportItemShowButton.setOnClickListener(showElearning);		    	
	    	holder.elearningsListReportItemDownloadButton.setTag(object);
	    	holder.elearningsListReportItemDownloadButton.setOnClickListener(downloadElearning);		    	
	    	holder.elearningsListReportItemDeleteButton.setTag(object);
	    	holder.elearningsListReportItemDeleteButton.setOnClickListener(deleteElearning);	
	    	holder.elearningsListReportItemShareButton.setTag(object);
	    	holder.elearningsListReportItemShareButton.setOnClickListener(shareElearning);	
	    	holder.elearningsListReportItemBookmarkButton.setTag(object);
	    	holder.elearningsListReportItemBookmarkButton.setOnClickListener(bookmarkElearning);		
			// Exactly one of download and delete is visible; for example, isOffline true shows
			// delete and hides download. If this key, "title" or "subtitle" is missing, the
			// JSONException stops the binding at that step, and a recycled row keeps the earlier
			// entry's values from that point on.
			if (object.getBoolean("isOffline"))
			{
				holder.elearningsListReportItemDownloadButton.setVisibility(View.GONE);
				holder.elearningsListReportItemDeleteButton.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.elearningsListReportItemDownloadButton.setVisibility(View.VISIBLE);
				holder.elearningsListReportItemDeleteButton.setVisibility(View.GONE);
			}    		
	    	// Picks the bookmark icon from the flag that the bookmark listener keeps up to date.
	    	if (object.getBoolean("isBookmarked"))
	    	{
				holder.elearningsListReportItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton_on);
	    	}
	    	else
	    	{
	    		holder.elearningsListReportItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton);
	    	}
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
		return convertView;
	}

	/**
	 * Caches the seven child views of one row so that a rebind does not search the view tree
	 * again.
	 */
	static class ViewHolder
	{
		FontTextView	elearningsListReportItemTitle;
		FontTextView	elearningsListReportItemSubtitle;
		TouchFeedbackImageButton	elearningsListReportItemShowButton;
		TouchFeedbackImageButton	elearningsListReportItemDownloadButton;
		TouchFeedbackImageButton	elearningsListReportItemDeleteButton;
		TouchFeedbackImageButton	elearningsListReportItemShareButton;
		TouchFeedbackImageButton	elearningsListReportItemBookmarkButton;
	}
}
