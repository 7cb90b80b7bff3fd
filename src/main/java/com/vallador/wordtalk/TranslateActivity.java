/*
 * Shows a chosen translation web page in a WebView and fills its input box with a sentence passed
 * in the launching intent. A segmented radio switch picks the site, and its change listener loads
 * the matching page URL. When a page finishes loading, MyWebViewClient injects a javascript: URL
 * that writes the sentence into the page, escaped differently for each site. MyWebChromeClient
 * forwards load progress to the window progress bar, while the lifecycle callbacks create, resume,
 * pause and destroy an AdManager2.
 */
package com.vallador.wordtalk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;

import com.vallador.wordtalk.view.SegmentedRadioGroup;

/**
 * 웹 번역사이트를 연결해서 번역하는 것을 보여준다. (bing/google)
 * 1. WEb view
 * 2. radio button (bing/google)
 * 3. selected word
 */

public class TranslateActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private final String TAG = TranslateActivity.class.getSimpleName();
    public static final String KEY_TRANSLATE_SENTENCE = "KEY_TRANSLATE_SENTENCE";
    WebView mWebView;
    SegmentedRadioGroup mSwitch;
    String mSentence;
    Context mContext;
    private AdManager2 adManager;

    private String googleUrl = "http://translate.google.co.kr/m/translate";
    private String bingUrl = "http://www.bing.com/translator";

    public final int TRANSLATOR_BING = 0;
    public final int TRANSLATOR_GOOGLE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 액션바 위에 프로그레서 띠우기
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // The progress window feature has to be requested before the content view is set;
        // onProgressChanged later drives it.
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Translator");
        setContentView(R.layout.translate);

        // 인텐트에 문장이 전달되었다
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The sentence to translate, injected again into whichever page finishes loading.
            mSentence = extras.getString(KEY_TRANSLATE_SENTENCE);
        }

        mContext = this;
        // init needs the content view set above, since it looks up the WebView and the switch by
        // id.
        init();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void init() {
        mWebView = (WebView) findViewById(R.id.webView);
        // JavaScript must be on, because the sentence is inserted by running a javascript: URL
        // after each page load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mSwitch = (SegmentedRadioGroup) findViewById(R.id.switchContainer);
        // The listener is attached before the initial check, so checking rb_bing fires
        // onCheckedChanged and loads the first page.
        mSwitch.setOnCheckedChangeListener(this);
        mSwitch.check(R.id.rb_bing);
    }

    /* Actionbar Menu */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returning true marks every menu item as handled, not only home.
        return true;
    }

    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int check) {
        mSwitch.check(check);
        // Only the two known button ids load a page; any other id leaves the WebView as it is.
        switch (check) {
            case R.id.rb_bing:
                loadUrl(bingUrl);
                break;
            case R.id.rb_google:
                loadUrl(googleUrl);
                break;
        }
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "onPageStarted " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished " + url);
            Log.d(TAG, "onPageFinished " + mSentence);

            // Runs after every page load and rebuilds the script for whichever button is checked
            // at that moment.
            String script = null;
            if (mSwitch.getCheckedRadioButtonId() == R.id.rb_google) {
                // For rb_google the text is assigned to innerHTML, so quotes become HTML character
                // references; backslashes, line feeds and carriage returns are then escaped for
                // the JavaScript string literal. Example: it's becomes it&#39;s inside the quotes.
                String html = mSentence.replaceAll("'","&#39;");
                html = html.replaceAll("\"","&#34;");
                script = String.format("javascript:" +
                                "(function()" +
                                " { " +
                                "var transVar = '%s'; " +
                                "document.getElementsByClassName('orig')[0].innerHTML = transVar; " +
                                "})()"
                        , html.trim().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
            } else {
                // For the other site the text goes into a textarea value, so a single quote is
                // backslash-escaped instead: it's becomes it\'s. Backslashes are doubled first so
                // the escapes added afterwards are not doubled again.
                script = String.format("javascript:" +
                                "(function()" +
                                " { " +
                                "var transVar = '%s'; " +
                                "document.getElementById('InputTextArea').value = transVar; " +
                                "})()"
                        , mSentence.trim().replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r"));
            }
            Log.d(TAG, "onPageFinished script " + script);
            // Loading a javascript: URL runs the function inside the current page instead of
            // navigating away.
            mWebView.loadUrl(script);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebView reports 0 to 100 while the window progress bar runs from 0 to 10000, so 45
            // becomes 4500 and 100 fills the bar.
            setSupportProgress(newProgress * 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume creates the manager; later resumes only tell the existing one to
        // resume.
        if (adManager == null) {
            adManager = new AdManager2(this);
        } else {
            adManager.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null)
            adManager.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adManager != null)
            adManager.onPause();
    }
}
