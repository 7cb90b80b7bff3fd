/*
 * Takes English text typed by the user, looks up each distinct lowercase word through a
 * translation helper on a background thread, shows the results in a checkable list, and saves the
 * checked words into a named wordbook in the database. While the user types, an AsyncTask fetches
 * dictionary suggestions as JSON and feeds them to the auto-complete dropdown through a custom
 * adapter. startWordAdd fills wordList off the UI thread and reports progress through mHandler.
 * Dismissing its progress dialog hands wordList to setResult, which builds the result adapter that
 * select-all, the toolbar and bulk add all read. The last wordbook used is kept in shared
 * preferences and restored on start.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallador.wordtalk.common.PrefKey;
import com.vallador.wordtalk.common.SuggestItem;
import com.vallador.wordtalk.dic.DaumEnDic;
import com.vallador.wordtalk.dic.GoogleTranslateHelper;
import com.vallador.wordtalk.dic.Word;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that onClick can dispatch the five buttons registered at the
 * end of init.
 */
public class SmartWordAdd extends AppCompatActivity implements View.OnClickListener{

	private String TAG = "SmartWordAdd";
	
	private Context context;
	private ArrayList<WordInfo> wordList;

	ListView mListView;
	private SmartWordAdapter adapter;
	/**
	 * Static, so one reference is shared by all instances; init replaces it and onDestroy closes
	 * it.
	 */
	private static DBMaster dbhelper;
	private AutoCompleteTextView et_content;
	private EditText et_wordbook;
	private Button btn_selectAll;
	private Button btn_addAll;
	private AdManager2 adManager;
	private Handler mHandler = null;
	/**
	 * Current state of the select-all toggle; onClick passes its inverse to setCheckedAll, which
	 * stores the new value here.
	 */
	private boolean isSelectAll = false;
	/**
	 * Placeholder wordbook given to looked-up words; addWord overwrites it with the name the user
	 * entered before inserting.
	 */
	private final String tempWordbookName = "tempwordbook";
	/**
	 * Most recent suggestion task, kept so the next keystroke can cancel it before starting a new
	 * one.
	 */
	private SuggesWordTask mSuggeswWordTask = null;
	private SharedPreferences myPref;
	/**
	 * Created in init from the "wordtalkPref" preferences; addWord commits the last-used wordbook
	 * name through it.
	 */
	public static SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("스마트 단어 추가");
		setContentView(R.layout.smart_word_add);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A recreated instance is finished, but init below still runs, so the views are wired
		// before the activity closes.
		if (savedInstanceState != null){
			finish();
		}

		mListView = (ListView) findViewById(android.R.id.list);
		
