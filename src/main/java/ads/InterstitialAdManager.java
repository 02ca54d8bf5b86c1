/*
 * Holds one preloaded interstitial and builds banner views from the ad unit ids in PlatformBridge.
 * loadInterstitialAd requests an ad with BannerAdManager's stored context; on success it attaches
 * a full-screen callback and stores the ad, and on failure it clears the slot. takeInterstitialAd
 * hands the stored ad out once and at once starts loading a replacement. The full-screen callback
 * calls BannerAdManager.runPendingCallback, which is how a caller's action runs after the ad
 * closes or fails to show.
 */
package ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.bridge.PlatformBridge;

import org.apache.commons.lang3.StringUtils;

public class InterstitialAdManager
{

    private static final String TAG = "c";


    /**
     * The one ready interstitial; null before the first load completes, after a failed load, and
     * right after takeInterstitialAd until the next load succeeds.
     */
    private static  InterstitialAd interstitialAd;

    static String getTag() {
        return TAG;
    }


    static  void setInterstitialAd(InterstitialAd interstitialAd)
    {
        InterstitialAdManager.interstitialAd = interstitialAd;
    }



    /**
     * Returns null when PlatformBridge.bannerId is empty. Otherwise runnable runs only after the
     * banner loads, and a failed load only logs.
     */
    protected static View createBannerView(Context context, AdSize adSize, Runnable runnable) {

        if (StringUtils.isEmpty(PlatformBridge.bannerId)) {
            return null;
        }

        // The AdView is returned before it has loaded, so the caller can add it to a hidden
        // container and show that container from runnable.
        AdView adView = new AdView(context);
        adView.setAdUnitId(PlatformBridge.bannerId);
        adView.setAdSize(adSize);

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d(getTag(),
                        "AdContext加载Admob横幅广告失败:" + adError.getCode() + ", " + adError.toString());
            }

            @Override
            public void onAdLoaded() {
                Log.d(getTag(), "AdContext加载Admob横幅广告成功");
                runnable.run();
            }

        });

        // Starts an asynchronous load; the listener above fires later.
        adView.loadAd(new AdRequest.Builder().build());

        Log.d(TAG, "AdContext开始加载Admob横幅广告");

        return adView;
    }



    /**
     * Clearing the field before returning keeps the same ad from being handed out twice. The
     * replacement load starts right away, so a call made before it completes gets null.
     */
    protected static InterstitialAd takeInterstitialAd() {
        if (interstitialAd != null) {
            final InterstitialAd result = interstitialAd;
            interstitialAd = null;
            loadInterstitialAd();
            return result;
        } else {
            return null;
        }
    }

    /**
     * Does nothing when interstitialId is empty; the context is null until BannerAdManager.initialize has
     * run.
     */
    protected static void loadInterstitialAd() {

        if (StringUtils.isEmpty(PlatformBridge.interstitialId)) {
            return;
        }

        Context context = BannerAdManager.appContext;
        String adUnitId = PlatformBridge.interstitialId;
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The callback is attached before the ad is stored, so a shown ad reports its
                // dismissal or show failure back to BannerAdManager.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(getTag(), "AdContext Admob插页广告关闭");
                        // Runs the action that runAfterInterstitial queued before showing this ad.
                        BannerAdManager.runPendingCallback();

                    }

                    //广告展示失败
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d(getTag(), "AdContext Admob插页广告展示失败: " + adError.getMessage());
                        // A show failure also releases the waiting action, so the caller's action
                        // still runs when the ad cannot appear.
                        BannerAdManager.runPendingCallback();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(getTag(), "AdContext Admob插页广告成功展示");

                    }
                });
                setInterstitialAd(interstitialAd);
                Log.d(TAG, "AdContext加载Admob插屏广告成功");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                    // A failed load leaves no ad, so the next runAfterInterstitial runs its action
                    // at once; no retry is made here.
                    setInterstitialAd(null);
                    Log.d(TAG, "AdContext加载Admob插屏广告失败:" + loadAdError.getMessage());

            }
        };

        InterstitialAd.load(context, adUnitId, adRequest, loadCallback);
        Log.d(TAG, "AdContext开始加载Admob插屏广告");
    }




}
