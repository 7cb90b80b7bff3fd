package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class WebBrowser extends AppCompatActivity {

	private String TAG = "WebBrowser";
	private final boolean D = false;
	
	private WebView				wv_daum;
	private Button				btn_down;
	
	private Context				context;
	private SharedPreferences	myPref;
	private Handler				handler;
	
	private final int			MENU_WORD_STAR		= 0;
	private final int			MENU_EXIT			= 1;
	
	private String				daumUrl				= "http://wordbook.daum.net/open/wordbook/list.do?type=dic&order=scrap";
	private String				mCookieString;		//로그인 정보가 담긴 쿠키. 로그인해야 보이는 영역이 있다.
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		requestWindowFeature( Window.FEATURE_PROGRESS );
		super.onCreate( savedInstanceState );
		setContentView(R.layout.webbrowser);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		setTitle( getString( R.string.ns_add_daum_wordbook ) );
		
		init();
	}

	@Override
    public boolean onCreateOptionsMenu( Menu menu ) {
		menu.add( 0, MENU_WORD_STAR, 0, "단어장스타" );
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case MENU_WORD_STAR:
				goWordStar();
				break;
			case MENU_EXIT:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//  Miscellaneous codes area
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Website로 연결지음.
	 * @param url - URL
	 */
	private void loadPage( String url ) {
		wv_daum.loadUrl( url );
	}

	/**
	 * 웹에서 단어장 다운로드 받아서 파일로 저장해주는 주체.
	 * @param url - 다운로드 URL 서버 
	 * @param dest_fileName - 파일로 저장할 경로
	 */
	private void downLoadFile( final String url, final String dest_fileName ){
		File file = new File( dest_fileName );
		if( file.exists() ) {
			Toast.makeText( context, "이미 존재하는 파일 입니다.\n"+dest_fileName, Toast.LENGTH_SHORT ).show();
			return;
		}
		
		Toast.makeText( context, "다운로드가 시작되었습니다.", Toast.LENGTH_SHORT ).show();
		new Thread( new Runnable() {
			@Override
			public void run() {
				execDownload( url, dest_fileName );
			}
		}).start();
	}

	/**
	 * 파일명을 입력받고, 다운로드 여부를 입력받는 상자
	 * @param url - 다운로드 URL 서버 
	 */
	private void alertDownload( final String url ) {
		if( url == null ) return;
		
		final EditText input = new EditText( context );
		input.setHint( "파일명을 입력하세요." );
		String fileId = url.substring( url.indexOf( "id=" ) + 3 );
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		input.setText( "wordbook_"+fileId );
		builder.setTitle( "단어장 받기" );
		builder.setMessage( "파일명을 입력하세요.\n\n 단어장은 '다운로드함'에 저장됩니다." );
		builder.setView( input );
		builder.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				String path = Main2.DOWN_PATH+"/"+ input.getText().toString() +".xls";
				String string = input.getText().toString();
				if(!string.equals("") && string != null ) {
					if( !isInsideFolder( Main2.DOWN_PATH, path ) ) {
						Toast.makeText( context, "잘못된 파일명입니다.", Toast.LENGTH_SHORT ).show();
						return;
					}
					downLoadFile( url, path ); //path는 전체 경로
				}
			}
		});
		builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 저장 경로가 다운로드 폴더 안에 있는지 확인
	 * @param base - 다운로드 폴더
	 * @param path - 저장할 파일 경로
	 */
	private boolean isInsideFolder( String base, String path ) {
		try {
			String basePath = new File( String.valueOf( base ) ).getCanonicalPath();
			String target = new File( path ).getCanonicalPath();
			String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
			return target.startsWith( prefix );
		} catch ( IOException e ) {
			return false;
		}
	}
	
	/**
	 * 얻은 주소에서 파일을 다운로드하는 주체 - URL 사용하는 스레드
	 * @param url - 다운로드 URL
	 * @param dest_fileName - 저장할 파일 경로
	 */
	private void execDownload( String url, String dest_fileName ){
		boolean inError = true;
		HttpURLConnection conn 		= 	null;
		BufferedInputStream bis 	= 	null;
		FileOutputStream fos 		= 	null;
		try {
			////////////////////////////////////////////////////////////////////////////////////////////////
			///다운로드 Progress dialog 부분
			Message msg = new Message();
			msg.arg1 = 0; //0 Progress dialog show
			handler.sendMessage(msg);
			
			URL u 						=	new URL( url );
			conn 						= 	(HttpURLConnection) u.openConnection();
			
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.addRequestProperty( "Cookie", mCookieString ); //로그인 정보가 담긴 쿠키
			conn.connect();
			
			InputStream is				=	conn.getInputStream();					//수신된 바이트들을 스트림으로 처리
			bis 						= 	new BufferedInputStream( is );
			fos 						= 	new FileOutputStream( dest_fileName );

			byte[] baf 					= 	new byte[2048];
			while (true) {
				int read 				= 	bis.read( baf );
				if( read == -1 ) break;  
				fos.write( baf, 0, read );
			}
			fos.flush();
			fos.close();
			bis.close();
			
			////////////////////////////////////////////////////////////////////////////////////////////////
			///다운로드 Progress dialog 부분
			msg = new Message();
			msg.arg1 = 1; //1 Finish Progress dialog cancel
			handler.sendMessage(msg);
			////////////////////////////////////////////////////////////////////////////////////////////////

			inError = false;

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if( inError ){
			// 실패한 다운로드의 스트림과 연결을 닫고, 만들다 만 파일은 지워서 같은 이름으로 다시 받을 수 있게 한다.
			try {
				if( fos != null ) fos.close();
				if( bis != null ) bis.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
			if( conn != null ) conn.disconnect();
			if( fos != null ) new File( dest_fileName ).delete();

			////////////////////////////////////////////////////////////////////////////////////////////////
			///다운로드 Progress dialog 부분
			Message msg = new Message();
			msg.arg1 = 2; //2 Cancel Progress dialog and output error message
			handler.sendMessage(msg);
			////////////////////////////////////////////////////////////////////////////////////////////////
		}
	}
	
	/**
	 * 다운로드 받고 있음을 알려주기 위한 프로그레스다이얼로그 핸들러 생성
	 */
	private void createHandler(){
		////////////////////////////////////////////////////////////////////////////////////////////////
		///다운로드 Progress dialog 부분
		final ProgressDialog pd = new ProgressDialog( context );
		pd.setTitle( "파일 받기" );
		pd.setMessage( "잠시 기다려주세요.\n파일 크기에 따라 수초가 걸리 수 있습니다.");
		pd.setIndeterminate(true);
		
		handler = new Handler(){
			@Override
			public void handleMessage( Message msg ){
				switch( msg.arg1 ){
				 case 0: //비동기화1 - show progress dialog
						pd.show();
						break;
				 case 1: //비동기화2 - cancel progress dialog
						if( pd.isShowing() ) {
							pd.dismiss();
							Toast.makeText( context, "다운로드가 완료되었습니다. 다운로드함에서 확인 한세요.", Toast.LENGTH_SHORT ).show();
						}
						break;
				 case 2: //cancel progress dialog and output error message
						if( pd.isShowing() ) {
							pd.dismiss();
							Toast.makeText( context, "다운로드 실패.", Toast.LENGTH_SHORT ).show();
						}
						break;
				}
			}
		};
		////////////////////////////////////////////////////////////////////////////////////////////////
	}

	public class MyWebViewClient2 extends WebViewClient{
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			super.onPageStarted(view, url, favicon);
			CookieSyncManager.getInstance().sync();
			mCookieString = CookieManager.getInstance().getCookie( "http://wordbook.daum.net" ); //wordbook
	
			//웹사이트 다음 단어장 전용: 비정상적인 URL이 들어오면 exception catch로 넘어간다. 다음 파일 받기 부분
			// .xls 주소는 하드코딩된 주소에 id 정보를 붙여 만든다.
			// my와 open으로 갈라짐. my는 자기 단어장, open은 다른사람 거 열람하는. 즉 두 가지 case
			int daum_wordbook_type = 0;
			String DaumExcelAddrStr = "https://wordbook.daum.net/open/wordbook.xls";
			if( url.startsWith( "https://wordbook.daum.net/my/wordbook.do?id") ) { //my이면 1
				daum_wordbook_type = 1;
				DaumExcelAddrStr = "https://wordbook.daum.net/my/wordbook.xls";
			} else if ( url.startsWith( "https://wordbook.daum.net/open/wordbook.do?id") ) { //open이면 2
				daum_wordbook_type = 2;
			}
			int[] daum_addr_case = { 1, 2 };
	
			boolean isContainse = false;
			for ( int i : daum_addr_case ) {
				if( daum_wordbook_type == i ) isContainse = true;
			}
			
			if( isContainse ) { 
				try {
					String id_string = null;
					if( url.indexOf("&type") > 0 ) {
						id_string = url.substring( url.indexOf("?"), url.indexOf("&type") );
					} else { //단어장 제목이 없는 단어장도 있다.
						id_string = url.substring( url.indexOf("?"), url.length() );
					}
					final String dayum_link = DaumExcelAddrStr+id_string;
	
					Animation push_up_in = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.push_up_in );
					btn_down.startAnimation( push_up_in );
					btn_down.setVisibility(View.VISIBLE);
					btn_down.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							alertDownload( dayum_link ); //다운로드 버튼 열림. 파일명 입력받음. 
						}
					});
				} catch( StringIndexOutOfBoundsException e ) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				btn_down.setVisibility(View.GONE);
			}
		}//public void onPageStarted( WebView view, String url, Bitmap favicon ) {
		
		@Override
		public void onPageFinished( WebView view, String url ) {
			// 웹뷰 페이지가 로드를 마쳤을 때 시작되는 부분!
			super.onPageFinished( view, url );
			CookieSyncManager.getInstance().sync();
		}
		
		@SuppressWarnings( "deprecation" ) 
		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
			super.onReceivedError( view, errorCode, description, failingUrl );
		}
	}//public class MyWebViewClient2 extends WebViewClient {
	
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged( WebView view, int newProgress ) { //이 메소드 override 하면 web progress chrome 작동함.
			super.onProgressChanged( view, newProgress );
			setSupportProgress(newProgress*100);
		}
	}//public class MyWebChromeClient extends WebChromeClient {
	
    /////////////////////////////////////////////////////////////////////////////////////////////
    //  Move to another activity Area
    /////////////////////////////////////////////////////////////////////////////////////////////
    private void goWordStar() {
    	Intent i = new Intent( context, WordStar.class );
    	startActivity( i );
	}//private void goWordStar() {

	/////////////////////////////////////////////////////////////////////////////////////////////
	//  init Area
	/////////////////////////////////////////////////////////////////////////////////////////////
    /**
	 * 초기상태 설정 메소드.
	 */
	private void init(){
		context = this;
		
		wv_daum = (WebView)	findViewById( R.id.wv_daum );
		btn_down = (Button)	findViewById( R.id.btn_down );
		myPref 	= PreferenceManager.getDefaultSharedPreferences( context );
		
		if( myPref.getBoolean( "key_screen_on", true ) )//화면 켜짐 유지하려면 값 true
			getWindow().addFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		//웹킷 초기화 부분
	    wv_daum.getSettings().setJavaScriptEnabled(true);
	    wv_daum.getSettings().setAllowFileAccess( true );
	    wv_daum.getSettings().setDomStorageEnabled( true );
	    wv_daum.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    wv_daum.getSettings().setSavePassword( true );
	    wv_daum.getSettings().setSaveFormData( true );
	    wv_daum.getSettings().setSupportZoom( false );   
	    wv_daum.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
	    wv_daum.requestFocus(View.FOCUS_DOWN);
		wv_daum.setOnTouchListener(new View.OnTouchListener() {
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
	    
	    wv_daum.setWebViewClient( new MyWebViewClient2() );
	    wv_daum.setWebChromeClient( new MyWebChromeClient() );
	    Bundle extras = getIntent().getExtras();
	    if( null != extras ) {
	    	daumUrl = extras.getString( "daum_url" );
	    }
	    loadPage( daumUrl );
		
		createHandler();
	}//private void init(){

	/**
	 * BACK 버튼으로 화면 종료를 처리
	 * @param keyCode - keyCode
	 * @param event - KeyEvent
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if( wv_daum == null ) return super.onKeyDown( keyCode, event );
		if( keyCode == KeyEvent.KEYCODE_BACK && wv_daum.canGoBack() ){
			wv_daum.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT );

}//public class WebBrowser extends AppCompatActivity {