		init();
	}

	// 상위액티비티로 이동
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	        this.finish();
	        break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The Handler is bound to the thread that calls createHandler, the UI thread in startWordAdd,
	 * so the worker thread can change the progress dialog text through it; each message carries
	 * the dialog in obj and the text under "search_word".
	 */
	private void createHandler(){
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				ProgressDialog progressDialog = (ProgressDialog)msg.obj;
				if(progressDialog != null) {
					Bundle data =msg.getData();
					String searchWord = data.getString("search_word");
					// Messages can still arrive after the dialog is dismissed, so the text is only
					// changed while it is showing.
					if(progressDialog.isShowing()){
						progressDialog.setMessage(searchWord);	
					}
				}
			}	
		};
	}

	/**
	 * Caches the word and meaning views of a suggestion row so a recycled row view skips
	 * findViewById.
	 */
	private class ViewHolder {
		TextView tv_word;
		TextView tv_mean;
	}

	/**
	 * chkNetworkState returns -1 when there is no connected network. The progress dialog is shown
	 * before the worker starts, and its dismiss listener runs on the UI thread, so the list is
	 * rendered only after the worker finishes and dismisses it.
	 */
	private void startWordAdd(){
		/**
		 * 1. 네트웍이 연결되었는지 확인한다.
		 * 2. 단어 추출
		 * 3. 단어 검색
		 */

		if(chkNetworkState() == -1){
			Toast.makeText(context, "wifi, 3g모두 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		final String contents = et_content.getText().toString();
		// Splits on single spaces only, so punctuation stays attached: "apple," later fails the
		// letter check and is not looked up.
		final String[] splitData = splitWord(contents);
		
		final ProgressDialog pDialog = ProgressDialog.show(context, "", "잠시기다려 주세요...", false);
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				setResult(wordList);
				et_content.dismissDropDown();
			}
		});

		// Each run replaces the handler and starts a new result list, so earlier results are
		// replaced when setResult runs again.
		createHandler();
		wordList = new ArrayList<WordInfo>();
	
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				/**
				 * 1. 중복 단어는 건너뜀
				 * 2. 단어인지 확인(영문단어)
				 * 3. 단어추가 숫자제한(비프로BUILD:3개)
				 */	
				int errorCount = 0;

				for (int i=0; i<splitData.length; i++) {
					// errorCount counts lookups started, not failures. After the third lookup it
					// is 3, which is greater than 2, so the next pass breaks: for input "a b c d"
					// without the pro package or the ad-free purchase, only a, b and c are looked
					// up.
					if(!getPackageName().equals("com.vallador.wordtalk.pro") && (errorCount > 2 && !Main2.mIsPurchaseAdFree)){
						/* pro Build or ad free가 아니면 3번까지 검색되도록 한다. */
						break;
					}

					String searchWord = splitData[i].trim().toLowerCase();

					/* 찾은 동일 단어는 건너뜀 */
					boolean isEqualWordInList = false;
					// Compares against every earlier token, whether or not it was looked up; in
					// "Dog dog" the second token lowercases to "dog" and is skipped.
					for (int j=0;j<i; j++) {
						if(splitData[j].trim().toLowerCase().equals(searchWord)){
							isEqualWordInList = true;
							break;
						}
					}

					// Only tokens made entirely of letters a to z after lowercasing are looked up;
					// digits, hyphens, apostrophes and empty tokens are skipped without counting
					// toward the limit.
					if(!isEqualWordInList && searchWord.matches("[a-z]+")){
						errorCount++;
						Word word = new Word();
						GoogleTranslateHelper googleTranslateHelper = new GoogleTranslateHelper(context);

						Bundle data = new Bundle();
						String message = "잠시기다려주세요....\n" +
								"Searching : " + searchWord;
						data.putString("search_word", message);
						Message msg = new Message();
						msg.obj = pDialog;
						msg.setData(data);
						// The dialog must be updated on the UI thread, so the progress text goes
						// through the handler instead of being set directly.
						mHandler.sendMessage(msg);

						// A blocking call made on the worker thread. A null result still adds a
						// row, with a not-found meaning and empty phonetic and memo, so every
						// looked-up word appears in the list.
						word = googleTranslateHelper.query(searchWord);

						WordInfo info;
						if(word != null){
							info = new WordInfo(tempWordbookName, searchWord, word.getMean(), "N", "0", word.getPhonetic(), null);
							wordList.add(info);
						}else{
							info = new WordInfo(tempWordbookName, searchWord, "검색된 자료가 없습니다.", "N", "0", "", "");
							wordList.add(info);
						}
					}
				}
				// Dismissing fires the listener set in startWordAdd, which calls setResult with
				// the finished list.
				pDialog.dismiss();
			}
		});
		thread.start();
	}

	/**
	 * String.split keeps empty tokens between repeated spaces but drops trailing ones; empty input
	 * yields one empty string, which fails the letter check.
	 */
	private String[] splitWord(final String contents){
		return contents.split(" ");
	}
	
	/**
	 * Builds a new adapter over the given list on every call, refreshes the toolbar, wires the row
	 * button callbacks and returns the number of results.
	 */
	private int setResult(ArrayList<WordInfo> wordList){
		
		adapter = new SmartWordAdapter(context, R.layout.smartwordlistitem, wordList);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		/* 툴바 표시 */
		showToolbar();

		// Checkbox taps recompute the toolbar; edit opens Memo in "insert_word_from_dic" mode
		// prefilled with the row's fields; share sends word and meaning through a chooser.
		adapter.setOnButtonClickListener(new SmartWordAdapter.onButtonClickListener() {

			@Override
			public void onClick(View v, WordInfo wordInfo) {
				switch (v.getId()) {
				case R.id.cb_select:
					showToolbar();
					break;
				case R.id.btn_edit:
					/* 단어 수정 */
					Intent intent = new Intent(context, Memo.class);
					intent.putExtra("work_mode", "insert_word_from_dic");
					intent.putExtra("word", wordInfo.word);
					intent.putExtra("mean", wordInfo.mean);
					intent.putExtra("memo", wordInfo.memo);
					intent.putExtra("phonetic", wordInfo.phonetic);					
					context.startActivity(intent);
					break;
				case R.id.btn_share:
					/* 공유 */
					Intent it = new Intent(Intent.ACTION_SEND);
				    it.setType("text/plain");
				    it.putExtra(Intent.EXTRA_SUBJECT, wordInfo.word);
				    it.putExtra(Intent.EXTRA_TEXT, wordInfo.word + "\n" + wordInfo.mean);
				    context.startActivity(Intent.createChooser(it, "작업을 수행할 에플리케이션"));
					break;
				default:
					break;
				}
			}
		});
		
		return wordList.size();
	}

	/**
	 * Counts rows whose user field is "true", the same test addAll uses to pick checked words. The
	 * toolbar shows only with at least one check and more than one row, so a single checked result
	 * keeps it hidden. Needs adapter, which setResult creates.
	 */
	private void showToolbar() {
		ArrayList<WordInfo> list = adapter.getList();
		int checkCount = 0;
		for (WordInfo wordInfo : list) {
			if(wordInfo.user != null && wordInfo.user.equals("true")){
				checkCount++;
			}
		}
		
		LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar_container);
		if(checkCount > 0 && list.size() > 1){
			toolbar.setVisibility(View.VISIBLE);
		} else {
			toolbar.setVisibility(View.GONE);
		}
	}

	private void setCheckedAll(boolean isCheck){
		if(isCheck){
			btn_selectAll.setText("모두 해제");
		}else{
			btn_selectAll.setText("모두 선택");
		}
		
		// The toast uses the count returned by the adapter and appears only when it is positive.
		int checkedCount = adapter.setCheckedAll(isCheck);
		adapter.notifyDataSetChanged();
		isSelectAll = isCheck;
		if(checkedCount > 0){
			Toast.makeText(context, checkedCount+"개 선택되었습니다.", Toast.LENGTH_SHORT).show();
		}
		
		/* 툴바 표시 */
		showToolbar();
	}
	
	/**
	 * Bulk save works only with the pro package name or the ad-free purchase; otherwise an upgrade
	 * dialog is shown. It needs at least one checked row and a non-empty wordbook name before any
	 * insert starts.
	 */
	private void addAll(){
		if(getApplication().getPackageName().equals("com.vallador.wordtalk.pro") || Main2.mIsPurchaseAdFree){
			final ArrayList<WordInfo> words = adapter.getList();
			
			/* check count */
			int selectedCount = 0;
			for (WordInfo info : words) {
				if(info.user.equals("true")){
					selectedCount++;
				}
			}
			
			if(selectedCount == 0){
				Toast.makeText(context, "선택된 단어가 없습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			final String wordbook = et_wordbook.getText().toString();
			if(wordbook == null || wordbook.equals("")){
				Toast.makeText(context, "단어장명을 입력하세요", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The database is opened on the UI thread before the worker starts, so every insert
			// runs on an open connection; onDestroy closes it.
			dbhelper.open();
			final ProgressDialog pDialog = ProgressDialog.show( context, "", "단어추가중...잠시기다려 주세요.", true );
			pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					Toast.makeText(context, "완료되었습니다.", Toast.LENGTH_SHORT).show();
					setCheckedAll(false);
				}
			});

			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Checked words are inserted in list order on the worker thread; when it
					// dismisses the dialog, the listener toasts and unchecks every row.
					for (WordInfo info : words) {
						if(info.user.equals("true")){
							addWord(wordbook, info);
						}
					}
					pDialog.dismiss();
				}
			});
			thread.start();
		}else{
			// Choosing upgrade returns RESULT_OK with KEY_REQ_JOB_CODE set to 100 to the calling
			// activity and closes this one.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("업그레드이가 필요한 기능입니다. 업그레이드하면 광고도 사라진답니다.")
					.setCancelable(true)
					.setPositiveButton("지금 업그레이드", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							/* 업그레이드 요청 결과를 돌려주고 종료한다. */
							Intent intent = new Intent();
							intent.putExtra(PrefKey.KEY_REQ_JOB_CODE, 100);
							setResult(RESULT_OK, intent);
							finish();
						}
					})
					.setNegativeButton("나중에...", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Replaces the placeholder wordbook with the chosen name and saves that name as last-used,
	 * committed once per word, so init restores it the next time the screen opens.
	 */
	private void addWord(String wordbook, WordInfo info){
		info.wordbook = wordbook;	
		
		editor.putString("last_insert_wordbook", wordbook);
		editor.commit();
		
		dbhelper.insertWord(info);
	}
	
	/**
	 * Item 0 is the new-wordbook entry and clears the field; item i maps to wordInfos.get(i - 1).
	 * With two wordbooks, items has length 3 and choosing index 2 fills in the second wordbook.
	 * With none, a toast shows and no dialog opens.
	 */
	private void selectWordbook(){
		// 1. 단어장을 가져와 name을 배열에 세팅한다.
		dbhelper.open();
		final ArrayList<WordInfo> wordInfos = dbhelper.selectWordbookList();
		String items[] = new String[wordInfos.size() + 1];
		
		if(wordInfos.size() < 1) {
			Toast.makeText(context, "등록된 단어장이 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		} else {
			items[0] = "새 단어장";
			for (int i = 0; i < wordInfos.size(); i++) {
				items[i+1] = wordInfos.get(i).wordbook;
			}

			// 2. 사용자에게 단어장 선택을 위한 다이얼로그 표시
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("단어장선택");
			builder.setSingleChoiceItems(items, // 설정
					0, // 초기 선택값
					new DialogInterface.OnClickListener() {

				public void onClick( DialogInterface dialog, int whichButton ) {
					/* 선택 완료 후 실행로직 */
					if(whichButton == 0) {
						et_wordbook.setText("");
					} else {
						WordInfo info = wordInfos.get(whichButton - 1);
						et_wordbook.setText(info.wordbook);
					}
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Without the ad-free purchase and with ads enabled, the ad manager is created on
				// the first resume and resumed on later ones; with the purchase, the ad container
				// is hidden.
				if(!Main2.mIsPurchaseAdFree){
					if(MyHelper.isUseAd){
						if(adManager == null){
							adManager = new AdManager2(SmartWordAdd.this); //첫 생성시
						}else{
							adManager.onResume();	
						}	
					}
				}else{
					findViewById(R.id.adParent).setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(adManager != null){
			adManager.onPause();	
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the static database helper and releases the ad manager, if one was created.
		if(dbhelper != null){
			dbhelper.close();	
		}
		
		if(adManager != null){
			adManager.onDestroy();	
		}
	}
	
	private void init(){
		context = this;
		dbhelper = new DBMaster(context);
		
		/* 네트워크 에러시 에러메세지 */
		if(chkNetworkState() < 0){
			Toast.makeText(context, "단어추천기능 사용불가! 네트워크상태를 확인하세요.", Toast.LENGTH_LONG).show();
		}

		TextView tv_msg = (TextView) findViewById(R.id.tv_msg);
		if(Main2.mIsPurchaseAdFree){
			tv_msg.setVisibility(View.GONE);
		}
		
		et_content = (AutoCompleteTextView) findViewById(R.id.et_content);
		// A threshold of 1 lets the dropdown open after a single typed character.
		et_content.setThreshold(1);
	
		// Private IME option that asks the keyboard to start in English input mode.
		et_content.setPrivateImeOptions("defaultInputmode=english;");
		et_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Text replaced by picking a suggestion must not start another fetch.
				if(et_content.isPerformingCompletion()){
					return;
				}
				
				int netState = chkNetworkState();
				if(netState < 0){
					return;
				}
			
				// Non-empty text cancels any running task and clears the dropdown before starting
				// a new task on the trimmed text; empty text only clears the dropdown.
				if(et_content.getText().toString().length() > 0){
					if(mSuggeswWordTask != null){
						et_content.setAdapter((ArrayAdapter<SuggestItem>)null);
						mSuggeswWordTask.cancel(true);
					}
					mSuggeswWordTask = new SuggesWordTask();
					mSuggeswWordTask.execute(et_content.getText().toString().trim());
				}else{
					et_content.setAdapter((ArrayAdapter<SuggestItem>)null);
				}
			}
		});
		/* 추천 단어 선택 시 바로 검색 */
		et_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				SuggestItem suggestItem = (SuggestItem) parent.getItemAtPosition(position);
				// Picking a suggestion replaces the whole input with that word and starts the
				// lookup at once.
				et_content.setText(suggestItem.getWord());
				
				startWordAdd();
			}
		});
		
		et_content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap reopens the dropdown only when the current adapter has items; an
				// IndexOutOfBoundsException from showing it is caught and printed.
				if(et_content.getAdapter() != null && et_content.getAdapter().getCount() > 0){
					try{
						et_content.showDropDown();
					}catch(IndexOutOfBoundsException e){
						e.printStackTrace();
					}
				}
			}
		});
		et_wordbook = (EditText) findViewById(R.id.et_wordbook);
		
		
		ImageView btn_start = (ImageView) findViewById(R.id.btn_start);
		ImageView btn_clear = (ImageView) findViewById(R.id.btn_clear);
		btn_selectAll = (Button) findViewById(R.id.btn_selectAll);
		btn_addAll = (Button) findViewById(R.id.btn_addAll);
		ImageButton btn_more = (ImageButton)findViewById(R.id.btn_more);
		
		myPref = getSharedPreferences("wordtalkPref", MODE_PRIVATE);
		editor = myPref.edit();
		
		// Restores the last-used wordbook name, or an empty field when none was saved.
		String lastWordbookName = myPref.getString("last_insert_wordbook", "");
		et_wordbook.setText(lastWordbookName);
		
		et_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
			@Override        
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {            
				// The keyboard search action starts the lookup; returning false leaves the default
				// handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {   
					startWordAdd();
			    }            return false;        
			}    
		});		
		
		btn_start.setOnClickListener(this);
		btn_clear.setOnClickListener(this);
		btn_selectAll.setOnClickListener(this);
		btn_addAll.setOnClickListener(this);
		btn_more.setOnClickListener(this);
	}
	
	/**
	 * Fetches suggestions for one search string: the response's "data" array holds objects with
	 * "word" and "mean", each turned into a SuggestItem. A parse error is logged and keeps
	 * whatever items were parsed before it.
	 */
	private class SuggesWordTask extends AsyncTask<String, Integer, Void>{
		ArrayList<SuggestItem> suggesWords = new ArrayList<SuggestItem>();
		String searchWord = null;
		
		@Override
		protected Void doInBackground(String... params) {
			searchWord = params[0];
			// The one-argument URLEncoder.encode uses the platform default charset.
			String query = URLEncoder.encode(searchWord);
			
			String baseURL = "http://dicsuggest.example/rest/DIC/searchSuggest.php?k=";
			String myURL = baseURL + query;
			DaumEnDic daumEnDic = new DaumEnDic();
			String json = daumEnDic.queryRESTurl(myURL);
			if(json != null){
				String word = "", mean = "";
				JSONObject jObject;
				try {
					jObject = new JSONObject(json);
					JSONArray jArray = jObject.getJSONArray("data");
					if(jArray.length() > 0){
						for (int i = 0; i < jArray.length(); i++) {
							jObject = jArray.getJSONObject(i);
							
							// On cancel the list is set to null and the task returns; AsyncTask
							// then calls onCancelled instead of onPostExecute, so the null list
							// never reaches an adapter.
							if(isCancelled()){
								suggesWords = null;
								return null;
							}
							
							word = jObject.getString("word");
							mean = jObject.getString("mean");
							suggesWords.add(new SuggestItem(word, mean));
						}
					}
				} catch (JSONException e) {
					Log.d(TAG, "JSONException " + e.getMessage());
					e.printStackTrace();
				} catch (StringIndexOutOfBoundsException e) {
					Log.d(TAG, "StringIndexOutOfBoundsException " + e.getMessage());
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					Log.d(TAG, "IndexOutOfBoundsException " + e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					Log.d(TAG, "Exception " + e.getMessage());
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SuggesWordAdapter adapter = new SuggesWordAdapter(
					context, 
					R.layout.suggest_word_item, 
					suggesWords,
					searchWord);

			if(adapter.getCount() > 0){
				adapter.notifyDataSetChanged();
				et_content.setAdapter((ArrayAdapter<SuggestItem>)null);
				et_content.setAdapter(adapter);
				et_content.showDropDown();
			}			
		}	
	}
	
	/**
	 * Holds the typed text so getView can highlight it in each suggestion row; getCount reads the
	 * list it was given.
	 */
	private class SuggesWordAdapter extends ArrayAdapter<SuggestItem>{
		private LayoutInflater inflater;
		private ArrayList<SuggestItem> words;
		private String serachWord = null;
		public SuggesWordAdapter(Context context, int textViewResourceId, ArrayList<SuggestItem> words, String serachWord) {
			super(context, textViewResourceId, words);
			this.words = words;
			inflater = LayoutInflater.from(context);
			this.serachWord = serachWord;
		}
		
		@Override
		public int getCount() {
			return words.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder = null;
			if(view == null){
				view = inflater.inflate(R.layout.suggest_word_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tv_word = (TextView) view.findViewById(R.id.tv_worde);
				viewHolder.tv_mean = (TextView) view.findViewById(R.id.tv_mean);
				view.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) view.getTag();	
			}
		

			if(words != null && words.size() > 0){
				SuggestItem item = words.get(position);
				
				Spannable text = new SpannableString(item.getWord());
				try{
					// Colors the first serachWord.length() characters red: typed "app" on
					// suggestion "apple" makes "app" red. A suggestion shorter than the typed text
					// makes setSpan throw, which is caught, and that row's word text is left
					// unchanged.
					text.setSpan(new ForegroundColorSpan(Color.RED), 0,  serachWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					viewHolder.tv_word.setText(text);	
				}catch(IndexOutOfBoundsException e){
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
		
				viewHolder.tv_mean.setText(item.getMean());
			}
			
			return view;
		}
		
	}
	
	/**
	 * Returns 0 when an active network is available and connected, and -1 otherwise, including
	 * when the lookup throws; callers test for -1 or for a negative value.
	 */
	public int chkNetworkState(){
		int state = -1;
		try{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if ( activeNetwork != null && activeNetwork.isAvailable() && 
				 activeNetwork.isConnected() ) {
				state = 0;
			}
		}catch(Exception e){
			return state;
		}
		return state;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			startWordAdd();
			break;
		case R.id.btn_clear:
			// Emptying the text triggers afterTextChanged, which also clears the suggestion
			// adapter.
			et_content.setText("");
			et_content.dismissDropDown();
			break;
		case R.id.btn_selectAll:
			setCheckedAll(isSelectAll ? false : true);
			break;
		case R.id.btn_addAll:
			addAll();
			break;
		case R.id.btn_more:
			selectWordbook();
			break;
		default:
			break;
		}
	}
}
