/*
 * Posts a runnable to an activity's UI thread, skipping it when the activity is null.
 */
package app.dialogs;

import android.app.Activity;

public class UiHelper {

    public static void postToUi(Activity activity, Runnable run) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(run);
    }

}
