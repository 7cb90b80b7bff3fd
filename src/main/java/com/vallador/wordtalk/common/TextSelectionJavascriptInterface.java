/*
 * Receives calls from page script and relays each to the listener method of matching name, posted
 * through a Handler on the context's main looper. The listener therefore runs later than the
 * script call, in the order the calls were posted, and every method is void, so nothing is
 * returned to the script. getInterfaceName gives the name under which this object is meant to be
 * exposed to the page.
 */
package com.vallador.wordtalk.common;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Bridge the page's text-selection script calls (as window.TextSelection). WebView calls these
 * methods on a background thread, so each one forwards to the listener on the UI thread.
 */
public class TextSelectionJavascriptInterface {
    /**
     * The single name handed out by getInterfaceName.
     */
    private static final String INTERFACE_NAME = "TextSelection";

    private final Handler mHandler;
    private final TextSelectionJavascriptInterfaceListener mListener;

    public TextSelectionJavascriptInterface(Context context, TextSelectionJavascriptInterfaceListener listener) {
        // Built on the context's main looper, so every post lands on the UI thread whichever
        // thread calls in.
        mHandler = new Handler(context.getMainLooper());
        mListener = listener;
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @JavascriptInterface
    public void jsError(final String error) {
        // The arguments are final so the posted Runnable can capture them for its later run.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.tsjiJSError(error);
            }
        });
    }

    @JavascriptInterface
    public void selectionChanged(final String prefix, final String highlight, final String postfix,
                                 final String boundsJson) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.tsjiSelectionChanged(prefix, highlight, postfix, boundsJson);
            }
        });
    }

    @JavascriptInterface
    public void setContentWidth(final float contentWidthDips) {
        // The width is passed on unchanged, still in dips.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.tsjiSetContentWidth(contentWidthDips);
            }
        });
    }

    @JavascriptInterface
    public void startSelectionMode() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.tsjiStartSelectionMode();
            }
        });
    }

    @JavascriptInterface
    public void endSelectionMode() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.tsjiEndSelectionMode();
            }
        });
    }
}
