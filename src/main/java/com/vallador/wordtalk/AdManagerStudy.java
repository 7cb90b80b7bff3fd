package com.vallador.wordtalk;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Used in after-ad-view mode: the banner strip is hidden and a full-screen ad is loaded while
 * studying and shown when the screen closes. No interstitial is loaded with the ad-free purchase.
 */
public class AdManagerStudy {
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    private final Activity mActivity;
    private InterstitialAd mInterstitialAd;

    public AdManagerStudy(Activity activity) {
        mActivity = activity;
        // Created once the word list has loaded, after the first onResume.
        loadInterstitial();
    }

    /** Sets the visibility (View.VISIBLE, INVISIBLE or GONE) of the adParent strip, if any. */
    public void hideBanner(int visibility) {
        View adParent = mActivity.findViewById(R.id.adParent);
        if (adParent != null) {
            adParent.setVisibility(visibility);
        }
    }

    public void loadInterstitial() {
        if (Main2.mIsPurchaseAdFree) return;

        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(mActivity);
            mInterstitialAd.setAdUnitId(AD_UNIT_ID);
        }
        if (!mInterstitialAd.isLoaded()) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
