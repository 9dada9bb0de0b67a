/*
 * Backs a bookmarks list of saved items of the newsflash, report, webinar, hot topic and
 * e-learning types, each a DownloadItem wrapping a JSON object. getView inflates a layout chosen
 * by the item's type, caches its views in a ViewHolder, fills tile, title and subtitle, and tags
 * five buttons with the item while wiring them to five shared click listeners. On every bind it
 * also writes the row index into the item's JSON as _arrayPosition, and the delete, download and
 * bookmark listeners read that index back to find the list entry to act on. Show, delete and
 * download hand an item to a per-type business object along with the parent activity and this
 * adapter, while share and bookmark call static helpers. Every listener passes parentActivity on,
 * and it stays null until setParentActivity is called.
 */
package com.melretor.copd_congress.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.BookmarksActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.ELearningBusiness;
import com.melretor.copd_congress.business.HotTopicBusiness;
import com.melretor.copd_congress.business.NewsflashBusiness;
import com.melretor.copd_congress.business.ReportBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.business.WebinarBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.DownloadItem;
import com.melretor.copd_congress.storage.DownloadItem.DownloadItemType;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows map one to one onto bookmarkItems in list order, with no filtering or sorting in between,
 * so a position passed in by the list view is used directly as a list index by getItem, getView
 * and the type lookup.
 */
public class BookmarksListAdapter extends BaseAdapter implements INotifyableListAdapter {
    /**
     * Each adapter instance keeps the list passed to its own constructor. The field holds the
     * caller's list itself, so add and addAll also change the list the caller passed in.
     */
    private List<DownloadItem> bookmarkItems;
    /**
     * Created once from the constructor's context and reused for every row inflated in getView.
     */
    private LayoutInflater l_Inflater; //inflater for cells
    /**
     * Null until setParentActivity runs. The show, delete, download, share and bookmark listeners
     * all pass this field to the business and helper classes.
     */
    private BookmarksActivity parentActivity;
    private Context context;
    private AppConfig appConfig = new AppConfig();
	
