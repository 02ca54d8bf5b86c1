package util;

import android.Manifest;

import java.util.function.Consumer;

import app.base.BaseActivity;
import app.dialogs.DialogUtils;

/**
 * Asks the user before a page gets a device permission.
 */
public class PermissionHelper {

    /**
     * Asks whether the page may use the location, then asks the system for the location
     * permission. The callback gets true only when both were granted.
     */
    public static void showGeolocationPrompt(BaseActivity<?> activity, Consumer<Boolean> callback) {
        DialogUtils.showConfirmDialog(activity, "This page wants to use your location. Allow it?", allow -> {
            // A refusal in the app's dialog ends here, and the system is never asked.
            if (!allow) {
                callback.accept(false);
                return;
            }
            // Fine and coarse location are both requested, and the callback is passed on
            // unchanged.
            activity.requestPermissionsThen(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, callback);
        });
    }
}
