// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): it never serves an ad.
// Callback of a full-screen ad's showing.
package com.google.android.gms.ads;

/**
 * Abstract here; the SDK gives empty default methods.
 */
public abstract class FullScreenContentCallback {
    public abstract void onAdDismissedFullScreenContent();

    public abstract void onAdFailedToShowFullScreenContent(AdError adError);

    public abstract void onAdShowedFullScreenContent();
}
