/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. It keeps one calendar and the events written to it in an in-memory SQLite
 * database, with the "calendars" and "events" tables the app queries and inserts into. Tests and
 * the start register it, as the device would have it installed:
 *   Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
 */
package standin.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Maps the calendars and events URIs to SQLite tables of the same names, seeded with one calendar.
 * Every call resolves its table through table(), so a URI with an appended ID, or any other path,
 * throws.
 */
public class CalendarStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";
    private static final UriMatcher TABLES = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLE_NAMES = { "calendars", "events" };

    static {
        TABLES.addURI(AUTHORITY, "calendars", 0);
        TABLES.addURI(AUTHORITY, "events", 1);
    }

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventLocation TEXT)");
                ContentValues calendar = new ContentValues();
                calendar.put("calendar_displayName", "Calendar");
                db.insert("calendars", null, calendar);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private String table(Uri uri) {
        int match = TABLES.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
        return TABLE_NAMES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
