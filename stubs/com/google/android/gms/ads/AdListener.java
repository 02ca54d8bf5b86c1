// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): it never serves an ad.
// Listener of a banner's load result.
package com.google.android.gms.ads;

/**
 * Abstract here; the SDK's AdListener methods are empty defaults.
 */
public abstract class AdListener {
    public abstract void onAdFailedToLoad(LoadAdError adError);

    public abstract void onAdLoaded();
}
