package com.vallador.wordtalk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Puts a banner into the screen's adParent strip and loads it. Nothing is shown when the ad-free
 * purchase is set or the layout has no adParent; the lifecycle calls are then no-ops.
 */
public class AdManager2 {
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    private ViewGroup mAdParent;
    private AdView mAdView;

    public AdManager2(Activity activity) {
        this(activity, AdSize.SMART_BANNER);
    }

    AdManager2(Activity activity, AdSize adSize) {
        if (Main2.mIsPurchaseAdFree) return;

        View adParent = activity.findViewById(R.id.adParent);
        if (!(adParent instanceof ViewGroup)) return;

        mAdParent = (ViewGroup) adParent;
        mAdView = new AdView(activity);
        mAdView.setAdSize(adSize);
        mAdView.setAdUnitId(AD_UNIT_ID);
        mAdParent.addView(mAdView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    /** Colours the strip around the banner, e.g. to match a card's background. */
    public void setBGColor(int color) {
        if (mAdParent != null) {
            mAdParent.setBackgroundColor(color);
        }
    }

    public void onResume() {
        if (mAdView != null) mAdView.resume();
    }

    public void onPause() {
        if (mAdView != null) mAdView.pause();
    }

    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }
}
