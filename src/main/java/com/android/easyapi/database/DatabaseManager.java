/*
 * Owns one SQLite database built from a fixed set of Table objects. The constructor indexes the
 * tables by tableName and opens the database through the nested OpenHelper, which creates or
 * rebuilds their schema. It then gives every table the open connection. Whole-database work runs
 * here under a lock, while per-row work is delegated to each Table. Subclasses may override the
 * two empty hooks, which run after creation or rebuild.
 */
package com.android.easyapi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.easyapi.database.DbRecord.IdColumns;
import com.android.easyapi.utils.LogUtils;

import java.util.HashMap;

public class DatabaseManager {

    /**
     * Static, so every DatabaseManager in the process serialises its synchronized operations on
     * this one monitor, not just on a per-instance one.
     */
    private static final Object lock = new Object();

    private HashMap<String, Table<?>> tables;
    private SQLiteDatabase database;
    private OpenHelper openHelper;

    public final String name;
    public final int version;

    protected DatabaseManager(Context context, String name, int version, Table<?>... tables) {
        this.name = name;
        this.version = version;

        this.tables = new HashMap<String, Table<?>>();
        for (Table<?> table : tables) {
            this.tables.put(table.tableName, table);
        }

        openHelper = new OpenHelper(context, name, version, tables, this);
        // getWritableDatabase is what triggers OpenHelper.onCreate or onUpgrade when needed, so
        // the schema exists before the tables receive the connection below.
        database = openHelper.getWritableDatabase();
        for (Table<?> table : tables) {
            table.setDatabase(database);
        }
    }

    public void close() {
        synchronized (lock) {
            if (openHelper != null) {
                openHelper.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    public void onDatabaseCreated() {
    }

    public void onDatabaseUpgraded() {
    }

    public void execSql(String sql) {
        synchronized (lock) {
            database.execSQL(sql);
        }
    }

    public void execSqlWithArgs(String sql, Object[] args) {
        synchronized (lock) {
            database.execSQL(sql, args);
        }
    }

    public void clearTables() {
        synchronized (lock) {
            for (Table<?> table : tables.values()) {
                table.clearRows();
            }
        }
    }

    /**
     * Unchecked cast: the caller's expected type is not verified, so a mismatch fails only where
     * the result is used, and an unknown name returns null.
     */
    public <E extends Table<?>> E getTable(String name) {
        return (E) tables.get(name);
    }

    public String[] getTableNames() {
        synchronized (lock) {
            return tables.keySet().toArray(new String[tables.size()]);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {

        synchronized (lock) {
            return database.rawQuery(sql, selectionArgs);
        }

    }

    /**
     * t must name a registered table; Table.insert stores the new row id in row.rowId, returns it
     * and notifies observers.
     */
    public <E extends IdColumns, F extends DbRecord<E>, G extends Table<F>> Long insert(String t, F row) {
        G table = (G) tables.get(t);
        return table.insert(row);
    }
    public void deleteAllRowsById() {
        synchronized (lock) {
            for (Table<?> table : tables.values()) {
                table.deleteAllById();
            }
        }
    }
    private static class OpenHelper extends SQLiteOpenHelper {

        private Table<?>[] tables;
        private DatabaseManager manager;

        private OpenHelper(Context context, String dbName, int version, Table<?>[] tables, DatabaseManager manager) {
            super(context, dbName, null, version);
            this.tables = tables;
            this.manager = manager;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Each table is given this callback's connection because the manager's own database
            // field is not assigned until getWritableDatabase returns.
            for (Table<?> table : tables) {
                table.setDatabase(database);
                table.create();
            }
            LogUtils.Printer.println("DATABASE CREATED!!!!!");
            manager.onDatabaseCreated();
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Upgrading discards data: every table is dropped and then recreated by onCreate,
            // whatever the old and new versions are, before onDatabaseUpgraded runs.
            for (Table<?> table : tables) {
                table.setDatabase(database);
                table.dropTableIfExists();
            }
            onCreate(database);
            manager.onDatabaseUpgraded();
        }
    }
}
