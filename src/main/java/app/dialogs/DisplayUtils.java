package app.dialogs;

import android.content.Context;

public class DisplayUtils {

    /**
     * Converts density-independent pixels to pixels for the context's screen, rounded.
     */
    public static int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 10dp at density 1.5 gives 15, and 3dp at 1.5 gives 5.
        return (int) (dp * density + 0.5f);
    }
}
