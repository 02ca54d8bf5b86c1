package app.main;

import com.valretro.common.activity.NightModeType;
import com.valretro.common.util.KeyValueUtil;

/**
 * The app's own settings, kept in KeyValueUtil.
 */
public final class AppPrefs {
    private static final String KEY_SIGNED_IN = "SignedIn";
    private static final String KEY_NIGHT_MODE = "NightMode";

    public static boolean isSignedIn() {
        return KeyValueUtil.getBoolean(KEY_SIGNED_IN, false);
    }

    public static void setSignedIn(boolean signedIn) {
        KeyValueUtil.put(KEY_SIGNED_IN, signedIn);
    }

    /**
     * Auto until a mode has been saved.
     */
    public static NightModeType getNightMode() {
        // The stored text must be the exact name of a NightModeType constant, or valueOf throws
        // IllegalArgumentException.
        return NightModeType.valueOf(KeyValueUtil.getString(KEY_NIGHT_MODE, NightModeType.Auto.name()));
    }

    public static void setNightMode(NightModeType type) {
        // Modes are stored by name, so renaming a constant loses saved values.
        KeyValueUtil.put(KEY_NIGHT_MODE, type.name());
    }
}
