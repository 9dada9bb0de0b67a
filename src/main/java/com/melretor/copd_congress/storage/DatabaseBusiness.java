/*
 * Keeps a local SQLite copy of congress content delivered as JSON, together with per-device state
 * such as bookmarks and offline downloads, and hands it back as JSONObject lists. addCongressData
 * rebuilds the synced rows inside one transaction, calling clearDatabase first. Each other query
 * or setter opens the helper's database, does its reads or writes, and closes it before returning,
 * so no connection stays open between calls. Congresses, sessions and talks are kept as whole JSON
 * text in a content column, beside a few columns the queries filter on, such as yyyyMMdd date
 * integers and 0/1 flags. Reports, hot topics, webinars, newsflash, elearning and groups are
 * stored field by field and rebuilt into JSONObjects by their readers.
 */
package com.melretor.copd_congress.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseBusiness extends SQLiteOpenHelper {

    /**
     * =====================================================================
     * =============================== TABLES ===============================
     * =====================================================================
     **/

    // database version
    private static final int DATABASE_VERSION = 7;

    // database name
    private static final String DATABASE_NAME = "copd";

    // CONGRESS table create statement
    private static final String CONGRESS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_congresses (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "dateStartInt Integer," +
            "dateEndInt Integer," +
            "content TEXT Not Null, " +
            "showProgram Integer," +
            "showNewsflash Integer," +
            "showWebinar Integer," +
            "showReport Integer," +
            "showHotTopic Integer," +
            "name TEXT," +
            "shortDescription Text," +
            "Primary Key (TKey)" +
            ");";

    // SESSION table create statement
    private static final String SESSIONS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_sessions (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "sessionDate TEXT Not Null," +
            "sessionDateInt Integer," +
            "hasCopd Integer Not Null," +
            "hasBi Integer Not Null," +
            "timeStart TEXT Not Null," +
            "congressId TEXT Not Null," +
            "content TEXT Not Null, " +
            "Primary Key (TKey)" +
            ");";

    // TALKS table create statement
    private static final String TALKS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_talks (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "congressId TEXT Not Null," +
            "sessionId TEXT Not Null," +
            "content TEXT Not Null, " +
            "Primary Key (TKey)" +
            ");";

    // BOOKMARKS table create statement
    private static final String BOOKMARKS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_bookmarks (" +
            "TKey Integer Not Null, " +
            "talkId TEXT Not Null," +
            "Primary Key (TKey)" +
            ");";

    // CONGRESS BOOKMARKS table create statement
    private static final String CONGRESS_BOOKMARKS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_congress_bookmarks (" +
            "TKey Integer Not Null, " +
            "congressId TEXT Not Null," +
            "Primary Key (TKey)" +
            ");";

    // REPORTS table create statement
    private static final String CONGRESS_REPORTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_congress_reports (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "congressId TEXT Not Null," +
            "title TEXT Not Null," +
            "subtitle TEXT Not Null," +
            "tile TEXT Not Null," +
            "pdf TEXT Not Null," +
            "created TEXT Not Null," +
            "updated TEXT Not Null," +
            "isOffline Integer Not Null," +
            "isBookmarked Integer Not Null," +
            "sortNumber Integer Not Null," +
            "Primary Key (TKey)" +
            ");";

    // WEBINARS table create statement
    private static final String WEBINARS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_webinars (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "congressId TEXT Not Null," +
            "title TEXT Not Null," +
            "subtitle TEXT Not Null," +
            "tile TEXT Not Null," +
            "webinarId TEXT Not Null," +
            "webinarUrl TEXT Not Null," +
            "webinarVideo TEXT Not Null," +
            "offlineVideo TEXT Not Null," +
            "webinarJsonData TEXT Not Null," +
            "created TEXT Not Null," +
            "updated TEXT Not Null," +
            "isOffline Integer Not Null," +
            "isBookmarked Integer Not Null," +
            "sortNumber Integer Not Null," +
            "Primary Key (TKey)" +
            ");";

    // NEWSFLASH table create statement
    private static final String NEWSFLASH_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_newsflash (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "congressId TEXT Not Null," +
            "title TEXT Not Null," +
            "subtitle TEXT Not Null," +
            "tile TEXT Not Null," +
            "stream TEXT Not Null," +
            "video TEXT Not Null," +
            "offlineVideo TEXT Not Null," +
            "created TEXT Not Null," +
            "updated TEXT Not Null," +
            "isOffline Integer Not Null," +
            "isBookmarked Integer Not Null," +
            "sortNumber Integer Not Null," +
            "Primary Key (TKey)" +
            ");";

    // ELEARNING table create statement
    private static final String ELEARNING_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_elearning (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "title TEXT Not Null," +
            "subtitle TEXT Not Null," +
            "tile TEXT Not Null," +
            "zipFile TEXT Not Null," +
            "created TEXT Not Null," +
            "updated TEXT Not Null," +
            "isOffline Integer Not Null," +
            "isBookmarked Integer Not Null," +
            "sortNumber Integer Not Null," +
            "groupId Text," +
            "Primary Key (TKey)" +
            ");";

    // HOT TOPICS table create statement
    private static final String HOTTOPICS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_hottopics (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "congressId TEXT Not Null," +
            "title TEXT Not Null," +
            "subtitle TEXT Not Null," +
            "tile TEXT Not Null," +
            "pdf TEXT Not Null," +
            "created TEXT Not Null," +
            "updated TEXT Not Null," +
            "isOffline Integer Not Null," +
            "isBookmarked Integer Not Null," +
            "sortNumber Integer Not Null," +
            "groupId Text," +
            "Primary Key (TKey)" +
            ");";

    // CATEGORY GROUP table create statement
    private static final String CATEGORYGROUP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS t_category_group (" +
            "TKey Integer Not Null, " +
            "_id TEXT Not Null," +
            "title TEXT Not Null," +
            "isElearningGroup Integer," +
            "isHotTopicGroup Integer," +
            "created TEXT Not Null," +
            "updated TEXT Not Null," +
            "sortNumber Integer Not Null," +
            "Primary Key (TKey)" +
            ");";

    /**
     * Hands the fixed database name and version to SQLiteOpenHelper; nothing is opened here. The
     * file is opened on the first getReadableDatabase or getWritableDatabase call, and that is
     * when onCreate or onUpgrade runs. The null argument selects the default cursor factory.
     */
    public DatabaseBusiness (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. Every CREATE statement already carries
     * the newest columns, so a fresh install reaches the current version without onUpgrade. In
     * each table TKey is an INTEGER single-column primary key, which makes it SQLite's rowid
     * alias: inserts here never set it, and SQLite assigns it. Rows are looked up by the text _id
     * from the JSON, which has no unique constraint.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CONGRESS_TABLE_CREATE);
        db.execSQL(SESSIONS_TABLE_CREATE);
        db.execSQL(TALKS_TABLE_CREATE);
        db.execSQL(BOOKMARKS_TABLE_CREATE);
        db.execSQL(CONGRESS_BOOKMARKS_TABLE_CREATE);
        db.execSQL(CONGRESS_REPORTS_TABLE_CREATE);
        db.execSQL(WEBINARS_TABLE_CREATE);
        db.execSQL(NEWSFLASH_TABLE_CREATE);
        db.execSQL(ELEARNING_TABLE_CREATE);
        db.execSQL(HOTTOPICS_TABLE_CREATE);
        db.execSQL(CATEGORYGROUP_TABLE_CREATE);
    }

    /**
     * Steps are cumulative. Each block runs for every database older than its version, so
     * upgrading from version 1 runs all of them in order. A schema change needs a new block here,
     * the same change in the CREATE statement used by onCreate, and a higher DATABASE_VERSION.
     * Columns added with ALTER TABLE are NULL on existing rows. A table that an earlier block of the
     * same upgrade created already holds the current columns, so its ALTER TABLE lines are skipped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // t_congress_reports first exists at version 2, so only a version 1 database creates it
        // here, and it is created with sortNumber and isBookmarked already in place.
        if (oldVersion < 2) {
            db.execSQL(CONGRESS_REPORTS_TABLE_CREATE);
        }

        // t_congresses exists from version 1, so its ALTER lines need no inner guard. The three
        // tables created here already hold every column that the later blocks would add.
        if (oldVersion < 3) {
            db.execSQL(WEBINARS_TABLE_CREATE);
            db.execSQL(NEWSFLASH_TABLE_CREATE);
            db.execSQL(ELEARNING_TABLE_CREATE);

            db.execSQL("ALTER TABLE t_congresses ADD COLUMN showProgram Integer");
            db.execSQL("ALTER TABLE t_congresses ADD COLUMN showNewsflash Integer");
            db.execSQL("ALTER TABLE t_congresses ADD COLUMN showWebinar Integer");
            db.execSQL("ALTER TABLE t_congresses ADD COLUMN showReport Integer");
        }

        // Existing congress rows get NULL in showHotTopic and name. They stay NULL only until the
        // next successful sync, because clearDatabase empties t_congresses and addCongressData
        // writes every column again.
        if (oldVersion < 4) {
            db.execSQL(HOTTOPICS_TABLE_CREATE);

            db.execSQL("ALTER TABLE t_congresses ADD COLUMN showHotTopic Integer");
            db.execSQL("ALTER TABLE t_congresses ADD COLUMN name Text");
        }

        if (oldVersion < 5) {
            // Each guard matches the version that created the table: reports at 2, webinars and
            // newsflash at 3, hot topics at 4. Upgrading from version 3, for example, alters
            // reports, webinars and newsflash, while hot topics were just created by the block for
            // 4 and are skipped.
            if (oldVersion >= 2) {
                db.execSQL("ALTER TABLE t_congress_reports ADD COLUMN sortNumber Integer");
            }
            if (oldVersion >= 4) {
                db.execSQL("ALTER TABLE t_hottopics ADD COLUMN sortNumber Integer");
            }
            if (oldVersion >= 3) {
                db.execSQL("ALTER TABLE t_webinars ADD COLUMN sortNumber Integer");
                db.execSQL("ALTER TABLE t_newsflash ADD COLUMN sortNumber Integer");
            }
        }

        // From version 5 every ALTER in this block runs. From version 3 the hot-topic groupId
        // ALTER is skipped, because that table was created with it earlier in the same upgrade.
        // From version 1 or 2 both elearning ALTERs are skipped as well.
        if (oldVersion < 6) {
            db.execSQL(CATEGORYGROUP_TABLE_CREATE);
            if (oldVersion >= 3) {
                db.execSQL("ALTER TABLE t_elearning ADD COLUMN sortNumber Integer");
            }
            // shortDescription is added without a guard because t_congresses dates from version 1.
            // Rows kept by the upgrade hold NULL in it until a sync rewrites them.
            db.execSQL("ALTER TABLE t_congresses ADD COLUMN shortDescription Text");
            if (oldVersion >= 4) {
                db.execSQL("ALTER TABLE t_hottopics ADD COLUMN groupId Text");
            }
            if (oldVersion >= 3) {
                db.execSQL("ALTER TABLE t_elearning ADD COLUMN groupId Text");
            }
        }

        // Rows kept through the upgrade get NULL in isBookmarked. The bookmark queries compare
        // isBookmarked with 1, which never matches NULL, so such rows count as not bookmarked.
        if (oldVersion < 7) {
            if (oldVersion >= 3) {
                db.execSQL("ALTER TABLE t_elearning ADD COLUMN isBookmarked Integer");
            }
            if (oldVersion >= 4) {
                db.execSQL("ALTER TABLE t_hottopics ADD COLUMN isBookmarked Integer");
            }
            if (oldVersion >= 2) {
                db.execSQL("ALTER TABLE t_congress_reports ADD COLUMN isBookmarked Integer");
            }
            if (oldVersion >= 3) {
                db.execSQL("ALTER TABLE t_webinars ADD COLUMN isBookmarked Integer");
                db.execSQL("ALTER TABLE t_newsflash ADD COLUMN isBookmarked Integer");
            }
        }
    }

    /**
     * Inserts one t_bookmarks row per talk id inside a single transaction, so the whole list
     * commits once instead of once per row. There is no duplicate check: an id bookmarked twice
     * gets two rows, which getBookmarks collapses into one key and removeBookmark deletes
     * together.
     */
    public void addBookmark (List<String> talkIds) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The inserts commit only because setTransactionSuccessful runs before endTransaction.
        // endTransaction without it rolls every insert back.
        db.beginTransaction();

        for (String talkId: talkIds) {
            ContentValues values = new ContentValues();
            values.put("talkId", talkId);
            // insert reports a failed row, such as a null talkId against the NOT NULL column, by
            // returning -1 instead of throwing. The loop therefore goes on, and the other ids
            // still commit.
            db.insert("t_bookmarks", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * One-id form of the list version. A single insert commits on its own, so no transaction is
     * opened.
     */
    public void addBookmark (String talkId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("talkId", talkId);
        db.insert("t_bookmarks", null, values);
        db.close();
    }

    /**
     * Returns every bookmarked talk id mapped to true, so callers test membership with containsKey
     * or get. Repeated rows for one id collapse into one key, and an empty table gives an empty
     * map.
     */
    public HashMap<String, Boolean> getBookmarks () {
        HashMap<String, Boolean> results = new HashMap<String, Boolean>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT talkId FROM t_bookmarks";
        Cursor cursor = db.rawQuery(query, new String[] { });
        // On an empty result moveToFirst fails and leaves the cursor after the last row, so the
        // loop below runs zero times. Every reader in this class relies on the same pattern.
        cursor.moveToFirst();
        // The try wraps the whole loop, so an error while reading a row stops the loop. The map
        // then holds the ids read before that row.
        try {
            while (!cursor.isAfterLast()) {
                String talkId = cursor.getString(0);
                results.put(talkId, true);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        db.close();
        return results;
    }

    /**
     * Deletes, in one transaction, every row for each given id. An id with no row is a no-op, and
     * all duplicates of one id are removed.
     */
    public void removeBookmark (List<String> talkIds) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for (String talkId: talkIds) {
            db.execSQL("DELETE FROM t_bookmarks WHERE talkId = ?", new Object[] { talkId });
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Single-id form; it removes every row holding that talk id.
     */
    public void removeBookmark (String talkId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM t_bookmarks WHERE talkId = ?", new Object[] { talkId });
        db.close();
    }

    /**
     * Same shape as addBookmark, but for a congress id stored in t_congress_bookmarks. Calling it
     * twice for one id leaves two rows, which getCongressBookmarks collapses.
     */
    public void addCongressBookmark (String congressId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("congressId", congressId);
        db.insert("t_congress_bookmarks", null, values);
        db.close();
    }

    /**
     * Returns each bookmarked congress id mapped to true. An empty table gives an empty map, and
     * repeated rows for one id become a single key.
     */
    public HashMap<String, Boolean> getCongressBookmarks () {
        HashMap<String, Boolean> results = new HashMap<String, Boolean>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT congressId FROM t_congress_bookmarks";
        Cursor cursor = db.rawQuery(query, new String[] { });
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                String congressId = cursor.getString(0);
                results.put(congressId, true);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        db.close();
        return results;
    }

    /**
     * Deletes all rows for the id, duplicates included. An unknown id changes nothing.
     */
    public void removeCongressBookmark (String congressId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM t_congress_bookmarks WHERE congressId = ?", new Object[] { congressId });
        db.close();
    }

    /**
     * Replaces all synced content with the given arrays. Nothing happens when congresses is null,
     * but groups and elearnings are read without a null check, so they must be non-null whenever
     * congresses is. Any missing JSON key or bad date throws; the catch prints the stack trace,
     * the transaction is rolled back with the deletes, so the stored content stays, and false is
     * returned. Groups and elearnings are written before congresses.
     * Inside each congress the order is: congress row, then reports, hot topics, webinars and
     * newsflash, then sessions with their talks.
     */
    public boolean addCongressData (JSONArray congresses, JSONArray elearnings, JSONArray groups) {
        // A null congresses array skips every step and still returns true, the same value that a
        // finished sync returns.
        if (congresses != null) {
            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            try {
                // Runs on the same connection inside the transaction, so its deletes are committed
                // together with the inserts that follow, or not at all.
                clearDatabase();

                // clearDatabase has just emptied t_category_group, so the lookup finds a row only
                // when the same _id appeared earlier in this groups array. That later entry then
                // overwrites the earlier one's fields; in every other case the group is inserted.
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject groupObject = groups.getJSONObject(i);
                    Cursor cursor = db.rawQuery("SELECT _id FROM t_category_group WHERE _id = ?", new String[] { groupObject.getString("_id") });
                    cursor.moveToFirst();

                    if (!cursor.isAfterLast()) {
                        ContentValues values = new ContentValues();
                        values.put("title", groupObject.getString("title"));
                        // The JSON booleans are stored as 0 or 1 because getGroupsByFilterType
                        // selects groups whose flag column equals 1.
                        Integer isElearningGroup = 0;
                        Integer isHotTopicGroup = 0;
                        if (groupObject.getBoolean("elearningGroup")) {
                            isElearningGroup = 1;
                        }
                        if (groupObject.getBoolean("hotTopicGroup")){
                            isHotTopicGroup = 1;
                        }
                        values.put("isElearningGroup", isElearningGroup);
                        values.put("isHotTopicGroup", isHotTopicGroup);
                        values.put("created", groupObject.getString("created"));
                        values.put("updated", groupObject.getString("updated"));
                        // sortNumber is read as text and written into an INTEGER column. SQLite's
                        // INTEGER affinity stores numeric text as a number, so ORDER BY sortNumber
                        // in the readers sorts numerically, putting 2 before 10.
                        values.put("sortNumber", groupObject.getString("sortNumber"));
                        db.update("t_category_group", values, "_id = ?", new String[] { groupObject.getString("_id") });
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("_id", groupObject.getString("_id"));
                        values.put("title", groupObject.getString("title"));
                        Integer isElearningGroup = 0;
                        Integer isHotTopicGroup = 0;
                        if (groupObject.getBoolean("elearningGroup")) {
                            isElearningGroup = 1;
                        }
                        if (groupObject.getBoolean("hotTopicGroup")){
                            isHotTopicGroup = 1;
                        }
                        values.put("isElearningGroup", isElearningGroup);
                        values.put("isHotTopicGroup", isHotTopicGroup);
                        values.put("created", groupObject.getString("created"));
                        values.put("updated", groupObject.getString("updated"));
                        values.put("sortNumber", groupObject.getString("sortNumber"));
                        db.insert("t_category_group", null, values);
                    }
                    cursor.close();
                }

                // Elearning rows with isOffline 1 survive clearDatabase, so a matching _id here
                // means a kept offline item. Its update refreshes the descriptive fields but keeps
                // zipFile, isOffline and isBookmarked as stored. An _id not seen before is
                // inserted with both flags false.
                for (int i = 0; i < elearnings.length(); i++) {
                    JSONObject elearningObj = elearnings.getJSONObject(i);
                    // Elearning is matched on _id alone, since its table has no congressId column.
                    Cursor cursor = db.rawQuery("SELECT _id FROM t_elearning WHERE _id = ?", new String[] { elearningObj.getString("_id") });
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        ContentValues values = new ContentValues();
                        values.put("title", elearningObj.getString("title"));
                        values.put("subtitle", elearningObj.getString("subtitle"));
                        values.put("tile", elearningObj.getString("tile"));
                        values.put("created", elearningObj.getString("created"));
                        values.put("updated", elearningObj.getString("updated"));
                        values.put("sortNumber", elearningObj.getString("sortNumber"));
                        // The JSON key is group while the column is groupId; the elearning readers
                        // return the value under groupId.
                        values.put("groupId", elearningObj.getString("group"));
                        db.update("t_elearning", values, "_id = ?", new String[] { elearningObj.getString("_id") });
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("_id", elearningObj.getString("_id"));
                        values.put("title", elearningObj.getString("title"));
                        values.put("subtitle", elearningObj.getString("subtitle"));
                        values.put("tile", elearningObj.getString("tile"));
                        values.put("zipFile", elearningObj.getString("zipFile"));
                        values.put("created", elearningObj.getString("created"));
                        values.put("updated", elearningObj.getString("updated"));
                        values.put("sortNumber", elearningObj.getString("sortNumber"));
                        values.put("groupId", elearningObj.getString("group"));
                        values.put("isOffline", false);
                        values.put("isBookmarked", false);
                        db.insert("t_elearning", null, values);
                    }
                    cursor.close();
                }

                // Congress rows are always fresh inserts, since t_congresses was emptied. Two
                // entries that share an _id therefore give two rows.
                for (int k = 0; k < congresses.length(); k++) {
                    JSONObject congressObj = congresses.getJSONObject(k);

                    // Reorders a zero-padded MM/dd/yyyy string into a yyyyMMdd integer:
                    // substring(6) is the year, substring(0, 2) the month and substring(3, 5) the
                    // day. With the year first, numeric order equals date order, which the
                    // date-range queries rely on. A string shorter than six characters throws
                    // StringIndexOutOfBoundsException, and non-digits in the picked parts throw
                    // NumberFormatException; either one rolls back the sync.
                    Integer dateStartInt = Integer.parseInt(congressObj.getString("dateStart").substring(6) +
                            congressObj.getString("dateStart").substring(0, 2) +
                            congressObj.getString("dateStart").substring(3, 5));
                    Integer dateEndInt = Integer.parseInt(congressObj.getString("dateEnd").substring(6) +
                            congressObj.getString("dateEnd").substring(0, 2) +
                            congressObj.getString("dateEnd").substring(3, 5));

                    // The derived integers are also written into the JSON object, so the content
                    // text stored below carries dateStartInt and dateEndInt for callers that only
                    // receive the parsed content.
                    congressObj.put("dateStartInt", dateStartInt);
                    congressObj.put("dateEndInt", dateEndInt);

                    ContentValues values = new ContentValues();
                    values.put("_id", congressObj.getString("_id"));
                    // Serialised here, before the session loop adds sessionDateInt to each session
                    // object. The sessions nested in this text therefore lack that key, while the
                    // content stored in t_sessions has it.
                    values.put("content", congressObj.toString());
                    values.put("dateStartInt", dateStartInt);
                    values.put("dateEndInt", dateEndInt);
                    values.put("name", congressObj.getString("name"));
                    values.put("shortDescription", congressObj.getString("shortDescription"));

                    Integer showProgram = 0;
                    Integer showNewsflash = 0;
                    Integer showWebinar = 0;
                    Integer showReport = 0;
                    Integer showHotTopic = 0;

                    // Each show flag is required. getBoolean throws when the key is missing or
                    // holds neither a boolean nor the text true or false, and that rolls back the
                    // whole sync.
                    if (congressObj.getBoolean("showProgram"))
                        showProgram = 1;

                    if (congressObj.getBoolean("showNewsflash"))
                        showNewsflash = 1;

                    if (congressObj.getBoolean("showWebinar"))
                        showWebinar = 1;

                    if (congressObj.getBoolean("showReport"))
                        showReport = 1;

                    if (congressObj.getBoolean("showHotTopic"))
                        showHotTopic = 1;

                    values.put("showProgram", showProgram);
                    values.put("showNewsflash", showNewsflash);
                    values.put("showWebinar", showWebinar);
                    values.put("showReport", showReport);
                    values.put("showHotTopic", showHotTopic);

                    // The per-congress content below reads its array only when the matching show
                    // flag is true, so a congress with the flag off may omit that key. Offline
                    // rows kept from an earlier sync are then left untouched.
                    db.insert("t_congresses", null, values);

                    if (congressObj.getBoolean("showReport")) {
                        JSONArray reports = congressObj.getJSONArray("reports");
                        for (int i = 0; i < reports.length(); i++) {
                            JSONObject reportObj = reports.getJSONObject(i);
                            // Only offline rows can still exist after clearDatabase, so a match
                            // here is a kept report of this congress. The update refreshes the
                            // text fields and sortNumber but keeps pdf, isOffline and isBookmarked
                            // as stored.
                            Cursor cursor = db.rawQuery("SELECT _id FROM t_congress_reports WHERE _id = ? AND congressId = ?", new String[] { reportObj.getString("_id"), congressObj.getString("_id") });
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("title", reportObj.getString("title"));
                                contentValues.put("subtitle", reportObj.getString("subtitle"));
                                contentValues.put("tile", reportObj.getString("tile"));
                                contentValues.put("created", reportObj.getString("created"));
                                contentValues.put("updated", reportObj.getString("updated"));
                                contentValues.put("sortNumber", reportObj.getString("sortNumber"));
                                db.update("t_congress_reports", contentValues, "_id = ? AND congressId = ?", new String[] { reportObj.getString("_id"), congressObj.getString("_id") });
                            } else {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_id", reportObj.getString("_id"));
                                contentValues.put("congressId", congressObj.getString("_id"));
                                contentValues.put("title", reportObj.getString("title"));
                                contentValues.put("subtitle", reportObj.getString("subtitle"));
                                contentValues.put("tile", reportObj.getString("tile"));
                                contentValues.put("pdf", reportObj.getString("pdf"));
                                contentValues.put("created", reportObj.getString("created"));
                                contentValues.put("updated", reportObj.getString("updated"));
                                contentValues.put("sortNumber", reportObj.getString("sortNumber"));
                                // New rows start not offline and not bookmarked; the set...Status
                                // methods change them later. The Boolean values are stored as 0 or
                                // 1, which the readers compare with 1.
                                contentValues.put("isOffline", false);
                                contentValues.put("isBookmarked", false);
                                db.insert("t_congress_reports", null, contentValues);
                            }
                            cursor.close();
                        }
                    }

                    if (congressObj.getBoolean("showHotTopic")) {
                        // The array key is hottopics, all in lower case, unlike the showHotTopic
                        // flag.
                        JSONArray hotTopics = congressObj.getJSONArray("hottopics");
                        for (int i = 0; i < hotTopics.length(); i++) {
                            JSONObject hotTopicObj = hotTopics.getJSONObject(i);
                            // Follows the same keep-or-insert pattern as reports. The update also
                            // refreshes groupId from the JSON key group, and it keeps pdf and both
                            // flags.
                            Cursor cursor = db.rawQuery("SELECT _id FROM t_hottopics WHERE _id = ? AND congressId = ?", new String[] { hotTopicObj.getString("_id"), congressObj.getString("_id") });
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("title", hotTopicObj.getString("title"));
                                contentValues.put("subtitle", hotTopicObj.getString("subtitle"));
                                contentValues.put("tile", hotTopicObj.getString("tile"));
                                contentValues.put("created", hotTopicObj.getString("created"));
                                contentValues.put("updated", hotTopicObj.getString("updated"));
                                contentValues.put("sortNumber", hotTopicObj.getString("sortNumber"));
                                contentValues.put("groupId", hotTopicObj.getString("group"));
                                db.update("t_hottopics", contentValues, "_id = ? AND congressId = ?", new String[] { hotTopicObj.getString("_id"), congressObj.getString("_id") });
                            } else {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_id", hotTopicObj.getString("_id"));
                                contentValues.put("congressId", congressObj.getString("_id"));
                                contentValues.put("title", hotTopicObj.getString("title"));
                                contentValues.put("subtitle", hotTopicObj.getString("subtitle"));
                                contentValues.put("tile", hotTopicObj.getString("tile"));
                                contentValues.put("pdf", hotTopicObj.getString("pdf"));
                                contentValues.put("created", hotTopicObj.getString("created"));
                                contentValues.put("updated", hotTopicObj.getString("updated"));
                                contentValues.put("sortNumber", hotTopicObj.getString("sortNumber"));
                                contentValues.put("groupId", hotTopicObj.getString("group"));
                                contentValues.put("isOffline", false);
                                contentValues.put("isBookmarked", false);
                                db.insert("t_hottopics", null, contentValues);
                            }
                            cursor.close();
                        }
                    }

                    if (congressObj.getBoolean("showWebinar")) {
                        JSONArray webinars = congressObj.getJSONArray("webinars");
                        for (int i = 0; i < webinars.length(); i++) {
                            JSONObject webinarObj = webinars.getJSONObject(i);
                            // A match is a kept offline webinar. The update refreshes webinarId,
                            // webinarUrl and webinarVideo but keeps offlineVideo and
                            // webinarJsonData, which setWebinarOfflineStatus wrote.
                            Cursor cursor = db.rawQuery("SELECT _id FROM t_webinars WHERE _id = ? AND congressId = ?", new String[] { webinarObj.getString("_id"), congressObj.getString("_id") });
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("title", webinarObj.getString("title"));
                                contentValues.put("subtitle", webinarObj.getString("subtitle"));
                                contentValues.put("tile", webinarObj.getString("tile"));
                                contentValues.put("webinarId", webinarObj.getString("webinarId"));
                                contentValues.put("webinarUrl", webinarObj.getString("webinarUrl"));
                                contentValues.put("webinarVideo", webinarObj.getString("webinarVideo"));
                                contentValues.put("created", webinarObj.getString("created"));
                                contentValues.put("updated", webinarObj.getString("updated"));
                                contentValues.put("sortNumber", webinarObj.getString("sortNumber"));
                                db.update("t_webinars", contentValues, "_id = ? AND congressId = ?", new String[] { webinarObj.getString("_id"), congressObj.getString("_id") });
                            } else {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_id", webinarObj.getString("_id"));
                                contentValues.put("congressId", congressObj.getString("_id"));
                                contentValues.put("title", webinarObj.getString("title"));
                                contentValues.put("subtitle", webinarObj.getString("subtitle"));
                                contentValues.put("tile", webinarObj.getString("tile"));
                                contentValues.put("webinarId", webinarObj.getString("webinarId"));
                                contentValues.put("webinarUrl", webinarObj.getString("webinarUrl"));
                                contentValues.put("webinarVideo", webinarObj.getString("webinarVideo"));
                                // Both values start empty to satisfy their NOT NULL columns. The
                                // webinar readers turn an empty webinarJsonData into {} (or [] in
                                // getOldOfflineWebinars) before parsing.
                                contentValues.put("offlineVideo", "");
                                contentValues.put("webinarJsonData", "");
                                contentValues.put("created", webinarObj.getString("created"));
                                contentValues.put("updated", webinarObj.getString("updated"));
                                contentValues.put("sortNumber", webinarObj.getString("sortNumber"));
                                contentValues.put("isOffline", false);
                                contentValues.put("isBookmarked", false);
                                db.insert("t_webinars", null, contentValues);
                            }
                            cursor.close();
                        }
                    }

                    if (congressObj.getBoolean("showNewsflash")) {
                        JSONArray newsflash = congressObj.getJSONArray("newsflash");
                        for (int i = 0; i < newsflash.length(); i++) {
                            JSONObject newsflashObj = newsflash.getJSONObject(i);
                            // The update refreshes stream and video but keeps offlineVideo and
                            // both flags, which setNewsflashOfflineStatus and
                            // setNewsflashBookmarkStatus wrote.
                            Cursor cursor = db.rawQuery("SELECT _id FROM t_newsflash WHERE _id = ? AND congressId = ?", new String[] { newsflashObj.getString("_id"), congressObj.getString("_id") });
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("title", newsflashObj.getString("title"));
                                contentValues.put("subtitle", newsflashObj.getString("subtitle"));
                                contentValues.put("tile", newsflashObj.getString("tile"));
                                contentValues.put("stream", newsflashObj.getString("stream"));
                                contentValues.put("video", newsflashObj.getString("video"));
                                contentValues.put("created", newsflashObj.getString("created"));
                                contentValues.put("updated", newsflashObj.getString("updated"));
                                contentValues.put("sortNumber", newsflashObj.getString("sortNumber"));
                                db.update("t_newsflash", contentValues, "_id = ? AND congressId = ?", new String[] { newsflashObj.getString("_id"), congressObj.getString("_id") });
                            } else {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("_id", newsflashObj.getString("_id"));
                                contentValues.put("congressId", congressObj.getString("_id"));
                                contentValues.put("title", newsflashObj.getString("title"));
                                contentValues.put("subtitle", newsflashObj.getString("subtitle"));
                                contentValues.put("tile", newsflashObj.getString("tile"));
                                contentValues.put("stream", newsflashObj.getString("stream"));
                                contentValues.put("video", newsflashObj.getString("video"));
                                contentValues.put("offlineVideo", "");
                                contentValues.put("created", newsflashObj.getString("created"));
                                contentValues.put("updated", newsflashObj.getString("updated"));
                                contentValues.put("sortNumber", newsflashObj.getString("sortNumber"));
                                contentValues.put("isOffline", false);
                                contentValues.put("isBookmarked", false);
                                db.insert("t_newsflash", null, contentValues);
                            }
                            cursor.close();
                        }
                    }

                    // Unlike the other arrays, sessions is read for every congress regardless of
                    // showProgram, so the key must be present; getJSONArray throws otherwise.
                    JSONArray sessions = congressObj.getJSONArray("sessions");

                    for (int i = 0; i < sessions.length(); i++) {
                        JSONObject sessionObj = sessions.getJSONObject(i);

                        // Uses the same MM/dd/yyyy to yyyyMMdd reordering as the congress dates.
                        // The raw sessionDate text is stored too, and getSessions matches it by
                        // formatting a Date with the same pattern.
                        Integer sessionDateInt = Integer.parseInt(sessionObj.getString("sessionDate").substring(6) +
                                sessionObj.getString("sessionDate").substring(0, 2) +
                                sessionObj.getString("sessionDate").substring(3, 5));

                        // Added before the session is serialised at the end of this iteration, so
                        // t_sessions content includes sessionDateInt.
                        sessionObj.put("sessionDateInt", sessionDateInt);

                        // Each flag becomes 1 when at least one talk in the session has it true:
                        // talks with copd true, false, false give hasCopd 1. A session with no
                        // talks keeps both flags at 0 and drops out of the biOnly and copdOnly
                        // queries.
                        Integer hasCopd = 0;
                        Integer hasBi = 0;

                        JSONArray talks = sessionObj.getJSONArray("talks");

                        for (int j = 0; j < talks.length(); j++) {
                            JSONObject talkObj = talks.getJSONObject(j);

                            if (talkObj.getBoolean("copd"))
                                hasCopd = 1;

                            if (talkObj.getBoolean("bi"))
                                hasBi = 1;

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_id", talkObj.getString("_id"));
                            contentValues.put("congressId", congressObj.getString("_id"));
                            contentValues.put("sessionId", sessionObj.getString("_id"));
                            contentValues.put("content", talkObj.toString());
                            // Talks are inserted without a lookup, since t_talks was emptied. Each
                            // row keeps its congress and session _id, which lets the bookmark
                            // joins reach its session. A talk _id listed twice gives two rows.
                            db.insert("t_talks", null, contentValues);
                        }

                        // The session row is written after its talks because hasCopd and hasBi are
                        // known only once every talk has been read.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_id", sessionObj.getString("_id"));
                        contentValues.put("sessionDate", sessionObj.getString("sessionDate"));
                        contentValues.put("congressId", congressObj.getString("_id"));
                        contentValues.put("timeStart", sessionObj.getString("timeStart"));
                        contentValues.put("sessionDateInt", sessionDateInt);
                        contentValues.put("hasCopd", hasCopd);
                        contentValues.put("hasBi", hasBi);
                        contentValues.put("content", sessionObj.toString());
                        db.insert("t_sessions", null, contentValues);
                    }
                }

                // Commits every delete, insert and update since beginTransaction as one unit.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // return false still runs the finally block first, so endTransaction discards the
                // deletes and inserts before the caller sees the result.
                e.printStackTrace();
                return false;
            } finally {
                // endTransaction runs on both paths, so the connection never stays inside an open
                // transaction; close then releases the helper's cached database.
                db.endTransaction();

                db.close();
            }
        }
        // Reached after a commit and also when congresses was null, so true does not tell the two
        // apart.
        return true;
    }

    /**
     * Returns the stored congress JSON for the _id, or null when no row matches or the text fails
     * to parse. With duplicate rows, the first row the cursor yields is returned.
     */
    public JSONObject getCongressByRemoteId (String congressId) {
        JSONObject result = null;

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT content FROM t_congresses WHERE _id = ?";

        Cursor cursor = db.rawQuery(query, new String[] { congressId });

        cursor.moveToFirst();

        try {
            if (!cursor.isAfterLast()) {
                result = new JSONObject(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * filter is joined into the SQL as a column name, so it must be one of the congress flag
     * columns, such as showProgram, showNewsflash, showWebinar, showReport or showHotTopic. Only
     * rows with that flag set to 1 come back, newest start date first. An unknown name makes
     * rawQuery throw before the try, so the exception reaches the caller.
     */
    public List<JSONObject> getCongressOrderByStartDateFilterByString (String filter) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT content FROM t_congresses WHERE " + filter + " = 1 ORDER BY dateStartInt DESC";

        Cursor cursor = db.rawQuery(query, new String[] { });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                result.add(new JSONObject(cursor.getString(0)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Runs two lookups on one connection: the session's congressId from t_sessions, then that
     * congress's content. Returns null when either lookup finds nothing. The inner cursor is
     * closed before the outer one.
     */
    public JSONObject getCongressBySessionRemoteId (String sessionId) {
        JSONObject result = null;

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT congressId FROM t_sessions WHERE _id = ?";

        Cursor cursor = db.rawQuery(query, new String[] { sessionId });

        cursor.moveToFirst();

        try {
            if (!cursor.isAfterLast()) {
                String congressId = cursor.getString(0);

                query = "SELECT content FROM t_congresses WHERE _id = ?";

                Cursor congressCursor = db.rawQuery(query, new String[] { congressId });

                congressCursor.moveToFirst();

                if (!congressCursor.isAfterLast()) {
                    result = new JSONObject(congressCursor.getString(0));
                }

                congressCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Returns the session's stored content, which includes sessionDateInt and its talks array, or
     * null when no row matches or the text fails to parse.
     */
    public JSONObject getSessionByRemoteId (String sessionId) {
        JSONObject result = null;

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT content FROM t_sessions WHERE _id = ?";

        Cursor cursor = db.rawQuery(query, new String[] { sessionId });

        cursor.moveToFirst();

        try {
            if (!cursor.isAfterLast()) {
                result = new JSONObject(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Returns only the soonest congress that starts strictly after today, or null when there is
     * none. A congress starting today counts as current, not upcoming.
     */
    @SuppressLint("SimpleDateFormat")
    public JSONObject getUpcomingCongress () {
        JSONObject result = null;

        // Today's local date as a yyyyMMdd integer has the same shape as dateStartInt, so a plain
        // numeric comparison orders the dates correctly.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Integer today = Integer.parseInt(sdf.format(new Date()));

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT content FROM t_congresses WHERE dateStartInt > ? ORDER BY dateStartInt ASC";

        // The bound value is text, but the column's INTEGER affinity makes SQLite compare the two
        // as numbers.
        Cursor cursor = db.rawQuery(query, new String[] { today +"" });

        cursor.moveToFirst();

        try {
            if (!cursor.isAfterLast()) {
                result = new JSONObject(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Returns the congresses running today, earliest start first. Both ends are inclusive: the
     * start is on or before today and the end on or after it. A one-day congress is current only
     * on its own day.
     */
    @SuppressLint("SimpleDateFormat")
    public List<JSONObject> getCurrentCongresses () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Integer today = Integer.parseInt(sdf.format(new Date()));

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT content FROM t_congresses WHERE dateStartInt <= ? AND dateEndInt >= ? ORDER BY dateStartInt ASC";

        Cursor cursor = db.rawQuery(query, new String[] { today +"", today +"" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                result.add(new JSONObject(cursor.getString(0)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Runs the same query as getUpcomingCongress. The extra moveToNext below skips the first row,
     * so the list holds every future congress except the soonest one, which getUpcomingCongress
     * returns. With zero or one future congress the list is empty.
     */
    @SuppressLint("SimpleDateFormat")
    public List<JSONObject> getFutureCongresses () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Integer today = Integer.parseInt(sdf.format(new Date()));

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT content FROM t_congresses WHERE dateStartInt > ? ORDER BY dateStartInt ASC";

        Cursor cursor = db.rawQuery(query, new String[] { today +"" });

        cursor.moveToFirst();

        try {
            // After moveToFirst this steps to the second row. On an empty or one-row result it
            // lands after the last row, and the loop is skipped.
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                result.add(new JSONObject(cursor.getString(0)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Returns congresses whose end date is before today, most recent start first. A congress
     * ending today is still current.
     */
    @SuppressLint("SimpleDateFormat")
    public List<JSONObject> getPreviousCongresses () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Integer today = Integer.parseInt(sdf.format(new Date()));

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT content FROM t_congresses WHERE dateEndInt < ? ORDER BY dateStartInt DESC";

        Cursor cursor = db.rawQuery(query, new String[] { today +"" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                result.add(new JSONObject(cursor.getString(0)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Returns the sessions of one congress on one day, ordered by the timeStart text. biOnly and
     * copdOnly are unboxed, so both must be non-null.
     */
    @SuppressLint("SimpleDateFormat")
    public List<JSONObject> getSessions (String congressId, Date date, Boolean biOnly, Boolean copdOnly) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        // Formats the day as zero-padded MM/dd/yyyy so it equals the raw sessionDate text stored
        // during sync. The time of day in date is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String sessionDate = sdf.format(date);

        SQLiteDatabase db = this.getReadableDatabase();

        // ORDER BY on the timeStart text sorts by time only when every value uses the same
        // fixed-width layout.
        String query = "SELECT content FROM t_sessions WHERE sessionDate = ? AND congressId = ? ORDER BY timeStart ASC";

        Cursor cursor = db.rawQuery(query, new String[] { sessionDate, congressId });

        // The unfiltered query always runs first. A true flag closes that cursor and reruns the
        // query with the extra condition. When both flags are true, the copd query replaces the bi
        // one, so only hasCopd filters the result.
        if (biOnly)
            query = "SELECT content FROM t_sessions WHERE sessionDate = ? AND congressId = ? AND hasBi = ? ORDER BY timeStart ASC";

        if (biOnly) {
            cursor.close();
            cursor = db.rawQuery(query, new String[] { sessionDate, congressId, "1" });
        }

        if (copdOnly)
            query = "SELECT content FROM t_sessions WHERE sessionDate = ? AND congressId = ? AND hasCopd = ? ORDER BY timeStart ASC";

        if (copdOnly) {
            cursor.close();
            cursor = db.rawQuery(query, new String[] { sessionDate, congressId, "1" });
        }

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                result.add(new JSONObject(cursor.getString(0)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Lists the sessions of one congress on one day that hold at least one bookmarked talk:
     * sessions join talks on sessionId, and talks join t_bookmarks on the talk id. The bi and copd
     * flags switch queries as in getSessions, and when both are true only hasCopd filters.
     */
    @SuppressLint("SimpleDateFormat")
    public List<JSONObject> getSessionsWithBookmarks (String congressId, Date date, Boolean biOnly, Boolean copdOnly) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String sessionDate = sdf.format(date);

        SQLiteDatabase db = this.getReadableDatabase();

        // DISTINCT keeps one row per session when several of its talks, or duplicate bookmark
        // rows, match the join.
        String query = "SELECT DISTINCT t_sessions.content, t_sessions._id FROM t_sessions,t_talks,t_bookmarks WHERE t_sessions.sessionDate = ? AND t_sessions.congressId = ? AND t_sessions._id = t_talks.sessionId AND t_talks._id = t_bookmarks.talkId ORDER BY t_sessions.timeStart ASC";

        Cursor cursor = db.rawQuery(query, new String[] { sessionDate, congressId });

        if (biOnly)
            query = "SELECT DISTINCT t_sessions.content, t_sessions._id FROM t_sessions,t_talks,t_bookmarks WHERE t_sessions.sessionDate = ? AND t_sessions.congressId = ? AND t_sessions.hasBi = ? AND t_sessions._id = t_talks.sessionId AND t_talks._id = t_bookmarks.talkId ORDER BY t_sessions.timeStart ASC";

        if (biOnly) {
            cursor.close();
            cursor = db.rawQuery(query, new String[] { sessionDate, congressId, "1" });
        }

        if (copdOnly)
            query = "SELECT DISTINCT t_sessions.content, t_sessions._id FROM t_sessions,t_talks,t_bookmarks WHERE t_sessions.sessionDate = ? AND t_sessions.congressId = ? AND t_sessions.hasCopd = ? AND t_sessions._id = t_talks.sessionId AND t_talks._id = t_bookmarks.talkId ORDER BY t_sessions.timeStart ASC";

        if (copdOnly) {
            cursor.close();
            cursor = db.rawQuery(query, new String[] { sessionDate, congressId, "1" });
        }

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                result.add(new JSONObject(cursor.getString(0)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Uses the same bookmark join as the other overload, but across every congress and keyed only
     * by the day.
     */
    @SuppressLint("SimpleDateFormat")
    public List<JSONObject> getSessionsWithBookmarks (Date date, Boolean biOnly, Boolean copdOnly) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String sessionDate = sdf.format(date);

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT DISTINCT t_sessions.content, t_sessions._id FROM t_sessions,t_talks,t_bookmarks WHERE t_sessions.sessionDate = ? AND t_sessions._id = t_talks.sessionId AND t_talks._id = t_bookmarks.talkId ORDER BY t_sessions.timeStart ASC";

        Cursor cursor = db.rawQuery(query, new String[] { sessionDate });

        if (biOnly)
            query = "SELECT DISTINCT t_sessions.content, t_sessions._id FROM t_sessions,t_talks,t_bookmarks WHERE t_sessions.sessionDate = ? AND t_sessions.hasBi = ? AND t_sessions._id = t_talks.sessionId AND t_talks._id = t_bookmarks.talkId ORDER BY t_sessions.timeStart ASC";

        if (biOnly) {
            cursor.close();
            cursor = db.rawQuery(query, new String[] { sessionDate, "1" });
        }

        if (copdOnly)
            query = "SELECT DISTINCT t_sessions.content, t_sessions._id FROM t_sessions,t_talks,t_bookmarks WHERE t_sessions.sessionDate = ? AND t_sessions.hasCopd = ? AND t_sessions._id = t_talks.sessionId AND t_talks._id = t_bookmarks.talkId ORDER BY t_sessions.timeStart ASC";

        if (copdOnly) {
            cursor.close();
            cursor = db.rawQuery(query, new String[] { sessionDate, "1" });
        }

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                result.add(new JSONObject(cursor.getString(0)));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Returns each distinct day that holds at least one bookmarked talk, in ascending order,
     * parsed back from sessionDateInt into a Date at local midnight. An empty bookmark table gives
     * an empty list.
     */
    @SuppressLint("SimpleDateFormat")
    public List<Date> getBookmarksDates () {
        List<Date> result = new ArrayList<Date>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT DISTINCT t_sessions.sessionDateInt FROM t_sessions,t_talks,t_bookmarks WHERE t_sessions._id = t_talks.sessionId AND t_talks._id = t_bookmarks.talkId ORDER BY t_sessions.sessionDateInt ASC";
        Cursor cursor = db.rawQuery(query, new String[] { });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                // The int is turned back into its yyyyMMdd digits and parsed with the matching
                // pattern. A parse error stops the loop, and the list holds the dates gathered so
                // far.
                result.add(sdf.parse(cursor.getInt(0)+""));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * Rebuilds every report from its columns, across all congresses, in ascending sortNumber. The
     * flags become booleans and sortNumber becomes an int.
     */
    public List<JSONObject> getReports () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT _id, congressId, title, subtitle, tile, pdf, created, updated, isOffline, sortNumber, isBookmarked FROM t_congress_reports ORDER BY sortNumber ASC";
        Cursor cursor = db.rawQuery(query, new String[] { });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject report = new JSONObject();
                report.put("_id", cursor.getString(0));
                report.put("congressId", cursor.getString(1));
                report.put("title", cursor.getString(2));
                report.put("subtitle", cursor.getString(3));
                report.put("tile", cursor.getString(4));
                report.put("pdf", cursor.getString(5));
                report.put("created", cursor.getString(6));
                report.put("updated", cursor.getString(7));
                // Flags were stored as 1 or 0, so the comparison with 1 yields the boolean.
                report.put("isOffline", cursor.getInt(8) == 1);
                report.put("sortNumber", cursor.getInt(9));
                report.put("isBookmarked", cursor.getInt(10) == 1);

                result.add(report);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Same as getReports, limited to one congress.
     */
    public List<JSONObject> getReports (String congressId) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT _id, congressId, title, subtitle, tile, pdf, created, updated, isOffline, sortNumber, isBookmarked FROM t_congress_reports WHERE congressId = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { congressId });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject report = new JSONObject();
                report.put("_id", cursor.getString(0));
                report.put("congressId", cursor.getString(1));
                report.put("title", cursor.getString(2));
                report.put("subtitle", cursor.getString(3));
                report.put("tile", cursor.getString(4));
                report.put("pdf", cursor.getString(5));
                report.put("created", cursor.getString(6));
                report.put("updated", cursor.getString(7));
                report.put("isOffline", cursor.getInt(8) == 1);
                report.put("sortNumber", cursor.getInt(9));
                report.put("isBookmarked", cursor.getInt(10) == 1);

                result.add(report);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the reports marked offline with setReportOfflineStatus; these are also the report
     * rows that clearDatabase keeps.
     */
    public List<JSONObject> getOfflineReports () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT _id, congressId, title, subtitle, tile, pdf, created, updated, isOffline, sortNumber, isBookmarked FROM t_congress_reports WHERE isOffline = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject report = new JSONObject();
                report.put("_id", cursor.getString(0));
                report.put("congressId", cursor.getString(1));
                report.put("title", cursor.getString(2));
                report.put("subtitle", cursor.getString(3));
                report.put("tile", cursor.getString(4));
                report.put("pdf", cursor.getString(5));
                report.put("created", cursor.getString(6));
                report.put("updated", cursor.getString(7));
                report.put("isOffline", cursor.getInt(8) == 1);
                report.put("sortNumber", cursor.getInt(9));
                report.put("isBookmarked", cursor.getInt(10) == 1);

                result.add(report);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the reports whose isBookmarked is 1, set through setReportBookmarkStatus.
     */
    public List<JSONObject> getBookmarkReports () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT _id, congressId, title, subtitle, tile, pdf, created, updated, isOffline, sortNumber, isBookmarked FROM t_congress_reports WHERE isBookmarked = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject report = new JSONObject();
                report.put("_id", cursor.getString(0));
                report.put("congressId", cursor.getString(1));
                report.put("title", cursor.getString(2));
                report.put("subtitle", cursor.getString(3));
                report.put("tile", cursor.getString(4));
                report.put("pdf", cursor.getString(5));
                report.put("created", cursor.getString(6));
                report.put("updated", cursor.getString(7));
                report.put("isOffline", cursor.getInt(8) == 1);
                report.put("sortNumber", cursor.getInt(9));
                report.put("isBookmarked", cursor.getInt(10) == 1);

                result.add(report);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the hot-topic rows across all congresses in ascending sortNumber. groupId holds the
     * value taken from the JSON key group.
     */
    public List<JSONObject> getHotTopics () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT _id, congressId, title, subtitle, tile, pdf, created, updated, isOffline, sortNumber, groupId, isBookmarked FROM t_hottopics ORDER BY sortNumber ASC";
        Cursor cursor = db.rawQuery(query, new String[] { });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject hotTopic = new JSONObject();
                hotTopic.put("_id", cursor.getString(0));
                hotTopic.put("congressId", cursor.getString(1));
                hotTopic.put("title", cursor.getString(2));
                hotTopic.put("subtitle", cursor.getString(3));
                hotTopic.put("tile", cursor.getString(4));
                hotTopic.put("pdf", cursor.getString(5));
                hotTopic.put("created", cursor.getString(6));
                hotTopic.put("updated", cursor.getString(7));
                hotTopic.put("isOffline", cursor.getInt(8) == 1);
                hotTopic.put("sortNumber", cursor.getInt(9));
                hotTopic.put("groupId", cursor.getString(10));
                hotTopic.put("isBookmarked", cursor.getInt(11) == 1);

                result.add(hotTopic);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Same as getHotTopics, limited to one congress.
     */
    public List<JSONObject> getHotTopics (String congressId) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT _id, congressId, title, subtitle, tile, pdf, created, updated, isOffline, sortNumber, groupId, isBookmarked FROM t_hottopics WHERE congressId = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { congressId });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject hotTopic = new JSONObject();
                hotTopic.put("_id", cursor.getString(0));
                hotTopic.put("congressId", cursor.getString(1));
                hotTopic.put("title", cursor.getString(2));
                hotTopic.put("subtitle", cursor.getString(3));
                hotTopic.put("tile", cursor.getString(4));
                hotTopic.put("pdf", cursor.getString(5));
                hotTopic.put("created", cursor.getString(6));
                hotTopic.put("updated", cursor.getString(7));
                hotTopic.put("isOffline", cursor.getInt(8) == 1);
                hotTopic.put("sortNumber", cursor.getInt(9));
                hotTopic.put("groupId", cursor.getString(10));
                hotTopic.put("isBookmarked", cursor.getInt(11) == 1);

                result.add(hotTopic);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the hot topics marked offline; these are the hot-topic rows that survive a sync.
     */
    public List<JSONObject> getOfflineHotTopics () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT _id, congressId, title, subtitle, tile, pdf, created, updated, isOffline, sortNumber, groupId, isBookmarked FROM t_hottopics WHERE isOffline = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject hotTopic = new JSONObject();
                hotTopic.put("_id", cursor.getString(0));
                hotTopic.put("congressId", cursor.getString(1));
                hotTopic.put("title", cursor.getString(2));
                hotTopic.put("subtitle", cursor.getString(3));
                hotTopic.put("tile", cursor.getString(4));
                hotTopic.put("pdf", cursor.getString(5));
                hotTopic.put("created", cursor.getString(6));
                hotTopic.put("updated", cursor.getString(7));
                hotTopic.put("isOffline", cursor.getInt(8) == 1);
                hotTopic.put("sortNumber", cursor.getInt(9));
                hotTopic.put("groupId", cursor.getString(10));
                hotTopic.put("isBookmarked", cursor.getInt(11) == 1);

                result.add(hotTopic);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the hot topics whose isBookmarked is 1.
     */
    public List<JSONObject> getBookmarkHotTopics () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT _id, congressId, title, subtitle, tile, pdf, created, updated, isOffline, sortNumber, groupId, isBookmarked FROM t_hottopics WHERE isBookmarked = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject hotTopic = new JSONObject();
                hotTopic.put("_id", cursor.getString(0));
                hotTopic.put("congressId", cursor.getString(1));
                hotTopic.put("title", cursor.getString(2));
                hotTopic.put("subtitle", cursor.getString(3));
                hotTopic.put("tile", cursor.getString(4));
                hotTopic.put("pdf", cursor.getString(5));
                hotTopic.put("created", cursor.getString(6));
                hotTopic.put("updated", cursor.getString(7));
                hotTopic.put("isOffline", cursor.getInt(8) == 1);
                hotTopic.put("sortNumber", cursor.getInt(9));
                hotTopic.put("groupId", cursor.getString(10));
                hotTopic.put("isBookmarked", cursor.getInt(11) == 1);

                result.add(hotTopic);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Rebuilds webinars across all congresses in ascending sortNumber. Unlike reports, sortNumber
     * is returned as a string here.
     */
    public List<JSONObject> getWebinars () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, webinarId, webinarUrl, webinarVideo, created, updated, isOffline, offlineVideo, webinarJsonData, sortNumber, isBookmarked FROM t_webinars ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("webinarId", cursor.getString(5));
                obj.put("webinarUrl", cursor.getString(6));
                obj.put("webinarVideo", cursor.getString(7));
                obj.put("created", cursor.getString(8));
                obj.put("updated", cursor.getString(9));
                obj.put("isOffline", cursor.getInt(10) == 1);
                obj.put("offlineVideo", cursor.getString(11));
                String webinarJsonData = cursor.getString(12);
                // A webinar without offline data stores an empty string, which new JSONObject
                // cannot parse, so it becomes {} first. Stored text that is not a JSON object
                // throws and ends the loop, and the rows read before it are returned.
                if (webinarJsonData.equals(""))
                    webinarJsonData = "{}";
                obj.put("webinarJsonData", new JSONObject(webinarJsonData));
                obj.put("sortNumber", cursor.getString(13));
                obj.put("isBookmarked", cursor.getInt(14) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Same as getWebinars, limited to one congress.
     */
    public List<JSONObject> getWebinars (String congressId) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, webinarId, webinarUrl, webinarVideo, created, updated, isOffline, offlineVideo, webinarJsonData, sortNumber, isBookmarked FROM t_webinars WHERE congressId = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { congressId });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("webinarId", cursor.getString(5));
                obj.put("webinarUrl", cursor.getString(6));
                obj.put("webinarVideo", cursor.getString(7));
                obj.put("created", cursor.getString(8));
                obj.put("updated", cursor.getString(9));
                obj.put("isOffline", cursor.getInt(10) == 1);
                obj.put("offlineVideo", cursor.getString(11));
                String webinarJsonData = cursor.getString(12);
                if (webinarJsonData.equals(""))
                    webinarJsonData = "{}";
                obj.put("webinarJsonData", new JSONObject(webinarJsonData));
                obj.put("sortNumber", cursor.getString(13));
                obj.put("isBookmarked", cursor.getInt(14) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the webinars marked offline, with webinarJsonData parsed as an object.
     */
    public List<JSONObject> getOfflineWebinars () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, webinarId, webinarUrl, webinarVideo, created, updated, isOffline, offlineVideo, webinarJsonData, sortNumber, isBookmarked FROM t_webinars WHERE isOffline = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("webinarId", cursor.getString(5));
                obj.put("webinarUrl", cursor.getString(6));
                obj.put("webinarVideo", cursor.getString(7));
                obj.put("created", cursor.getString(8));
                obj.put("updated", cursor.getString(9));
                obj.put("isOffline", cursor.getInt(10) == 1);
                obj.put("offlineVideo", cursor.getString(11));
                String webinarJsonData = cursor.getString(12);
                if (webinarJsonData.equals(""))
                    webinarJsonData = "{}";
                obj.put("webinarJsonData", new JSONObject(webinarJsonData));
                obj.put("sortNumber", cursor.getString(13));
                obj.put("isBookmarked", cursor.getInt(14) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the webinars whose isBookmarked is 1.
     */
    public List<JSONObject> getBookmarkWebinars () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, webinarId, webinarUrl, webinarVideo, created, updated, isOffline, offlineVideo, webinarJsonData, sortNumber, isBookmarked FROM t_webinars WHERE isBookmarked = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("webinarId", cursor.getString(5));
                obj.put("webinarUrl", cursor.getString(6));
                obj.put("webinarVideo", cursor.getString(7));
                obj.put("created", cursor.getString(8));
                obj.put("updated", cursor.getString(9));
                obj.put("isOffline", cursor.getInt(10) == 1);
                obj.put("offlineVideo", cursor.getString(11));
                String webinarJsonData = cursor.getString(12);
                if (webinarJsonData.equals(""))
                    webinarJsonData = "{}";
                obj.put("webinarJsonData", new JSONObject(webinarJsonData));
                obj.put("sortNumber", cursor.getString(13));
                obj.put("isBookmarked", cursor.getInt(14) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Selects the same rows as getOfflineWebinars but parses webinarJsonData as a JSON array,
     * turning empty text into []. A row whose text holds an object fails that parse and ends the
     * loop, so each reader fits only data saved in its own shape.
     */
    public List<JSONObject> getOldOfflineWebinars () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, webinarId, webinarUrl, webinarVideo, created, updated, isOffline, offlineVideo, webinarJsonData, sortNumber, isBookmarked FROM t_webinars WHERE isOffline = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("webinarId", cursor.getString(5));
                obj.put("webinarUrl", cursor.getString(6));
                obj.put("webinarVideo", cursor.getString(7));
                obj.put("created", cursor.getString(8));
                obj.put("updated", cursor.getString(9));
                obj.put("isOffline", cursor.getInt(10) == 1);
                obj.put("offlineVideo", cursor.getString(11));
                String webinarJsonData = cursor.getString(12);
                if (webinarJsonData.equals(""))
                    webinarJsonData = "[]";
                obj.put("webinarJsonData", new JSONArray(webinarJsonData));
                obj.put("sortNumber", cursor.getString(13));
                obj.put("isBookmarked", cursor.getInt(14) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns newsflash items across all congresses in ascending sortNumber, with sortNumber as a
     * string as for webinars. offlineVideo stays empty until setNewsflashOfflineStatus writes it.
     */
    public List<JSONObject> getNewsflash () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, stream, video, created, updated, isOffline, offlineVideo, sortNumber, isBookmarked FROM t_newsflash ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("stream", cursor.getString(5));
                obj.put("video", cursor.getString(6));
                obj.put("created", cursor.getString(7));
                obj.put("updated", cursor.getString(8));
                obj.put("isOffline", cursor.getInt(9) == 1);
                obj.put("offlineVideo", cursor.getString(10));
                obj.put("sortNumber", cursor.getString(11));
                obj.put("isBookmarked", cursor.getInt(12) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Same as getNewsflash, limited to one congress.
     */
    public List<JSONObject> getNewsflash (String congressId) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, stream, video, created, updated, isOffline, offlineVideo, sortNumber, isBookmarked FROM t_newsflash WHERE congressId = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { congressId });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("stream", cursor.getString(5));
                obj.put("video", cursor.getString(6));
                obj.put("created", cursor.getString(7));
                obj.put("updated", cursor.getString(8));
                obj.put("isOffline", cursor.getInt(9) == 1);
                obj.put("offlineVideo", cursor.getString(10));
                obj.put("sortNumber", cursor.getString(11));
                obj.put("isBookmarked", cursor.getInt(12) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the newsflash items marked offline, which survive a sync with their offlineVideo.
     */
    public List<JSONObject> getOfflineNewsflash () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, stream, video, created, updated, isOffline, offlineVideo, sortNumber, isBookmarked FROM t_newsflash WHERE isOffline = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("stream", cursor.getString(5));
                obj.put("video", cursor.getString(6));
                obj.put("created", cursor.getString(7));
                obj.put("updated", cursor.getString(8));
                obj.put("isOffline", cursor.getInt(9) == 1);
                obj.put("offlineVideo", cursor.getString(10));
                obj.put("sortNumber", cursor.getString(11));
                obj.put("isBookmarked", cursor.getInt(12) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the newsflash items whose isBookmarked is 1.
     */
    public List<JSONObject> getBookmarkNewsflash () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, congressId, title, subtitle, tile, stream, video, created, updated, isOffline, offlineVideo, sortNumber, isBookmarked FROM t_newsflash WHERE isBookmarked = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("congressId", cursor.getString(1));
                obj.put("title", cursor.getString(2));
                obj.put("subtitle", cursor.getString(3));
                obj.put("tile", cursor.getString(4));
                obj.put("stream", cursor.getString(5));
                obj.put("video", cursor.getString(6));
                obj.put("created", cursor.getString(7));
                obj.put("updated", cursor.getString(8));
                obj.put("isOffline", cursor.getInt(9) == 1);
                obj.put("offlineVideo", cursor.getString(10));
                obj.put("sortNumber", cursor.getString(11));
                obj.put("isBookmarked", cursor.getInt(12) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Elearning items have no congress, so there is no per-congress overload. sortNumber comes
     * back as an int.
     */
    public List<JSONObject> getElearning () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, title, subtitle, tile, zipFile, created, updated, isOffline, sortNumber, groupId, isBookmarked FROM t_elearning ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("title", cursor.getString(1));
                obj.put("subtitle", cursor.getString(2));
                obj.put("tile", cursor.getString(3));
                obj.put("zipFile", cursor.getString(4));
                obj.put("created", cursor.getString(5));
                obj.put("updated", cursor.getString(6));
                obj.put("isOffline", cursor.getInt(7) == 1);
                obj.put("sortNumber", cursor.getInt(8));
                obj.put("groupId", cursor.getString(9));
                obj.put("isBookmarked", cursor.getInt(10) == 1);

                result.add(obj);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the offline elearning items; these survive clearDatabase and keep their zipFile
     * through later syncs.
     */
    public List<JSONObject> getOfflineElearning () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, title, subtitle, tile, zipFile, created, updated, isOffline, sortNumber, groupId, isBookmarked FROM t_elearning WHERE isOffline = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("title", cursor.getString(1));
                obj.put("subtitle", cursor.getString(2));
                obj.put("tile", cursor.getString(3));
                obj.put("zipFile", cursor.getString(4));
                obj.put("created", cursor.getString(5));
                obj.put("updated", cursor.getString(6));
                obj.put("isOffline", cursor.getInt(7) == 1);
                obj.put("sortNumber", cursor.getInt(8));
                obj.put("groupId", cursor.getString(9));
                obj.put("isBookmarked", cursor.getInt(10) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the elearning items whose isBookmarked is 1.
     */
    public List<JSONObject> getBookmarkElearning () {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, title, subtitle, tile, zipFile, created, updated, isOffline, sortNumber, groupId, isBookmarked FROM t_elearning WHERE isBookmarked = ? ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] { "1" });

        cursor.moveToFirst();

        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("title", cursor.getString(1));
                obj.put("subtitle", cursor.getString(2));
                obj.put("tile", cursor.getString(3));
                obj.put("zipFile", cursor.getString(4));
                obj.put("created", cursor.getString(5));
                obj.put("updated", cursor.getString(6));
                obj.put("isOffline", cursor.getInt(7) == 1);
                obj.put("sortNumber", cursor.getInt(8));
                obj.put("groupId", cursor.getString(9));
                obj.put("isBookmarked", cursor.getInt(10) == 1);

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Sets the flag on the report that matches both ids; no match changes nothing and raises no
     * error. A true flag also makes clearDatabase keep the row on later syncs.
     */
    public void setReportOfflineStatus (String reportId, String congressId, Boolean isOffline) {
        ContentValues values = new ContentValues();
        values.put("isOffline", isOffline);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_congress_reports", values, "_id = ? AND congressId = ?", new String[] { reportId, congressId });
        db.close();
    }

    /**
     * Bookmark flags live on the content row, and only offline rows outlast a sync: a row with
     * isOffline 0 is deleted and reinserted with isBookmarked false. Talk and congress bookmarks
     * work differently, because their tables are never cleared.
     */
    public void setReportBookmarkStatus (String reportId, String congressId, Boolean isBookmarked) {
        ContentValues values = new ContentValues();
        values.put("isBookmarked", isBookmarked);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_congress_reports", values, "_id = ? AND congressId = ?", new String[] { reportId, congressId });
        db.close();
    }

    /**
     * Hot-topic counterpart of setReportOfflineStatus; a true flag keeps the row through
     * clearDatabase.
     */
    public void setHotTopicsOfflineStatus (String hottopicId, String congressId, Boolean isOffline) {
        ContentValues values = new ContentValues();
        values.put("isOffline", isOffline);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_hottopics", values, "_id = ? AND congressId = ?", new String[] { hottopicId, congressId });
        db.close();
    }

    /**
     * Sets the bookmark flag on the hot topic that matches both ids; it lasts through a sync only
     * while the row is offline.
     */
    public void setHotTopicsBookmarkStatus (String hottopicId, String congressId, Boolean isBookmarked) {
        ContentValues values = new ContentValues();
        values.put("isBookmarked", isBookmarked);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_hottopics", values, "_id = ? AND congressId = ?", new String[] { hottopicId, congressId });
        db.close();
    }

    /**
     * Writes the flag, offlineVideo and the webinarJsonData text together in one update.
     * getWebinars parses that text as a JSON object and getOldOfflineWebinars parses it as an
     * array, so the stored shape decides which reader can use the row.
     */
    public void setWebinarOfflineStatus (String webinarId, String congressId, Boolean isOffline, String offlineVideo, String webinarJsonData) {
        ContentValues values = new ContentValues();
        values.put("isOffline", isOffline);
        values.put("offlineVideo", offlineVideo);
        values.put("webinarJsonData", webinarJsonData);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_webinars", values, "_id = ? AND congressId = ?", new String[] { webinarId, congressId });
        db.close();
    }

    /**
     * Sets the bookmark flag on the webinar that matches both ids; it lasts through a sync only
     * while the row is offline.
     */
    public void setWebinarBookmarkStatus (String webinarId, String congressId, Boolean isBookmarked) {
        ContentValues values = new ContentValues();
        values.put("isBookmarked", isBookmarked);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_webinars", values, "_id = ? AND congressId = ?", new String[] { webinarId, congressId });
        db.close();
    }

    /**
     * Writes the flag and offlineVideo in one update. A true flag keeps the row, and this
     * offlineVideo, through later syncs.
     */
    public void setNewsflashOfflineStatus (String newsflashId, String congressId, Boolean isOffline, String offlineVideo) {
        ContentValues values = new ContentValues();
        values.put("isOffline", isOffline);
        values.put("offlineVideo", offlineVideo);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_newsflash", values, "_id = ? AND congressId = ?", new String[] { newsflashId, congressId });
        db.close();
    }

    /**
     * Sets the bookmark flag on the newsflash item that matches both ids; it lasts through a sync
     * only while the row is offline.
     */
    public void setNewsflashBookmarkStatus (String newsflashId, String congressId, Boolean isBookmarked) {
        ContentValues values = new ContentValues();
        values.put("isBookmarked", isBookmarked);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_newsflash", values, "_id = ? AND congressId = ?", new String[] { newsflashId, congressId });
        db.close();
    }

    /**
     * Matched on _id alone, since elearning rows have no congress. A true flag keeps the row and
     * its zipFile through later syncs.
     */
    public void setElearningOfflineStatus (String elearningId, Boolean isOffline) {
        ContentValues values = new ContentValues();
        values.put("isOffline", isOffline);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_elearning", values, "_id = ?", new String[] { elearningId });
        db.close();
    }

    /**
     * Sets the bookmark flag on the elearning item with this _id; it lasts through a sync only
     * while the row is offline.
     */
    public void setElearningBookmarkStatus (String elearningId, Boolean isBookmarked) {
        ContentValues values = new ContentValues();
        values.put("isBookmarked", isBookmarked);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("t_elearning", values, "_id = ?", new String[] { elearningId });
        db.close();
    }

    /**
     * filter is joined into the SQL as a column name and must be isElearningGroup or
     * isHotTopicGroup. Groups with that flag set to 1 come back in ascending sortNumber. An
     * unknown name makes rawQuery throw before the try.
     */
    public List<JSONObject> getGroupsByFilterType (String filter) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT _id, title, isElearningGroup, isHotTopicGroup, sortNumber FROM t_category_group WHERE " + filter + " = 1 ORDER BY sortNumber ASC";

        Cursor cursor = db.rawQuery(query, new String[] {});
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                JSONObject obj = new JSONObject();
                obj.put("_id", cursor.getString(0));
                obj.put("title", cursor.getString(1));
                obj.put("isElearningGroup", cursor.getInt(2) == 1);
                obj.put("isHotTopicGroup", cursor.getInt(3) == 1);
                obj.put("sortNumber", cursor.getInt(4));

                result.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Wipes the tables that addCongressData rebuilds. Congresses, groups, sessions and talks are
     * always removed. Report, hot topic, webinar, newsflash and elearning rows are removed only
     * when isOffline is 0, so rows marked offline survive a refresh. Their later update branch
     * keeps their local offline state, stored video and bookmark flag. t_bookmarks and
     * t_congress_bookmarks are never touched here, so bookmarks outlive every refresh. It leaves the
     * connection open: addCongressData runs it inside its transaction.
     */
    private void clearDatabase () {
        SQLiteDatabase db = this.getWritableDatabase();
        // Sessions and talks are removed regardless of bookmarks. t_bookmarks keeps the talk ids,
        // and the bookmark joins find them again only if the next sync reinserts talks with the
        // same _id.
        db.execSQL("DELETE FROM t_congresses");
        db.execSQL("DELETE FROM t_category_group");
        db.execSQL("DELETE FROM t_sessions");
        db.execSQL("DELETE FROM t_talks");
        // isOffline is NOT NULL in every CREATE and never added by ALTER, so each row holds 0 or 1
        // and this test separates the rows exactly.
        db.execSQL("DELETE FROM t_congress_reports WHERE isOffline = 0");
        db.execSQL("DELETE FROM t_hottopics WHERE isOffline = 0");
        db.execSQL("DELETE FROM t_webinars WHERE isOffline = 0");
        db.execSQL("DELETE FROM t_newsflash WHERE isOffline = 0");
        db.execSQL("DELETE FROM t_elearning WHERE isOffline = 0");
    }

}
