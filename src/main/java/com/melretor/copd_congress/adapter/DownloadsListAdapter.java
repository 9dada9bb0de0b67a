/*
 * Shows a list of content items of five types (newsflash, report, webinar, hot topic, e-learning),
 * each with show, download, delete, share and bookmark buttons. getView inflates a layout per item
 * type, caches its views in a ViewHolder, tags every button with the row's DownloadItem and
 * attaches one of five shared click listeners. Each listener reads the tag, branches on the item
 * type and hands the item's JSON, the parent activity and this adapter to the matching business or
 * share/bookmark helper. Binding also writes the row position into the item's JSON under
 * "_arrayPosition", which the delete, download and bookmark listeners use to fetch the item from
 * downloadItems again. setParentActivity must be called before any click, because every listener
 * passes parentActivity on as it stands.
 */
package com.melretor.copd_congress.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.DownloadsActivity;
import com.melretor.copd_congress.business.BookmarkItemBusiness;
import com.melretor.copd_congress.business.ELearningBusiness;
import com.melretor.copd_congress.business.HotTopicBusiness;
import com.melretor.copd_congress.business.NewsflashBusiness;
import com.melretor.copd_congress.business.ReportBusiness;
import com.melretor.copd_congress.business.ShareItemBusiness;
import com.melretor.copd_congress.business.WebinarBusiness;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.DownloadItem;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each business object built by the listeners receives this adapter as an argument, so those
 * objects keep a reference back to the list they were started from.
 */
public class DownloadsListAdapter extends BaseAdapter implements INotifyableListAdapter {
	/**
	 * Built from the constructor's context and used only in getView to inflate detached rows.
	 */
	private LayoutInflater l_Inflater;
	/**
	 * Each instance reads and modifies the list passed to its own constructor.
	 */
	private List<DownloadItem> downloadItems;
	
	/**
	 * Stays null until setParentActivity runs; the listeners pass it to every business and helper
	 * call without checking it.
	 */
	private DownloadsActivity parentActivity;
	private AppConfig appConfig = new AppConfig();

	private Context context;

