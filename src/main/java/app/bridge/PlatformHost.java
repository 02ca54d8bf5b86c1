package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * The ad host: started once, fills banner containers and runs actions behind an interstitial.
 */
public interface PlatformHost {
    void initialize(Context context);

    void showBanner(Context context, ViewGroup adContainer, int adType);

    /**
     * The host runs runnable once, whether or not an ad is shown.
     */
    void runAfterInterstitial(Activity activity, Runnable runnable);
}
