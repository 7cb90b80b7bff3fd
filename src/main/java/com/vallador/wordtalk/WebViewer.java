/*
 * Shows a web page in a WebView and turns the user's text selection into a mini dictionary lookup.
 * After each page load, scripts are injected whose selection callbacks arrive through the
 * JavaScript bridge at tsjiSelectionChanged. That method filters the text and starts a
 * worker-thread lookup, and the result reaches the main thread through mHandler, which fills and
 * animates the word panel. Copying text to the clipboard opens the same panel in translator mode
 * instead. mWord and mCurrentWord are shared by the bridge callbacks, the worker thread, the
 * clipboard listener and the panel code.
 */
package com.vallador.wordtalk;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallador.wordtalk.common.TextSelectionJavascriptInterface;
import com.vallador.wordtalk.common.TextSelectionJavascriptInterfaceListener;
import com.vallador.wordtalk.dic.GoogleTranslateHelper;
import com.vallador.wordtalk.dic.Word;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebViewer extends AppCompatActivity implements TextSelectionJavascriptInterfaceListener, View.OnTouchListener, View.OnClickListener, ClipboardManager.OnPrimaryClipChangedListener {
	final String TAG = "WebViewer";
	/**
	 * Intent extra keys; onCreate reads the mode, title and file, and the file value is passed
	 * straight to loadUrl, so it must be a URL the WebView can load.
	 */
	public static final String KEY_VIEWER_MODE = "key_viewer_mode";
    public static final String KEY_SCRIPT_TITLE = "key_script_title";
    public static final String KEY_SCRIPT_FILE = "key_script_file";
    public static final String KEY_SCRIPT_ID = "key_script_id";

	/**
	 * Values for the KEY_VIEWER_MODE extra; a missing extra reads as 0, the podcast mode.
	 */
	public static final int VIEWER_MODE_PODCAST = 0;
    public static final int VIEWER_MODE_WEBSITE = 1;
	int mViewMode;

	Context mContext;	
	WebView mWebView;
	ActionBar mActionBar;

	protected TextSelectionJavascriptInterface mTextSelectionJSInterface = null;

    private String mScriptTitle = null;
	private String mScriptFile = null;

    private Handler mHandler = null;
	/**
	 * Message codes for mHandler; only SHOW_MINI_DIC, NOT_FOUND_DATA and SHOW_TRANS_BOARD have a
	 * branch in handleMessage, so any other code is ignored.
	 */
	private static final int FLAG_UI_INIT = 0;
    private static final int FLAG_SET_SCRIPT = 1;
	private static final int FLAG_SHOW_MINI_DIC = 2;
	private static final int FLAG_NOT_FOUND_DATA = 3;
	private static final int FLAG_SHOW_TRANS_BOARD = 4;
    /**
     * Panel modes: word and not-found show the word, meaning and phonetic rows, while translator
     * shows the sentence row and the translate button.
     */
    private static final int PANEL_MOD_WORD = 0;
	private static final int PANEL_MOD_TRANSLATOR = 1;
	private static final int PANEL_MOD_NOT_FOUND = 2;

    TextView mTv_word;
    TextView mTv_mean;
    TextView mTv_phonetic;
    TextView mTv_sentence;
    TextView mTv_adBlock;
    ImageButton mBtn_hide;
    ImageButton mBtn_addWord;
	Button mBtn_translate;
	LinearLayout mWordInfoPannel;
    DBMaster mDb;
    MyHelper mMyHelper;

    /**
     * Last selected keyword or last copied clipboard text; used to build the not-found Word and as
     * the translator sentence.
     */
    private String mCurrentWord = null;
    /**
     * Result of the last lookup, written on the worker thread and read on the main thread by the
     * panel and addWordbook.
     */
    Word mWord = null;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS); // 상단 프로그래스바

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.mContext = this;

        // Without extras, the title and file stay null and the mode stays 0.
        Bundle bundle = getIntent().getExtras();
		if (bundle != null ) {
			mViewMode = bundle.getInt(KEY_VIEWER_MODE);
            mScriptTitle = bundle.getString(KEY_SCRIPT_TITLE);
            mScriptFile = bundle.getString(KEY_SCRIPT_FILE);
		}

        setTitle(mScriptTitle);
		mWebView = (WebView)findViewById(R.id.webView);

        // DB 생성
		mDb = new DBMaster(mContext);
		mMyHelper = new MyHelper(mContext, mDb);
		init();
		createHandler();

		// Loaded last so the WebViewClient, bridge and touch listener are already attached when
		// the first page starts.
		mWebView.loadUrl(mScriptFile);

	}
	private void init() {
		mActionBar = getActionBar();
        initClipboard();

		// Word info pannel Layer
		mWordInfoPannel = (LinearLayout)findViewById(R.id.wordInfoPannel);
        mTv_word = (TextView)findViewById(R.id.tv_word);
        mTv_mean = (TextView)findViewById(R.id.tv_mean);
        mTv_phonetic = (TextView)findViewById(R.id.tv_phonetic);
        mTv_sentence = (TextView)findViewById(R.id.tv_sentence);
		mBtn_hide = (ImageButton)findViewById(R.id.btn_hide);
        mBtn_addWord = (ImageButton)findViewById(R.id.btn_addWord);
		mBtn_translate = (Button)findViewById(R.id.btn_translate);

		// 광고차단 프로그램 안내
		mTv_adBlock = (TextView)findViewById(R.id.tv_adBlock);
		mTv_adBlock.setOnClickListener(this);

		// 발음기호 전용 폰트 적용
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/lsansuni.ttf");
        mTv_phonetic.setTypeface(typeFace);

		mTv_word.setOnClickListener(this);
		mBtn_hide.setOnClickListener(this);
        mBtn_addWord.setOnClickListener(this);
		mBtn_translate.setOnClickListener(this);

		// 웹뷰 설정
		mWebView.getSettings().setJavaScriptEnabled(true);		// for javascript
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);	// for plugin	
		mWebView.getSettings().setDomStorageEnabled(true);	// for html5 storage - local storage

		mWebView.setWebViewClient(new MyWebViewClient());

		// The bridge forwards callbacks from the injected selection script to the tsji methods; on
		// API 16 and lower it is created but not attached, so no selection callbacks arrive there.
		mTextSelectionJSInterface = new TextSelectionJavascriptInterface(mContext, this);
		// Below API 17 a page script could reach any public method of the bridge, and through getClass() the whole app
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mWebView.addJavascriptInterface(mTextSelectionJSInterface, mTextSelectionJSInterface.getInterfaceName());
		// Touches go to mGestureDetector, which reports tap positions to the page script.
		mWebView.setOnTouchListener(this);

	}

	/**
	 * Returns true for every item, so all are treated as handled; home closes the viewer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            break;
	    }
	    return true;
	}

    ClipboardManager mClipboard;
    /**
     * The listener registered here is removed in onDestroy.
     */
    private void initClipboard() {
        mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mClipboard.addPrimaryClipChangedListener(this);
    }

    private void createHandler() {
        // Created on the main thread, so handleMessage runs on the UI thread, where readyMiniDic's
        // worker and the clipboard listener post their results.
        mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if ( msg.what == FLAG_SHOW_MINI_DIC) {
					showWordInfoPannel(PANEL_MOD_WORD);
				} else if ( msg.what == FLAG_SHOW_TRANS_BOARD) {
					showWordInfoPannel(PANEL_MOD_TRANSLATOR);
				} else if ( msg.what == FLAG_NOT_FOUND_DATA) {
					// A Word holding only the keyword lets the panel show it and lets addWordbook
					// add it without a meaning.
					mWord = new Word(mCurrentWord, null, null, null);
					showWordInfoPannel(PANEL_MOD_NOT_FOUND);
				}
			}
		};
	}

    /**
     * This is a callback method called by the WebKit instance when the user has selected text and lifted his finger, indicating he has finished making the selection.
     */
    public void tsjiEndSelectionMode() {
    }

    /**
     * Callback for a changed text selection. Looks up the selected English word in the mini dictionary.
     */
    public void tsjiSelectionChanged(String prefix, String selection, String suffix, String rangyRangeString) {
        // An empty or blank selection closes the panel instead of looking anything up.
        if (selection == null || selection.trim().equals("")) {
            hideWordInfoPanner();
            return;
        }

        // 알파벳
        Pattern pattern = Pattern.compile("^[A-Za-z ,'’.-]+$");
        Matcher matcher = pattern.matcher(selection);
        boolean isEng = matcher.matches();
        if (!isEng) {
            hideWordInfoPanner();
            return ;
        }

        // Cuts at the first straight apostrophe unless it is the first character, e.g. "John's"
        // becomes "John", while "'tis" stays whole.
        int idx = selection.indexOf("'");
        if (idx != -1 && idx > 0) {
            selection = selection.substring(0, idx);
        }

        // The same cut is applied for a curly apostrophe, after the straight one.
        int fancyIdx = selection.indexOf("’");
        String keyword = "";
        if (fancyIdx != -1 && fancyIdx > 0) {
            keyword = selection.substring(0, fancyIdx);
        } else {
            keyword = selection;
        }
        this.mCurrentWord = keyword;
        // mCurrentWord is set before the async lookup so the not-found path can use it.
        readyMiniDic(this.mCurrentWord);
    }

    /**
     * Callback for a JavaScript error reported by the selection script.
     *
     * @param javascriptError The error string if a JavaScript error was detected.
     */
    public void tsjiJSError(String javascriptError) {
    }

    /**
     * This is a callback method called by the WebKit instance on load complete of document, and passing along the viewport width.
     *
     * @param contentWidth The DOM window.innerWidth of the document loaded in the WebKit instance.
     */
    public void tsjiSetContentWidth(float contentWidth) {

    }

    public void tsjiStartSelectionMode() {
    }

    /**
	 * 마켓 링크 처리, 로딩 다이얼로그 표시 및 텍스트 선택 스크립트 삽입
	 */
	public class MyWebViewClient extends WebViewClient{

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if( url!=null && url.startsWith("market://") ) { //This is the filter
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				} catch (Exception e) {
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);  //Default behaviour is automatically loading the url
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The ad-block notice is shown only for URLs containing that substring and hidden for
			// all others.
			if (url.indexOf("koreaherald") != -1) {
				mTv_adBlock.setVisibility(View.VISIBLE);
			} else {
				mTv_adBlock.setVisibility(View.GONE);
			}

			// 브라우저 로딩 다이얼로그 출력
			if (pd != null) {
				pd.dismiss();
			}
			pd = new TransparentDialog(mContext);
			pd.show();

		}
		@Override
		public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Appends four script tags to the page head: jQuery, two rangy modules, and the
            // selection script defining the android.selection object called from onDown and
            // onSingleTapUp.
            mWebView.loadUrl("javascript:" +
                    "(function() { " +
                    "var oHead = document.getElementsByTagName('head')[0]; " +
                    "var oScript = document.createElement('script'); " +
                    "oScript.type = 'text/javascript'; " +
                    "oScript.src = 'https://ajax.googleapis.com/ajax/libs/jquery/1.10.2/jquery.min.js'; " +
                    "oHead.appendChild(oScript); " +
                    "var oScript2 = document.createElement('script'); " +
                    "oScript2.type = 'text/javascript'; " +
                    "oScript2.src = 'https://rangy.googlecode.com/svn/trunk/dev/uncompressed/rangy-core.js'; " +
                    "oHead.appendChild(oScript2); " +
                    "var oScript3 = document.createElement('script'); " +
                    "oScript3.type = 'text/javascript'; " +
                    "oScript3.src = 'https://rangy.googlecode.com/svn/trunk/dev/uncompressed/rangy-serializer.js'; " +
                    "oHead.appendChild(oScript3); " +
                    "var oScript4 = document.createElement('script'); " +
                    "oScript4.type = 'text/javascript'; " +
                    "oScript4.src = 'https://assets.example/app/wt/android.selection.js'; " +
                    "oHead.appendChild(oScript4); " +
                    "})()");


			if (pd != null) {
				pd.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
	}
	
	// 페이지 로딩 다이얼로그
	TransparentDialog pd;

	/**
	 * Webview chromeclient
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
	        
			// The window progress range is 0 to 10000, so 45 percent becomes 4500.
			setSupportProgress(newProgress * 100);
        }
    }

	/**
	 * Touch listener
	 */
	private boolean mScrolling = false;
    /**
     * Last touch position in density-independent page units; the scroll fields are reset on every
     * tap.
     */
    private float mScrollDiffY = 0f;
    private float mLastTouchY = 0f;
    private float mScrollDiffX = 0f;
    private float mLastTouchX = 0f;
    GestureDetector mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            isLongPress = true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // While a long press (system selection) is active, touches are not sent to the page
            // script.
            if (isLongPress) return false;

            // Pixels are converted to dp and divided by the converted zoom scale; at 320 dpi
            // (factor 2.0), 300 px with scale 2.0 gives 150 / 1.0 = 150.
            float x = getDensityIndependentValue(e.getX(), mContext);
            x /= getDensityIndependentValue(mWebView.getScale(), mContext);
            float y = getDensityIndependentValue(e.getY(), mContext);
            y /= getDensityIndependentValue(mWebView.getScale(), mContext);

            String url = "javascript:android.selection.startTouch(%f, %f);";
            url = String.format(url, x, y);
            mLastTouchX = x;
            mLastTouchY = y;
            mWebView.loadUrl(url);
            // Returning false leaves the event to the WebView's own handling, because onTouch
            // returns the detector's result.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            isLongPress = false;

            if (isLongPress) return false;

            // Single tap
            if (!mScrolling) {
                WebView.HitTestResult result = mWebView.getHitTestResult();
                // A tap closes an open panel.
                if (mWordInfoPannel.getVisibility() == View.VISIBLE) {
                    hideWordInfoPanner();
                }

                // UNKNOWN_TYPE means the tap hit no link or image, so the tap is handed to the
                // selection script.
                if (result != null && result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                    mWebView.loadUrl("javascript:android.selection.touch();");
                }

            }

            mScrollDiffX = 0f;
            mScrollDiffY = 0f;

            mScrolling = false;
            return false;
        }
    });

    boolean isLongPress = false;

    // 픽셀 값을 화면 밀도 기준 값으로 변환
    private float getDensityIndependentValue(float value, Context context) {
        WindowManager wm =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float den = (float)displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return value / den;
    }

    /**
     * When action mode finished
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Clearing the flag when the selection action mode ends lets onDown forward touches again.
        releaseLongPress();
        super.onActionModeFinished(mode);
    }

    private void releaseLongPress() {
        isLongPress = false;
    }

    /**
     * On Touch!
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pass touch events to the gesture detector
        return mGestureDetector.onTouchEvent(event);
    }
    private void startPlayer() {

    }

    /**
     * mini dic handle method which is here mean 'show word info pannel'
     */
    private void showWordInfoPannel(int mode) {
        // In these modes mWord must be non-null; the worker or the not-found branch sets it before
        // the message is sent.
        if (mode == PANEL_MOD_WORD || mode == PANEL_MOD_NOT_FOUND) {
            mTv_word.setText(mWord.getWord());
            if (mWord.getWord() == null) {
                mTv_mean.setText("단어를 찾지 못하였습니다. 단어를 클릭하세요.");
            } else {
                mTv_mean.setText(mWord.getMean());
                // A non-empty meaning is passed to goSearchWord; an empty one is replaced by a
                // fixed prompt to add the word with the pencil icon.
                if (!TextUtils.isEmpty(mWord.getMean()))
                    mMyHelper.goSearchWord(mWord);
                else
                    mTv_mean.setText("뜻이 없습니다. 단어장에 추가하시려면 연필아이콘을 눌러주세요.");

            }

            String phonetic = "";

            // The phonetic text is wrapped in brackets, e.g. "həˈloʊ" becomes "[həˈloʊ]"; null or
            // empty shows nothing.
            if (mWord.phonetic != null && !mWord.phonetic.equals("")) {
                phonetic = "[" + mWord.phonetic + "]";
            }
            mTv_phonetic.setText(phonetic);

            mBtn_addWord.setVisibility(View.VISIBLE);
            mTv_word.setVisibility(View.VISIBLE);
            mTv_mean.setVisibility(View.VISIBLE);
            mTv_phonetic.setVisibility(View.VISIBLE);
            mTv_sentence.setVisibility(View.GONE);
            mBtn_translate.setVisibility(View.GONE);
        } else {
            mTv_word.setText("");
            mTv_mean.setText("");
            mTv_phonetic.setText("");
            mBtn_addWord.setVisibility(View.GONE);

            mTv_word.setVisibility(View.GONE);
            mTv_mean.setVisibility(View.GONE);
            mTv_phonetic.setVisibility(View.GONE);
            mTv_sentence.setVisibility(View.VISIBLE);
            mBtn_translate.setVisibility(View.VISIBLE);

            mTv_sentence.setText(mCurrentWord);
        }

        // The panel is hidden before being shown again so the push-up animation starts from a
        // hidden panel.
        hideWordInfoPanner();
        Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.push_up_in);
        mWordInfoPannel.setAnimation(ani);
        mWordInfoPannel.setVisibility(View.VISIBLE);
    }

	/**
	 * Does nothing when the panel is already hidden, so it can be called freely.
	 */
	private void hideWordInfoPanner() {
		if (mWordInfoPannel.getVisibility() == View.VISIBLE) {
			Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.zoom_exit);
			mWordInfoPannel.setAnimation(ani);
			mWordInfoPannel.setVisibility(View.GONE);
		}
	}

    /**
     * 웹버튼 및 버튼 클릭 이벤트 처리
     */
    @Override
	public void onClick(View v) {
		// tv_adBlock clicks reach the default branch and do nothing.
		switch (v.getId()) {
		    case R.id.btn_hide:
		    	hideWordInfoPanner();
		        break;

            case R.id.btn_addWord:

                addWordbook();
				break;

			case R.id.tv_word:
				goWebDic();
				break;
			case R.id.btn_translate:
				// The text shown in the sentence row, not mCurrentWord, is sent to the translator.
				String keyword = mTv_sentence.getText().toString();
				Intent i = new Intent(mContext, TranslateActivity.class);
				i.putExtra("KEY_TRANSLATE_SENTENCE", keyword);
				startActivity(i);
				break;
			
		    default:
		        break;       
		}

	}

	/**
	 * Opens Memo in insert mode with the current word's fields, with an empty memo.
	 */
	private void addWordbook() {
		Intent intent = new Intent(mContext, Memo.class);
		intent.putExtra("work_mode", "insert_word_from_dic");
		intent.putExtra("word", mWord.getWord());
		intent.putExtra("mean", mWord.getMean());
		intent.putExtra("memo", "");
		intent.putExtra("phonetic", mWord.phonetic);
		startActivityForResult(intent, 0);
	}

	/**
	 * The network lookup runs off the main thread; on an exception nothing is posted and the panel
	 * stays as it was.
	 */
	private void readyMiniDic(final String keyword) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
					GoogleTranslateHelper helper = new GoogleTranslateHelper(mContext);
					mWord = helper.query(keyword);

					if (mWord != null) {
						mHandler.sendEmptyMessage(FLAG_SHOW_MINI_DIC );
					} else {
						mHandler.sendEmptyMessage(FLAG_NOT_FOUND_DATA );
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
	}


	/**
	 * 현재 단어를 웹사전에서 검색
	 */
	private void goWebDic() {
        // Searches the word shown in the panel, which may differ from the raw selection.
        String search_word = mTv_word.getText().toString();

        Intent intent = new Intent(mContext, WebDic.class);
        intent.putExtra("search_word", search_word);
        startActivity(intent);
	}
	
	

	/* 뒤로가기 버튼 처리 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mWebView != null) {					
			// While the panel is visible, any key press closes it and is consumed; otherwise back
			// navigates the page history when possible.
			if( mWordInfoPannel.getVisibility() == View.VISIBLE ) {
				hideWordInfoPanner();
				return true;
			} else {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
					mWebView.goBack();
					
					return true;
				} 
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the listener added in initClipboard.
		if (mClipboard != null) {
			mClipboard.removePrimaryClipChangedListener(this);
		}

	}

    @Override
    public void onPrimaryClipChanged() {
        // Only the first item's text is used; empty or non-text clips are ignored.
        ClipData clip = mClipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        ClipData.Item item = clip.getItemAt(0);
        CharSequence seq = item.getText();
        if (seq == null) return;

        mCurrentWord = seq.toString();

        // The long-press flag is cleared so later taps reach the page script, then the translator
        // panel shows the copied text.
        releaseLongPress();
        mHandler.sendEmptyMessage(FLAG_SHOW_TRANS_BOARD );
    }
}
