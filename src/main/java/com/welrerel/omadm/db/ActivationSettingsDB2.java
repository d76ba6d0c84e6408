/*
 * Keeps string key/value settings in one SQLite table and reaches them through a connection shared
 * by all instances. open(Context) builds the helper once, stores the writable database in static
 * fields and returns an instance. Every other method works on that static database, so
 * open(Context) has to run first, and close() affects every instance until the next open. get
 * looks a key up, set uses get to choose between update and insert, and init seeds default values
 * through set. Rows become ActivationSettingsInfo2 objects by copying their columns into
 * ContentValues.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.db.ActivationSettingsInfo2.Columns;

public class ActivationSettingsDB2 {
	private static final String TAG = ActivationSettingsDB2.class.getSimpleName();
    public static final String DATABASE_NAME = "app_settings.db";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_TABLE = "app_settings";

    /**
     * Keys are not declared unique; set keeps one row per key by looking the key up before
     * inserting, and get reads only the first match if duplicates exist.
     */
    private static final String DATABASE_CREATE = 
    		"CREATE TABLE " + DATABASE_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ Columns.KEY + " VARCHAR(40) NOT NULL,"
    		+ Columns.VALUE + " TEXT NOT NULL)";
    
    /**
     * Static, so the helper and the connection are shared by every instance; the helper is built
     * with the Context of the first open(Context) call, and later Contexts are not used for it.
     */
    private static SQLiteOpenHelper dbHelper = null;
    private static SQLiteDatabase database = null;

    private ActivationSettingsDB2(Context context) {
    	// Only the first construction creates the helper; later ones reuse it even after close(),
    	// because close() does not clear the field.
    	if (dbHelper == null) {
    		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL(DATABASE_CREATE);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					// Raising DATABASE_VERSION drops the table with every stored setting and then
					// recreates it empty.
					db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
					onCreate(db);
				}
    		
    		};
    	}
    }

	/**
	 * Every column is read as a string, so _id comes back as text; the ActivationSettingsInfo2
	 * constructor turns it back into a Long through ContentValues.getAsLong, e.g. "7" becomes 7.
	 */
	private ActivationSettingsInfo2 fetchSettings(Cursor c) {
		ContentValues values = new ContentValues();
		String columns[] = c.getColumnNames();
		for (int i=0; i<columns.length; i++) {
			values.put(columns[i], c.getString(i));
		}
		return new ActivationSettingsInfo2(values);
	}
	
	private ActivationSettingsDB2 open() throws SQLException {
		// The database is opened once and then kept until it is closed, so later open(Context)
		// calls reuse the same connection while it is open.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * The private constructor only sets up the helper; the connection itself lives in the static
	 * field that open() fills or reuses.
	 */
	public static ActivationSettingsDB2 open(Context ctx) {
		return new ActivationSettingsDB2(ctx).open();
	}

	/**
	 * Returns the new row ID, or -1 when SQLite reports an error. The object's _id is written too:
	 * null lets SQLite assign the next ID, and a set value is used as the row ID.
	 */
	public Long add(ActivationSettingsInfo2 setting) {
		ContentValues initialValues = setting.toContentValues();
        return database.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Inserts without checking for an existing row with the same key; set is the path that keeps
	 * one row per key.
	 */
	public Long add(final String key, final String value) {
    	ContentValues values = new ContentValues();
    	values.put(Columns.KEY, key);
    	values.put(Columns.VALUE, value);
        return database.insert(DATABASE_TABLE, null, values);
	}

	/**
	 * Closes the shared connection, so every other instance loses it as well; a later
	 * open(Context) reopens it because open() checks isOpen().
	 */
	public void close() {
		dbHelper.close();
    	database.close();
    }
	
	/**
	 * @return All settings, or null if the table is empty. 
	 */
	public ActivationSettingsInfo2[] fetchAllSettings() {
		Cursor c = null;
		try {
			c = database.query(DATABASE_TABLE, null, null, null, null, null, null);
			if (c == null || c.getCount() == 0) {
				return null;
			}
			// Cursor positions run from 0 to count-1, so each row lands in the slot of its
			// position; e.g. 3 rows fill settings[0] to settings[2].
			ActivationSettingsInfo2[] settings = new ActivationSettingsInfo2[c.getCount()];
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				settings[c.getPosition()] = fetchSettings(c);
				c.moveToNext();
			}
			return settings;
		} finally {
			// Closing in finally frees the cursor on both return paths and also when reading
			// throws.
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * The setting for the given key
	 * @return The setting or null if no such key
	 */
	public ActivationSettingsInfo2 get(final String key) {
		Cursor c = null;
		try {
			// Only _id and value are selected; the key is taken from the argument, which the
			// selection matched exactly. The key is bound as a ? argument rather than joined into
			// the SQL text.
			c = database.query(DATABASE_TABLE, new String[] { Columns._ID, Columns.VALUE }, Columns.KEY + "= ?", new String[] {key}, null, null, null, null);
			if (c == null || c.getCount() == 0) {
				return null;
			}
			// If several rows share the key, the first returned row wins; the query has no order
			// clause, so which row that is rests on SQLite.
			c.moveToFirst(); //Since we expect only one
			Long id = c.getLong(0);
			String value = c.getString(1);
			LogUtils.log(TAG, "Key: " + key);
			ContentValues values = new ContentValues();
			values.put(Columns._ID, id);
			values.put(Columns.KEY, key);
			values.put(Columns.VALUE, value);
			return new ActivationSettingsInfo2(values);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The value for the given key
	 * @return The value, or defaultValue if no such key
	 */
	public String getValue(final String key, final String defaultValue) {
		// defaultValue is returned only when the key is absent; a stored empty string comes back
		// as it is.
		final ActivationSettingsInfo2 setting = get(key);
		if (setting == null) {
			return defaultValue;
		}
		return setting.value;
	}
	
	/**
	 * Calling init on a filled table resets each listed key to its default, because set updates
	 * existing rows; keys not in this list, such as KNOX_3_SUPPORTED, are left as they are.
	 */
	public void init() {
		LogUtils.log(TAG, "Initializing empty DB");

		set(Keys.MSISDN, "");
		set(Keys.MCC, "");
		set(Keys.SAMSUNG_LICENSE_ACTIVATED, "0");
		set(Keys.SAMSUNG_SAFE, "1");
		set(Keys.UNENROLL_REQUEST, "0");
		set(Keys.BOOTSTRAP_SMS_LISTENING_MODE, "0");
		set(Keys.AFW_ENV_SUPPORTED, "0");
		set(Keys.AFW_ACCNT_ADDED, "0");
		set(Keys.AFW_ACCNT_EXPIRED, "0");
		set(Keys.AFW_EXPIRED_ACCNT_NAME, "");
		set(Keys.APP_ACTIVATED, "0");
		set(Keys.APP_MODE, "");
		set(Keys.PP_DEFIANCE_ACTION, "0");
		set(Keys.PP_DEFIANCE_MSG, "");
		set(Keys.PP_DEFIANCE_HIDDEN_SYSTEM_APPS, "");
		set(Keys.PP_DEFIANCE_HIDDEN_USER_APPS, "");
		set(Keys.AFW_PROFILE_OWNER, "");
		set(Keys.ACTIVATION_CODE, "");
		set(Keys.LOST_MODE, "");
		set(Keys.LAST_LOCATION_DATE, "");
		set(Keys.AFW_BLOCKING_POLICY_APPS, "");
		set(Keys.WP_ACTIVATION_URL, "");
	}

	/**
	 * Logs all stored settings
	 */
	public void print() {
		// fetchAllSettings returns null for an empty table, which is the case logged here.
		ActivationSettingsInfo2[] settings = fetchAllSettings();
		if (settings == null) {
			LogUtils.log(TAG, "DB is empty... ");
			return;
		}

		for (ActivationSettingsInfo2 setting : settings) {
			LogUtils.log(TAG, "*Id = ["+setting._id+"], Key = ["+setting.key+"], Value = ["+setting.value+"]");
		}
	}

	/**
	 * Uses the builtin SQLiteDatabase.query(...)
	 */
	public Cursor query(String[] columns, String sel, String[] selArgs, String groupBy, String having, String order) {
		// Unlike the other readers, this returns the Cursor open; the caller must close it.
		return database.query(DATABASE_TABLE, columns, sel, selArgs, groupBy, having, order);		
	}
	
	/**
	 * Sets the given key with the given value.
	 * If the key already exists in DB, simply update the value, using the *same* ID,
	 * otherwise, it will be inserted at the end of the DB (with a new ID generated by SQLite)
	 */
	public boolean set(final String key, final String value) {
		// The lookup and the write are separate statements with no transaction around them.
		final ActivationSettingsInfo2 setting = get(key);
		if (setting == null) {
			add(key, value);
			return true;
		}
		// The ID and key from get are kept, so the update only changes value on the matched row;
		// e.g. set("mcc", "abc") against row 4 writes _id=4, key=mcc, value=abc where _id=4.
		setting.value = value;
        return database.update(DATABASE_TABLE, setting.toContentValues(), Columns._ID + "=?", new String[] {setting._id +""}) > 0;
	}
	
	/**
	 * String constants stored in the key column; init seeds most of them with a default.
	 */
	public static interface Keys {
		/**
		 * User phone number
		 */
		public static final String MSISDN = "msisdn";
		
		public static final String MCC = "mcc"; //mobile country code
		
		public static final String SAMSUNG_LICENSE_ACTIVATED = "samsung_license";
	
		public static final String SAMSUNG_SAFE = "samsung_safe";

		public static final String UNENROLL_REQUEST = "unenroll_requested";
		
		public static final String BOOTSTRAP_SMS_LISTENING_MODE = "bootstrap_mode";

		/**
		 * AFW
		 */
		public static final String AFW_ENV_SUPPORTED = "afw_env_supported";
		
		public static final String AFW_ACCNT_ADDED = "afw_accnt_added";
		
		public static final String AFW_ACCNT_EXPIRED = "afw_account_expired";
		
		public static final String AFW_EXPIRED_ACCNT_NAME = "afw_expired_accnt_name";

		public static final String APP_ACTIVATED = "activated";
		
	    public final static String APP_MODE = "app_mode";
	    
		public final static String PP_DEFIANCE_ACTION = "pp_defiance_action";
		
		public final static String PP_DEFIANCE_MSG = "pp_defiance_message";

		public final static String PP_DEFIANCE_HIDDEN_SYSTEM_APPS = "pp_defiance_hidden_system_apps";

		public final static String PP_DEFIANCE_HIDDEN_USER_APPS = "pp_defiance_hidden_user_apps";

		public final static String KNOX_3_SUPPORTED = "knox_3_supported";

	    public final static String AFW_PROFILE_OWNER = "afw_profile_owner";

	    public final static String ACTIVATION_CODE = "activation_code";

	    public final static String LOST_MODE = "lost_mode";

	    public final static String LAST_LOCATION_DATE = "last_location_date";

	    public final static String AFW_BLOCKING_POLICY_APPS = "afw_blocking_policy_apps";

	    public final static String WP_ACTIVATION_URL = "wp_activation_url";
		
	}
}
