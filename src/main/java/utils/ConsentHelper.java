package utils;

import android.app.Activity;

import com.valretro.common.util.KeyValueUtil;

import java.util.function.Consumer;

import app.dialogs.DialogUtils;

/**
 * Asks once for consent to personalised ads; the answer is kept and given back on later calls.
 */
public final class ConsentHelper {
    private static final String KEY_CONSENT = "AdConsent";

    public static void showConsent(Activity activity, Consumer<Boolean> callback) {
        // Stored as a string; an absent key means the user was never asked.
        String answer = KeyValueUtil.getString(KEY_CONSENT, null);
        if (answer != null) {
            // Boolean.parseBoolean gives false for anything but "true".
            callback.accept(Boolean.parseBoolean(answer));
            return;
        }
        DialogUtils.showConfirmDialog(activity,
                "This app shows ads. Do you agree that your data is used to show ads that suit you?",
                agreed -> {
                    // Saved before the callback, so later calls skip the dialog.
                    KeyValueUtil.put(KEY_CONSENT, agreed);
                    callback.accept(agreed);
                });
    }
}
