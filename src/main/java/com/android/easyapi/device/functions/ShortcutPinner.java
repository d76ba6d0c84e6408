/*
 * Builds telephone and web-link shortcuts from a title, a target and optional icon bytes, and
 * hands them to the launcher. Each add method converts its icon with IconUtils, fills a
 * LegacyTelephoneShortcut or LegacyWebClipShortcut, whose put adds the URI scheme to the intent
 * string, and then calls pinShortcut. pinShortcut sends the INSTALL_SHORTCUT broadcast on every
 * API level. On API 26 and above it also records the shortcut in PinnedShortcutStore and
 * broadcasts "shortcuts_ready", and on API 25 and above it registers a dynamic ShortcutManager
 * shortcut. pinApp sends the same broadcast for a package's launcher activity.
 */
package com.android.easyapi.device.functions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.view.Gravity;

import com.android.easyapi.database.PinnedShortcutStore;
import com.android.easyapi.database.ShortcutItem;
import com.android.easyapi.utils.IconUtils;
import com.android.easyapi.utils.LogUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pins shortcuts to the launcher.
 */
public class ShortcutPinner implements DeviceFunction {
    public static final String TAG = "u";
    public static final int CENTER_GRAVITY = Gravity.CENTER;
    private final String SHORTCUT_EXTRA_KEY = "PinShortcutExtra";
    private final int SCHEMA_VERSION = 1;
    private ContentResolver resolver;
    private Context context;

    public ShortcutPinner(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Copies every cursor row into a LegacyShortcutRow, reading the icon column as a blob and
     * every other column as a string. A null cursor gives an empty array. An empty cursor also
     * gives one, because the array is sized by getCount and moveToFirst then fails. The cursor is
     * left open, so the caller must close it.
     */
    private LegacyShortcutRow[] readShortcuts(Cursor cursor) {
        if (cursor == null) return new LegacyShortcutRow[]{};
        LegacyShortcutRow[] items = new LegacyShortcutRow[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int index = 0;
            do {
                LegacyShortcutRow item = new LegacyShortcutRow();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    // ICON is private to the nested class but reachable here because both sit in
                    // the same top-level class, and the blob read keeps the icon's raw bytes.
                    if (LegacyShortcutRow.ICON.equals(columnName))
                        item.setIcon(cursor.getBlob(i));
                    else
                        item.put(columnName, cursor.getString(i));
                }
                items[index++] = item;
            } while (cursor.moveToNext());
        }
        return items;
    }

    /**
     * Passes a null icon, which pinShortcut replaces with the system default app icon.
     */
    public void addTelephone(String title, String phoneNumber) {
        addTelephoneWithIcon(title, phoneNumber, null);
    }

    /**
     * Each overload only converts its icon to bytes, so every telephone shortcut goes through
     * addTelephoneWithIcon and one pin path.
     */
    public void addTelephoneWithResIcon(String title, String phoneNumber, int resIcon) {
        addTelephoneWithIcon(title, phoneNumber, IconUtils.resourceToBytes(context, resIcon));
    }

    public void addTelephoneWithBitmap(String title, String phoneNumber, Bitmap bitmap) {
        addTelephoneWithIcon(title, phoneNumber, IconUtils.bitmapToBytes(bitmap));
    }

    public void addTelephoneWithDrawable(String title, String phoneNumber, Drawable drawable) {
        addTelephoneWithIcon(title, phoneNumber, IconUtils.drawableToBytes(drawable));
    }

    /**
     * setPhoneNumber writes through the overridden put, which adds "tel:". For example,
     * "+15551234" is stored as
     * "tel:%2B15551234#Intent;action=android.intent.action.CALL;launchFlags=0x4000000;end".
     */
    public void addTelephoneWithIcon(String title, String phoneNumber, byte[] icon) {
        LegacyTelephoneShortcut item = new LegacyTelephoneShortcut();
        item.put(LegacyShortcutRow.TITLE, title);
        item.setPhoneNumber(phoneNumber);
        item.setIcon(icon);
        pinShortcut(item);
    }

    /**
     * Passes a null icon, which pinShortcut replaces with the system default app icon.
     */
    public void addWebClip(String title, String url) {
        addWebClipWithIcon(title, url, null);
    }

    public void addWebClipWithResIcon(String title, String url, int resIcon) {
        addWebClipWithIcon(title, url, IconUtils.resourceToBytes(context, resIcon));
    }

