/*
 * Shows a list of webinar JSON objects as rows and routes each row's buttons to the business
 * classes. getView binds a row, writes the row's index into the webinar object as
 * "_arrayPosition", and tags every button with that same object. The shared listener fields read
 * the tag back on click. Show and share use the tagged object directly, while download, delete and
 * bookmark look the entry up again by "_arrayPosition". Every action receives parentActivity, so
 * setParentActivity has to be called before any row can be clicked.
 */
package com.melretor.copd_congress.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.WebinarsActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.business.WebinarBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebinarListAdapter extends BaseAdapter implements INotifyableListAdapter {

    private LayoutInflater l_Inflater;
    /**
     * Each instance reads the list passed to its own constructor.
     */
    private List<JSONObject> webinars;
    private Context context;
    /**
     * Set only through setParentActivity and null until then; every listener passes it on, so it
     * must be set before the list is clickable.
     */
    private WebinarsActivity parentActivity;
    private AppConfig appConfig = new AppConfig();

    /**
     * Passes the tagged object itself, together with this adapter so the business class can ask
     * for a refresh.
     */
    View.OnClickListener showWebinar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject webinarObj = (JSONObject) v.getTag();
            WebinarBusiness webinarBusiness = new WebinarBusiness(webinarObj,
                    parentActivity, getMyInstance());
            webinarBusiness.showWebinar();
        }
    };

    View.OnClickListener downloadWebinar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject webinarObj = (JSONObject) v.getTag();
            try {
                // "_arrayPosition" holds the index written when the row was last bound, so the
                // entry used is whatever now sits at that index in the list.
                WebinarBusiness webinarBusiness = new WebinarBusiness(webinars.get(webinarObj.getInt("_arrayPosition")),
                        parentActivity, getMyInstance());
                webinarBusiness.downloadWebinar();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener deleteWebinar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject webinarObj = (JSONObject) v.getTag();
            try {
                WebinarBusiness webinarBusiness = new WebinarBusiness(webinars.get(webinarObj.getInt("_arrayPosition")),
                        parentActivity, getMyInstance());
                webinarBusiness.deleteWebinar();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shares the tagged object directly; no list lookup or refresh is involved.
     */
    View.OnClickListener shareWebinar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject webinarObj = (JSONObject) v.getTag();
            ShareItemBusiness.shareWebinar(parentActivity, webinarObj);
        }
    };

    View.OnClickListener bookmarkWebinar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject webinarObj = (JSONObject) v.getTag();
            try {
                // The current flag picks the action: true calls removeBookmarkWebinar and false
                // calls bookmarkWebinar, and both overwrite "isBookmarked" on the object passed
                // in.
                if (webinarObj.getBoolean("isBookmarked")) {
                    BookmarkItemBusiness.removeBookmarkWebinar(parentActivity, webinarObj);
                } else {
                    BookmarkItemBusiness.bookmarkWebinar(parentActivity, webinarObj);
                }
                // Copies the new flag onto the list entry at the stored index; the refresh then
                // rebinds the rows so the bookmark icon follows it.
                webinars.get(webinarObj.getInt("_arrayPosition")).put("isBookmarked", webinarObj.getBoolean("isBookmarked"));
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The list is kept by reference, not copied, so add and addAll change the caller's list.
     * Neither of them refreshes the view, so the caller must call notifyDataSetChanged afterwards.
     */
    public WebinarListAdapter(Context context, List<JSONObject> results) {
        webinars = results;
        l_Inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void addAll(List<JSONObject> newItems) {
        webinars.addAll(newItems);
    }

    public void add(JSONObject newItem) {
        webinars.add(newItem);
    }

    public int getCount() {
        return webinars.size();
    }

    public Object getItem(int position) {
        return webinars.get(position);
    }

    /**
     * The position doubles as the id, which is why hasStableIds reports false.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public synchronized void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Inside the anonymous listeners, "this" is the listener itself, so they call this method to
     * pass the adapter.
     */
    public WebinarListAdapter getMyInstance() {
        return this;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public void setParentActivity(WebinarsActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject webinar = webinars.get(position);
        ViewHolder holder;
        // Rows are only inflated when the list offers no recycled view. The findViewById results
        // are cached once in a ViewHolder stored as the row's tag, and recycled rows reuse it.
        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.webinar_item, null);
            holder = new ViewHolder();
            holder.webinarsListReportItemTitle = (FontTextView) convertView
                    .findViewById(R.id.webinarsListReportItemTitle);
            holder.webinarsListReportItemSubtitle = (FontTextView) convertView
                    .findViewById(R.id.webinarsListReportItemSubtitle);
            holder.webinarsListReportItemShowButton = (TouchFeedbackImageButton) convertView
                    .findViewById(R.id.webinarsListReportItemShowButton);
            holder.webinarsListReportItemDownloadButton = (TouchFeedbackImageButton) convertView
                    .findViewById(R.id.webinarsListReportItemDownloadButton);
            holder.webinarsListReportItemDeleteButton = (TouchFeedbackImageButton) convertView
                    .findViewById(R.id.webinarsListReportItemDeleteButton);
            holder.webinarsListReportItemShareButton = (TouchFeedbackImageButton) convertView
                    .findViewById(R.id.webinarsListReportItemShareButton);
            holder.webinarsListReportItemBookmarkButton = (TouchFeedbackImageButton) convertView
                    .findViewById(R.id.webinarsListReportItemBookmarkButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // Refreshed on every bind so the click listeners can find this entry again, for
            // example an object shown at row 3 gets "_arrayPosition" 3.
            webinar.put("_arrayPosition", position);
            holder.webinarsListReportItemTitle.setText(webinar.getString("title"));
            holder.webinarsListReportItemSubtitle.setText(webinar.getString("subtitle"));
            // Tags and listeners are reset on every bind because a recycled row still carries the
            // previous item's object.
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
            // Exactly one of download and delete is shown. Both branches set both visibilities, so
            // a recycled row that last showed an offline item (download gone) gets its download
            // button back for an online one.
            if (webinar.getBoolean("isOffline") == true) {
                holder.webinarsListReportItemDownloadButton.setVisibility(View.GONE);
                holder.webinarsListReportItemDeleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.webinarsListReportItemDownloadButton.setVisibility(View.VISIBLE);
                holder.webinarsListReportItemDeleteButton.setVisibility(View.GONE);
            }
            // A missing "title", "subtitle", "isOffline" or "isBookmarked" key throws, and the
            // rest of the binding is skipped for that row.
            if (webinar.getBoolean("isBookmarked") == true) {
                holder.webinarsListReportItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton_on);
            } else {
                holder.webinarsListReportItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the row's child views so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        FontTextView webinarsListReportItemTitle;
        FontTextView webinarsListReportItemSubtitle;
        TouchFeedbackImageButton webinarsListReportItemShowButton;
        TouchFeedbackImageButton webinarsListReportItemDownloadButton;
        TouchFeedbackImageButton webinarsListReportItemDeleteButton;
        TouchFeedbackImageButton webinarsListReportItemShareButton;
        TouchFeedbackImageButton webinarsListReportItemBookmarkButton;
    }
}
