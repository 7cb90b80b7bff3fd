// Stand-in for Google Mobile Ads (com.google.android.gms.ads.InterstitialAd): plain, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never loads: loadAd reports onAdFailedToLoad, isLoaded stays false and
 * show does nothing.
 */
public class InterstitialAd {
    /** Error code passed to onAdFailedToLoad: no ad to serve. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mHandler;
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Nothing is ever loaded, so there is nothing to show.
    }
}
