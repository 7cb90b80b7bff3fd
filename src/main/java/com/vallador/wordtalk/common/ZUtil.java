/*
 * Measures the full pixel size of the context's default display, choosing a method by API level.
 * From API 17 it uses getRealMetrics. On 14–16 it calls the hidden getRawWidth and getRawHeight
 * through reflection. Older devices, or a failed reflective call, fall back to getWidth and
 * getHeight, which may be smaller.
 */
package com.vallador.wordtalk.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class ZUtil {
	Context mContext = null;

	public ZUtil(Context context) {
		this.mContext = context;
	}

	public ZSize getDisplaySize() {
		Display display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = 0, height = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			width = realMetrics.widthPixels;
			height = realMetrics.heightPixels;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// Any failure here, such as a missing method or a failed invoke, lands in the
				// catch block and uses the fallback size.
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");

				width = (Integer) mGetRawW.invoke(display);
				height = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				// this may not be 100% accurate, but it's all we've got
				width = display.getWidth();
				height = display.getHeight();
				Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
			}
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
		return new ZSize(width, height);



	}
	
	
}
