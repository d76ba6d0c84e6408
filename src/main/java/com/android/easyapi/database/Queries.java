/*
 * Static helpers for reading, printing, updating and deleting rows, each in two forms. One form
 * goes through a ContentResolver and a content Uri, the other works on an SQLiteDatabase and a
 * table name. Query helpers open a cursor, turn it into plain results with readRow, readRows or
 * readIds, and close it in a finally block, so callers get arrays and ContentValues; only
 * queryCursor and queryCursorFull hand back an open cursor. Row identity rests on the _id column
 * from DbRecord.IdColumns. Several mutators catch exceptions, log them and report false or null
 * instead of throwing.
 */
package com.android.easyapi.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.easyapi.database.DbRecord.IdColumns;
import com.android.easyapi.utils.LogUtils;

public class Queries {

    public static void printUri(ContentResolver cr, Uri uri) {
        printQuery(cr, uri, null, null, null, null);
    }

    public static void printQuery(ContentResolver cr, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor c = null;
        try {
            c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            // printCursorRows does not close the cursor, so the finally below does it even when
            // printing throws.
            printCursorRows(c, projection, selection, selectionArgs, sortOrder);
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static void printCursor(Cursor c) {
        printCursorRows(c, null, null, null, null);
    }

    /**
     * Logs a header with the column and row counts, then moves to the first row itself and logs
     * each column of each row by index.
     */
    public static void printCursorRows(Cursor c, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = c.getColumnNames();
        LogUtils.Printer.printfInfo("=====[ columns=%d, count=%d ]=========================\n", columns.length, c.getCount());
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            LogUtils.Printer.printf("==[ ROW %d ]== \n", c.getPosition());

            for (int i = 0; i < columns.length; i++) {
                try {
                    LogUtils.Printer.printfDebug("%s = %s\n", columns[i], c.getString(i));
                } catch (SQLException e) {
                    // A column that cannot be read as a string, such as a blob, is logged as its
                    // byte length instead.
                    LogUtils.Printer.printfDebug("%s = %s\n", columns[i], "BLOB: length=" + c.getBlob(i).length);
                }
            }
            LogUtils.Printer.println(" ");
        }
        LogUtils.Printer.println("=====[ DONE ]=====");
    }

    public static void printTable(String tableName, SQLiteDatabase db) {
        printTableQuery(tableName, db, null, null, null, null);
    }

    public static void printTableQuery(String tableName, SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor c = null;
        try {
            c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            printCursorRows(c, projection, selection, selectionArgs, sortOrder);
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static void printColumns(ContentResolver cr, Uri uri) {

        String[] columns = queryColumnNames(cr, uri);

        LogUtils.Printer.printfWarn("=====[ PRINTING Uri=%s, columns=%d ]=========================\n", uri, columns.length);
        for (int i = 0; i < columns.length; i++) {
            LogUtils.Printer.printfInfo("%d. %s\n", i, columns[i]);
        }
        LogUtils.Printer.println("=====[ DONE ]=====");
    }

    public static boolean deleteEachRowByUri(ContentResolver cr, Uri uri) {

        try {
            long[] ids = queryIds(cr, uri);
            if (ids == null) {
                return false;
            }

            for (long id : ids) {
                // Each id gets its own Uri with the id appended as a final path segment, e.g. id 7
                // adds segment 7, so the provider must accept per-row Uris.
                cr.delete(ContentUris.withAppendedId(uri, id), null, null);
            }
        } catch (Exception e) {
            LogUtils.logException(e);
            return false;
        }

        return true;
    }

    public static boolean deleteAllById(String tableName, SQLiteDatabase db) {
        try {
            long[] ids = queryTableIds(tableName, db);
            if (ids == null) {
                return false;
            }

            for (long id : ids) {
                // Rows are deleted one statement at a time by _id; true means no exception was
                // thrown, not that any row was removed.
                db.delete(tableName, IdColumns.idColumn + "=?", new String[]{"" + id});
            }
        } catch (Exception e) {
            LogUtils.logException(e);
            return false;
        }

        return true;
    }

    public static boolean updateById(ContentResolver cr, long id, Uri uri, ContentValues cv) {
        // True when the provider reports at least one updated row for the Uri with the id
        // appended.
        return (cr.update(ContentUris.withAppendedId(uri, id), cv, null, null) > 0);
    }

    public static boolean updateRow(String tableName, SQLiteDatabase db, long id, ContentValues cv) {
        return (db.update(tableName, cv, IdColumns.idColumn + "=?", new String[]{"" + id}) > 0);
    }

    public static boolean deleteRow(ContentResolver cr, Uri uri, long id) {
        // Unlike updateById, the id goes into an _id=? selection on the base Uri rather than into
        // the path.
        return (cr.delete(uri, IdColumns.idColumn + "=?", new String[]{"" + id}) > 0);
    }

    public static boolean deleteRowById(String tableName, SQLiteDatabase db, long id) {
        return (db.delete(tableName, IdColumns.idColumn + "=?", new String[]{"" + id}) > 0);
    }

    public static boolean exists(ContentResolver cr, Uri uri) {
        Cursor c = null;
        try {
            c = cr.query(uri, null, null, null, null);
            // Only checks that the provider returned a cursor; an empty cursor still counts as
            // existing.
            return (c != null);
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static boolean deleteAllByUri(ContentResolver cr, Uri uri) {
        return deleteMatching(cr, uri, null, null);
    }

    public static boolean deleteMatching(ContentResolver cr, Uri uri, String selection, String[] selectionArgs) {

        try {
            // The row count is ignored, so true means only that delete did not throw, even if
            // nothing matched.
            cr.delete(uri, selection, selectionArgs);
        } catch (Exception e) {
            LogUtils.logException(e);
            return false;
        }

        return true;
    }

    public static boolean deleteAllInTable(String tableName, SQLiteDatabase db) {
        try {
            return deleteWhere(tableName, db, null, null);
        } catch (Exception e) {
            LogUtils.logException(e);
            return false;
        }
    }

    public static boolean deleteWhere(String tableName, SQLiteDatabase db, String selection, String[] selectionArgs) {
        try {
            // Returns false both for a failure and for a delete that matched nothing, so clearing
            // an already empty table yields false.
            return db.delete(tableName, selection, selectionArgs) > 0;
        } catch (Exception e) {
            LogUtils.logException(e);
            return false;
        }
    }

    /**
     * Query using the row's id as the selection parameter
     *
     * @param cr  {@link android.content.ContentResolver}
     * @param uri the location of the row, with "content://" scheme
     * @param id  the id of the row
     * @return the map holding the field names with their corresponding values
     */
    public static ContentValues queryRowById(ContentResolver cr, Uri uri, long id) {

        Cursor c = null;
        try {
            // Matches on the _id column, and only the first matching row is read.
            c = cr.query(uri, null, IdColumns.idColumn + "=?", new String[]{"" + id}, null);

             /* Check if we got a row */
            return (c.moveToFirst()) ? readRow(c, c.getColumnNames()) : null;

        } finally {
            if (c != null)
                c.close();
        }
    }

    public static ContentValues readRow(Cursor c, String[] names) {

        ContentValues cv = new ContentValues();

        for (int i = 0; i < names.length; i++) {
            try {
                // Values are stored as strings, so numbers lose their type, e.g. an INTEGER 5
                // comes back as "5"; a column whose getString throws, such as a blob, is re-read
                // with getBlob.
                cv.put(names[i], c.getString(i));
            } catch (Exception e) {
                cv.put(names[i], c.getBlob(i));
            }
        }

        return cv;
    }

    public static ContentValues queryTableRowById(String tableName, SQLiteDatabase db, long id) {

        Cursor c = null;
        try {
            c = db.query(tableName, null, IdColumns.idColumn + "=?", new String[]{"" + id}, null, null, null);

             /* Check if we got a row */
            return (c.moveToFirst()) ? readRow(c, c.getColumnNames()) : null;

        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Query and return all saved rows at the specified location
     *
     * @param cr  {@link android.content.ContentResolver}
     * @param uri The Uri pseudo-path representing a table
     * @return the rows in the table
     */
    public static ContentValues[] queryAllRows(ContentResolver cr, Uri uri) {

        Cursor c = null;
        try {
            c = cr.query(uri, null, null, null, null);

            // Get the metadata
            ContentValues[] all = new ContentValues[c.getCount()];
            String[] columns = c.getColumnNames();

            // Cursor positions run from 0 to count-1, so each row lands in the array slot matching
            // its own position.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                all[c.getPosition()] = readRow(c, columns);

            return all;

        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Query on a content Uri
     *
     * @param cr             {@link android.content.ContentResolver}
     * @param uri            the path (with "content://" scheme) to the table
     * @param projection     see {@link android.content.ContentResolver#query(android.net.Uri, String[], String, String[], String)}
     * @param selection      see {@link android.content.ContentResolver#query(android.net.Uri, String[], String, String[], String)}
     * @param selectionArgs  see {@link android.content.ContentResolver#query(android.net.Uri, String[], String, String[], String)}
     * @param orderDirection see {@link android.content.ContentResolver#query(android.net.Uri, String[], String, String[], String)}
     * @return the rows meeting the query parameters
     */
    public static ContentValues[] queryRows(ContentResolver cr, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderDirection) {
        Cursor c = null;
        try {
            c = cr.query(uri, projection, selection, selectionArgs, orderDirection);
            return readRows(c);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Does not close the cursor; it moves to the first row itself and leaves the cursor past the
     * last row, and the caller stays responsible for closing it.
     */
    public static ContentValues[] readRows(Cursor c) {
        // Get the metadata
        ContentValues[] all = new ContentValues[c.getCount()];
        String[] columns = c.getColumnNames();

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            all[c.getPosition()] = readRow(c, columns);

        return all;
    }

    public static ContentValues[] queryTableRows(String tableName, SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.query(tableName, null, null, null, null, null, null);
            return readRows(c);
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static String[] queryColumnNames(ContentResolver cr, Uri uri) {

        Cursor c = null;
        try {
            c = cr.query(uri, null, null, null, null);
            return c.getColumnNames();

        } finally {
            if (c != null)
                c.close();
        }
    }

    public static String[] queryTableColumnNames(String tableName, SQLiteDatabase db) {

        Cursor c = null;
        try {
            c = db.query(tableName, null, null, null, null, null, null);
            return c.getColumnNames();

        } finally {
            if (c != null)
                c.close();
        }
    }

    public static Cursor queryCursor(String tableName, SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The sortOrder argument becomes the ORDER BY clause, with no GROUP BY or HAVING.
        return queryCursorFull(tableName, db, projection, selection, selectionArgs, sortOrder, null, null, sortOrder);
    }

    public static Cursor queryCursorFull(String tableName, SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy,
                                         String having, String orderBy) {
        return db.query(tableName, projection, selection, selectionArgs, groupBy, having, orderBy);
    }

    public static long[] queryIds(ContentResolver cr, Uri uri) {
        return queryIdsWhere(cr, uri, null, null);
    }

    public static long[] queryIdsWhere(ContentResolver cr, Uri uri, String selection, String[] selectionArgs) {
        Cursor c = null;

        try {
            // Projecting only _id makes it column 0, which is what readIds reads.
            c = cr.query(uri, new String[]{IdColumns.idColumn}, selection, selectionArgs, null);
            return readIds(c);

        } finally {
            if (c != null)
                c.close();
        }
    }

    public static long[] readIds(Cursor c) {
        // Reads column 0 of each row as a long, so the cursor's first column must hold the id, as
        // with a projection of only _id.
        long[] ids = new long[c.getCount()];

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            ids[c.getPosition()] = c.getLong(0);

        return ids;
    }

    public static long[] queryIdsFull(SQLiteDatabase db, String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy,
                                      String having, String orderBy) {

        Cursor c = null;
        try {

            c = db.query(tableName, projection, selection, selectionArgs, groupBy, having, orderBy);
            return readIds(c);

        } finally {
            if (c != null)
                c.close();
        }
    }

    public static long[] queryTableIds(String tableName, SQLiteDatabase db) {

        Cursor c = null;
        try {
            // With every column selected, readIds takes the table's first column as the id.
            c = db.query(tableName, null, null, null, null, null, null);
            return readIds(c);

        } finally {
            if (c != null)
                c.close();
        }

    }

    public static <E> E readValue(Cursor c,
                                  String column, Class<E> valueType) {

        int columnIdx = c.getColumnIndex(column);
        // A missing column gives null rather than an exception.
        if (columnIdx == -1) {
            return null;
        }
        // Primitive and boxed class tokens map to the same getter and both return the boxed value,
        // e.g. int.class and Integer.class both yield an Integer from getInt.
        if (valueType == double.class) {
            return (E) Double.valueOf(c.getDouble(columnIdx));
        } else if (valueType == float.class) {
            return (E) Float.valueOf(c.getFloat(columnIdx));
        } else if (valueType == int.class) {
            return (E) Integer.valueOf(c.getInt(columnIdx));
        } else if (valueType == long.class) {
            return (E) Long.valueOf(c.getLong(columnIdx));
        } else if (valueType == short.class) {
            return (E) Short.valueOf(c.getShort(columnIdx));
        } else if (valueType == byte[].class) {
            return (E) c.getBlob(columnIdx);
        } else if (valueType == Double.class) {
            return (E) Double.valueOf(c.getDouble(columnIdx));
        } else if (valueType == Float.class) {
            return (E) Float.valueOf(c.getFloat(columnIdx));
        } else if (valueType == Integer.class) {
            return (E) Integer.valueOf(c.getInt(columnIdx));
        } else if (valueType == Long.class) {
            return (E) Long.valueOf(c.getLong(columnIdx));
        } else if (valueType == Short.class) {
            return (E) Short.valueOf(c.getShort(columnIdx));
        } else if (valueType == Byte[].class) {
            // Copies the blob into a Byte[]; a null blob stays null.
            return (E) toBoxedBytes(c.getBlob(columnIdx));
        } else if (valueType == String.class) {
            return (E) c.getString(columnIdx);
        }

        // Any other type, such as boolean.class, ends here.
        throw new RuntimeException("valueType is not recognized: " + valueType);
    }

    private static Byte[] toBoxedBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            boxed[i] = bytes[i];
        }
        return boxed;
    }

    public static Long insertRow(ContentResolver cr, Uri uri, ContentValues cv) {
        try {
            // The new row's id is the last path segment of the Uri the provider returns; any
            // exception from the insert or from parsing is logged and null returned.
            return ContentUris.parseId(cr.insert(uri, cv));
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return null;
    }

    public static Long insertIntoTable(String tableName, SQLiteDatabase db, ContentValues cv) {
        try {
            // SQLiteDatabase.insert reports a failed insert as -1 itself, so callers may see -1 as
            // well as null.
            return db.insert(tableName, null, cv);
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return null;
    }

}
