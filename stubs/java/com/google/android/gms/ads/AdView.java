// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView): plain, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner that shows a grey "AD" strip of its AdSize's height once loadAd is called.
 */
public class AdView extends FrameLayout {
    private AdSize mAdSize = AdSize.BANNER;
    private String mAdUnitId;
    private TextView mLabel;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        if (mLabel == null) {
            float density = getResources().getDisplayMetrics().density;
            int height = (int) (mAdSize.getHeight() * density);
            int width = mAdSize.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT
                    : (int) (mAdSize.getWidth() * density);
            mLabel = new TextView(getContext());
            mLabel.setText("AD");
            mLabel.setTextColor(Color.WHITE);
            mLabel.setGravity(Gravity.CENTER);
            mLabel.setBackgroundColor(Color.GRAY);
            addView(mLabel, new LayoutParams(width, height, Gravity.CENTER));
        }
    }

    public void resume() {
        // Nothing runs in the background, so there is nothing to resume.
    }

    public void pause() {
        // Nothing runs in the background, so there is nothing to pause.
    }

    public void destroy() {
        removeAllViews();
        mLabel = null;
    }
}
