package com.vallador.wordtalk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Puts a banner of the given size into the screen's adParent strip and loads it. Nothing is shown
 * when the ad-free purchase is set or the layout has no adParent.
 */
public class AdManager3 {
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public AdManager3(Activity activity, AdSize adSize) {
        if (Main2.mIsPurchaseAdFree) return;

        View adParent = activity.findViewById(R.id.adParent);
        if (!(adParent instanceof ViewGroup)) return;

        AdView adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(AD_UNIT_ID);
        ((ViewGroup) adParent).addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
