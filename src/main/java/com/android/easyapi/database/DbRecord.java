/*
 * Base for a row object that converts itself to and from ContentValues; Table.insert writes the
 * generated id into rowId.
 */
package com.android.easyapi.database;

import android.content.ContentValues;

import java.util.Map;

public abstract class DbRecord<E extends DbRecord.IdColumns> {

    public Long rowId;

    public DbRecord() {
    }

    public DbRecord(ContentValues values) {
        fromValues(values);
    }

    public abstract ContentValues toValues();

    public abstract void fromValues(ContentValues values);

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String, Object> entry : toValues().valueSet()) {
            builder.append(entry.getKey() + "=" + entry.getValue());
            builder.append(",");
        }
        String fields = builder.toString();
        // Each pair gets a trailing comma and the last is cut off, so values a=1 and b=x give
        // Name[a=1,b=x], in the set's iteration order.
        return String.format("%s[%s]", getClass().getSimpleName(), fields.substring(0, fields.length()-1));
    }

    public interface IdColumns {
        public static final String idColumn = "_id";
    }
}
