/*
 * Stores string settings as rows of an ActiveAndroid table keyed by name; typed getters and
 * setters convert values to and from their text form. Writes go through put(String, String), which
 * reads the current value first to choose between insert, update, or no change. An empty value
 * deletes the row instead.
 */
package com.valretro.common.util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import org.apache.commons.lang3.StringUtils;

import app.dialogs.AppInitializer;

@Table(name = "t_keyvalue")
public final class KeyValueUtil extends Model {
    @Column(name = "key", index = true)
    public String key;
    @Column(name = "value")
    public String value;

    public static void clear() {
        // The 1=1 condition matches every row, so the whole table is emptied.
        AppInitializer.executeDelete(new Delete().from(KeyValueUtil.class).where("1=1"));
    }

    public static boolean getBoolean(String key, boolean def) {
        // Any stored text other than a case-insensitive "true" reads as false.
        return Boolean.parseBoolean(getString(key, String.valueOf(def)));
    }

    public static int getInt(String key, int def) {
        // A stored value that is not a valid integer makes parseInt throw NumberFormatException;
        // the default applies only when the key is missing.
        return Integer.parseInt(getString(key, String.valueOf(def)));
    }

    public static long getLong(String key, long def) {
        return Long.parseLong(getString(key, String.valueOf(def)));
    }

    public static String getString(String key, String def) {
        final KeyValueUtil row = AppInitializer.fetchFirst(new Select()
                .from(KeyValueUtil.class)
                .where("key=?", key)
        );

        return row != null ? row.value : def;
    }

    public static void put(String key, int value) {
        put(key, "" + value);
    }

    public static void put(String key, long value) {
        put(key, "" + value);
    }

    public static void put(String key, String value) {
        if (StringUtils.isEmpty(value)) {
            remove(key);
        } else {
            // Null marks an absent key. For example, put("k","5") inserts when there is no row,
            // updates when the row holds "3", and returns without writing when it already holds
            // "5".
            final String old = getString(key, null);
            if (value.equals(old)) return;
            if (old == null) {
                final KeyValueUtil row = new KeyValueUtil();
                row.key = key;
                row.value = value;
                AppInitializer.insert(row);
            } else {
                AppInitializer.executeUpdate(new Update(KeyValueUtil.class)
                        .set("value=?", value)
                        .where("key=?", key)
                );
            }
        }
    }

    public static void put(String key, boolean value) {
        put(key, "" + value);
    }

    public static void remove(String key) {
        AppInitializer.executeDelete(new Delete().from(KeyValueUtil.class).where("key=?", key));
    }
}
