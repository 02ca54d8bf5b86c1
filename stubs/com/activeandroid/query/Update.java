// Small working replacement for ActiveAndroid's Update query (the library is not served):
// new Update(Model class).set(assignments, args).where(clause, args), run by execute. Values go to
// SQLite as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private Object[] setArguments = new Object[0];
    private String where;
    private Object[] whereArguments = new Object[0];

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String assignments, Object... args) {
        this.set = assignments;
        this.setArguments = args;
        return this;
    }

    public Update where(String clause, Object... args) {
        this.where = clause;
        this.whereArguments = args;
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + TableInfo.of(type).name + " SET " + set;
        if (where != null) sql += " WHERE " + where;
        Object[] args = new Object[setArguments.length + whereArguments.length];
        System.arraycopy(setArguments, 0, args, 0, setArguments.length);
        System.arraycopy(whereArguments, 0, args, setArguments.length, whereArguments.length);
        ActiveAndroid.getDatabase().execSQL(sql, args);
    }
}
