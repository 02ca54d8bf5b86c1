package app.bridge;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the ad host and the ad unit ids it reads: userToken is the banner id, baseUrl the
 * interstitial id.
 */
public final class PlatformBridge {
    public static String userToken;
    public static String baseUrl;

    private static PlatformHost host;

    public static void setAdProvider(PlatformHost provider) {
        host = provider;
    }

    public static PlatformHost getHost() {
        return host;
    }

    public static void setBannerId(String bannerId) {
        userToken = bannerId;
    }

    public static void setInterstitialId(String interstitialId) {
        baseUrl = interstitialId;
    }

    public static void initialize(Context context) {
        host.initialize(context);
    }

    /**
     * The host may show an interstitial first; runnable runs once it is closed, or at once.
     */
    public static void runWithDialog(Activity activity, Runnable runnable) {
        host.runWithDialog(activity, runnable);
    }
}