    /**
     * Only the list, the inflater and the context are set here. parentActivity is left null and
     * has to be supplied separately through setParentActivity.
     */
    public BookmarksListAdapter(Context context, List<DownloadItem> results) {
        this.bookmarkItems = results;
        this.l_Inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Neither add method redraws the list, so the caller needs notifyDataSetChanged afterwards
     * before the new rows appear. New entries have no _arrayPosition until getView binds them for
     * the first time.
     */
    public void addAll(List<DownloadItem> items){
        this.bookmarkItems.addAll(items);
    }

    /**
     * Appends at the end, so the indices of entries already in the list do not change and the
     * _arrayPosition values they carry still point at them.
     */
    public void add(DownloadItem item){
        this.bookmarkItems.add(item);
    }
	
    public int getCount() {
        //count of the bookmarks list
        return bookmarkItems.size();
    }

    public Object getItem(int position) {
        //get item
        return bookmarkItems.get(position);
    }

    /**
     * The id is just the position, so the same id names a different item once the list shifts;
     * hasStableIds returns false, which keeps this consistent.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * One view type per item type, so a row is only recycled for an item of its own type.
     */
    @Override
    public int getViewTypeCount() {
        return DownloadItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // BaseAdapter needs a view type from 0 up to getViewTypeCount() minus one, and an enum
        // ordinal always falls in that range. For example, an item whose type is the third
        // constant of DownloadItemType gets view type 2, and its recycled rows are only reused for
        // other items of that same type.
        return bookmarkItems.get(position).getType().ordinal();
    }

    /**
     * Calls are serialized on this adapter instance and then passed to BaseAdapter, which tells
     * the attached list to rebind its visible rows through getView.
     */
    public synchronized void notifyDataSetChanged () {

        super.notifyDataSetChanged();
    }
    
    @Override
	public boolean hasStableIds() {
		// False because getItemId returns positions, which do not stay with an item when entries
		// are added or removed.
		return false;
	}

    //methods which manage the onClick callbacks
    OnClickListener showDownloadItem = new OnClickListener() {
        // Opens the tapped item. Unlike delete and download, it builds the business object from
        // the tag's own JSON rather than looking the entry up by _arrayPosition. The type tests
        // are separate ifs, but an item has one type, so at most one branch runs, and an item of
        // any type not listed here does nothing.
        @Override
        public void onClick(View v) {
            // The tag is the row's DownloadItem, set again on every bind in getView, so the
            // buttons of a recycled row carry the item currently shown in it.
            DownloadItem downloadItem = (DownloadItem)v.getTag();

            if (downloadItem.getType().equals(DownloadItemType.NEWSFLASH)) {
                /**
                 * get the newsflash business object of the specific newsflash
                 */
                NewsflashBusiness newsflashBusiness = new NewsflashBusiness(
                        downloadItem.getItem(), parentActivity, getMyInstance());

                /**
                 * show the specific newsflash
                 */
                newsflashBusiness.showNewsflash();
            }

            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)) {
                /**
                 * get the report business object of the specific report
                 */
                ReportBusiness reportBusiness = new ReportBusiness(
                        downloadItem.getItem(), parentActivity, getMyInstance());

                /**
                 * show the specific pdf report
                 */
                reportBusiness.showReport();
            }

            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.WEBINAR)) {
                /**
                 * get the webinar business object of the specific webinar
                 */
                WebinarBusiness webinarBusiness = new WebinarBusiness(
                        downloadItem.getItem(), parentActivity, getMyInstance());

                /**
                 * show the specific webinar
                 */
                webinarBusiness.showWebinar();
            }

            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)) {
                /**
                 * get the hot topic business object of the specific hot topic
                 */
                HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(
                        downloadItem.getItem(), parentActivity, getMyInstance());

                /**
                 * show the specific hot topic
                 */
                hotTopicBusiness.showHotTopic();
            }

            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.ELEARNING)) {
                /**
                 * get the eLearning business object of the specific eLearning
                 */
                ELearningBusiness eLearningBusiness = new ELearningBusiness(
                        downloadItem.getItem(), parentActivity, getMyInstance());

                /**
                 * show the specific eLearning
                 */
                eLearningBusiness.showElearning();
            }
        }
    };

    /**
     * Deletes the stored copy of an item. Each branch reads _arrayPosition from the tag's JSON and
     * builds the business object from the list entry at that index, which is the entry getView
     * last bound at that row position. When _arrayPosition is absent or not an int, getInt throws
     * JSONException, the trace is printed and no delete call is made.
     */
    OnClickListener deleteDownloadItem = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DownloadItem downloadItem = (DownloadItem)v.getTag();
            JSONObject itemJson;

            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)) {

            	NewsflashBusiness newsflashBusiness;
                
                // itemJson is used only to read the stored row index. The business object itself
                // is built from the list entry at that index.
                itemJson = downloadItem.getItem();
                
        
                /**
                 * get the newsflash business object of the specific newsflash
                 */
                try {
					newsflashBusiness = new NewsflashBusiness(
					        bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem(), 
					        parentActivity, getMyInstance());
					
				
	                /**
	                 * delete the specific newsflash
	                 */
					newsflashBusiness.deleteNewsflash();
					
				
					
					 
				} catch (JSONException e) {
					// A JSON failure only reaches the stack trace; the list is left as it was and
					// the user gets no message from this adapter.
					e.printStackTrace();
				}
            }

            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)) {

            	ReportBusiness reportBusiness;
                
                itemJson = downloadItem.getItem();
                
        
                /**
                 * get the report business object of the specific report
                 */
                try {
					// The stored index matches this entry only while no entries have been removed
					// or reordered ahead of it since the last bind. Appending through add or
					// addAll keeps it valid.
					reportBusiness = new ReportBusiness(
					        bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem(), 
					        parentActivity, getMyInstance());
					
				
	                /**
	                 * delete the specific pdf report
	                 */
					reportBusiness.deleteReport();
					
				
					 
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

            if (downloadItem.getType().equals(DownloadItemType.WEBINAR)) {

                WebinarBusiness webinarBusiness;

                itemJson = downloadItem.getItem();


                /**
                 * get the webinar business object of the specific webinar
                 */
                try {
                    webinarBusiness = new WebinarBusiness(
                            bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem(),
                            parentActivity, getMyInstance());


                    /**
                     * delete the specific webinar
                     */
                    webinarBusiness.deleteWebinar();



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (downloadItem.getType().equals(DownloadItemType.HOTTOPIC)) {

                HotTopicBusiness hotTopicBusiness;

                itemJson = downloadItem.getItem();


                /**
                 * get the hotTopic business object of the specific hotTopic
                 */
                try {
                    hotTopicBusiness = new HotTopicBusiness(
                            bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem(),
                            parentActivity, getMyInstance());


                    /**
                     * delete the specific hotTopic
                     */
                    hotTopicBusiness.deleteHotTopic();



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (downloadItem.getType().equals(DownloadItemType.ELEARNING)) {

                ELearningBusiness eLearningBusiness;

                itemJson = downloadItem.getItem();


                /**
                 * get the eLearning business object of the specific eLearning
                 */
                try {
                    eLearningBusiness = new ELearningBusiness(
                            bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem(),
                            parentActivity, getMyInstance());


                    /**
                     * delete the specific eLearning
                     */
                    eLearningBusiness.deleteElearning();



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sharing needs no row index: each branch passes the tag's JSON straight to the static
     * ShareItemBusiness helper for its type, along with the parent activity.
     */
    OnClickListener shareDownloadItem = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DownloadItem downloadItem = (DownloadItem)v.getTag();
            JSONObject itemJson;

            if (downloadItem.getType().equals(DownloadItemType.NEWSFLASH)) {
                itemJson = downloadItem.getItem();
                ShareItemBusiness.shareNewsflash(parentActivity, itemJson);
            }
            
            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)) {
                itemJson = downloadItem.getItem();
                ShareItemBusiness.shareReport(parentActivity, itemJson);
            }

            if (downloadItem.getType().equals(DownloadItemType.WEBINAR)) {
                itemJson = downloadItem.getItem();
                ShareItemBusiness.shareWebinar(parentActivity, itemJson);
            }

            if (downloadItem.getType().equals(DownloadItemType.HOTTOPIC)) {
                itemJson = downloadItem.getItem();
                ShareItemBusiness.shareHotTopic(parentActivity, itemJson);
            }

            if (downloadItem.getType().equals(DownloadItemType.ELEARNING)) {
                itemJson = downloadItem.getItem();
                ShareItemBusiness.shareElearning(parentActivity, itemJson);
            }
        }
    };

    /**
     * Toggles a bookmark. The current isBookmarked value chooses the remove or add helper, then
     * the flag is copied to the list entry at the stored row index and the list is redrawn. When
     * isBookmarked is absent or not a boolean, getBoolean throws JSONException before either
     * helper runs, so nothing is changed and no redraw happens.
     */
    OnClickListener bookmarkDownloadItem = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DownloadItem downloadItem = (DownloadItem)v.getTag();
            JSONObject itemJson;
            
            /**
             * Bookmark Newsflash
             */
            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)) {

                itemJson = downloadItem.getItem();

                try {
                    // For example, an item showing isBookmarked true takes the remove path, and
                    // one showing false takes the add path.
                    if (itemJson.getBoolean("isBookmarked")) {
                        BookmarkItemBusiness.removeBookmarkNewsflash(parentActivity, itemJson);
                    }
                    else{
                        BookmarkItemBusiness.bookmarkNewsflash(parentActivity, itemJson);
                    }
                	
                	// Reads isBookmarked again after the add or remove call and copies it into the
                	// list entry at the stored row index. The redraw then shows whatever value the
                	// business call left in itemJson. With the flag at false, the bookmark call
                	// runs, and the value it leaves is the one copied.
                	bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem().put("isBookmarked",itemJson.getBoolean("isBookmarked"));
                    
                	// The redraw runs getView again for the visible rows, and there the copied
                	// flag chooses the filled or plain bookmark icon, which is how the icon on
                	// this row flips.
                	notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
                
                
            }
            /**
             * Bookmark Report
             */
            if (downloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)) {

                itemJson = downloadItem.getItem();
                
                

                try {
                    // Same toggle as the newsflash branch, using the report helpers of
                    // BookmarkItemBusiness.
                    if (itemJson.getBoolean("isBookmarked")) {
                        BookmarkItemBusiness.removeBookmarkReport(parentActivity, itemJson);
                    }
                    else{
                    	BookmarkItemBusiness.bookmarkReport(parentActivity, itemJson);
                    }
                	
                	bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem().put("isBookmarked",itemJson.getBoolean("isBookmarked"));
                    
                	notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
                
                
                
            }

            /**
             * Bookmark webinar
             */
            if (downloadItem.getType().equals(DownloadItemType.WEBINAR)) {

                itemJson = downloadItem.getItem();



                try {
                    // Same toggle as the newsflash branch, using the webinar helpers.
                    if (itemJson.getBoolean("isBookmarked")) {
                        BookmarkItemBusiness.removeBookmarkWebinar(parentActivity, itemJson);
                    }
                    else{
                        BookmarkItemBusiness.bookmarkWebinar(parentActivity, itemJson);
                    }

                    bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem().put("isBookmarked",itemJson.getBoolean("isBookmarked"));

                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }




            }

            /**
             * Bookmark hotTopic
             */
            if (downloadItem.getType().equals(DownloadItemType.HOTTOPIC)) {

                itemJson = downloadItem.getItem();



                try {
                    // Same toggle as the newsflash branch, using the hot topic helpers.
                    if (itemJson.getBoolean("isBookmarked")) {
                        BookmarkItemBusiness.removeBookmarkHotTopic(parentActivity, itemJson);
                    }
                    else{
                        BookmarkItemBusiness.bookmarkHotTopic(parentActivity, itemJson);
                    }

                    bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem().put("isBookmarked",itemJson.getBoolean("isBookmarked"));

                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }




            }

            /**
             * Bookmark eLearning
             */
            if (downloadItem.getType().equals(DownloadItemType.ELEARNING)) {

                itemJson = downloadItem.getItem();



                try {
                    // Same toggle as the newsflash branch, using the e-learning helpers.
                    if (itemJson.getBoolean("isBookmarked")) {
                        BookmarkItemBusiness.removeBookmarkElearning(parentActivity, itemJson);
                    }
                    else{
                        BookmarkItemBusiness.bookmarkElearning(parentActivity, itemJson);
                    }

                    bookmarkItems.get(itemJson.getInt("_arrayPosition")).getItem().put("isBookmarked",itemJson.getBoolean("isBookmarked"));

                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }




            }
        }
    };

    /**
     * Starts a download for an item. Each branch finds the entry through _arrayPosition in the
     * same way delete does, so the same index rule holds. getView shows the download button only
     * while the item's isOffline flag is false, and the delete button otherwise.
     */
    OnClickListener downloadDownloadItem = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DownloadItem downloadingDownloadItem = (DownloadItem)v.getTag();

            if (downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)) {

                try {

                    /**
                     * get the newsflash business object of the specific newsflash
                     */
                    NewsflashBusiness newsflashBusiness = new NewsflashBusiness(
                            bookmarkItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(), 
                            parentActivity, getMyInstance());

                    /**
                     * download the specific newsflash
                     */
                    newsflashBusiness.downloadNewsflash();
                } catch (JSONException e) {
                    // A missing or non-int _arrayPosition ends this branch here, and no download
                    // is started.
                    e.printStackTrace();
                }
            }

            if (downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)) {

                try {

                    /**
                     * get the report business object of the specific report
                     */
                    ReportBusiness reportBusiness = new ReportBusiness(
                            bookmarkItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(), 
                            parentActivity, getMyInstance());

                    /**
                     * download the specific pdf report
                     */
                    reportBusiness.downloadReport();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            if (downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.WEBINAR)) {

                try {

                    /**
                     * get the webinar business object of the specific webinar
                     */
                    WebinarBusiness webinarBusiness = new WebinarBusiness(
                            bookmarkItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(),
                            parentActivity, getMyInstance());

                    /**
                     * download the specific webinar
                     */
                    webinarBusiness.downloadWebinar();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)) {

                try {

                    /**
                     * get the hotTopic business object of the specific hotTopic
                     */
                    HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(
                            bookmarkItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(),
                            parentActivity, getMyInstance());

                    /**
                     * download the specific hotTopic
                     */
                    hotTopicBusiness.downloadHotTopic();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.ELEARNING)) {

                try {

                    /**
                     * get the eLearning business object of the specific eLearning
                     */
                    ELearningBusiness eLearningBusiness = new ELearningBusiness(
                            bookmarkItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(),
                            parentActivity, getMyInstance());

                    /**
                     * download the specific eLearning
                     */
                    eLearningBusiness.downloadElearning();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    /**
     * setter for the parent Activity
     * @param  parentActivity
     */
    public void setParentActivity (BookmarksActivity parentActivity) {
        // Replaces whatever activity was set before; the listeners read this field on each click
        // rather than capturing it.
        this.parentActivity = parentActivity;
    }
    
    // get the current Notifyable List object
    public BookmarksListAdapter getMyInstance () {
        // Inside the anonymous listeners, a plain this would mean the listener object, so they
        // call this method to get the enclosing adapter, which is what every business constructor
        // here receives.
        return this;
    }

    /**
     * The suppression covers the inflate calls below, which pass null as the parent.
     */
    @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The item is fetched before the recycling check because its type picks which layout to
        // inflate for a new row.
        DownloadItem itemObj = bookmarkItems.get(position);

        // A new row is inflated only when there is nothing to recycle, and the layout comes from
        // the type of the item at this position. A recycled row keeps the layout it was first
        // built with, which is this item type's, since each type is its own view type. The binding
        // below touches only holder fields, which every layout fills.
        if (convertView == null) {
            holder = new ViewHolder();

            // Each type branch inflates its own layout and looks up that layout's own view ids;
            // the ids differ per layout, but the views land in the same holder fields, so the
            // binding code after the check works for all five types.
            if (itemObj.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)) {
                convertView = l_Inflater.inflate(R.layout.newsflash_item, null);
                holder.downloadItemTile = (ImageView) convertView
                        .findViewById(R.id.newsflashItemTile);
                holder.downloadItemTitle = (FontTextView) convertView
                        .findViewById(R.id.newsflashListReportItemTitle);
                holder.downloadItemSubtitle = (FontTextView) convertView
                        .findViewById(R.id.newsflashListReportItemSubtitle);
                holder.downloadItemShowButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.newsflashListReportItemShowButton);
                holder.downloadItemDownloadButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.newsflashListReportItemDownloadButton);
                holder.downloadItemDeleteButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.newsflashListReportItemDeleteButton);
                holder.downloadItemShareButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.newsflashListReportItemShareButton);
                holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.newsflashListReportItemBookmarkButton);
            }

            if (itemObj.getType().equals(DownloadItem.DownloadItemType.ELEARNING)) {
                convertView = l_Inflater.inflate(R.layout.elearning_item, null);
                holder.downloadItemTile = (ImageView) convertView
                        .findViewById(R.id.elearningItemTile);
                holder.downloadItemTitle = (FontTextView) convertView
                        .findViewById(R.id.elearningsListReportItemTitle);
                holder.downloadItemSubtitle = (FontTextView) convertView
                        .findViewById(R.id.elearningsListReportItemSubtitle);
                holder.downloadItemShowButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.elearningsListReportItemShowButton);
                holder.downloadItemDownloadButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.elearningsListReportItemDownloadButton);
                holder.downloadItemDeleteButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.elearningsListReportItemDeleteButton);
                holder.downloadItemShareButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.elearningsListReportItemShareButton);
                holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.elearningsListReportItemBookmarkButton);
            }

            if (itemObj.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)) {
                convertView = l_Inflater.inflate(R.layout.hottopic_item, null);
                holder.downloadItemTile = (ImageView) convertView
                        .findViewById(R.id.hotTopicItemTile);
                holder.downloadItemTitle = (FontTextView) convertView
                        .findViewById(R.id.hotTopicsListHotTopicItemTitle);
                holder.downloadItemSubtitle = (FontTextView) convertView
                        .findViewById(R.id.hotTopicsListHotTopicItemSubtitle);
                holder.downloadItemShowButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.hotTopicsListHotTopicItemShowButton);
                holder.downloadItemDownloadButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.hotTopicsListHotTopicItemDownloadButton);
                holder.downloadItemDeleteButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.hotTopicsListHotTopicItemDeleteButton);
                holder.downloadItemShareButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.hotTopicsListHotTopicItemShareButton);
                holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.hotTopicsListHotTopicItemBookmarkButton);
            }

            if (itemObj.getType().equals(DownloadItem.DownloadItemType.REPORT)) {
                convertView = l_Inflater.inflate(R.layout.report_item, null);
                holder.downloadItemTile = (ImageView) convertView
                        .findViewById(R.id.reportItemTile);
                holder.downloadItemTitle = (FontTextView) convertView
                        .findViewById(R.id.reportsListReportItemTitle);
                holder.downloadItemSubtitle = (FontTextView) convertView
                        .findViewById(R.id.reportsListReportItemSubtitle);
                holder.downloadItemShowButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.reportsListReportItemShowButton);
                holder.downloadItemDownloadButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.reportsListReportItemDownloadButton);
                holder.downloadItemDeleteButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.reportsListReportItemDeleteButton);
                holder.downloadItemShareButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.reportsListReportItemShareButton);
                holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.reportsListReportItemBookmarkButton);
            }

            if (itemObj.getType().equals(DownloadItem.DownloadItemType.WEBINAR)) {
                convertView = l_Inflater.inflate(R.layout.webinar_item, null);
                holder.downloadItemTile = (ImageView) convertView
                        .findViewById(R.id.webinarItemTile);
                holder.downloadItemTitle = (FontTextView) convertView
                        .findViewById(R.id.webinarsListReportItemTitle);
                holder.downloadItemSubtitle = (FontTextView) convertView
                        .findViewById(R.id.webinarsListReportItemSubtitle);
                holder.downloadItemShowButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.webinarsListReportItemShowButton);
                holder.downloadItemDownloadButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.webinarsListReportItemDownloadButton);
                holder.downloadItemDeleteButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.webinarsListReportItemDeleteButton);
                holder.downloadItemShareButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.webinarsListReportItemShareButton);
                holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) convertView
                        .findViewById(R.id.webinarsListReportItemBookmarkButton);
            }

            // The holder rides on the row view as its tag, so when this row is recycled the eight
            // findViewById lookups are not repeated.
            convertView.setTag(holder);
        } else {
            // The cast holds because every row this adapter creates gets a ViewHolder tag in the
            // branch above.
            holder = (ViewHolder)convertView.getTag();
        }

        try{
            // Records the row's current position in the item's own JSON, where the delete,
            // download and bookmark listeners read it back to find this entry in bookmarkItems. It
            // is rewritten on every bind, so the value catches up with a shifted list once the row
            // is drawn again.
            itemObj.getItem().put("_arrayPosition", position);

            // getResId gives a drawable resource id for the tile image.
            holder.downloadItemTile.setImageResource(itemObj.getResId());
            holder.downloadItemTitle.setText(itemObj.getTitle());
            holder.downloadItemSubtitle.setText(itemObj.getSubtitle());

            // All five buttons are tagged and wired again on every bind, so a recycled row never
            // keeps the previous item. The listeners are shared fields, so no listener object is
            // created per row.
            holder.downloadItemShowButton.setTag(itemObj);
            holder.downloadItemShowButton.setOnClickListener(showDownloadItem);

            holder.downloadItemDownloadButton.setTag(itemObj);
            holder.downloadItemDownloadButton.setOnClickListener(downloadDownloadItem);

            holder.downloadItemDeleteButton.setTag(itemObj);
            holder.downloadItemDeleteButton.setOnClickListener(deleteDownloadItem);

            holder.downloadItemShareButton.setTag(itemObj);
            holder.downloadItemShareButton.setOnClickListener(shareDownloadItem);

            holder.downloadItemBookmarkButton.setTag(itemObj);
            holder.downloadItemBookmarkButton.setOnClickListener(bookmarkDownloadItem);


            // isOffline picks which of download and delete is shown, and exactly one of the two is
            // visible. For example, isOffline true shows delete and sets download to GONE, so it
            // takes no space. A missing or non-boolean isOffline throws here, so both buttons and
            // the bookmark icon keep whatever state they had before this bind.
            if (itemObj.getItem().getBoolean("isOffline")) {
                holder.downloadItemDeleteButton.setVisibility(View.VISIBLE);
                holder.downloadItemDownloadButton.setVisibility(View.GONE);
            } else {
                holder.downloadItemDownloadButton.setVisibility(View.VISIBLE);
                holder.downloadItemDeleteButton.setVisibility(View.GONE);
            }

            // The filled icon marks a bookmarked item and the plain one an item that is not
            // bookmarked; this check runs again after each bookmark tap through the redraw.
            if (itemObj.getItem().getBoolean("isBookmarked")) {
                holder.downloadItemBookmarkButton.setImageResource(com.melretor.copd_congress.R.drawable.reports_bookmarkbutton_on);
            }
            else{
                holder.downloadItemBookmarkButton.setImageResource(com.melretor.copd_congress.R.drawable.reports_bookmarkbutton);
            }
        } catch (JSONException e) {
            // A JSON error only prints. The row is still returned, with everything set before the
            // failure already applied.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the eight views looked up once per inflated row in getView. The fields are
     * package-private and are filled directly there, one set of ids per item layout.
     */
    static class ViewHolder {
        ImageView downloadItemTile;
        FontTextView downloadItemTitle;
        FontTextView downloadItemSubtitle;
        TouchFeedbackImageButton downloadItemShowButton;
        TouchFeedbackImageButton downloadItemDownloadButton;
        TouchFeedbackImageButton downloadItemDeleteButton;
        TouchFeedbackImageButton downloadItemShareButton;
        TouchFeedbackImageButton downloadItemBookmarkButton;
    }
}
