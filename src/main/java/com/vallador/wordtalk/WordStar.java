/*
 * Lists twelve fixed entries, each a name, picture and profile URL, and opens the tapped entry's
 * URL in the WebBrowser activity. onCreate applies the theme and bar colours, loads the layout,
 * attaches the click handler and then calls init. init fills the list and binds it through a
 * WordStarListAdapter, and the handler reads entries back from that adapter by position.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class WordStar extends AppCompatActivity {
	private final int MENU_EXIT = 0;
	private String TAG = "WordStar";
	private Context context;
	private WordStarListAdapter wordStarListAdapter;
	private ArrayList<WordStarInfo> wordStars;
    ListView mListView;

	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme is in place when the window and views are
		// created.
		setTheme(Main2.THEME);
		super.onCreate(savedInstanceState);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			int iStColor = getResources().getColor(R.color.statusbar_color);
			
			// The status bar colour only shows while the window draws system bar backgrounds, so
			// the flag is cleared when both bars would be black anyway and set otherwise.
			if(iStColor == Color.BLACK && window.getNavigationBarColor() == Color.BLACK) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			} else {
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			}
			window.setStatusBarColor(iStColor);
    	}

		setTitle("단어장스타");
		
		setContentView(R.layout.wordstar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Requires a ListView with id android.R.id.list in the layout; init below uses it too.
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
            	// context and the adapter are set by init at the end of onCreate, before any tap
            	// can arrive.
            	WordStarInfo wordStar= wordStarListAdapter.getWordStar(position);
            	
            	Intent intent = new Intent(context, WebBrowser.class);
            	// Every row uses request code 0, so a returned result does not say which entry was
            	// opened.
            	intent.putExtra("daum_url", wordStar.goUrl);
				startActivityForResult(intent,0);
            }
        });
		
		init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu) ;
        
		return true ;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Both cases finish the activity, and the superclass handler still runs afterwards.
		switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
        
		case MENU_EXIT :
        	finish();
			
			break ;
			
			
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Appends in display order and returns the new size, 12 for an empty list; existing entries
	 * stay, so a second call would list each entry twice.
	 */
	private int initWordStar(ArrayList<WordStarInfo> wordStars) {
		
		wordStars.add(new WordStarInfo("단어책저자 홍길동", 
				"http://wordbook.daum.net/user/info.do?userid=sampleuser01.", 
				R.drawable.wstar01)
		);
		
		wordStars.add(new WordStarInfo("김철수 텝스", 
				"http://wordbook.daum.net/user/info.do?userid=sampleuser02.", 
				R.drawable.wstar02)
		);
		
		wordStars.add(new WordStarInfo("단어장 마스터", 
				"http://wordbook.daum.net/user/info.do?userid=Mo9uzQCofTk.", 
				R.drawable.wstar03)
		);
		
		wordStars.add(new WordStarInfo("영어책저자 이영희", 
				"http://wordbook.daum.net/user/info.do?userid=sampleuser04.", 
				R.drawable.wstar04)
		);
		wordStars.add(new WordStarInfo("에듀박스", 
				"http://wordbook.daum.net/user/info.do?userid=c0OEwpaCnu8.", 
				R.drawable.wstar05)
		);
		
		wordStars.add(new WordStarInfo("익주", 
				"http://wordbook.daum.net/user/info.do?userid=qxTazW1Jbo0.", 
				R.drawable.wstar06)
		);
		
		wordStars.add(new WordStarInfo("해피토익", 
				"http://wordbook.daum.net/user/info.do?userid=G6ytuWqgzV8.", 
				R.drawable.wstar07)
		);
		wordStars.add(new WordStarInfo("튜터스온넷", 
				"http://wordbook.daum.net/user/info.do?userid=FaZ_NYYzBpQ.", 
				R.drawable.wstar08)
		);
		
		wordStars.add(new WordStarInfo("스타강사 박민수", 
				"http://wordbook.daum.net/user/info.do?userid=sampleuser09.", 
				R.drawable.wstar09)
		);

		wordStars.add(new WordStarInfo("가상에듀", 
				"http://wordbook.daum.net/user/info.do?userid=sampleuser10.", 
				R.drawable.wstar10)
		);
		wordStars.add(new WordStarInfo("어휘지존샘", 
				"http://wordbook.daum.net/user/info.do?userid=sampleuser11.", 
				R.drawable.wstar11)
		);
		wordStars.add(new WordStarInfo("비주얼보카", 
				"http://wordbook.daum.net/user/info.do?userid=AEs8Mh205ds.", 
				R.drawable.wstar12)
		);
		
		return wordStars.size();
	}
	
	private void init () {

		// Kept for the anonymous click listener, which needs the activity to build its Intent.
		context = this;
		
		wordStars = new ArrayList<WordStarInfo>();
		initWordStar(wordStars);
		
		// 어댑터 생성
		wordStarListAdapter = new WordStarListAdapter(context, R.layout.wordstarlistitem, wordStars);

		// 어댑터 등록하기
		mListView.setAdapter(wordStarListAdapter);
	}

}
