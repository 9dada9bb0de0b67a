/*
 * Binds session JSON objects to expandable list rows. Each row shows a time range, a title, a
 * session star and a collapsible list of talk rows, each talk with its own star. getView inflates
 * a row and its ViewHolder once. On every bind it reapplies the open state from openedState,
 * rebuilds the talk rows from the session's "talks" array, and derives a three-level session star
 * from bookmarkedTalks, which it records in sessionStarStatus. The click listeners change
 * openedState or bookmarkedTalks, persist bookmark changes through DatabaseBusiness and call
 * notifyDataSetChanged so that getView redraws. setParentActivity must be called before any title,
 * subtitle or star click, because those handlers use parentActivity.
 */
package com.melretor.copd_congress.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.melretor.copd_congress.R;
import com.melretor.copd_congress.activities.BaseActivity;
import com.melretor.copd_congress.activities.SessionDetailActivity;
import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.storage.DatabaseBusiness;
import com.melretor.copd_congress.uicomponents.FontTextView;
import com.melretor.copd_congress.uicomponents.TouchFeedbackImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionListAdapter extends BaseAdapter {
    /**
     * Maps a list position, not a session id, to whether that row's talk list is expanded.
     * initSessionItems fills it with false and the arrow listener toggles it.
     */
    private HashMap<Integer, Boolean> openedState = new HashMap<>();
    /**
     * The constructor replaces this empty map with the caller's map, so bookmark flips made here
     * are visible to whoever passed it in.
     */
    private HashMap<String, Boolean> bookmarkedTalks = new HashMap<>();
    // 0 = no talk bookmarked, 1 = some talks bookmarked, 2 = all talks bookmarked
    private HashMap<String, Integer> sessionStarStatus = new HashMap<>();
    private LayoutInflater l_Inflater;
    /**
     * Kept by reference, so add and addAll change the caller's list. Neither of them calls
     * notifyDataSetChanged.
     */
    private List<JSONObject> sessions;
    private BaseActivity parentActivity;
    private AppConfig appConfig = new AppConfig();
    private Context context;


    public SessionListAdapter(Context context, List<JSONObject> results, HashMap<String, Boolean> bookmarks) {
        sessions = results;
        bookmarkedTalks = bookmarks;
        l_Inflater = LayoutInflater.from(context);
        this.context = context;
        // initSessionItems runs only here. Sessions appended later through add or addAll therefore
        // get no openedState entry, and getView and the arrow listener treat a missing entry as
        // closed.
        initSessionItems();
    }

    public void addAll(List<JSONObject> newItems){
        sessions.addAll(newItems);
    }

    public void add(JSONObject newItem){
        sessions.add(newItem);
    }

    public int getCount() {
        return sessions.size();
    }

    public Object getItem(int position) {
        return sessions.get(position);
    }

    public long getItemId(int position) {
        // Ids are list positions, which is why hasStableIds returns false.
        return position;
    }

    @Override
    public synchronized void notifyDataSetChanged (){
        super.notifyDataSetChanged();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void initSessionItems(){

        try {
            for (int i = 0; i < sessions.size(); i++) {
                openedState.put(i, false);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @SuppressLint({"InflateParams", "SetTextI18n"})
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Read before the recycling check because the first-inflation branch pre-inflates one talk
        // row per talk of this particular session.
        JSONObject session = sessions.get(position);

        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.session_item, null);

            holder = new ViewHolder();

            holder.sessionListSessionTitle = (FontTextView) convertView.findViewById(R.id.sessionListSessionTitle);
            holder.sessionListSessionSubtitle = (FontTextView) convertView.findViewById(R.id.sessionListSessionSubtitle);
            holder.sessionListSessionItemArrow = (TouchFeedbackImageButton) convertView.findViewById(R.id.sessionListSessionItemArrow);
            holder.sessionListSessionItemTalkHolder = (LinearLayout) convertView.findViewById(R.id.sessionListSessionItemTalkHolder);
            holder.sessionListSessionStar = (TouchFeedbackImageButton) convertView.findViewById(R.id.sessionListSessionStar);

            try {
                holder.sessionListTalkViews = new ArrayList<>();
                // If "talks" is missing, the cache stays empty and the exception is only printed.
                // The bind loop below grows the cache on demand.
                JSONArray talks = session.getJSONArray("talks");
                for (int i=0; i<talks.length(); i++){
                    View talksView = l_Inflater.inflate(R.layout.session_talk_item, null);
                    holder.sessionListTalkViews.add(talksView);
                    holder.sessionListSessionItemTalkHolder.addView(talksView);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // The open state is applied on every bind because a recycled view may still show
            // another position's state. The arrow's grandparent is the row container. A scaleX of
            // -1 flips the arrow to mark the row as open. A position with no entry yet (a session
            // added after initSessionItems) counts as closed.
            if(Boolean.TRUE.equals(openedState.get(position))){
                ((View) holder.sessionListSessionItemArrow.getParent().getParent()).setBackgroundColor(context.getResources().getColor(R.color.sessionListSessionItemOpenedBackground));
                holder.sessionListSessionItemArrow.setScaleX(-1);
                ((View) holder.sessionListSessionItemArrow.getParent().getParent()).findViewById(R.id.sessionListSessionItemTalkHolder).setVisibility(View.VISIBLE);
            } else {
                ((View) holder.sessionListSessionItemArrow.getParent().getParent()).setBackgroundColor(context.getResources().getColor(R.color.sessionListSessionItemBackground));
                holder.sessionListSessionItemArrow.setScaleX(1);
                ((View) holder.sessionListSessionItemArrow.getParent().getParent()).findViewById(R.id.sessionListSessionItemTalkHolder).setVisibility(View.GONE);
            }

            // The title and subtitle carry the session "_id" for itemClickListener. The arrow
            // carries the Integer position, which itemOpenClickListener casts back to int.
            holder.sessionListSessionTitle.setOnClickListener(itemClickListener);
            holder.sessionListSessionTitle.setTag(session.getString("_id"));
            holder.sessionListSessionSubtitle.setOnClickListener(itemClickListener);
            holder.sessionListSessionSubtitle.setTag(session.getString("_id"));

            holder.sessionListSessionItemArrow.setOnClickListener(itemOpenClickListener);
            holder.sessionListSessionItemArrow.setTag(position);

            holder.sessionListSessionStar.setOnClickListener(bookmarkSession);
            holder.sessionListSessionStar.setTag(session.getString("_id"));

            // Shows the session's time range, for example "09:00 - 10:30".
            holder.sessionListSessionTitle.setText(session.getString("timeStart")+" - "+session.getString("timeEnd"));
            holder.sessionListSessionSubtitle.setText(session.getString("title"));

            JSONArray talks = session.getJSONArray("talks");

            // Detaches every talk row, and the loop then re-adds only as many as this session has.
            // A recycled holder that caches more views therefore shows no leftover rows, and the
            // extra views stay cached for reuse.
            holder.sessionListSessionItemTalkHolder.removeAllViews();
            // An empty talks array leaves sessionIsFullyBookmarked true, so such a session gets
            // status 2 and the filled star.
            Boolean sessionHasBookmark = false;
            Boolean sessionIsFullyBookmarked = true;
            for (int i=0; i<talks.length(); i++){
                // The cache grows by one view exactly when i reaches its size. For example, a
                // holder caching 2 views that binds a 4-talk session inflates new views at i=2 and
                // i=3.
                if(i==holder.sessionListTalkViews.size()){
                    View talksView = l_Inflater.inflate(R.layout.session_talk_item, null);
                    holder.sessionListTalkViews.add(talksView);
                }

                JSONObject talk = talks.getJSONObject(i);
                String talkId = talk.getString("_id");

                View talkViews = holder.sessionListTalkViews.get(i);

                ((FontTextView) talkViews.findViewById(R.id.sessionListTalkTitle)).setText(talk.getString("timeStart")+": "+talk.getString("title"));
                ((FontTextView) talkViews.findViewById(R.id.sessionListTalkSubtitle)).setText(talk.getString("moderator"));

                // The null check avoids unboxing a missing entry, so a talk absent from the map
                // counts as not bookmarked.
                if (bookmarkedTalks.get(talkId) != null && bookmarkedTalks.get(talkId)) {
                    sessionHasBookmark = true;
                    ((TouchFeedbackImageButton) talkViews.findViewById(R.id.sessionListTalkStar)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bookmark_talk_star_filled));
                } else {
                    sessionIsFullyBookmarked = false;
                    ((TouchFeedbackImageButton) talkViews.findViewById(R.id.sessionListTalkStar)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bookmark_talk_star_empty));
                }
                // The talk id becomes the star's tag, which bookmarkTalk reads back as the key
                // into bookmarkedTalks.
                talkViews.findViewById(R.id.sessionListTalkStar).setTag(talkId);
                talkViews.findViewById(R.id.sessionListTalkStar).setOnClickListener(bookmarkTalk);

                holder.sessionListSessionItemTalkHolder.addView(talkViews);

            }

            // Worked cases: talk flags [true,false] give status 1 and the half star, [false,false]
            // give 0 and the empty star, and [true,true] give 2 and the filled star.
            if(!sessionIsFullyBookmarked){
                if(sessionHasBookmark) {
                    // sessionStarStatus is written only during binding, so bookmarkSession acts on
                    // the status from the last time this session was drawn.
                    sessionStarStatus.put(session.getString("_id"), 1);
                    holder.sessionListSessionStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bookmark_star_half));
                }
                else {
                    sessionStarStatus.put(session.getString("_id"), 0);
                    holder.sessionListSessionStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bookmark_star_empty));
                }
            } else {
                sessionStarStatus.put(session.getString("_id"), 2);
                holder.sessionListSessionStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bookmark_star_filled));
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Caches a row's child views. sessionListTalkViews holds inflated talk rows across binds and
     * only ever grows.
     */
    static class ViewHolder {
        FontTextView sessionListSessionTitle;
        FontTextView sessionListSessionSubtitle;
        TouchFeedbackImageButton sessionListSessionItemArrow;
        TouchFeedbackImageButton sessionListSessionStar;
        LinearLayout sessionListSessionItemTalkHolder;
        List<View> sessionListTalkViews;
    }

    /**
     * Toggles every talk of one session at once, based on the session star status.
     */
    View.OnClickListener bookmarkSession = new View.OnClickListener(){
        public void onClick(View v) {
            if(!appConfig.getLoggedIn()){
                parentActivity.showAlertDialog(parentActivity.getString(R.string.error_title), parentActivity.getString(R.string.error_bookmark));
            } else {
                // Concatenating with "" turns the session id tag into a String.
                String id = v.getTag()+"";

                DatabaseBusiness dbConnection = new DatabaseBusiness(getParentActivity());

                // The session is reloaded from the database by its remote id rather than taken
                // from the sessions list.
                JSONObject session = dbConnection.getSessionByRemoteId(id);
                // Any status other than 2, including no recorded status, means bookmark all talks,
                // and only a fully bookmarked session is cleared. For example, a half star (status
                // 1) becomes fully bookmarked.
                Boolean talkBookmarkStatus = (sessionStarStatus.get(id) == null || !sessionStarStatus.get(id).equals(2));

                List<String> talksIds = new ArrayList<>();

                try {
                    JSONArray talks = session.getJSONArray("talks");
                    for (int i=0; i<talks.length(); i++) {
                        talksIds.add(talks.getJSONObject(i).getString("_id"));
                        // The in-memory map is updated along with the id list so that the redraw
                        // at the end matches what is written.
                        bookmarkedTalks.put(talks.getJSONObject(i).getString("_id"), talkBookmarkStatus);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs synchronously in the click handler. If reading the talks failed part way,
                // only the ids collected before the failure are written.
                if(talkBookmarkStatus)
                    dbConnection.addBookmark(talksIds);
                else
                    dbConnection.removeBookmark(talksIds);


                dbConnection.close();

                // The redraw recomputes both the talk stars and the session star from
                // bookmarkedTalks.
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Toggles one talk. The in-memory flag flips at once, while the database write runs in an
     * AsyncTask, so the redraw at the end does not wait for it.
     */
    View.OnClickListener bookmarkTalk = new View.OnClickListener(){
        public void onClick(View v) {

            if(!appConfig.getLoggedIn()){
                parentActivity.showAlertDialog(parentActivity.getString(R.string.error_title), parentActivity.getString(R.string.error_bookmark));
            } else {
                // Declared final so that the anonymous AsyncTask bodies can capture it.
                final String id = v.getTag()+"";
                // A missing entry counts as not bookmarked, so the first tap on an unknown talk
                // adds a bookmark.
                if(bookmarkedTalks.get(id) != null && bookmarkedTalks.get(id)) {
                    bookmarkedTalks.put(id, false);

                    new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... aurl) {
                            DatabaseBusiness dbConnection = new DatabaseBusiness(getParentActivity());
                            dbConnection.removeBookmark(id);
                            dbConnection.close();

                            return null;
                        }
                    }.execute();

                } else {
                    bookmarkedTalks.put(id, true);
                    new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... aurl) {
                            DatabaseBusiness dbConnection = new DatabaseBusiness(getParentActivity());
                            dbConnection.addBookmark(id);
                            dbConnection.close();

                            return null;
                        }
                    }.execute();
                }

                notifyDataSetChanged();
            }

        }
    };

    public BaseActivity getParentActivity() {
        return parentActivity;
    }

    public void setParentActivity(BaseActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * Opens SessionDetailActivity with the session id from the tapped title or subtitle under the
     * extra "sessionId", then applies a slide transition.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            Intent i = new Intent(context, SessionDetailActivity.class);
            i.putExtra("sessionId",v.getTag()+"");
            parentActivity.startActivity(i);
            parentActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    };

    /**
     * Updates the tapped row in place with a 200 ms flip of the arrow instead of calling
     * notifyDataSetChanged. Later binds in getView apply the same state without animation.
     */
    View.OnClickListener itemOpenClickListener = new View.OnClickListener(){
      @SuppressWarnings("ResourceType")
      public void onClick(View v) {
          // The tag was set to an Integer position in getView, and the cast unboxes it.
          int pos = (int)v.getTag();
          // A position with no entry counts as closed, so the first tap opens the row.
          if(!Boolean.TRUE.equals(openedState.get(pos))){
            openedState.put(pos, true);
              ((View)v.getParent().getParent()).setBackgroundColor(context.getResources().getColor(R.color.sessionListSessionItemOpenedBackground));
              v.animate().scaleX(-1).setDuration(200);
              ((View)v.getParent().getParent()).findViewById(R.id.sessionListSessionItemTalkHolder).setVisibility(View.VISIBLE);
          } else {
              openedState.put(pos, false);
              ((View)v.getParent().getParent()).setBackgroundColor(context.getResources().getColor(R.color.sessionListSessionItemBackground));
              v.animate().scaleX(1).setDuration(200);
              ((View)v.getParent().getParent()).findViewById(R.id.sessionListSessionItemTalkHolder).setVisibility(View.GONE);
          }
      }
    };
}
