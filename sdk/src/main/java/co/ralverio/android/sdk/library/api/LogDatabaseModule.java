/*
 * Stores API log lines in an SQLite table, one row per url, request uid and key, and reads them
 * back for browsing. addLog writes with conflict replacement against a unique index on those three
 * columns, so logging the same key twice for one request keeps only the newest value. The queries
 * return the distinct URLs, the distinct request uids under one URL, the ordered key-to-data lines
 * of one request, its start timestamp and the number of requests per URL. A version change in
 * either direction drops and recreates the table, and the stored logs are lost.
 */
package co.ralverio.android.sdk.library.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.ralverio.android.sdk.library.databases.DatabaseModule;

import java.util.LinkedHashMap;

public class LogDatabaseModule extends DatabaseModule {

    //DEFINE DATABASE VERSION
    public static final int DB_VERSION = 1;

    //TABLE NAME
    public static final String TBL_NAME = "api_logs";

    // Columns
    public static final String CONST_KEY_COUNT = "row_count";

    public static final String TAG = "LogDatabaseModule";

    public static final String KEY_ID = "_id";
    public static final String KEY_URL = "url";
    public static final String KEY_UID = "uid";
    public static final String KEY_KEY = "key";
    public static final String KEY_DATA = "data";

    // Indexes
    public static final String IDX_URL = "idx_" + TBL_NAME + "_" + KEY_URL;
    public static final String IDX_UID = "idx_" + TBL_NAME + "_" + KEY_UID;
    /**
     * Unique over url, uid and key; addLog relies on it to replace a key instead of adding a
     * second row.
     */
    public static final String IDX_LOG_UNIQUE = "idx_" + TBL_NAME + "_" + KEY_URL + "_" + IDX_UID + "_" + KEY_KEY;

    private static final String[] COLUMNS = {KEY_ID, KEY_URL, KEY_UID, KEY_KEY, KEY_DATA};

    public LogDatabaseModule(Context context, SQLiteDatabase database) {

        super(context, database);

    }

    @Override
    public int getDBVersion() {

        return DB_VERSION;

    }

    @Override
    public void onCreate() {

        final String CREATE_TABLE = "CREATE TABLE " + TBL_NAME + " ( " + KEY_ID
                + " INTEGER PRIMARY KEY, " + KEY_URL + " TEXT, " + KEY_UID + " TEXT, "
                + KEY_KEY + " TEXT, " + KEY_DATA + " TEXT );";

        // Dropping first lets onUpgrade and onDowngrade reuse this method to rebuild the table
        // from nothing.
        mDatabase.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);

        mDatabase.execSQL(CREATE_TABLE);

        mDatabase.execSQL("CREATE INDEX " + IDX_URL + " ON " + TBL_NAME + " (" + KEY_URL + " ASC);");

        mDatabase.execSQL("CREATE INDEX " + IDX_UID + " ON " + TBL_NAME + " (" + KEY_UID + " ASC);");

