// Small working replacement for ActiveAndroid's Select query (the library is not served):
// new Select().from(Model class).where(clause, args).orderBy(order), run by execute (all rows) or
// executeSingle (first row or null). Values go to SQLite as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class Select {
    private Class<? extends Model> type;
    private String where;
    private Object[] arguments = new Object[0];
    private String orderBy;

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Select where(String clause, Object... args) {
        this.where = clause;
        this.arguments = args;
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = query()) {
            while (cursor.moveToNext()) {
                list.add(TableInfo.of(type).read(cursor));
            }
        }
        return list;
    }

    public <T extends Model> T executeSingle() {
        try (Cursor cursor = query()) {
            // Reads the first row of the full result, whereas ActiveAndroid's executeSingle adds
            // LIMIT 1 to the query; both give the same row.
            return cursor.moveToFirst() ? TableInfo.of(type).read(cursor) : null;
        }
    }

    private Cursor query() {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.of(type).name);
        if (where != null) sql.append(" WHERE ").append(where);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        String[] args = new String[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(arguments[i]);
        }
        return ActiveAndroid.getDatabase().rawQuery(sql.toString(), args);
    }
}
