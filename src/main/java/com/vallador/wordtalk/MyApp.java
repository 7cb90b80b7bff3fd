/*
 * Application class that enables multidex and adds nothing else.
 */
package com.vallador.wordtalk;

import android.support.multidex.MultiDexApplication;

public class MyApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
