package app.dialogs;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils {

    /**
     * A screen of the large size class or above counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size class bits. LARGE and XLARGE count as tablets; SMALL and
        // NORMAL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
