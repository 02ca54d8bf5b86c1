/*
 * Implements PlatformHost on top of the Google Mobile Ads SDK. initialize stores the application
 * context, starts the SDK and asks InterstitialAdManager to preload an interstitial. showBanner
 * builds a banner sized by an integer type and shows its container only after the banner loads.
 * runAfterInterstitial shows a held interstitial before running a caller's action, which waits in
 * a static slot until the ad's dismiss or show-failure callback calls runPendingCallback.
 * initialize must run before any interstitial load, because the loader reads appContext.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.bridge.PlatformBridge;
import app.bridge.PlatformHost;

import org.apache.commons.lang3.StringUtils;

public class BannerAdManager implements PlatformHost {

    private static final String TAG = "b";

    /**
     * Shared with InterstitialAdManager, which passes it to InterstitialAd.load; it is null until
     * initialize runs.
     */
    protected static Context appContext;

    /**
     * Holds one action at a time; a second runAfterInterstitial call replaces an action that is
     * still waiting.
     */
    private static Runnable pendingCallback;


    static String getTag() {
        return TAG;
    }


    private static void showGroup(ViewGroup adContainer) {
        adContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Runs the waiting action and then clears it, so a second call does nothing until a new action
     * is queued.
     */
    public static void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }


    @Override
    public void runAfterInterstitial(Activity activity, Runnable runnable) {
        // With no interstitial held, the action runs at once; a held ad is shown and the action
        // runs when it closes. Taking a held ad also starts loading the next one.
        pendingCallback = runnable;
        InterstitialAd interstitialAd = InterstitialAdManager.takeInterstitialAd();
        if (interstitialAd == null) {
            runnable.run();
        } else {
            interstitialAd.show(activity);
        }
    }

    @Override
    public void showBanner(Context context, ViewGroup adContainer, int adType) {

        // Hidden first so an empty container is not shown; showGroup makes it visible from the
        // banner's onAdLoaded callback.
        adContainer.setVisibility(View.GONE);

        AdSize adSize;
        // Type 1 and any unknown type map to BANNER, and 2 maps to MEDIUM_RECTANGLE; for example,
        // adType 5 gives a standard banner.
        if (adType == 1) {
            adSize = AdSize.BANNER;
        } else if (adType == 2) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        } else {
            adSize = AdSize.BANNER;
        }

        // Null when PlatformBridge.bannerId is empty, which leaves the container hidden.
        View bannerView = InterstitialAdManager.createBannerView(context, adSize, () -> showGroup(adContainer));

        if (bannerView == null) {
            adContainer.setVisibility(View.GONE);
        } else {

            // A standard banner wraps its content, while a medium rectangle spans the container's
            // width.
            if (adSize == AdSize.BANNER) {
                adContainer.addView(bannerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (adSize == AdSize.MEDIUM_RECTANGLE) {
                adContainer.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }


    @Override
    public void initialize(Context context) {

        // Stored before the SDK starts, so loadInterstitialAd, reached from the completion
        // listener below, has a context to load with.
        appContext = context;

        // The SDK starts if either value is set; interstitials load only when interstitialId is set.
        if (StringUtils.isNotEmpty(PlatformBridge.bannerId) || StringUtils.isNotEmpty(PlatformBridge.interstitialId)) {

            //Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    // Logs each adapter's status, converted to JSON, once the SDK reports that it
                    // is ready.
                    Log.d(TAG, "AdContext初始化AdMob完成" + JSON.toJSON(initializationStatus.getAdapterStatusMap()));

                    if (StringUtils.isNotEmpty(PlatformBridge.interstitialId)) {
                        InterstitialAdManager.loadInterstitialAd();
                    }
                }
            });
        }
    }

}
