package com.android.easyapi.device.functions;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.easyapi.database.Queries;
import com.android.easyapi.device.utils.DataCache;
import com.android.easyapi.device.utils.IdentifiableStore;
import com.android.easyapi.device.utils.ReloadableBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *         Used to add/update/delete APN
 */
public class APN extends ReloadableBase implements DataCache<Long, APN.ApnEntry>, IdentifiableStore<Long, APN.ApnEntry>,
		DeviceFunction {
	/**
	 * Each row of the telephony carriers table is one APN; the row id is the key used by get,
	 * update and delete.
	 */
	public final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");
	public final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private ContentResolver contentResolver;
	private TelephonyManager telephonyManager;

	public APN(Context context) {
		super(context);
		contentResolver = context.getContentResolver();
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		reload();
	}

	/**
	 * Converts contents of {@code cursor} to APNs.
	 * 
	 * @param cursor
	 * @return APNs or empty if cursor.getCount() == 0
	 */
	private ApnEntry[] readEntries(Cursor cursor) {
		// The array is sized to the row count, so a cursor with no rows yields a zero-length
		// array, not null.
		ApnEntry[] allApns = new ApnEntry[cursor.getCount()];
		if (cursor.moveToFirst()) {
			int i = 0;
			do {
				ApnEntry apn = new ApnEntry();
				for (int j = 0; j < cursor.getColumnCount(); j++) {
					String columnName = cursor.getColumnName(j);
					String value = cursor.getString(j);
					// A non-null type list is split and rejoined with the same comma, so
					// "default,supl" is stored as "default,supl". A null type falls through and is
					// stored as null.
					if (columnName.equals(ApnEntry.TYPE) && value != null) {
						apn.setTypes(value.split(","));
					} else {
						apn.putString(columnName, value);
					}
				}
				allApns[i++] = apn;
			} while (cursor.moveToNext());
		}
		return allApns;
	}

	private Long[] queryIds(String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CARRIERS_URI, new String[] { BaseColumns._ID }, selection,
					selectionArgs, null);
			Long[] result = new Long[cursor.getCount()];
			// The cursor position is the array index, so ids keep the provider's row order.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				result[cursor.getPosition()] = cursor.getLong(0);
			}
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private ApnEntry[] queryEntries(String[] projection, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CARRIERS_URI, projection, selection, selectionArgs, null);
			return readEntries(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Get the APNs that are not used for the current network.
	 */
	public ApnEntry[] getNonCurrentApns() {
		// An APN belongs to the current network when its current column is neither empty nor null.
		// This selects the opposite set.
		return queryEntries(null, "current = ? Or current is null", new String[] { "" });
	}

	/**
	 * Get the APNs that can be used for the current network.
	 */
	public ApnEntry[] getCurrentApns() {
		// Exact complement of getNonCurrentApns; getIds uses the same condition.
		return queryEntries(null, "current != ? AND not current is null", new String[] { "" });
	}

	/**
	 * Get IDs of the APNs that can be used for the current network.
	 */
	@Override
	public Long[] getIds() {
		return queryIds("current != ? AND not current is null", new String[] { "" });
	}

	/**
	 * Get IDs of APNs that can be used for the current network and whose type
	 * does not match {@code type}.
	 * 
	 * @param type
	 * @param useWildcards
	 *            If false, {@code type} is treated as a name. If true,
	 *            {@code type} is treated as a pattern.
	 */
	public Long[] getIdsExcludingType(String type, boolean useWildcards) {
		// With wildcards, "mms" becomes the pattern "*mms*", which matches "default,mms". Without
		// them, the whole type string must match. GLOB is case-sensitive. A null type is named
		// explicitly because NOT GLOB on null is not true.
		return queryIds("current != ? AND not current is null AND (type is null OR type NOT GLOB ?)", new String[] {
				"", useWildcards ? ApnEntry.WILDCARD + type + ApnEntry.WILDCARD : type });
	}

	/**
	 * Get IDs of APNs that can be used for the current network and
	 * specifically support {@code type}.
	 * 
	 * @param type
	 * @param useWildcards
	 *            If false, {@code type} is treated as a name. If true,
	 *            {@code type} is treated as a pattern.
	 */
	public Long[] getIdsByType(String type, boolean useWildcards) {
		// Rows with a null type never match GLOB and are left out.
		return queryIds("current != ? AND not current is null AND type GLOB ?", new String[] { "",
				useWildcards ? ApnEntry.WILDCARD + type + ApnEntry.WILDCARD : type });
	}

	/**
	 * Gets the preferred APN for the current network.
	 */
	public ApnEntry getPreferredApn() {
		// Only the first id is used. A null or empty result means no preferred APN is set.
		long[] ids = Queries.queryIds(contentResolver, PREFER_APN_URI);
		return ids == null || ids.length == 0 ? null : get(ids[0]);
	}

	/**
	 * Sets APN with id {@code id} as the preferred APN for the current network.
	 * 
	 * @param id
	 */
	public boolean setPreferredApn(long id) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// apn_id is the column the preferapn URI takes to choose the preferred row.
		values.put("apn_id", id);
		resolver.update(PREFER_APN_URI, values, null, null);
		Cursor cursor = resolver.query(PREFER_APN_URI, new String[] { ApnEntry.NAME, ApnEntry.APN },
				BaseColumns._ID + "=" + id, null, null);
		// True only when the preferred APN row returned by the provider has the requested id.
		boolean result = false;
		if (cursor != null) {
			result = cursor.getCount() > 0;
			cursor.close();
		}

		return result;
	}

	@Override
	public boolean update(Long key, ApnEntry value) {
		// The id is appended to the URI, so at most that one row is updated.
		Uri uri = ContentUris.withAppendedId(CARRIERS_URI, key);
		int updated = contentResolver.update(uri, value.toContentValues(), null, null);
		return updated > 0;
	}

	@Override
	protected void onReset() {
	}

	@Override
	protected void onLoad() {
	}

	@Override
	public String toString() {
		// Queries the whole carriers table on every call.
		return "AllApns:\n" + TextUtils.join("\nAPN:\n", getAllApns());
	}

	@Override
	public Long add(ApnEntry value) {
		// The SIM operator is MCC followed by MNC. For example, "310260" gives mcc "310" and mnc
		// "260". An empty operator leaves these fields as the caller set them.
		String simOperator = telephonyManager.getSimOperator();
		if (simOperator != null && simOperator.length() > 0) {
			value.putString(ApnEntry.NUMERIC, simOperator);
			value.putString(ApnEntry.MCC, simOperator.substring(0, 3));
			value.putString(ApnEntry.MNC, simOperator.substring(3));
		}
		// The entry is given a name when none was set.
		if (value.getString(ApnEntry.NAME) == null) {
			value.putString(ApnEntry.NAME, "Unknown");
		}
		Uri uri = contentResolver.insert(CARRIERS_URI, value.toContentValues());
		if (uri != null) {
			long id = ContentUris.parseId(uri);
			// The new row id is written back into the entry as a string.
			value.putString(BaseColumns._ID, id + "");
			return id;
		}
		// Null means the provider did not insert a row.
		return null;
	}

	@Override
	public boolean delete(Long key) {
		int deleted = contentResolver.delete(CARRIERS_URI, BaseColumns._ID + "=?", new String[] { key + "" });
		return deleted != 0;
	}

	@Override
	public ApnEntry get(Long key) {
		ApnEntry[] entries = queryEntries(null, BaseColumns._ID + "=?", new String[] { key + "" });
		// An id matches at most one row; no match gives null.
		return entries == null || entries.length == 0 ? null : entries[0];
	}

	public ApnEntry[] getAllApns() {
		return queryEntries(null, null, null);
	}

	/**
	 * Holds an APN as a map from carriers column name to value.
	 */
	public static class ApnEntry implements Cloneable, Serializable {

		private static final long serialVersionUID = 8677316667200817659L;
		public static final String ID = BaseColumns._ID;
		public static final String NAME = "name";
		public static final String MCC = "mcc";
		public static final String MNC = "mnc";
		public static final String APN = "apn";
		public static final String USER = "user";
		public static final String SERVER = "server";
		public static final String PASSWORD = "password";
		public static final String PROXY = "proxy";
		public static final String PORT = "port";
		public static final String MMS_PROXY = "mmsproxy";
		public static final String MMS_PORT = "mmsport";
		public static final String MMSC = "mmsc";
		public static final String AUTH_TYPE = "authtype";
		public static final String CURRENT = "current";
		public static final String TYPE = "type";
		public static final String NUMERIC = "numeric";
		private HashMap<String, Object> values = new HashMap<String, Object>();
		public static final String WILDCARD = "*";

		public static final String DEFAULT = "default";
		public static final String MMS = "mms";
		public static final String SUPL = "supl";
		public static final String DUN = "dun";
		public static final String HIPRI = "hipri";

		/**
		 * Does this APN support APN type {@code type}. An APN without types
		 * matches any type; the search stops at the first empty type.
		 * 
		 * @param type
		 */
		boolean matchesType(String type) {
			// No types means the APN accepts any type.
			String[] mTypes = getTypes();
			if (mTypes == null) {
				return true;
			}

			// The search stops at the first exact match or the first empty element. For types
			// ["default", "", "mms"], "mms" gives false.
			for (String mType : mTypes) {
				if (mType.equals(type) || mType.length() == 0) {
					return mType.equals(type);
				}
			}

			return false;
		}

		@Override
		public ApnEntry clone() {
			ApnEntry newApn = new ApnEntry();
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				// Only the map is copied; the value objects are shared with the original.
				newApn.values.put(entry.getKey(), entry.getValue());
			}
			return newApn;
		}

		public String getString(String key) {
			return (String) values.get(key);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof ApnEntry) {
				ApnEntry another = (ApnEntry) obj;
				// Equality covers every field, including the id.
				return values.equals(another.values);
			}
			return false;
		}

		/**
		 * Get the types that are allowed through this APN.
		 * 
		 * @return {@code null} if no types are set.
		 */
		public String[] getTypes() {
			String tmp = (String) values.get(TYPE);
			if (tmp == null) {
				return null;
			}
			// split drops trailing empty elements: "default,mms," gives ["default", "mms"].
			return tmp.split(",");
		}

		/**
		 * @param key
		 * @see {@link Map#remove(Object)}
		 */
		public void remove(String key) {
			values.remove(key);
		}

		public ApnEntry putInt(String key, int value) {
			values.put(key, value);
			return this;
		}

		public ApnEntry putLong(String key, long value) {
			values.put(key, value);
			return this;
		}

		public ApnEntry putString(String key, String value) {
			values.put(key, value);
			return this;
		}

		public ApnEntry setTypes(String... types) {
			// Joined with the comma that getTypes splits on.
			putString(TYPE, TextUtils.join(",", types));
			return this;
		}

		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			for (Map.Entry<String, Object> entry : this.values.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Integer) {
					values.put(entry.getKey(), (Integer) value);
				} else if (value instanceof Long) {
					values.put(entry.getKey(), (Long) value);
				} else {
					values.put(entry.getKey(), (String) value);
				}
			}
			return values;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			String sep = "Fields:\n";
			// sep holds the previous value, so each value is written before the next key. {a=1,
			// b=2} gives "Fields:\na:\t1\nb:\t2\n".
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				builder.append(sep).append(entry.getKey() + ":\t");
				sep = entry.getValue() + "\n";
			}
			builder.append(sep);
			String[] types = getTypes();
			// Prints "null" when no types are set.
			builder.append("Types:\t").append(types == null ? null : TextUtils.join(", ", types));
			return builder.toString();
		}

	}

}
