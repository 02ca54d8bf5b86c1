/*
 * Checks KeyValueUtil's typed store: each getter returns its default for an unset key, put
 * overwrites by key, an empty string deletes the key, and clear removes every row. Row counts are
 * read straight from the table with an ActiveAndroid Select through AppInitializer.queryList.
 */
package com.valretro.common.util;

import static org.junit.Assert.*;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialogs.AppInitializer;

@RunWith(RobolectricTestRunner.class)
public class KeyValueUtilTest {

    @Test
    public void typedValuesComeBackAndAKeyKeepsOneRow() {
        // Nothing is stored yet, so each getter returns the default passed in.
        assertEquals("def", KeyValueUtil.getString("s", "def"));
        assertEquals(7, KeyValueUtil.getInt("i", 7));
        assertEquals(8L, KeyValueUtil.getLong("l", 8L));
        assertTrue(KeyValueUtil.getBoolean("b", true));

        KeyValueUtil.put("s", "one");
        // A second put on the same key replaces the value; the count below confirms s still has
        // one row.
        KeyValueUtil.put("s", "two");
        KeyValueUtil.put("i", -42);
        // 1L << 40 does not fit in an int, so the long round trip is tested beyond int range.
        KeyValueUtil.put("l", 1L << 40);
        KeyValueUtil.put("b", false);

        assertEquals("two", KeyValueUtil.getString("s", null));
        assertEquals(-42, KeyValueUtil.getInt("i", 7));
        assertEquals(1L << 40, KeyValueUtil.getLong("l", 8L));
        assertFalse(KeyValueUtil.getBoolean("b", true));
        assertEquals(1, AppInitializer.queryList(new Select().from(KeyValueUtil.class).where("key=?", "s")).size());
    }

    @Test
    public void emptyValueRemovesTheKeyAndClearRemovesAll() {
        KeyValueUtil.put("s", "one");
        KeyValueUtil.put("i", 3);
        // The empty string removes s, so its getter falls back to the default, while i keeps its
        // value.
        KeyValueUtil.put("s", "");
        assertEquals("def", KeyValueUtil.getString("s", "def"));
        assertEquals(3, KeyValueUtil.getInt("i", 7));

        // After clear, the int getter returns its default and no rows are left in the table.
        KeyValueUtil.clear();
        assertEquals(7, KeyValueUtil.getInt("i", 7));
        assertTrue(AppInitializer.queryList(new Select().from(KeyValueUtil.class)).isEmpty());
    }
}
