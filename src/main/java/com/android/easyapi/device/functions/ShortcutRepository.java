/*
 * Reads and changes shortcut rows, keyed by _id, in the launcher's favorites provider at the uri
 * from LauncherFavorites, and installs telephone and web-link shortcuts by broadcast. add, get,
 * update, delete and getIds go straight to the ContentResolver, and readItems turns each cursor
 * row into a ShortcutValues map. installShortcut takes a snapshot of the ids of the shortcut's
 * type and sends INSTALL_SHORTCUT while a worker thread opens a shortcut picker and queries again.
 * It returns the id that appeared in between, and the caller blocks there for up to five times
 * DELAY_MS.
 */
package com.android.easyapi.device.functions;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.android.easyapi.device.utils.DataCache;
import com.android.easyapi.device.utils.IdentifiableStore;
import com.android.easyapi.utils.LauncherFavorites;
import com.android.easyapi.utils.IconUtils;
import com.android.easyapi.utils.IntentUtils;
import com.android.easyapi.utils.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs launcher shortcuts and reads them from the launcher's provider.
 */

public class ShortcutRepository implements DataCache<Long, ShortcutRepository.ShortcutValues>, IdentifiableStore<Long, ShortcutRepository.ShortcutValues>,
        DeviceFunction {
    /**
     * Pause in milliseconds before and after the worker opens the picker; installShortcut waits at
     * most 5 × 1000 = 5000 ms.
     */
    private static long DELAY_MS = 1000;
    private ContentResolver resolver;
    private Context context;
    /**
     * Provider address read once in the constructor and used by every query, insert, update and
     * delete.
     */
    private Uri uri;

    public ShortcutRepository(Context context){
        this.context=context;
        this.resolver=context.getContentResolver();
        uri  = LauncherFavorites.getConfig(context).uri;
    }

    /**
     * Returns the _id values of matching rows, placed by cursor position so the array keeps the
     * query's row order. A null cursor or no rows gives an empty array. The cursor is closed in
     * finally even when reading fails.
     */
    private Long[] queryIds(String selection, String[] selectionArgs){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection, selectionArgs, null);
            if(cursor == null) return new Long[]{};
            Long[] ids = new Long[cursor.getCount()];
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                ids[cursor.getPosition()] = cursor.getLong(0);
                cursor.moveToNext();
            }
            return ids;
        }finally{
            if(cursor != null) cursor.close();
        }
    }

    /**
     * readItems copies every value before the finally closes the cursor, so the returned rows do
     * not depend on it.
     */
    private ShortcutValues[] queryItems(String[] projection, String selection, String[] selectionArgs){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(uri,projection,selection, selectionArgs, null);
            return readItems(cursor);
        }finally{
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Matches shortcut rows whose intent begins with the type's scheme and a colon, "tel:%" or
     * "http:%". The scheme comes from the enum constant, and rows starting with "https:" are not
     * matched by the web clip lookup.
     */
    private Long[] queryIdsByType(ShortcutBase.ShortcutType type){
        return queryIds(ShortcutValues.ITEM_TYPE + "=? AND " + ShortcutValues.INTENT + " LIKE '" + type.scheme + ":%'",
                new String[]{ShortcutValues.ITEM_TYPE_SHORTCUT + ""});
    }

    /**
     * Maps each row to the icon blob plus string columns. A null or empty cursor gives an empty
     * array, and the caller closes the cursor.
     */
    private ShortcutValues[] readItems(Cursor cursor){
        if(cursor == null) return new ShortcutValues[]{};
        ShortcutValues[] items = new ShortcutValues[cursor.getCount()];
        if(cursor.moveToFirst()) {
            int index = 0;
            do{
                ShortcutValues item = new ShortcutValues();
                for(int i = 0; i < cursor.getColumnCount(); i++){
                    String columnName = cursor.getColumnName(i);
                    if(ShortcutValues.ICON.equals(columnName))
                        item.setIcon(cursor.getBlob(i));
                    else
                        item.put(columnName, cursor.getString(i));
                }
                items[index++] = item;
            }while (cursor.moveToNext());
        }
        return items;
    }

    @Override
    public Long add(ShortcutValues item) {
        // On success, notifies observers of the table and takes the id from the last segment of
        // the returned uri (".../42" gives 42). It writes that id into the item's _ID, so the item
        // now carries its key. A null uri from the provider returns null.
        Uri uri = resolver.insert(this.uri, item.values);
        if(uri!=null){
            resolver.notifyChange(this.uri,null);
            long result = ContentUris.parseId(uri);
            item.put(ShortcutValues._ID,result+"");
            return result;
        }
        return null;
    }

    /**
     * The returned id is whatever installShortcut detects, or null when no new row shows up within
     * the wait.
     */
    public Long addTelephone(String title, String phoneNumber){
        return addTelephoneWithIcon(title, phoneNumber, null);
    }
    public Long addTelephoneWithResIcon(String title, String phoneNumber, int resIcon){
        return addTelephoneWithIcon(title, phoneNumber,IconUtils.resourceToBytes(context,resIcon));
    }
    public Long addTelephoneWithBitmap(String title, String phoneNumber, Bitmap bitmap){
        return addTelephoneWithIcon(title, phoneNumber, IconUtils.bitmapToBytes(bitmap));
    }
    public Long addTelephoneWithDrawable(String title, String phoneNumber, Drawable drawable){
        return addTelephoneWithIcon(title, phoneNumber, IconUtils.drawableToBytes(drawable));
    }
    /**
     * The overridden put adds "tel:", so "+15551234" is stored as
     * "tel:%2B15551234#Intent;action=android.intent.action.CALL;launchFlags=0x4000000;end".
     */
    public Long addTelephoneWithIcon(String title, String phoneNumber, byte[] icon){
        TelephoneShortcut item = new TelephoneShortcut();
        item.put(ShortcutValues.TITLE, title);
        item.setPhoneNumber(phoneNumber);
        item.setIcon(icon);
        return installShortcut(item);
    }

    public Long addWebClip(String title, String url){
        return addWebClipWithIcon(title, url, null);
    }
    public Long addWebClipWithResIcon(String title, String url, int resIcon){
        return addWebClipWithIcon(title, url,IconUtils.resourceToBytes(context,resIcon));
    }
    public Long addWebClipWithBitmap(String title, String url, Bitmap bitmap){
        return addWebClipWithIcon(title, url, IconUtils.bitmapToBytes(bitmap));
    }
    public Long addWebClipWithDrawable(String title, String url, Drawable drawable){
        return addWebClipWithIcon(title, url, IconUtils.drawableToBytes(drawable));
    }
    public Long addWebClipWithIcon(String title, String url, byte[] icon){
        WebClipShortcut item = new WebClipShortcut();
        item.put(ShortcutValues.TITLE, title);
        item.setUrl(url);
        item.setIcon(icon);
        return installShortcut(item);
    }

    @Override
    public boolean delete(Long key) {
        try{
            return resolver.delete(uri,ShortcutValues._ID + "=?",new String[]{key+""}) != 0;
        }finally {
            resolver.notifyChange(uri,null);
        }
    }

    @Override
    public ShortcutValues get(Long key) {
        // A null projection returns every column; the first matching row is returned, or null when
        // the id is not present.
        ShortcutValues[] result = queryItems(null,ShortcutValues._ID + "=?", new String[]{key+""});
        return result == null || result.length == 0 ? null : result[0];
    }

    public Long[] queryTelephoneIds() {
        return queryIdsByType(ShortcutBase.ShortcutType.TELEPHONE);
    }

    @Override
    public Long[] getIds() {
        return queryIds(ShortcutValues.ITEM_TYPE + "=?", new String[]{ShortcutValues.ITEM_TYPE_SHORTCUT + ""});
    }

    public Long[] queryWebClipIds() {
        return queryIdsByType(ShortcutBase.ShortcutType.WEBCLIP);
    }

    /**
     * Holds the column names and constants of the launcher favorites table, and a row kept as one
     * ContentValues map with the icon as bytes and every other field as a string.
     */
    public static class ShortcutValues implements BaseColumns {

        /**
         * The title displayed underneath the shortcut.
         * TEXT
         */
        public static final String TITLE = "title";

        /**
         * The intent URI of the shortcut, or the app's component to launch.
         * TEXT
         */
        public static final String INTENT = "intent";

        /**
         * The type of item, one of the ITEM_TYPE_* values.
         * INTEGER
         */
        public static final String ITEM_TYPE = "itemType";

        /**
         * The type of icon.
         * INTEGER
         */
        public static final String ICON_TYPE = "iconType";

        /**
         * The package of the icon.
         * TEXT
         */
        public static final String ICON_PACKAGE = "iconPackage";

        /**
         * The resource name of the icon.
         * TEXT
         */
        public static final String ICON_RESOURCE = "iconResource";

        /**
         * The icon bitmap.
         * BLOB
         */
        private static final String ICON = "icon";

        /**
         * The screen holding this shortcut.
         * INTEGER
         */
        public static final String SCREEN = "screen";

        /**
         * The X coordinate of the shortcut within the layout.
         * INTEGER
         */
        public static final String CELL_X = "cellX";

        /**
         * The Y coordinate of the shortcut within the layout.
         * INTEGER
         */
        public static final String CELL_Y = "cellY";

        /**
         * The X span of the shortcut.
         * INTEGER
         */
        public static final String SPAN_X = "spanX";

        /**
         * The Y span of the shortcut.
         * INTEGER
         */
        public static final String SPAN_Y = "spanY";

        /**
         * The app widget id.
         * INTEGER
         */
        public static final String APPWIDGET_ID = "appWidgetId";

        /**
         * The URI.
         * TEXT
         */
        public static final String URI = "uri";

        /**
         * The display mode.
         * INTEGER
         */
        public static final String DISPLAY_MODE = "displayMode";

        /**
         * Item type of an application.
         */
        public static final int ITEM_TYPE_APPLICATION = 0;

        /**
         * Item type of a shortcut.
         */
        public static final int ITEM_TYPE_SHORTCUT = 1;

        /**
         * Item type of an app widget.
         */
        static final int ITEM_TYPE_APPWIDGET = 2;

        /**
         * Item type of a folder.
         */
        static final int ITEM_TYPE_FOLDER = 3;

        /**
         * Item type of a view.
         */
        static final int ITEM_TYPE_VIEW = 4;

        /**
         * Full-screen display mode.
         */
        public static final int DISPLAY_MODE_FULLSCREEN = 0;

        /**
         * Single display mode.
         */
        public static final int DISPLAY_MODE_SINGLE = 1;

        /**
         * The container holding the item.
         * INTEGER
         */
        public static final String CONTAINER = "container";

        /**
         * Container value of the desktop.
         */
        public static final int CONTAINER_DESKTOP = -100;

        static final int DEFAULT_REQUEST_CODE = 1001;
        static final int ALT_REQUEST_CODE = 1002;

        static final int MAX_ID_BASE = 1000;

        protected ContentValues values;

        public ShortcutValues() {
            values = new ContentValues();
        }

        /**
         * Keeps the passed map itself, so ShortcutBase(type, item) shares the item's map and a
         * write to either shows in both.
         */
        public ShortcutValues(ContentValues values) {
            this.values = values;
        }
        
        public String getString(String key) {
			return values.getAsString(key);
        }

        public byte[] getIcon(){
            return values.getAsByteArray(ICON);
        }

        /**
         * Throws NumberFormatException when _ID is missing, e.g. on an item whose add returned
         * null.
         */
        public Long getId(){
            return Long.valueOf(getString(_ID));
        }

        public void put(String key, String value) {
            values.put(key,value);
        }

        public void setIcon(byte[] icon){
            values.put(ICON,icon);
        }

        /**
         * A null id stores a null _ID entry rather than removing the key.
         */
        public void setId(Long id){
            put(_ID,id == null ? null : id + "");
        }

        @Override
        public String toString() {
        	@SuppressWarnings("rawtypes")
			Set set = this.values.valueSet();
			
        	StringBuilder sb = new StringBuilder("Fields:\n");
        	for (Iterator<Map.Entry<String, Object>> iterator = set.iterator(); iterator.hasNext();) {
				Map.Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				sb.append("" + key + ":\t").append(value + "\n");
			}
        	
            return sb.toString();
        }
    }

    /**
     * Fixes a ShortcutType, sets ITEM_TYPE to "1" and makes INTENT writes carry the type's scheme.
     */
    private static abstract class ShortcutBase extends ShortcutValues{

        public final ShortcutType type;

        public ShortcutBase(ShortcutType type){
            this(type, new ContentValues());
        }

        public ShortcutBase(ShortcutType type, ContentValues values){
            super(values);
            // type must be set before put, since the override below reads type.scheme.
            this.type = type;
            put(ITEM_TYPE, ITEM_TYPE_SHORTCUT + "");

        }

        public ShortcutBase(ShortcutType type, ShortcutValues item){
            this(type,item.values);
        }

        @Override
        public void put(String key, String value){
            // Adds "scheme:" unless it is already present, e.g. "%2B1555#Intent;…" becomes
            // "tel:%2B1555#Intent;…". A null INTENT value fails on startsWith.
            if(INTENT.equals(key) && !value.startsWith(type.scheme + ":"))
                value = type.scheme + ":" + value;
            super.put(key,value);
        }

        abstract String getTarget();

        public Uri toUri(){
            String uri = getTarget();
            return Uri.parse(uri.startsWith(type.scheme)
                    ? uri : type.scheme + ":" + uri);
        }

        /**
         * The scheme is stored without its colon; queryIdsByType and the prefixing code add it.
         */
        enum ShortcutType{
            TELEPHONE("tel", Intent.ACTION_CALL), WEBCLIP("http", Intent.ACTION_VIEW);

            private String scheme;
            private String action;

            ShortcutType(String scheme, String action){
                this.scheme = scheme;
                this.action = action;
            }
        }
    }

    public static class TelephoneShortcut extends ShortcutBase{

        public TelephoneShortcut(){
            super(ShortcutBase.ShortcutType.TELEPHONE);
        }

        public TelephoneShortcut(ShortcutValues item){
            super(ShortcutBase.ShortcutType.TELEPHONE,item);
        }

        @Override
        String getTarget(){
            return getPhoneNumber();
        }

        public String getPhoneNumber(){
            String target = getString(INTENT);
            if(target != null){
                // Captures everything between "tel:" and the "#" that starts the intent suffix.
                Matcher matcher = Pattern.compile("tel:(.+)#.*").matcher(target);
                if(matcher.matches())
                    return matcher.group(1);
            }
            return null;
        }

        public void setPhoneNumber(String phone){
            // Every plus is stored as %2B, and getPhoneNumber returns it in that form.
            put(INTENT, phone.replace("+","%2B")
                    + "#Intent;action=android.intent.action.CALL;launchFlags=0x4000000;end");
        }
    }

    public static class WebClipShortcut extends ShortcutBase{

        public WebClipShortcut(){
            super(ShortcutBase.ShortcutType.WEBCLIP);
        }

        public WebClipShortcut(ShortcutValues item){
            super(ShortcutBase.ShortcutType.WEBCLIP,item);
        }

        @Override
        String getTarget(){
            return getUrl();
        }

        public String getUrl(){
            String target = getString(INTENT);
            if(target != null){
                // The greedy \S+ keeps everything before the last "#", dropping the suffix written
                // by setUrl; a URL with whitespace gives null.
                Matcher matcher = Pattern.compile("(\\S+)#.*").matcher(target);
                if(matcher.matches())
                    return matcher.group(1);
            }
            return null;
        }

        public void setUrl(String url){
            url = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
            put(INTENT,
                    url  + "#Intent;action=android.intent.action.VIEW;end");
        }
    }

    /**
     * Returns the id of the row the launcher added, found as the difference between the type's ids
     * before and after. The worker sleeps DELAY_MS, starts the shortcut pick activity, sleeps
     * again, queries the ids and notifies the lock, while this thread sends the broadcast and
     * waits. With several new ids, the first in HashSet iteration order is taken. With none, or if
     * the wait ends first, null is returned.
     */
    public Long installShortcut(ShortcutBase shortcut){
        final Object lock = new Object();
        // The snapshot must be taken before the broadcast; otherwise the new row would already be
        // in current and removed from the difference.
        final Long[] current = queryIdsByType(shortcut.type);
        final class Holder {
            Long value = null;
        }
        final Holder result = new Holder();
        // Finds the id of the newly added shortcut by comparing the ids before and after the broadcast
        new Thread() {
            @Override
            public void run() {
                try { Thread.sleep(DELAY_MS); } catch (Exception e) {
                    LogUtils.logError(e);
                }

                Intent pickIntent = IntentUtils.createShortcutPickIntent(true);

                context.startActivity(pickIntent);

                try { Thread.sleep(DELAY_MS); } catch (Exception e) {
                    LogUtils.logError(e);
                }

                // Ids present after the second pause minus those present before leave only rows
                // added in between, whatever added them.
                Set<Long> temp = new HashSet<>();
                Long[] after = queryIdsByType(shortcut.type);
                if(after != null)
                    for (Long id : after)
                        temp.add(id);

                if(current != null)
                    for (Long id : current)
                        temp.remove(id);
                if(!temp.isEmpty())
                    result.value = temp.iterator().next();

                synchronized (lock) {
                    lock.notify();
                }
            }
        }.start();

        byte[] icon = shortcut.getIcon();
        String iconExtraName;
        Parcelable iconExtra;
        Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.getString(ShortcutValues.TITLE));
        // The intent uses the type's action unchanged, so a telephone shortcut launches with
        // ACTION_CALL.
        Intent shortcutIntent = new Intent(shortcut.type.action, shortcut.toUri());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // Without icon bytes, the extra names the system default app icon resource; otherwise it
        // carries the decoded Bitmap.
        if(icon == null){
            iconExtraName = Intent.EXTRA_SHORTCUT_ICON_RESOURCE;
            iconExtra = Intent.ShortcutIconResource.fromContext(context, android.R.drawable.sym_def_app_icon);
        }else{
            iconExtraName = Intent.EXTRA_SHORTCUT_ICON;
            iconExtra = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        }
        addIntent.putExtra(iconExtraName, iconExtra);
        context.sendBroadcast(addIntent);
        try {
            synchronized (lock){
                // The wait is bounded at 5 × DELAY_MS = 5000 ms, while the worker needs about 2 ×
                // DELAY_MS plus two queries before it notifies. An interruption is logged and the
                // current result is returned.
                lock.wait(5 * DELAY_MS);
            }
        } catch (Exception e) {
            LogUtils.logError(e);
        }
        return result.value;
    }

    @Override
    public boolean update(Long key, ShortcutValues value) {
        Uri uri = ContentUris.withAppendedId(this.uri,key);
        return resolver.update(uri,value.values,null,null) > 0;
    }
}
