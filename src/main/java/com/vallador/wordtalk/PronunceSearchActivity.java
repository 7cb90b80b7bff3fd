/*
 * Shows a web transliteration search for one keyword in a WebView. The KEY_KEYWORD extra is
 * URL-encoded as EUC-KR and appended to the search URL before loading. JavaScript is enabled,
 * SearchWebViewClient and SearchChromeClient handle page events, and the Back key steps back
 * through the page history before leaving.
 */
package com.vallador.wordtalk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PronunceSearchActivity extends Activity {

	private WebView webView;
	private final boolean loaded = false;
	private static final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
	String logTag = "PronunceSearchActivity";

	private String searchUrl = "http://slab.nate.com/transliteration/index.html?q=";
	private String keyword = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pronunce_search);
		this.setTitle("영어발음검색");
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.requestFocus(View.FOCUS_DOWN);

		webView.setWebViewClient(new SearchWebViewClient(this));
		webView.setWebChromeClient(new SearchChromeClient(this));

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			keyword = extras.getString("KEY_KEYWORD");
			try {
				// URLEncoder turns spaces into "+" and other non-ASCII bytes into %XX escapes. If
				// the encoding is rejected the URL keeps its bare query prefix and is still
				// loaded; without extras the bare URL is loaded too.
				searchUrl = searchUrl + URLEncoder.encode(keyword, "euc-kr");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Log.d(logTag, "request " + keyword + "/" + searchUrl);
		}
		webView.loadUrl(searchUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed only while the WebView has history; otherwise the default handling
		// runs, which closes the activity.
		if ((webView != null) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
