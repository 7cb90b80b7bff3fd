package com.vallador.wordtalk;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;

/**
 * Puts a banner of the given size into the screen's adParent strip and loads it, as AdManager2
 * does. Nothing is shown when the ad-free purchase is set or the layout has no adParent.
 */
public class AdManager3 extends AdManager2 {

    public AdManager3(Activity activity, AdSize adSize) {
        super(activity, adSize);
    }
}
