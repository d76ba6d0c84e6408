/*
 * Base for access to one table. A subclass supplies the table name, its CREATE statement and
 * fromValues, which turns a row's ContentValues into a record. The connection arrives later
 * through setDatabase, which DatabaseManager calls, so no query or write here works before that
 * call. Reads go through Queries and come back as records, and insert, update and deleteById
 * notify observers afterwards, even when they throw. The observer list is static, so every Table
 * shares it.
 */
package com.android.easyapi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;

import com.android.easyapi.database.DbRecord.IdColumns;
import com.android.easyapi.utils.LogUtils;

import java.lang.reflect.Array;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class Table<E extends DbRecord<?>> {

    public final String tableName;
    private final String createSql;

    /**
     * Static: an observer registered on one table is told about changes to every table.
     */
    private static final ConcurrentLinkedQueue<DataSetObserver> observers = new ConcurrentLinkedQueue<DataSetObserver>();

    protected SQLiteDatabase database;

    public Table(String tableName, String createSql) {
        this.tableName = tableName;
        this.createSql = createSql;

        LogUtils.Printer.println("TABLENAME: " + tableName);
        LogUtils.Printer.println("CREATE_SQL: " + createSql);
        LogUtils.Printer.println("****************");
    }

    public void registerObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    protected abstract E fromValues(ContentValues values);

    public void create() {
        database.execSQL(this.createSql);
    }

    public boolean deleteById(long id) {
        try {
            return Queries.deleteRowById(this.tableName, this.database, id);
        } finally {
            // Runs in finally, so observers are told even if the delete threw or removed nothing.
            notifyObservers();
        }
    }

    public void dropTable() {
        database.execSQL("DROP TABLE " + this.tableName);
    }

    public void dropTableIfExists() {
        database.execSQL("DROP TABLE IF EXISTS " + this.tableName);
    }

    public boolean clearRows() {
        // Observers are not notified here, unlike in deleteById.
        return Queries.deleteAllInTable(tableName, database);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return Queries.queryCursor(tableName, database, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Find row by id
     */
    public E findById(long id) {
        ContentValues cv = Queries.queryTableRowById(tableName, database, id);
        return cv == null ? null : fromValues(cv);
    }

    /**
     * Returns all rows in Table.
     */
    public E[] findAll() {

        ContentValues[] allValues = Queries.queryTableRows(tableName, database);
        // The array's runtime type is the return type of the subclass's fromValues, from which
        // each element comes.
        E[] all = (E[]) Array.newInstance(recordType(), allValues.length);
        for (int i = 0; i < allValues.length; i++) {
            all[i] = fromValues(allValues[i]);
        }
        return all;
    }

    public long[] findAllIds() {
        return Queries.queryTableIds(tableName, database);
    }

    /**
     * Walks from the runtime class up to, but not including, Table and returns the return type of
     * the first fromValues(ContentValues) declared there. A subclass declaring Foo fromValues
     * yields Foo, so findAll builds a Foo[]; reflection prefers the most specific return type over
     * a bridge method. If none is found, DbRecord.class is used.
     */
    private Class<?> recordType() {
        for (Class<?> c = getClass(); c != null && c != Table.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("fromValues", ContentValues.class).getReturnType();
            } catch (NoSuchMethodException e) {
                // declared in a superclass
            }
        }
        return DbRecord.class;
    }

    public long[] findIds(String selection, String[] selectionArgs,
                          String sortOrder, String groupBy, String having, String orderBy) {
        return Queries.queryIdsFull(database, tableName, new String[]{IdColumns.idColumn}, selection, selectionArgs, sortOrder, groupBy, having, orderBy);
    }

    public Long insert(E def) {
        try {
            // The generated id, or -1 if the insert failed, is stored in def.rowId and returned
            // boxed.
            return def.rowId = database.insert(tableName, null, def.toValues());
        } finally {
            notifyObservers();
        }
    }

    /**
     * Synchronized only on this table; the shared queue's iterator tolerates observers being added
     * or removed during the loop.
     */
    public synchronized void notifyObservers() {
        for (DataSetObserver obs : observers) {
            obs.onChanged();
        }
    }

    public void printTable() {
        Queries.printTable(tableName, database);
    }

    public Cursor queryFull(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database.query(tableName, projection, selection, selectionArgs, groupBy, having, orderBy);
    }

    public boolean unregisterObserver(DataSetObserver observer) {
        return observers.remove(observer);
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public boolean deleteAllById() {
        return Queries.deleteAllById(tableName, database);
    }

    public boolean update(long id, E def) {

        try {
            // Writes def's values to the row with the given id, not to def.rowId; true when at
            // least one row changed.
            return Queries.updateRow(tableName, database, id, def.toValues());
        } finally {
            notifyObservers();
        }

    }

}