    public void addWebClipWithBitmap(String title, String url, Bitmap bitmap) {
        addWebClipWithIcon(title, url, IconUtils.bitmapToBytes(bitmap));
    }

    public void addWebClipWithDrawable(String title, String url, Drawable drawable) {
        addWebClipWithIcon(title, url, IconUtils.drawableToBytes(drawable));
    }

    public void addWebClipWithIcon(String title, String url, byte[] icon) {
        LegacyWebClipShortcut item = new LegacyWebClipShortcut();
        item.put(LegacyShortcutRow.TITLE, title);
        item.setUrl(url);
        item.setIcon(icon);
        pinShortcut(item);
    }

    /**
     * Searches all CATEGORY_LAUNCHER activities for the first one in the package and broadcasts
     * INSTALL_SHORTCUT with an explicit intent to it, the app label and the icon as a bitmap. If
     * the package has no launcher activity, nothing is sent. An unknown package makes
     * getApplicationInfo throw NameNotFoundException, which, like any other exception here, is
     * only logged.
     */
    public void pinApp(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();

            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
            // Concatenation turns the CharSequence label into a String for the name extra.
            String appName = "" + pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
            Bitmap appIcon = IconUtils.drawableToBitmap(pm.getApplicationIcon(packageName));

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).activityInfo.packageName.equals(packageName)) {
                    ActivityInfo activityInfo = list.get(i).activityInfo;
                    Intent launchIntent = new Intent();
                    launchIntent.setClassName(activityInfo.packageName, activityInfo.name);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Intent addIntent = new Intent();
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, appIcon);
                    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    context.sendBroadcast(addIntent);
                    // Stops after the first match, so a package with several launcher activities
                    // still gets a single shortcut.
                    break;
                }
            }
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    /**
     * Runs up to three independent steps on one shortcut, chosen by SDK_INT: the store record on
     * API 26 and above, the INSTALL_SHORTCUT broadcast always, and a dynamic shortcut on API 25
     * and above. The store and dynamic steps always turn ACTION_CALL into ACTION_DIAL, while the
     * broadcast does so only from API 23. On API 26 a call shortcut therefore goes through all
     * three steps.
     */
    public void pinShortcut(LegacyShortcutBase shortcut) {
        int sdk = Build.VERSION.SDK_INT;
        /* ACTION_CALL shortcuts are stored and pinned with ACTION_DIAL instead */
        if (sdk >= Build.VERSION_CODES.O) {
            // The store always records ACTION_DIAL for telephone shortcuts.
            String intentAction = shortcut.type.action;
            if (intentAction.equals(Intent.ACTION_CALL)) {
                intentAction = Intent.ACTION_DIAL;
            }

            String title = shortcut.getString(LegacyShortcutRow.TITLE);

            // The store's intent field carries the bare target. For telephone shortcuts this is
            // the number between "tel:" and "#", still with %2B for a plus; for web clips it is
            // the URL before "#"; for any other subclass it is null.
            String phoneNumber;
            if (shortcut instanceof LegacyTelephoneShortcut) {
                phoneNumber = ((LegacyTelephoneShortcut) shortcut).getPhoneNumber();
            } else {
                phoneNumber = null;
            }

            if (shortcut instanceof LegacyWebClipShortcut) {
                phoneNumber = ((LegacyWebClipShortcut) shortcut).getUrl();
            }

            // getIcon gives null when no icon was set, and that null is stored as is.
            byte[] icon = shortcut.getIcon();

            PinnedShortcutStore store = PinnedShortcutStore.getInstance(context);

            ShortcutItem item = new ShortcutItem();
            item.action = intentAction;
            item.title = title;
            item.intent = phoneNumber;
            item.icon = icon;
            // The store is closed right after this single insert on every call.
            store.addShortcut(item);

            store.close();

            /* broadcast that the shortcuts are ready */
            LogUtils.logDebug("DemoLauncher", "broadcasting shortcuts_ready", context);
            // Receivers listening for the plain "shortcuts_ready" action learn that the store has
            // a new entry; the intent carries no extras.
            Intent in = new Intent("shortcuts_ready");
            context.sendBroadcast(in);
            LogUtils.logDebug("DemoLauncher", "done broadcasting shortcuts_ready", context);

        }
        String iconExtraName;
        Parcelable iconExtra;
        // This legacy broadcast is built on every API level, including those that also took the
        // steps above.
        byte[] icon = shortcut.getIcon();
        Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.getString(LegacyShortcutRow.TITLE));

        /* from API 23 on, call shortcuts use ACTION_DIAL */
        String action = shortcut.type.action;
        // Below API 23 the broadcast intent keeps ACTION_CALL.
        if (sdk >= Build.VERSION_CODES.M
                && action.equals(Intent.ACTION_CALL)) {
            action = Intent.ACTION_DIAL;
        }
        Intent shortcutIntent = new Intent(action, shortcut.toUri());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // Without icon bytes, the extra points to the system default app icon resource; with
        // bytes, it carries the decoded Bitmap under EXTRA_SHORTCUT_ICON.
        if (icon == null) {
            iconExtra = Intent.ShortcutIconResource.fromContext(context, android.R.drawable.sym_def_app_icon);
            iconExtraName = Intent.EXTRA_SHORTCUT_ICON_RESOURCE;
        } else {
            iconExtra = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            iconExtraName = Intent.EXTRA_SHORTCUT_ICON;
        }
        addIntent.putExtra(iconExtraName, iconExtra);
        context.sendBroadcast(addIntent);

        // The check is strictly above N, so the dynamic shortcut is added from API 25, the level
        // that introduced ShortcutManager.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            Icon androidIcon;
            byte[] ic = shortcut.getIcon();
            if (ic == null) {
                androidIcon = Icon.createWithResource(context, android.R.drawable.sym_def_app_icon);
            } else {
                Bitmap bmp = BitmapFactory.decodeByteArray(ic, 0, ic.length);
                androidIcon = Icon.createWithBitmap(bmp);
            }

            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            String pinAction = shortcut.type.action;
            if (pinAction.equals(Intent.ACTION_CALL)) {
                pinAction = Intent.ACTION_DIAL;
            }
            // The dynamic shortcut's intent uses ACTION_DIAL for calls on every level that reaches
            // this step.
            Intent pinIntent = new Intent(pinAction, shortcut.toUri());
            // The shortcut id is the title with spaces turned into dashes, so "My Page" and
            // "My-Page" both produce the id "My-Page"; both labels use the untouched title.
            ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo.Builder(context, shortcut.getString(LegacyShortcutRow.TITLE).replace(' ', '-'))
                            .setShortLabel(shortcut.getString(LegacyShortcutRow.TITLE))
                            .setLongLabel(shortcut.getString(LegacyShortcutRow.TITLE))
                            .setIcon(androidIcon)
                            .setIntent(pinIntent)
                            .build();
            // Only IllegalArgumentException is caught and logged; other exceptions from
            // ShortcutManager propagate to the caller.
            try {
                shortcutManager.addDynamicShortcuts(Arrays.asList(pinShortcutInfo));
            } catch (IllegalArgumentException e) {
                LogUtils.logError(e);
            }
        }
    }

    /**
     * Holds the column names and constants of a launcher favorites table, plus a row whose fields
     * all live in one ContentValues map. The icon is kept as bytes and everything else as strings,
     * since put only takes String values.
     */
    public static class LegacyShortcutRow implements BaseColumns {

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

        /**
         * Shared with subclasses. The ContentValues constructor keeps the passed map itself, so
         * rows built from the same map see each other's writes.
         */
        protected ContentValues values;

        public LegacyShortcutRow() {
            values = new ContentValues();
        }

        public LegacyShortcutRow(ContentValues values) {
            this.values = values;
        }

        public String getString(String key) {
            return values.getAsString(key);
        }

        public byte[] getIcon() {
            return values.getAsByteArray(ICON);
        }

        /**
         * Long.valueOf throws NumberFormatException when _ID is absent or not a number.
         */
        public Long getId() {
            return Long.valueOf(getString(_ID));
        }

        public void put(String key, String value) {
            values.put(key, value);
        }

        public void setIcon(byte[] icon) {
            values.put(ICON, icon);
        }

        /**
         * A null id stores a null _ID entry rather than removing the key.
         */
        public void setId(Long id) {
            put(_ID, id == null ? null : id + "");
        }

        @Override
        public String toString() {
            @SuppressWarnings("rawtypes")
            Set set = this.values.valueSet();

            StringBuilder sb = new StringBuilder("Fields:\n");
            for (Iterator<Map.Entry<String, Object>> iterator = set.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                sb.append("" + key + ":\t").append(value + "\n");
            }

            return sb.toString();
        }
    }

    /**
     * Fixes the shortcut type for a row, marks the row's ITEM_TYPE as ITEM_TYPE_SHORTCUT ("1") and
     * routes every INTENT write through withScheme.
     */
    public static abstract class LegacyShortcutBase extends LegacyShortcutRow {

        public final LegacyShortcutType type;

        public LegacyShortcutBase(LegacyShortcutType type) {
            this(type, new ContentValues());
        }

        public LegacyShortcutBase(LegacyShortcutType type, ContentValues values) {
            super(values);
            // type is assigned before put because put is overridden here and withScheme reads
            // type.schemes. The ITEM_TYPE write itself is left unchanged, since only INTENT is
            // prefixed.
            this.type = type;
            put(ITEM_TYPE, ITEM_TYPE_SHORTCUT + "");

        }

        /**
         * Wraps item's own map, so the ITEM_TYPE write and any later put also change item. An
         * existing INTENT value is not prefixed, because the constructor does not pass it through
         * put.
         */
        public LegacyShortcutBase(LegacyShortcutType type, LegacyShortcutRow item) {
            this(type, item.values);
        }

        // Prefixes the first scheme of the type unless the value already starts with one of its schemes
        private String withScheme(String arg) {
            for (String scheme : type.schemes) {
                if (arg.startsWith(scheme)) return arg;
            }
            return type.schemes[0] + arg;
        }

        @Override
        public void put(String key, String value) {
            // The stored intent string gets its scheme here, so setters such as setPhoneNumber
            // pass the value without one.
            super.put(key, INTENT.equals(key) ? withScheme(value) : value);
        }

        abstract String getTarget();

        public Uri toUri() {
            return Uri.parse(withScheme(getTarget()));
        }

        /**
         * Each type pairs its launch action with the schemes it accepts; the first scheme is the
         * one added when none is present.
         */
        enum LegacyShortcutType {
            TELEPHONE(Intent.ACTION_CALL, "tel:"),
            WEBCLIP(Intent.ACTION_VIEW, "http://", "https://");

            private String action;
            private String[] schemes;

            LegacyShortcutType(String action, String... schemes) {
                this.action = action;
                this.schemes = schemes;
            }
        }
    }

    public static class LegacyTelephoneShortcut extends LegacyShortcutBase {

        public LegacyTelephoneShortcut() {
            super(LegacyShortcutBase.LegacyShortcutType.TELEPHONE);
        }

        public LegacyTelephoneShortcut(LegacyShortcutRow item) {
            super(LegacyShortcutBase.LegacyShortcutType.TELEPHONE, item);
        }

        @Override
        String getTarget() {
            return getPhoneNumber();
        }

        /**
         * The pattern needs "tel:" at the start and a "#" later; any other value, or a missing
         * INTENT, returns null. The number comes back as stored, with %2B for a plus.
         */
        public String getPhoneNumber() {
            String target = getString(INTENT);
            if (target != null) {
                Matcher matcher = Pattern.compile("tel:(.+)#.*").matcher(target);
                if (matcher.matches())
                    return matcher.group(1);
            }
            return null;
        }

        public void setPhoneNumber(String phone) {
            // Every plus sign is stored as %2B, and getPhoneNumber and toUri keep that encoded
            // form.
            put(INTENT, phone.replace("+", "%2B") + "#Intent;action=android.intent.action.CALL;launchFlags=0x4000000;end");
        }
    }

    public static class LegacyWebClipShortcut extends LegacyShortcutBase {

        public LegacyWebClipShortcut() {
            super(LegacyShortcutBase.LegacyShortcutType.WEBCLIP);
        }

        public LegacyWebClipShortcut(LegacyShortcutRow item) {
            super(LegacyShortcutBase.LegacyShortcutType.WEBCLIP, item);
        }

        @Override
        String getTarget() {
            return getUrl();
        }

        /**
         * The greedy \S+ takes everything before the last "#", so the suffix written by setUrl is
         * dropped. A URL containing whitespace does not match and yields null.
         */
        public String getUrl() {
            String target = getString(INTENT);
            if (target != null) {
                Matcher matcher = Pattern.compile("(\\S+)#.*").matcher(target);
                if (matcher.matches())
                    return matcher.group(1);
            }
            return null;
        }

        public void setUrl(String url) {
            put(INTENT,
                    url + "#Intent;action=android.intent.action.VIEW;end");
        }
    }
}
