// Small working replacement for ActiveAndroid's Delete query (the library is not served):
// new Delete().from(Model class).where(clause, args), run by execute. Values go to SQLite as
// parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Delete {
    private Class<? extends Model> type;
    private String where;
    private Object[] arguments = new Object[0];

    public Delete from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Delete where(String clause, Object... args) {
        this.where = clause;
        this.arguments = args;
        return this;
    }

    public void execute() {
        String sql = "DELETE FROM " + TableInfo.of(type).name;
        if (where != null) sql += " WHERE " + where;
        ActiveAndroid.getDatabase().execSQL(sql, arguments);
    }
}
