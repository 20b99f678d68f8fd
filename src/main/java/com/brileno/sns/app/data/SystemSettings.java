/*
 * Reads and writes named settings as string values in the settings table through the shared
 * ContentProvider. Booleans are stored as "1" or "0", and the typed getters parse the stored
 * string, falling back to a default when it is missing or not a number. putSetting writes only
 * when the value really changes: it tries an update first and inserts a new row when no row was
 * updated. Writing does not broadcast anything; a caller that wants listeners told must call
 * notifySettingsChanged itself. getMessageContent splits a comma-separated setting and returns at
 * most five entries.
 */
package com.brileno.sns.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.brileno.sns.app.utils.Utils;

public class SystemSettings {
    public static final String ACTION_SETTINGS_CHANGED = "com.brileno.sns.app.SETTINGS_CHANGED";

    public static final String SETTING_SYNC_FOREGROUND_INTERVAL = "foreground_interval";
    public static final String SETTING_SYNC_BACKGROUND_INTERVAL = "background_interval";
    public static final String SETTING_SYSTEM_NOTIFY_NEW_MSG = "nitify_new_message";
    public static final String SETTING_SYSTEM_NOTIFY_NEW_FRIEND = "nitify_new_friend";
    public static final String SETTING_SYSTEM_RING = "ring";
    public static final String SETTING_SYSTEM_VIBRATE = "vibrate";
    public static final String SETTING_SYSTEM_MESSAGE_CONTENT = "content";
    public static final String SETTING_SYSTEM_ACTIVEUSER = "activeuser";
    public static final String SETTING_ORIENTATION_USERLIST = "orientation_userlist";
    public static final String SETTING_TIP_SETTINGS = "tip_settings";
    public static final String SETTING_TIP_USERINFO = "tip_userinfo";

    public static String getSetting(String name) {
        Cursor c = null;
        try {
            c = ContentProvider.getInstance().query("settings", new String[] {
                "setting_value"
            }, "setting_name=?", new String[] {
                name
            }, null);
            // Only the first matching row is read; a null cursor or no row gives null, which the
            // typed getters turn into their default.
            return c == null || !c.moveToNext() ? null : c.getString(0);
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static void notifySettingsChanged(Context context) {
        context.sendBroadcast(new Intent(ACTION_SETTINGS_CHANGED));
    }
    
    public static boolean putSetting(String name, Object value) {
        // true becomes "1" and false "0"; other objects use String.valueOf; a null value stays
        // null. For example, putSetting("ring", true) stores "1".
        String newValue = value == null ? null : String.valueOf(value instanceof Boolean ? ((Boolean) value) ? 1 : 0
                : value);
        // Comparing with the stored value first avoids a write when nothing would change; in that
        // case the method returns false.
        boolean changed = !Utils.isEqual(getSetting(name), newValue);

        if (changed) {
            ContentValues values = new ContentValues();
            values.put("setting_value", newValue);
            changed = ContentProvider.getInstance().update("settings", values,
                    "setting_name=?", new String[] {
                        name
                    }) != 0;

            // No row was updated, so the name has no row yet and a new one is inserted with both
            // name and value; -1 from insert is treated as failure.
            if (!changed) {
                values.put("setting_name", name);
                changed = ContentProvider.getInstance().insert("settings", values) != -1;
            }
        }

        return changed;
    }

    public static int getIntSetting(String name, int defaultValue) {
        String value = getSetting(name);
        try {
            // A stored value that is not an int, such as "abc", returns the default instead of
            // throwing.
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static long getLongSetting(String name, long defaultValue) {
        String value = getSetting(name);
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static boolean getBooleanSetting(String name, boolean defaultValue) {
        // The default goes through as 1 or 0, so only a stored 1 reads as true. For example, "0"
        // or "2" gives false, while a missing or unparseable value gives the default.
        return getIntSetting(name, defaultValue ? 1 : 0) == 1;
    }
    
    public static String[] getMessageContent()
    {
        String msgContent = getSetting(SETTING_SYSTEM_MESSAGE_CONTENT);
        if (msgContent != null) {
            // Entries are split on commas; for example, "a,b,c" gives three entries, all of which
            // are returned by the next branch.
            String[] contents = msgContent.split(",");
            if (contents.length <= 5) {
                return contents;
            }
            else {
                // pick 5 random entries
                String[] results = new String[5];
                // Utils.random supplies 5 indexes from 0 to contents.length - 1, so only 5 of the
                // entries are returned.
                Integer[] indexes = Utils.random(0, contents.length - 1, 5);
                for (int i=0; i<5; i++) {
                    results[i] = contents[indexes[i]];
                }
                return results;
            }
        }
        else {
            // Null means the content setting has never been stored.
            return null;
        }
    }
}
