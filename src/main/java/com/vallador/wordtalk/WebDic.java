/*
 * Shows one word looked up in a WebView on one of three dictionary sites. The word comes from the
 * launching intent or from a search field in a support action mode. The dictionary comes from a
 * stored preference or from the tab bar. Both paths end in searchDic, which builds the site's
 * query URL and records the chosen dictionary in currentDic, so a later search reuses the last
 * site. The back key steps through the WebView's history before leaving the activity.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebDic extends AppCompatActivity {
	private String TAG = "WebDic";
	private WebView webdic;
	private ProgressBar progressbar;
	private SharedPreferences settingPref;
	
	public static final String KEY_SEARCH_KEYWORD = "search_word";
	private String currentWord = "";
	private int currentDic;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// The theme is set before super.onCreate so it applies to the views that setContentView
		// inflates.
		setTheme( Main2.THEME_NO_ACTIONBAR );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.webdic );

		Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
		if ( getSupportActionBar() != null ) {
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		}

		final TabLayout tabLayout = (TabLayout) findViewById( R.id.tabLayout );
		tabLayout.setTabGravity( TabLayout.GRAVITY_FILL );
		tabLayout.addTab( tabLayout.newTab().setText( "NAVER" ) );
		tabLayout.addTab( tabLayout.newTab().setText( "DAUM" ) );
		tabLayout.addTab( tabLayout.newTab().setText( "OXFORD" ) );

		// Tab positions map to dictionary ids in reverse: position 0 (NAVER) searches id 2,
		// position 1 (DAUM) id 1 and position 2 (OXFORD) id 0. Reselecting the current tab does
		// nothing, so it does not reload the page.
		tabLayout.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected( TabLayout.Tab tab ) {
				final int tabPos = tabLayout.getSelectedTabPosition();
				switch ( tabPos ) {
					// naver
					case 0:
						searchDic( currentWord, 2 );
						break;

					// daum
					case 1:
						searchDic( currentWord, 1 );
						break;

					// oxford
					case 2:
						searchDic( currentWord, 0 );
						break;
				}
			}

			@Override
			public void onTabUnselected( TabLayout.Tab tab ) {
			}

			@Override
			public void onTabReselected( TabLayout.Tab tab ) {
			}
		} );

		setTitle( "웹사전" );
		init();
	}
	
	private void init(){
	    settingPref = PreferenceManager.getDefaultSharedPreferences( this );
		webdic 		= (WebView)	findViewById( R.id.wv_dic );
		progressbar = (ProgressBar) findViewById( R.id.progressbar );
		
		webdic.getSettings().setJavaScriptEnabled( true );
		webdic.requestFocus(View.FOCUS_DOWN);
		// Requesting focus on press and release lets text fields inside the page take keyboard
		// input. Returning false leaves the touch to the WebView for its normal scrolling and
		// clicking.
		webdic.setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch( View v, MotionEvent event ) {
		        switch ( event.getAction() ) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP:
		                if ( !v.hasFocus() ) {
		                    v.requestFocus();
		                }
		            break;
		        }
		        return false;
		    }
		});
		webdic.setWebViewClient( new MyWebViewClient() );
		webdic.setWebChromeClient( new MyWebChromeClient() );
	    
	    Bundle extras = getIntent().getExtras();
	    if( extras != null ){
	    	// The empty-string default keeps currentWord non-null when the extra is absent, which
	    	// searchDic needs because it calls contains on the word.
	    	currentWord = extras.getString( KEY_SEARCH_KEYWORD, "" );
	    }
	    
	    // The preference stores the id as a string that is parsed here, so the default "2" opens
	    // Naver. A stored value that is not an integer makes parseInt throw.
	    currentDic = Integer.parseInt( settingPref.getString( "key_dafult_dic", "2" ) );
	    startSearchActionMode();
	    searchDic( currentWord, currentDic );
	    
	}//private void init(){
	
	public class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished( WebView view, String url ) {
			super.onPageFinished( view, url );
		}
		
		@SuppressWarnings( "deprecation" ) 
		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
			super.onReceivedError( view, errorCode, description, failingUrl );
		}
	}
	
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged( WebView view, int newProgress ) { //이 메소드 override 하면 web progress chrome 작동함.
			super.onProgressChanged(view, newProgress);
			// WebView reports 0 to 100, while the support progress scale runs to 10000, so 45
			// percent becomes 4500.
			setSupportProgress( newProgress * 100 );
		}
	}//public class MyWebChromeClient extends WebChromeClient {
	
	
	
	@Override
    public boolean onCreateOptionsMenu( Menu menu ) {
    	getMenuInflater().inflate( R.menu.menu_webdic, menu );
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected( MenuItem item ){
		switch ( item.getItemId() ) {
			case android.R.id.home:
				finish();
				break;

			case R.id.action_bar_search:
				startSearchActionMode();
				break;

			default:
				break;
		}


		return super.onOptionsItemSelected(item);
	}
    
    private void searchDic( String item, int id ) {
    	// naver - 2, daum - 1, oxford - 0
    	currentDic = id;
    	String searchDicUrl = "";
    	switch ( id ) {
			case 0:
				// Oxford trace: "ice cream" becomes the path ice-cream with the query
				// ?q=ice+cream, while "run" becomes .../english/run with no query. The Daum and
				// Naver cases append the word as given.
				if ( item.contains( " " ) ) {
					searchDicUrl = "https://www.oxforddictionaries.com/definition/english/" + item.replaceAll( " ", "-" ) +
							"?q=" + item.replaceAll( " ", "+" );
				} else {
					searchDicUrl = "https://www.oxforddictionaries.com/definition/english/" + item;
				}
				break;

			case 1:
				searchDicUrl = "https://dic.daum.net/search.do?q=" +  item;
				break;

			case 2:
				searchDicUrl = "http://m.endic.naver.com/search.nhn?searchOption=&query=" +  item;
				break;
		}
		
		webdic.loadUrl( searchDicUrl );
	}

	/**
	 * mMode holds the open search action mode. The null check stops a second one from starting,
	 * and onDestroyActionMode resets it so the toolbar search item can open it again.
	 */
	ActionMode mMode;
	public void startSearchActionMode() {
		if (mMode == null) {
			mMode = startSupportActionMode(new ActionMode.Callback() {
						@Override
						public boolean onCreateActionMode(ActionMode mode, Menu menu) {
							mode.getMenuInflater().inflate(R.menu.menu_search, menu);

							MenuItem searchItem = menu.findItem(R.id.action_search);

							if (searchItem != null) {
								SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
								searchView.setIconifiedByDefault(false);
								searchView.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
								searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

								if ( !TextUtils.isEmpty( currentWord ) ) {
									// Passing false fills in the current word without submitting
									// it, so no extra search runs.
									searchView.setQuery( currentWord, false );
								}

								InputMethodManager imm = (InputMethodManager) WebDic.this.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

								searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
									@Override
									public boolean onQueryTextSubmit(String s) {
										currentWord = s;
										searchDic( currentWord, currentDic );
										// Returning false lets the SearchView also run its own
										// default submit handling after the new page starts
										// loading.
										return false;
									}

									@Override
									public boolean onQueryTextChange(String s) {
										return false;
									}
								});
							}

							// Returning true lets the action mode start. onPrepareActionMode
							// returns false because the menu never needs updating.
							return true;
						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
							return false;
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {
							mMode = null;
						}
					});
		}
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Falls back to default key handling if init has not yet bound the WebView.
		if( webdic == null ) return super.onKeyDown( keyCode, event );
		// Back first walks the WebView's history. Only when there is nothing left to go back to
		// does the key reach the activity's default back handling.
		if( keyCode == KeyEvent.KEYCODE_BACK && webdic.canGoBack() ){
			webdic.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}//public class WebDic extends AppCompatActivity {
