// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): plain, no network.
package com.google.android.gms.ads;

/**
 * An empty ad request; the stand-in has nothing to target.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
