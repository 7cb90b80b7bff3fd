package com.vallador.viewpagerindicator.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity shell for the library package; it only restores state through the superclass and sets
 * no content view.
 */
public class ViewPagerIndicatorLibActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
