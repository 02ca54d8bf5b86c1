// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): it never serves an ad.
// An ad request, made by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
