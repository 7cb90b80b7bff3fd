/*
 * Lists web search results for a keyword and returns the chosen result's link to the activity that
 * started it. Button clicks go through ButtonClickListener. searchEngine reads the keyword, shows
 * a progress dialog and starts SearchRunnable on a new thread. appendResults adds a page of
 * results and rebuilds the list with SearchResultAdapter. Selecting a row sends the link and a
 * target .png path back through setResult. In any package other than the pro one, modes 1 and 3
 * show an upgrade dialog instead.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.vallador.wordtalk.data.SearchResult;

import java.util.ArrayList;

public class WebSearch extends ListActivity {

    private String word;
    private final String logTag = "WebSearch"; 
    ArrayList<SearchResult> results;
    ArrayList<SearchResult> moreResults;
    /**
     * These are static, so their values are shared by all instances and survive the activity being
     * recreated; onListItemClick reads searchMode to decide whether a result may be returned.
     */
    static int searchMode = 0;
    /**
     * startSearch resets this to 1, and appendResults sets it to the total number of results
     * collected so far.
     */
    static int pageIndex = 1; 
    
    private SearchSession session;
    
	private void searchEngine(int mode) {
		String word;
		
		EditText edittext = (EditText)findViewById(R.id.et_keyword);
		
		word = edittext.getText().toString();
		// A blank or whitespace-only keyword only shows a toast; no dialog is shown and no thread
		// is started.
		if(word==null || word.trim().equals("")) {
			 showToast(getResources().getString(R.string.require_keyword));
			 return;
		}
		  
		ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.wait_msg));
		dialog.setOnDismissListener(new DismissListener(this));

		// The search runs off the UI thread and receives the dialog so it can be dismissed when
		// the search ends.
		new Thread(new SearchRunnable(this, mode, word, dialog)).start();
	}

	// Starts a new search from the first page with the given mode.
	void startSearch(int mode) {
		pageIndex = 1;
		results = new ArrayList<SearchResult>();
		searchEngine(mode);
		searchMode = mode;
	}

	void showMessage(String message) {
		showToast(message);
	}

	// Appends the results and rebuilds the list, keeping the scroll position.
	void appendResults(ArrayList<SearchResult> list) {
		for (int i = 0; i < list.size(); i++) {
			// Inserting at results.size() appends, so pages keep their arrival order.
			results.add(results.size(), list.get(i));
		}
		pageIndex = results.size();
		// Setting a new adapter resets the scroll position, so the saved row is restored
		// afterwards: with row 4 first visible, row 5 is placed at the top.
		int position = getListView().getFirstVisiblePosition() + 1;
		setListAdapter(new SearchResultAdapter(this));
		getListView().setSelectionFromTop(position, 0);
	}

	/**
	 * Unlike startSearch, this leaves results, pageIndex and searchMode unchanged, so new results
	 * are added after the existing ones.
	 */
	void runSearch(int mode) {
		searchEngine(mode);
	}
		
		private View.OnClickListener createClickListener() {
			return new ButtonClickListener(this);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.websearch);
			
			// Created even without extras, so appendResults always has a list to add to.
			results = new ArrayList<SearchResult>();
			
	    	Bundle extras = this.getIntent().getExtras();
	    	// The buttons and the footer are wired only when the launching intent carries extras.
	    	if(extras!=null) {
	    		word = extras.getString("word");
	    		EditText edittext = (EditText)findViewById(R.id.et_keyword);
	    		Button naverButton = (Button)findViewById(R.id.btn_naver);
				Button daumButton = (Button)findViewById(R.id.btn_daum);
				Button googleButton = (Button)findViewById(R.id.btn_google);
			
				naverButton.setOnClickListener(createClickListener());
				daumButton.setOnClickListener(createClickListener());
				googleButton.setOnClickListener(createClickListener());
	    		edittext.setText(word);
	    		
			   	ListView listview = getListView();
		    	// The footer holds the more button and sits after the result rows.
		    	View v = View.inflate(this, R.layout.websearchfooter, null);
		    	listview.addFooterView(v);
		    	Button more = (Button) v.findViewById(R.id.btn_more);
		    	more.setOnClickListener(createClickListener());
				   	
	    	}
	    }
	   
		
		@Override
		protected void onListItemClick(ListView l, View v, int position, long id) {

			boolean fullversion = getPackageName().equals("com.vallador.wordtalk.pro");
			
			// In the free package, searchMode 2 returns the result while 1 or 3 opens the upgrade
			// dialog; the pro package returns the result in every mode.
			if (fullversion || (searchMode != 3 && searchMode != 1)) {
				String url = (results.get(position)).getLink();
				// The launching intent is reused as the result, so its own extras go back to the
				// caller together with image_link and outImgPath.
				Intent intent = this.getIntent();
				intent.putExtra("image_link", url);
				// Uses the word from the launch extras, not the text currently in the edit box.
				intent.putExtra("outImgPath", Main2.imageDir + "/" + word + ".png");
				this.setResult(RESULT_OK, intent);
				this.finish();
			} else {

				String title = "WordTalk Upgrade";
				String message = "무료버전에서는 네이버 이미지만 지원합니다. 업그레이드 하면 광고없이 모든 기능을 이용할 수 있습니다.";

				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton("업그레이드", new UpgradeClickListener(this))
				.setNegativeButton("나중에...", new CancelClickListener(this));

				alert.create().show();
			}
		}

		private void showToast(String message) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		
		
	    @Override
		protected void onResume() {
	    	super.onResume();
	    	// A session exists only when AppFlags.sessionEnabled is set; the first resume creates
	    	// it and later resumes call resumeSession, while onPause pauses any existing session.
	    	if(AppFlags.sessionEnabled) {
				if (session == null) {
					session = new SearchSession(this);
				} else {
					session.resumeSession();
				}
	    	}
	    }
	    
	    
	    @Override
		protected void onPause() {
	    	super.onPause();
	    	if(session!=null) {
	    		session.pauseSession();
	    	}
	    } 
}
