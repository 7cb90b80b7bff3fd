// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener): plain, no network.
package com.google.android.gms.ads;

/**
 * Ad events; every callback does nothing unless overridden. Called on the main thread.
 */
public class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
