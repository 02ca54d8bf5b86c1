// Part of the small working replacement for ActiveAndroid (the library is not served): maps a
// Model class to its table through the @Table and @Column annotations (used by the query classes).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    private static final Map<Class<? extends Model>, TableInfo> TABLES = new ConcurrentHashMap<>();

    public final String name;
    private final Class<? extends Model> type;
    /**
     * Column name to field.
     */
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        this.name = type.getAnnotation(Table.class).name();
        for (Field field : type.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                field.setAccessible(true);
                columns.put(column.name(), field);
            }
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        return TABLES.computeIfAbsent(type, TableInfo::new);
    }

    void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name))
                .append(" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            sql.append(", ").append(quote(e.getKey())).append(' ').append(sqlType(e.getValue().getType()));
        }
        db.execSQL(sql.append(')').toString());
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            if (e.getValue().getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + name + "_" + e.getKey())
                        + " ON " + quote(name) + " (" + quote(e.getKey()) + ")");
            }
        }
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                Object value = e.getValue().get(model);
                if (value == null) {
                    values.putNull(e.getKey());
                } else if (value instanceof String) {
                    values.put(e.getKey(), (String) value);
                } else if (value instanceof Integer) {
                    values.put(e.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    values.put(e.getKey(), (Long) value);
                } else if (value instanceof Boolean) {
                    values.put(e.getKey(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Double) {
                    values.put(e.getKey(), (Double) value);
                } else {
                    throw new IllegalArgumentException("unsupported column type: " + value.getClass());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T read(Cursor cursor) {
        try {
            Model model = type.getDeclaredConstructor().newInstance();
            // The key column is named id here; ActiveAndroid names it Id by default and lets
            // @Table choose another name, which this stub's @Table cannot.
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                int index = cursor.getColumnIndexOrThrow(e.getKey());
                Field field = e.getValue();
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    // A null column leaves the field as the constructor set it.
                    continue;
                }
                if (t == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (t == double.class || t == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else {
                    throw new IllegalArgumentException("unsupported column type: " + t);
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only String, double, int, long and boolean fields (boxed or not) get a column type, and any
     * other type throws. ActiveAndroid also maps types such as float, short, byte[] and references
     * to other models.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == double.class || t == Double.class) return "REAL";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) return "INTEGER";
        throw new IllegalArgumentException("unsupported column type: " + t);
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }
}
