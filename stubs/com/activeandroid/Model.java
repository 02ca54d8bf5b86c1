// Small working replacement for ActiveAndroid's Model (the library is not served): the base of
// the app's table classes; each row has an "id" column, set when the model is inserted or read.
package com.activeandroid;

public abstract class Model {
    Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Inserts this model as a new row and returns the row id it got.
     */
    public final long insert() {
        TableInfo table = TableInfo.of(getClass());
        id = ActiveAndroid.getDatabase().insertOrThrow(table.name, null, table.toValues(this));
        return id;
    }
}
