package com.vallador.wordtalk;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * WebViewClient for the pronunciation search page; links open inside the same WebView.
 */
public class SearchWebViewClient extends WebViewClient {

    public SearchWebViewClient(Activity activity) {
    }
}