        mDatabase.execSQL("CREATE UNIQUE INDEX " + IDX_LOG_UNIQUE + " ON " + TBL_NAME + " (" + KEY_URL + ", " + KEY_UID + ", " + KEY_KEY + " ASC);");

    }

    @Override
    public void onUpgrade(int newVersion) {

        onCreate();

    }

    @Override
    public void onDowngrade(int newVersion) {

        onCreate();

    }

    @Override
    public void clearDatabase() {

        mDatabase.execSQL("DELETE FROM " + TBL_NAME);

    }

    public void addLog(String url, String uid, String key, String data) {

        ContentValues logValues = new ContentValues();

        logValues.put(KEY_URL, url);

        logValues.put(KEY_UID, uid);

        logValues.put(KEY_KEY, key);

        logValues.put(KEY_DATA, data);

        // REPLACE deletes the clashing row and inserts a new one with a fresh _id, so a replaced
        // key moves to the end of the order getRequest returns.
        mDatabase.insertWithOnConflict(TBL_NAME, null, logValues, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public String[] getUrls() {

        String[] urls = new String[0];

        // Distinct URLs, newest row first; the result is an empty array when the cursor is null or
        // closed.
        Cursor cursor = mDatabase.query(true, TBL_NAME, new String[]{KEY_URL}, null, null, null, null, KEY_ID + " DESC", null);

        if (cursor != null && !cursor.isClosed()) {

            urls = new String[cursor.getCount()];

            int counter = 0;

            while (cursor.moveToNext()) {

                urls[counter++] = getURL(cursor);

            }

            cursor.close();

        }

        return urls;

    }

    public void deleteRequest(String uid) {

        // Removes every line of one request; clearRequests does the same for all requests under
        // one URL.
        mDatabase.delete(TBL_NAME, KEY_UID + " = ?", new String[]{uid});

    }

    public void clearRequests(String url) {

        mDatabase.delete(TBL_NAME, KEY_URL + " = ?", new String[]{url});

    }

    public String[] getRequests(String url) {

        String[] requests = new String[0];

        // Distinct uids under one URL, newest first, so each request appears once however many
        // lines it logged.
        Cursor cursor = mDatabase.query(true, TBL_NAME, new String[]{KEY_UID}, KEY_URL + " = ?", new String[]{url}, null, null, KEY_ID + " DESC", null);

        if (cursor != null && !cursor.isClosed()) {

            requests = new String[cursor.getCount()];

            int counter = 0;

            while (cursor.moveToNext()) {

                requests[counter++] = getUID(cursor);

            }

            cursor.close();

        }

        return requests;

    }

    public LinkedHashMap<String, String> getRequest(String uid) {

        LinkedHashMap<String, String> requestData = new LinkedHashMap<>(0);

        // Sorted by _id ascending, so the map's iteration order follows the order in which lines
        // were logged.
        Cursor cursor = mDatabase.query(TBL_NAME, new String[]{KEY_ID, KEY_KEY, KEY_DATA}, KEY_UID + " = ?", new String[]{uid}, null, null, KEY_ID, null);

        if (cursor != null && !cursor.isClosed()) {

            requestData = new LinkedHashMap<>(cursor.getCount());

            while (cursor.moveToNext()) {

                requestData.put(getKey(cursor), getData(cursor));

            }

            cursor.close();

        }

        return requestData;

    }

    public long getRequestDate(String uid) {

        long timestamp = 0;

        // Reads only the "Request start" row, which the controller writes on a request's first
        // attempt in milliseconds; retries log "Request re-start" instead. With no such row the
        // result stays 0.
        Cursor cursor = mDatabase.query(true, TBL_NAME, new String[]{KEY_DATA}, KEY_UID + " = ? AND "
                + KEY_KEY + " = ?", new String[]{uid, "Request start"}, null, null, null, "1");

        if (cursor != null && !cursor.isClosed()) {

            while (cursor.moveToNext()) {

                timestamp = Long.valueOf(getData(cursor));

            }

            cursor.close();

        }

        return timestamp;

    }

    public int getRequestCount(String url) {

        // Counts distinct uids, so all the lines of one request count once.
        String SQL_STATEMENT = "SELECT COUNT(DISTINCT " + KEY_UID + ") AS " + CONST_KEY_COUNT + " FROM " + TBL_NAME + " WHERE " + KEY_URL + " = ?";

        int rowCount = 0;
        Cursor cursor = mDatabase.rawQuery(SQL_STATEMENT, new String[]{url});
        if (cursor != null && !cursor.isClosed()) {
            while (cursor.moveToNext()) {
                rowCount = getCount(cursor);
            }
            cursor.close();
        }

        return rowCount;

    }

    // ============================================================================================
    // PARSERS
    // ============================================================================================

    public static int getCount(Cursor cursor) {

        // Each of these helpers reads its column by name, so the cursor's projection must include
        // that column; getCount needs the row_count alias that getRequestCount sets.
        return cursor.getInt(cursor.getColumnIndex(CONST_KEY_COUNT));

    }

    public static int getId(Cursor cursor) {

        return cursor.getInt(cursor.getColumnIndex(KEY_ID));

    }

    public static String getURL(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex(KEY_URL));

    }

    public static String getUID(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex(KEY_UID));

    }

    public static String getKey(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex(KEY_KEY));

    }

    public static String getData(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex(KEY_DATA));

    }
}
