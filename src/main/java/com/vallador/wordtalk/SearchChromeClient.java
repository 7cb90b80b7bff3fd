package com.vallador.wordtalk;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient for the pronunciation search page, so its JavaScript dialogs and progress are
 * handled by the WebView.
 */
public class SearchChromeClient extends WebChromeClient {

    public SearchChromeClient(Activity activity) {
    }
}
