// Small working replacement for ActiveAndroid's initializer (the library is not served): opens the
// app's SQLite database and creates the table (and indexes) of each model class from its @Table and
// @Column annotations.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private static volatile SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    @SafeVarargs
    public static void initialize(Context context, String databaseName, Class<? extends Model>... models) {
        SQLiteDatabase db = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        for (Class<? extends Model> model : models) {
            TableInfo.of(model).create(db);
        }
        database = db;
    }
}
