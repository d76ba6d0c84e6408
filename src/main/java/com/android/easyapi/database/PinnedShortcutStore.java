/*
 * Keeps a queue of pinned shortcuts in its own SQLite file, in one table with an autoincrement ID
 * plus action, title, target and icon columns. getInstance builds a store and opens the writable
 * database, which runs the anonymous helper's onCreate on first use. After that, addShortcut
 * appends rows, popFirst takes the lowest-ID row, and queryAll, isEmpty and the log helpers read
 * the table. Several operations log every title first, so they read the whole table as a side
 * effect.
 */
package com.android.easyapi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.easyapi.utils.LogUtils;

public class PinnedShortcutStore {

    public static final String DATABASE_NAME = "pinned_shortcuts.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "pinned_shortcuts";
    private static final String ID_COLUMN = "ID";

    private static final String TAG = "e";

    private static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"(ID INTEGER PRIMARY KEY AUTOINCREMENT "
    +", shortcut_action VARCHAR(100) "
    +", shortcut_title VARCHAR(100) "
    +", shortcut_target VARCHAR(100) "
    +", shortcut_icon VARBINARY(1000000))";

    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    private Context context;

    private PinnedShortcutStore(Context context)
    {
        this.context = context;
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {

                LogUtils.log("Ollie", "Creating database table", context);
                db.execSQL(CREATE_TABLE_SQL);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                                  int newVersion) {
                // A version change drops and recreates the table, so every stored shortcut is
                // lost.
                db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
                onCreate(db);
            }
        };
    }

    private PinnedShortcutStore openDatabase() throws SQLException {
        database = helper.getWritableDatabase();
        return this;
    }

    public static PinnedShortcutStore getInstance(Context context)
    {
        // Each call returns a fresh store with its own helper and connection; nothing is kept
        // between calls.
        return new PinnedShortcutStore(context).openDatabase();
    }

    public synchronized Long addShortcut(ShortcutItem shortcutItem)
    {
        LogUtils.debug(TAG, "In add to: " + TABLE_NAME, context);
        logTitles();
        ContentValues cv = shortcutItem.toContentValues();
        LogUtils.debug(TAG, "Did to cv", context);

        // SQLiteDatabase.insert returns the new ID, or -1 if the row could not be inserted.
        return database.insert(TABLE_NAME, null, cv);
    }

    public void close() {
        helper.close();
        database.close();
    }

    public void destroy() {
        LogUtils.debug(TAG, "Destroying table" + TABLE_NAME, context);

        logTitles();

        database.execSQL("delete from " + TABLE_NAME);
        logTitles();

        database.rawQuery("DROP TABLE IF EXISTS `" + TABLE_NAME + "`", null);

        logColumns();

        LogUtils.log("Ollie", "Just destroyed the db... supposedly", context);
    }

    public Cursor queryAll() {
        LogUtils.debug(TAG, "Getting ALL pinned shortcuts" , context);
        Cursor cursor = database.query(TABLE_NAME,
                null, null, null, null, null, null);
        return cursor;
    }

    public boolean isEmpty() {
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME,
                new String[]{});
        // Every row is selected just to count them, so the cost grows with the table size.
        int count = cursor.getCount();
        cursor.close();
        if (count == 0)
            return true;
        else
            return false;
    }

    public Cursor popFirst() {

        logTitles();
        // Because ID autoincrements, the lowest ID is the oldest remaining insert, making this a
        // first-in, first-out take.
        Cursor cursor = database.rawQuery("SELECT * FROM `" + TABLE_NAME + "` ORDER BY ID ASC LIMIT 1", null);
        // getCount makes the cursor run its query and fill its window here, before the DELETE
        // below, so the returned cursor still holds the row being removed.
        LogUtils.log("Ollie", "Just queried for popping shortcut, count: " + cursor.getCount(), context);

        // The subquery picks the same lowest ID as the SELECT above; on an empty table nothing is
        // deleted and the returned cursor is empty.
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE ID IN (SELECT ID FROM pinned_shortcuts ORDER BY ID ASC LIMIT 1);", new String[]{});

        return cursor;
    }

    public void logTitles()
    {
        LogUtils.log("Ollie","Now printing all shortcut titles: ", context);
        Cursor cursor = database.query(TABLE_NAME,
                null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String title = cursor.getString(cursor.getColumnIndex("shortcut_title"));
            LogUtils.log("Ollie", title + "", context);
            cursor.moveToNext();
        }
        cursor.close();
        LogUtils.log("Ollie","Finished printing all shortcut titles: ", context);
    }

    public void logColumns()
    {
        LogUtils.log("Ollie", "Printing the columns in the database table", context);
        // WHERE 1=0 matches no rows, yet the cursor still reports the table's column names.
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE 1=0", null);
        String[] columns = cursor.getColumnNames();
        for (String column : columns)
        {
            LogUtils.log("Ollie", column, context);
        }
        cursor.close();

    }
}