	/**
	 * results must not be null, since getCount, getItem and getView read it without any check.
	 */
	public DownloadsListAdapter(Context context, List<DownloadItem> results) {
		downloadItems = results;
		l_Inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	/**
	 * Appends without notifying, so the caller must call notifyDataSetChanged to see the new rows;
	 * appending leaves existing indexes unchanged, so "_arrayPosition" values already written by
	 * getView still point at the same items.
	 */
	public void addAll(List<DownloadItem> newItems) {
		downloadItems.addAll(newItems);
	}
	
	/**
	 * Same as addAll for a single item: no notification, and the existing positions are kept.
	 */
	public void add(DownloadItem newItem) {
		downloadItems.add(newItem);
	}

	public int getCount() {
		return downloadItems.size();
	}

	public Object getItem(int position) {
		return downloadItems.get(position);
	}

	/**
	 * The position doubles as the id; hasStableIds returns false, so the list view does not expect
	 * an id to stay with its item after the data changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * One view type per item type, so a row is only recycled for an item of its own type.
	 */
	@Override
	public int getViewTypeCount() {
		return DownloadItem.DownloadItemType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// Ordinals run from 0 to values().length - 1, exactly the range getViewTypeCount allows;
		// an item whose type is the enum's second constant gets view type 1 and is only handed a
		// recycled row that was built for that type.
		return downloadItems.get(position).getType().ordinal();
	}
	
	/**
	 * Synchronized, so callers going through this adapter enter one at a time; the base class then
	 * tells the attached list view to query getCount and getView again.
	 */
	public synchronized void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public boolean hasStableIds() {
		return false;
	}
	
	/**
	 * Needs to be called before the first button click, since no listener sets or checks this
	 * field.
	 */
	public void setParentActivity(DownloadsActivity parentActivity){
		this.parentActivity = parentActivity;
	}
	
	/**
	 * Opens the item straight from the JSON held in the button's tag, with no position lookup, so
	 * unlike the other item listeners it never reads "_arrayPosition"; a new business object is
	 * created for each click.
	 */
	View.OnClickListener showDownloadItem = new View.OnClickListener() {
		public void onClick(View v) {
			DownloadItem downloadItem = (DownloadItem) v.getTag();
			
			// The five checks are separate ifs, but a type equals only one constant, so at most
			// one branch runs; an item whose type matches none of them is ignored.
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)){
				NewsflashBusiness newsflashBusiness = new NewsflashBusiness(downloadItem.getItem(), parentActivity, getMyInstance());
				newsflashBusiness.showNewsflash();
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)){
				ReportBusiness reportBusiness = new ReportBusiness(downloadItem.getItem(), parentActivity, getMyInstance());
				reportBusiness.showReport();
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.WEBINAR)){
				WebinarBusiness webinarBusiness = new WebinarBusiness(downloadItem.getItem(), parentActivity, getMyInstance());
				webinarBusiness.showWebinar();
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)){
				HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(downloadItem.getItem(), parentActivity, getMyInstance());
				hotTopicBusiness.showHotTopic();
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.ELEARNING)){
				ELearningBusiness eLearningBusiness = new ELearningBusiness(downloadItem.getItem(), parentActivity, getMyInstance());
				eLearningBusiness.showElearning();
			}
		}
	};
	
	/**
	 * Before deleting, the item is looked up in downloadItems by the tag's "_arrayPosition", and
	 * that list entry's JSON is what the business object gets. For example, a row bound at
	 * position 4 stores 4, so the delete acts on downloadItems.get(4). If the key is missing,
	 * getInt throws, the trace is printed and nothing is deleted for that type.
	 */
	View.OnClickListener deleteDownloadItem = new View.OnClickListener() {
		public void onClick(View v) {
			DownloadItem downloadItem = (DownloadItem) v.getTag();
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)){
				JSONObject newsflashObj = downloadItem.getItem();
				
				try {
					NewsflashBusiness newsflashBusiness = new NewsflashBusiness(downloadItems.get(newsflashObj.getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					newsflashBusiness.deleteNewsflash();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)){
				JSONObject report = downloadItem.getItem();
				
				try {
					ReportBusiness reportBusiness = new ReportBusiness(downloadItems.get(report.getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					reportBusiness.deleteReport();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.WEBINAR)){
				JSONObject webinar = downloadItem.getItem();
				
				try {
					WebinarBusiness webinarBusiness = new WebinarBusiness(downloadItems.get(webinar.getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					webinarBusiness.deleteWebinar();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)){
				JSONObject hotTopic = downloadItem.getItem();
				
				try {
					HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(downloadItems.get(hotTopic.getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					hotTopicBusiness.deleteHotTopic();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.ELEARNING)){
				JSONObject elearning = downloadItem.getItem();
				
				try {
					ELearningBusiness eLearningBusiness = new ELearningBusiness(downloadItems.get(elearning.getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					eLearningBusiness.deleteElearning();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Sharing reads no keys from the JSON here, so there is no try block; the tagged item's JSON
	 * goes straight to the static ShareItemBusiness method for its type.
	 */
	View.OnClickListener shareDownloadItem = new View.OnClickListener() {
		public void onClick(View v) {
			DownloadItem downloadItem = (DownloadItem) v.getTag();
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)){
				JSONObject newsflashObj = downloadItem.getItem();
				ShareItemBusiness.shareNewsflash(parentActivity, newsflashObj);
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)){
				JSONObject report = downloadItem.getItem();
				ShareItemBusiness.shareReport(parentActivity, report);
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.WEBINAR)){
				JSONObject webinar = downloadItem.getItem();
				ShareItemBusiness.shareWebinar(parentActivity, webinar);
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)){
				JSONObject hotTopic = downloadItem.getItem();
				ShareItemBusiness.shareHotTopic(parentActivity, hotTopic);
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.ELEARNING)){
				JSONObject elearning = downloadItem.getItem();
				ShareItemBusiness.shareElearning(parentActivity, elearning);
			}
		}
	};
	
	/**
	 * Turns a bookmark on or off depending on the item's current "isBookmarked" flag, stores the
	 * resulting flag on the list entry and redraws the list so the row's bookmark icon changes.
	 */
	View.OnClickListener bookmarkDownloadItem = new View.OnClickListener() {
		public void onClick(View v) {
			DownloadItem downloadItem = (DownloadItem) v.getTag();
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)){
				JSONObject newsflashObj = downloadItem.getItem();
				
				try {
					// If "isBookmarked" is absent or not a boolean, getBoolean throws before
					// either bookmark call, so nothing changes and the trace is printed.
					if(newsflashObj.getBoolean("isBookmarked")){
						BookmarkItemBusiness.removeBookmarkNewsflash(parentActivity, newsflashObj);
					} else{
						BookmarkItemBusiness.bookmarkNewsflash(parentActivity, newsflashObj);
					}
					
					// The flag is read again after the helper has run, so the value that the
					// helper left behind is written into the list entry found at "_arrayPosition";
					// notifyDataSetChanged then makes getView pick the on or off bookmark icon
					// from it.
					downloadItems.get(newsflashObj.getInt("_arrayPosition")).getItem().put("isBookmarked", newsflashObj.getBoolean("isBookmarked"));
					
					getMyInstance().notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)){
				JSONObject report = downloadItem.getItem();
				
				try {
					if(report.getBoolean("isBookmarked")){
						BookmarkItemBusiness.removeBookmarkReport(parentActivity, report);
					} else{
						BookmarkItemBusiness.bookmarkReport(parentActivity, report);
					}

					// Same write-back and redraw as for newsflashes, using the report's own flag
					// and position.
					downloadItems.get(report.getInt("_arrayPosition")).getItem().put("isBookmarked", report.getBoolean("isBookmarked"));
					
					getMyInstance().notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.WEBINAR)){
				JSONObject webinar = downloadItem.getItem();
				
				try {
					if(webinar.getBoolean("isBookmarked")){
						BookmarkItemBusiness.removeBookmarkWebinar(parentActivity, webinar);
					} else{
						BookmarkItemBusiness.bookmarkWebinar(parentActivity, webinar);
					}
					
					// Same write-back and redraw, for webinars.
					downloadItems.get(webinar.getInt("_arrayPosition")).getItem().put("isBookmarked", webinar.getBoolean("isBookmarked"));
					
					getMyInstance().notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)){
				JSONObject hotTopic = downloadItem.getItem();
				
				try {
					if(hotTopic.getBoolean("isBookmarked")){
						BookmarkItemBusiness.removeBookmarkHotTopic(parentActivity, hotTopic);
					} else{
						BookmarkItemBusiness.bookmarkHotTopic(parentActivity, hotTopic);
					}
					
					// Same write-back and redraw, for hot topics.
					downloadItems.get(hotTopic.getInt("_arrayPosition")).getItem().put("isBookmarked", hotTopic.getBoolean("isBookmarked"));
					
					getMyInstance().notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadItem.getType().equals(DownloadItem.DownloadItemType.ELEARNING)){
				JSONObject elearning = downloadItem.getItem();
				
				try {
					if(elearning.getBoolean("isBookmarked")){
						BookmarkItemBusiness.removeBookmarkElearning(parentActivity, elearning);
					} else{
						BookmarkItemBusiness.bookmarkElearning(parentActivity, elearning);
					}
					
					// Same write-back and redraw, for e-learning items.
					downloadItems.get(elearning.getInt("_arrayPosition")).getItem().put("isBookmarked", elearning.getBoolean("isBookmarked"));
					
					getMyInstance().notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Starts a download for the list entry at the tag's "_arrayPosition", like the delete
	 * listener; the business object receives that entry's JSON and this adapter, and a missing
	 * position key only prints the exception.
	 */
	View.OnClickListener downloadDownloadItem = new View.OnClickListener() {
		public void onClick(View v) {
			
			DownloadItem downloadingDownloadItem = (DownloadItem) v.getTag();
			
			if(downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)){
				try {
					NewsflashBusiness newsflashBusiness = new NewsflashBusiness(downloadItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					newsflashBusiness.downloadNewsflash();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.REPORT)){
				try {
					ReportBusiness reportBusiness = new ReportBusiness(downloadItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					reportBusiness.downloadReport();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.WEBINAR)){
				try {
					WebinarBusiness webinarBusiness = new WebinarBusiness(downloadItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					webinarBusiness.downloadWebinar();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)){
				try {
					HotTopicBusiness hotTopicBusiness = new HotTopicBusiness(downloadItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					hotTopicBusiness.downloadHotTopic();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(downloadingDownloadItem.getType().equals(DownloadItem.DownloadItemType.ELEARNING)){
				try {
					ELearningBusiness eLearningBusiness = new ELearningBusiness(downloadItems.get(downloadingDownloadItem.getItem().getInt("_arrayPosition")).getItem(), parentActivity, getMyInstance());
					eLearningBusiness.downloadElearning();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	};
	
	/**
	 * Inside the anonymous listeners "this" is the listener itself, so they call this method to
	 * pass the adapter to the business classes and to notify it.
	 */
	public DownloadsListAdapter getMyInstance(){
		return this;
	}

	/**
	 * Holds the eight views looked up once when a row is inflated, so a recycled row is rebound
	 * without calling findViewById again; all five layouts fill the same eight fields, which lets
	 * the binding code ignore the item type.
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

	/**
	 * Rows are inflated with a null root and returned detached, which is the pattern the
	 * suppressed lint warning is about; the list view attaches them itself.
	 */
	@SuppressLint("InflateParams")
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		
		// Fetched before the recycling check because the choice of layout for a new row and the
		// binding for every row both need it.
		DownloadItem itemObj = downloadItems.get(position);

		// The layout is chosen by the type of the item first shown in a new row. A recycled row
		// keeps that layout and holder, and is only handed back for an item of the same type
		// (getItemViewType), so only the binding below runs again.
		if (view == null) {
			holder = new ViewHolder();
			
			// The item's type must be one of the five handled below, since only these branches
			// inflate a layout and fill the holder; the ids differ per layout but land in the same
			// holder fields.
			if(itemObj.getType().equals(DownloadItem.DownloadItemType.NEWSFLASH)){
				view = l_Inflater.inflate(R.layout.newsflash_item, null);
				
				holder.downloadItemTile = (ImageView) view.findViewById(R.id.newsflashItemTile);
				holder.downloadItemTitle = (FontTextView) view.findViewById(R.id.newsflashListReportItemTitle);
				holder.downloadItemSubtitle = (FontTextView) view.findViewById(R.id.newsflashListReportItemSubtitle);
				
				holder.downloadItemShowButton = (TouchFeedbackImageButton) view.findViewById(R.id.newsflashListReportItemShowButton);
				holder.downloadItemDownloadButton = (TouchFeedbackImageButton) view.findViewById(R.id.newsflashListReportItemDownloadButton);
				holder.downloadItemDeleteButton = (TouchFeedbackImageButton) view.findViewById(R.id.newsflashListReportItemDeleteButton);
				holder.downloadItemShareButton = (TouchFeedbackImageButton) view.findViewById(R.id.newsflashListReportItemShareButton);
				holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) view.findViewById(R.id.newsflashListReportItemBookmarkButton);
			}
			
			
			// E-learning rows use their own layout and their own view ids, mapped onto the same
			// holder fields.
			if(itemObj.getType().equals(DownloadItem.DownloadItemType.ELEARNING)){
				view = l_Inflater.inflate(R.layout.elearning_item, null);
				
				holder.downloadItemTile = (ImageView) view.findViewById(R.id.elearningItemTile);
				holder.downloadItemTitle = (FontTextView) view.findViewById(R.id.elearningsListReportItemTitle);
				holder.downloadItemSubtitle = (FontTextView) view.findViewById(R.id.elearningsListReportItemSubtitle);
				
				holder.downloadItemShowButton = (TouchFeedbackImageButton) view.findViewById(R.id.elearningsListReportItemShowButton);
				holder.downloadItemDownloadButton = (TouchFeedbackImageButton) view.findViewById(R.id.elearningsListReportItemDownloadButton);
				holder.downloadItemDeleteButton = (TouchFeedbackImageButton) view.findViewById(R.id.elearningsListReportItemDeleteButton);
				holder.downloadItemShareButton = (TouchFeedbackImageButton) view.findViewById(R.id.elearningsListReportItemShareButton);
				holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) view.findViewById(R.id.elearningsListReportItemBookmarkButton);
			}
			
			
			// Hot topic rows, same holder mapping with the hot topic layout's ids.
			if(itemObj.getType().equals(DownloadItem.DownloadItemType.HOTTOPIC)){
				view = l_Inflater.inflate(R.layout.hottopic_item, null);
				
				holder.downloadItemTile = (ImageView) view.findViewById(R.id.hotTopicItemTile);
				holder.downloadItemTitle = (FontTextView) view.findViewById(R.id.hotTopicsListHotTopicItemTitle);
				holder.downloadItemSubtitle = (FontTextView) view.findViewById(R.id.hotTopicsListHotTopicItemSubtitle);
				
				holder.downloadItemShowButton = (TouchFeedbackImageButton) view.findViewById(R.id.hotTopicsListHotTopicItemShowButton);
				holder.downloadItemDownloadButton = (TouchFeedbackImageButton) view.findViewById(R.id.hotTopicsListHotTopicItemDownloadButton);
				holder.downloadItemDeleteButton = (TouchFeedbackImageButton) view.findViewById(R.id.hotTopicsListHotTopicItemDeleteButton);
				holder.downloadItemShareButton = (TouchFeedbackImageButton) view.findViewById(R.id.hotTopicsListHotTopicItemShareButton);
				holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) view.findViewById(R.id.hotTopicsListHotTopicItemBookmarkButton);
			}
			
			
			// Report rows, same holder mapping with the report layout's ids.
			if(itemObj.getType().equals(DownloadItem.DownloadItemType.REPORT)){
				view = l_Inflater.inflate(R.layout.report_item, null);
				
				holder.downloadItemTile = (ImageView) view.findViewById(R.id.reportItemTile);
				holder.downloadItemTitle = (FontTextView) view.findViewById(R.id.reportsListReportItemTitle);
				holder.downloadItemSubtitle = (FontTextView) view.findViewById(R.id.reportsListReportItemSubtitle);
				
				holder.downloadItemShowButton = (TouchFeedbackImageButton) view.findViewById(R.id.reportsListReportItemShowButton);
				holder.downloadItemDownloadButton = (TouchFeedbackImageButton) view.findViewById(R.id.reportsListReportItemDownloadButton);
				holder.downloadItemDeleteButton = (TouchFeedbackImageButton) view.findViewById(R.id.reportsListReportItemDeleteButton);
				holder.downloadItemShareButton = (TouchFeedbackImageButton) view.findViewById(R.id.reportsListReportItemShareButton);
				holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) view.findViewById(R.id.reportsListReportItemBookmarkButton);
			}
			
			
			// Webinar rows, same holder mapping with the webinar layout's ids.
			if(itemObj.getType().equals(DownloadItem.DownloadItemType.WEBINAR)){
				view = l_Inflater.inflate(R.layout.webinar_item, null);
				
				holder.downloadItemTile = (ImageView) view.findViewById(R.id.webinarItemTile);
				holder.downloadItemTitle = (FontTextView) view.findViewById(R.id.webinarsListReportItemTitle);
				holder.downloadItemSubtitle = (FontTextView) view.findViewById(R.id.webinarsListReportItemSubtitle);
				
				holder.downloadItemShowButton = (TouchFeedbackImageButton) view.findViewById(R.id.webinarsListReportItemShowButton);
				holder.downloadItemDownloadButton = (TouchFeedbackImageButton) view.findViewById(R.id.webinarsListReportItemDownloadButton);
				holder.downloadItemDeleteButton = (TouchFeedbackImageButton) view.findViewById(R.id.webinarsListReportItemDeleteButton);
				holder.downloadItemShareButton = (TouchFeedbackImageButton) view.findViewById(R.id.webinarsListReportItemShareButton);
				holder.downloadItemBookmarkButton = (TouchFeedbackImageButton) view.findViewById(R.id.webinarsListReportItemBookmarkButton);
			}
			

			// Stores the holder on the row so that, when the list view hands this row back as a
			// recycled view, it can be read back in the else branch below.
			view.setTag(holder);
		} else{
			holder = (ViewHolder) view.getTag();
		}
		
		
		// A single try covers all binding: a JSONException at any step skips the remaining steps
		// for this row, so it keeps whatever icon and button visibility it had when last bound.
		try {
			// the click handlers look the item up again by this position
			itemObj.getItem().put("_arrayPosition", position);
			
			// The tile image comes from a drawable resource id carried by the item, not from its
			// JSON.
			holder.downloadItemTile.setImageResource(itemObj.getResId());
			holder.downloadItemTitle.setText(itemObj.getTitle());
			holder.downloadItemSubtitle.setText(itemObj.getSubtitle());
			
			// Tags and listeners are set again on every bind, because the buttons of a recycled
			// row still carry the item it showed before; the tag is what each listener reads to
			// find its item.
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
			
			
			// An item marked offline shows delete and hides download; otherwise the reverse, so
			// exactly one of the two buttons is visible. GONE rather than INVISIBLE also frees the
			// hidden button's space.
			if(itemObj.getItem().getBoolean("isOffline")){
				holder.downloadItemDeleteButton.setVisibility(View.VISIBLE);
				holder.downloadItemDownloadButton.setVisibility(View.GONE);
			} else{
				holder.downloadItemDeleteButton.setVisibility(View.GONE);
				holder.downloadItemDownloadButton.setVisibility(View.VISIBLE);
			}
			
			
			// Chooses the filled or plain bookmark icon from the flag that the bookmark listener
			// writes back before it redraws the list.
			if(itemObj.getItem().getBoolean("isBookmarked")){
				holder.downloadItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton_on);
			} else{
				holder.downloadItemBookmarkButton.setImageResource(R.drawable.reports_bookmarkbutton);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returns the new or recycled row; the list view reuses it for later items of the same
		// view type.
		return view;
	}
}
