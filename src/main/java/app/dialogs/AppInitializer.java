package app.dialogs;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.core.Plan;

import java.util.List;

/**
 * The app's database: opened with the tables of its models at app start, then every query goes
 * through these calls.
 */
public final class AppInitializer {

    /**
     * Changing this name opens a different, empty database file, and rows in the old file are no
     * longer read.
     */
    private static final String DATABASE_NAME = "app.db";

    /**
     * Called once from the application's onCreate, before any other call here.
     */
    public static void init(Context context) {
        // Only Plan and KeyValueUtil are registered as models here. Queries on any other model
        // class need that class added to this list.
        ActiveAndroid.initialize(context, DATABASE_NAME, Plan.class, KeyValueUtil.class);
    }

    public static void executeUpdate(Update update) {
        update.execute();
    }

    public static void executeDelete(Delete delete) {
        delete.execute();
    }

    /**
     * Returns null when no row matches.
     */
    public static <T extends Model> T fetchFirst(Select select) {
        return select.executeSingle();
    }

    public static <T extends Model> List<T> queryList(Select select) {
        return select.execute();
    }

    /**
     * Returns the new row's id.
     */
    public static long insert(Model model) {
        return model.insert();
    }
}
