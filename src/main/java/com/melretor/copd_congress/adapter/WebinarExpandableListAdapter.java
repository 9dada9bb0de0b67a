/*
 * Backs an expandable list in which each group is a JSON object with an "_id", and its children
 * are the webinar JSON objects that _listDataChild holds under that id. getChildView writes the
 * child's group and child positions into the webinar object itself and tags every button with that
 * object, so each click listener receives the item it belongs to. Download, delete and bookmark
 * look the object up again in _listDataChild by its "congressId" and "_childPosition" before
 * acting. Actions go to WebinarBusiness, ShareItemBusiness and BookmarkItemBusiness together with
 * parentActivity, which setParentActivity must supply before any button is clicked.
 */
package com.melretor.copd_congress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.WebinarExpandableActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.business.WebinarBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class WebinarExpandableListAdapter extends BaseExpandableListAdapter implements com.melretor.copd_congress.adapter.INotifyableListAdapter {

    private Context _context;
    private LayoutInflater l_Inflater;
    private List<JSONObject> _listDataHeader;
    /**
     * Child lists are keyed by the group's "_id" string. getChild and getChildrenCount need an
     * entry here for every header id.
     */
    private HashMap<String, List<JSONObject>> _listDataChild;
    private WebinarExpandableActivity parentActivity;
    private AppConfig appConfig = new AppConfig();

    public WebinarExpandableListAdapter(Context context, List<JSONObject> listDataHeader,
                                        HashMap<String, List<JSONObject>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        l_Inflater = LayoutInflater.from(context);
    }

    public void setParentActivity(WebinarExpandableActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * Returns the adapter itself. Inside the anonymous listeners `this` is the listener, so they
     * call this to hand the adapter to WebinarBusiness.
     */
    public WebinarExpandableListAdapter getMyInstance() { return this; }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        JSONObject child = null;
        try {
            // A two-step lookup: the group's "_id" selects the list, then the child position
            // indexes into it. A header without "_id" makes this return null.
            child = this._listDataChild.get(this._listDataHeader.get(groupPosition).getString("_id")).get(childPosititon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions, matching hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        JSONObject webinar = (JSONObject) getChild(groupPosition, childPosition);
        ViewHolder holder;
        if (convertView == null) {

            convertView = l_Inflater.inflate(R.layout.webinar_item, null);

            holder = new ViewHolder();

            holder.webinarsListReportItemTitle = (FontTextView) convertView.findViewById(R.id.webinarsListReportItemTitle);
            holder.webinarsListReportItemSubtitle = (FontTextView) convertView.findViewById(R.id.webinarsListReportItemSubtitle);

            holder.webinarsListReportItemShowButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.webinarsListReportItemShowButton);
            holder.webinarsListReportItemDownloadButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.webinarsListReportItemDownloadButton);
            holder.webinarsListReportItemDeleteButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.webinarsListReportItemDeleteButton);
            holder.webinarsListReportItemShareButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.webinarsListReportItemShareButton);
            holder.webinarsListReportItemBookmarkButton = (TouchFeedbackImageButton) convertView.findViewById(R.id.webinarsListReportItemBookmarkButton);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // getChild returns the element held in the list, so these keys are written onto the
            // object stored in _listDataChild. The listeners later read "_childPosition" from it.
            webinar.put("_groupPosition", groupPosition);
            webinar.put("_childPosition", childPosition);

            holder.webinarsListReportItemTitle.setText(webinar.getString("title"));
            holder.webinarsListReportItemSubtitle.setText(webinar.getString("subtitle"));

            // Every button is tagged with the same webinar object, so all handlers read the item
            // and its stored positions from the tag.
            holder.webinarsListReportItemShowButton.setTag(webinar);
            holder.webinarsListReportItemShowButton.setOnClickListener(showWebinar);
            holder.webinarsListReportItemDownloadButton.setTag(webinar);
            holder.webinarsListReportItemDownloadButton.setOnClickListener(downloadWebinar);
            holder.webinarsListReportItemDeleteButton.setTag(webinar);
            holder.webinarsListReportItemDeleteButton.setOnClickListener(deleteWebinar);
            holder.webinarsListReportItemShareButton.setTag(webinar);
            holder.webinarsListReportItemShareButton.setOnClickListener(shareWebinar);
            holder.webinarsListReportItemBookmarkButton.setTag(webinar);
            holder.webinarsListReportItemBookmarkButton.setOnClickListener(bookmarkWebinar);

            //for offline webinars
            if(webinar.getBoolean("isOffline")){
                holder.webinarsListReportItemDownloadButton.setVisibility(View.GONE);
                holder.webinarsListReportItemDeleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.webinarsListReportItemDownloadButton.setVisibility(View.VISIBLE);
                holder.webinarsListReportItemDeleteButton.setVisibility(View.GONE);
            }

            // The icon reflects the stored isBookmarked flag. bookmarkWebinar updates that flag
            // and then redraws.
            if(webinar.getBoolean("isBookmarked")){ holder.webinarsListReportItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton_on); }
            else { holder.webinarsListReportItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton); }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        try {
            // Yields 0 when the header lacks "_id", because count keeps its initial value.
            count = this._listDataChild.get(this._listDataHeader.get(groupPosition).getString("_id")).size();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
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
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = null;
        try {
            JSONObject group = (JSONObject) getGroup(groupPosition);
            headerTitle = group.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_list_header, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerLabel);
        lblListHeader.setText(headerTitle);
        View settingsItemProfileArrow = convertView.findViewById(R.id.settingsItemProfileArrow);

        // Headers are recycled, so the arrow orientation is set on every bind. A scaleY of -1
        // flips it vertically for an expanded group.
        if(isExpanded) settingsItemProfileArrow.setScaleY(-1);
        else settingsItemProfileArrow.setScaleY(1);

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

    static class ViewHolder {
        FontTextView webinarsListReportItemTitle;
        FontTextView webinarsListReportItemSubtitle;

        TouchFeedbackImageButton webinarsListReportItemShowButton;
        TouchFeedbackImageButton webinarsListReportItemDownloadButton;
        TouchFeedbackImageButton webinarsListReportItemDeleteButton;
        TouchFeedbackImageButton webinarsListReportItemShareButton;
        TouchFeedbackImageButton webinarsListReportItemBookmarkButton;
    }

    View.OnClickListener showWebinar = new View.OnClickListener(){
        public void onClick(View v) {
            JSONObject webinar = (JSONObject) v.getTag();
            // Showing uses the tagged object directly, without the lookup that download and delete
            // perform.
            WebinarBusiness wb = new WebinarBusiness(webinar,parentActivity,getMyInstance());
            wb.showWebinar();
        }
    };

    View.OnClickListener downloadWebinar = new View.OnClickListener(){
        public void onClick(View v) {
            JSONObject webinar = (JSONObject) v.getTag();
            try {
                // Re-fetches the entry by the webinar's own "congressId" and "_childPosition"
                // rather than by the group's "_id". The map must therefore hold this webinar's
                // list under its congressId.
                JSONObject webinarObj = _listDataChild.get(webinar.getString("congressId")).get(webinar.getInt("_childPosition"));
                WebinarBusiness wb = new WebinarBusiness(webinarObj,parentActivity,getMyInstance());
                wb.downloadWebinar();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener deleteWebinar = new View.OnClickListener(){
        public void onClick(View v) {
            JSONObject webinar = (JSONObject) v.getTag();
            try {
                JSONObject webinarObj = _listDataChild.get(webinar.getString("congressId")).get(webinar.getInt("_childPosition"));
                WebinarBusiness wb = new WebinarBusiness(webinarObj,parentActivity,getMyInstance());
                wb.deleteWebinar();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener shareWebinar = new View.OnClickListener(){
        public void onClick(View v) {
            JSONObject webinar = (JSONObject) v.getTag();
            // Passes the tagged webinar object straight to ShareItemBusiness.
            ShareItemBusiness.shareWebinar(parentActivity,webinar);
        }
    };

    View.OnClickListener bookmarkWebinar = new View.OnClickListener(){
        public void onClick(View v) {
            JSONObject webinar = (JSONObject) v.getTag();

            try {
                // The branch is chosen from isBookmarked as it stands before the call: a
                // bookmarked webinar is removed, otherwise it is added.
                if(webinar.getBoolean("isBookmarked")) BookmarkItemBusiness.removeBookmarkWebinar(parentActivity,webinar);
                else BookmarkItemBusiness.bookmarkWebinar(parentActivity,webinar);

                // Copies the tag's isBookmarked value, as it stands after the BookmarkItemBusiness
                // call, onto the list entry found by congressId and child position.
                JSONObject webinarObj = _listDataChild.get(webinar.getString("congressId")).get(webinar.getInt("_childPosition"));
                webinarObj.put("isBookmarked",webinar.getBoolean("isBookmarked"));

                // The redraw makes getChildView pick the bookmark icon again from the updated
                // flag.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

}
