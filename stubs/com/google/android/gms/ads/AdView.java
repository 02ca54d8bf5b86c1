// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): it never serves an ad.
// A banner view: it holds its unit id, size and listener, stays empty and never loads an ad (loadAd
// does nothing), so its listener is never told of a loaded ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Empty here; the SDK's loadAd fetches an ad, then calls the listener.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
