package app.bridge;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the ad host and the ad unit ids it reads.
 */
public final class PlatformBridge {
    public static String bannerId;
    public static String interstitialId;

    /**
     * This is null until setAdProvider is called. initialize and runAfterInterstitial dereference
     * it, so a host must be set first.
     */
    private static PlatformHost host;

    public static void setAdProvider(PlatformHost provider) {
        host = provider;
    }

    public static PlatformHost getHost() {
        return host;
    }

    public static void setBannerId(String bannerId) {
        PlatformBridge.bannerId = bannerId;
    }

    public static void setInterstitialId(String interstitialId) {
        PlatformBridge.interstitialId = interstitialId;
    }

    /**
     * Call this once, after setAdProvider.
     */
    public static void initialize(Context context) {
        host.initialize(context);
    }

    /**
     * The host may show an interstitial first; runnable runs once it is closed, or at once.
     */
    public static void runAfterInterstitial(Activity activity, Runnable runnable) {
        host.runAfterInterstitial(activity, runnable);
    }
}
