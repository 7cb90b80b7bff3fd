/*
 * Runs a spelling dictation quiz over one wordbook. It loads the book's words from the database,
 * says each word from a stored mp3 or through text-to-speech, and adds it as a row in a chat-style
 * list. A worker thread waits wordShowTime seconds and then posts a message to the UI-thread
 * handler, which reveals the meaning. The Send button checks the typed spelling: a right answer
 * asks the next word, and a wrong one posts a delayed message that asks the same word again.
 * lastQuestionIndex is the shared cursor into wordList that question, send and the handler all
 * move, and running past the end reloads the list and resets the button to Start.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WordDictation extends AppCompatActivity implements View.OnClickListener, TextToSpeech.OnInitListener {
	private String TAG="WordDictation";
	private TextToSpeech tts;
	private Context context;
	/**
	 * Static, so one helper is shared by every instance of this screen; each init replaces it and
	 * onDestroy closes and clears it.
	 */
	private static DBMaster dbhelper;
	private ListView mListView;
	private WordListAdapter wordListAdapter = null;
	private Button btn_send;
	private EditText et_input;
	private TextView tv_progress;
	private Handler handler;
	
	private MediaPlayer pPlayer;
	/**
	 * The word currently being asked; send compares the typed text against it, and onInit reads it
	 * to speak the first word late.
	 */
	private String questionWord=null;
	private String cur_wordbook;
	private String lastInput=null;
	/**
	 * Index into wordList of the current question, -1 before the first; question pre-increments
	 * it, so -1 leads to index 0.
	 */
	private int lastQuestionIndex = -1;
	
	/**
	 * Handler message codes; arg1 carries either an adapter row position (show mean) or a wordList
	 * index (misspelling).
	 */
	private final int WHAT_SPELL_NOT_CORRECT    = 0;
	private final int WHAT_SHOW_MEAN            = 1;
	private final int WHAT_AUTO_QUESTION        = 2;
	private final int WHAT_QUESTION             = 3;
	
	private boolean isPause = false;
	private boolean isRandom;
	private boolean isFinish = false;
	private boolean isUseSound =true;
	private boolean isMeanFirst = true;
   
    private int wordShowTime                    = 2;
    private int meanShowTime                    = 2;
    
    private ArrayList<WordInfo> wordList		= null;
    private SharedPreferences myPref;
	private AdManager2 adManager;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worddictation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == android.R.id.home ) {
        	finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns the adapter position of the newly added question row, or -1 when the list is used
     * up. For example, with 10 words and lastQuestionIndex at 9, the index becomes 10 and the quiz
     * finishes instead.
     */
    private int question()
    {    	
        lastQuestionIndex++;

        if( lastQuestionIndex >= wordList.size()){
        	finishQuestion();
        	return -1;
        }

        questionWord = wordList.get(lastQuestionIndex).word;
        playSound(questionWord);
        
        int addedIndex = wordListAdapter.add(wordList.get(lastQuestionIndex));
        mListView.setSelection(addedIndex);
        setProgress();
        // The delayed reveal targets the adapter row position, not the wordList index, because the
        // list also holds user and server rows.
        showMean(addedIndex);
        return addedIndex;   
    }   	

    /**
     * 퀴즈를 종료한다.
     */
    private void finishQuestion(){
        // Reset so the next Start asks index 0 again; setWordList, called through restartAlert,
        // also resets it.
        lastQuestionIndex    = -1;
        btn_send.setText("Start");
        restartAlert();
    }
    
    private void restartAlert(){
    	// Reloads the wordbook from the database; when the reload yields no words, only the
    	// all-memorized message is shown and no restart hint is given.
    	int wordCount = setWordList();
    	if( wordCount<1){
    		addServerMsg("모두 암기하셨습니다. 다른 단어장을 선택하세요.");
    		return;
    	} 
    	addServerMsg("종료되었습니다. 다시하시려면  Start버튼을 누르세요");
    }
    
    private void showMean(final int position)
	 {
	     // Sleeps off the UI thread so the screen stays responsive, then hands the position to the
	     // handler so the adapter is touched on the main thread; with wordShowTime 3 the meaning
	     // appears after 3000 ms.
	     new Thread(new Runnable(){
	         @Override
	         public void run() {
	             try {
	                Thread.sleep(wordShowTime*1000 );
	                Message msg = new Message();
	                msg.arg1 = position;
	                msg.what = WHAT_SHOW_MEAN;
	                handler.sendMessage(msg);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	         }
	     }).start();
	 }
    
    
	/**
	 * 입력한 철자를 확인한다. 맞으면 다음 단어를 묻고, 틀리면 잠시 뒤 같은 단어를 다시 묻는다.
	 */
	private void send() {

		
		// Nothing to check against when the book is empty.
		if (wordList.size()<1) return;
		
		// 입력한 값이 없다.
		lastInput=et_input.getText().toString();
		if(lastInput ==null || lastInput.equals("")){
			Toast.makeText(context, "내용을 입력하세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 입력한 값을 목록에 추가한다.
		et_input.setText("");
		int addedIndex=wordListAdapter.add(new WordInfo("user", lastInput, "","N","1"));
		mListView.setSelection(addedIndex);

		// 답이 맞지 않으면
		if(questionWord.equalsIgnoreCase(lastInput)==false){
			addServerMsg("Oops!! Spelling is not correct.");
			playSound("Oops Spelling is not correct");
			// Captures which question was wrong so the handler can drop the retry if the quiz has
			// moved on by the time it arrives.
			final int wrongIndex = lastQuestionIndex;
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						// The two-second pause lets the error message and its speech finish before
						// the word is asked again.
						Thread.sleep(2000);
						Message msg = new Message();
						msg.what = WHAT_SPELL_NOT_CORRECT;
						msg.arg1 = wrongIndex;
						handler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();

		}else{
			// 맞으면 다음단어를 물어본다.
			question();
		}

	}
    

    /**
     * Shows a 1-based position, e.g. index 0 of 20 words gives "1/20".
     */
    private void setProgress(){
    	tv_progress.setText((lastQuestionIndex+1) + "/" + wordList.size());    	
    }
    
    
    private void addServerMsg(String msg){
		int addedIndex = wordListAdapter.add( new WordInfo("Server", msg, "null","null", "2"));
		wordListAdapter.notifyDataSetChanged();
		mListView.setSelection(addedIndex);
    }
	
    /**
     * Uses NO_MEDIA_PATH/<text>.mp3 when present (e.g. "apple" becomes ".../apple.mp3"); otherwise
     * falls back to text-to-speech. Does nothing when sound is turned off in preferences.
     */
    private void playSound(String _text)
    {       
   	 if( isUseSound ==false) return;
   	 
   	 String soundPath =Main2.NO_MEDIA_PATH + "/" +_text +".mp3";
   	 if(new File(soundPath).exists()){
   		 // Releases the previous player first so only one MediaPlayer is held at a time.
   		 if( pPlayer != null) pPlayer.release();
   		 try {
   			 pPlayer = new MediaPlayer();
   			 pPlayer.setDataSource(soundPath);
   			 pPlayer.prepare();
   			 pPlayer.start();	
   		 }catch (IllegalArgumentException | IllegalStateException | IOException e) {
   		
			}   		 
   	 }else {
   		 // QUEUE_FLUSH cuts off any speech still playing, so a new word or error message is never
   		 // queued behind an old one.
   		 tts.speak(_text, TextToSpeech.QUEUE_FLUSH, null);
   	 }
    }
    
    /**
     * Opens the database only for the query and closes it right after. Passes "random" when random
     * order is enabled, otherwise null. Records this wordbook as the last one played and returns
     * the word count.
     */
    private int setWordList() {
		lastQuestionIndex = -1;
		wordList = new ArrayList<WordInfo>();
		dbhelper.open();
		// random 문제풀기이면 추가한다.
		wordList = dbhelper.selectWordbookA(cur_wordbook, (isRandom == true)? "random":null);
		dbhelper.close();

    	new MyHelper(context).setLastPlayInfo("WordDictation", cur_wordbook);

		return wordList.size();
	}
    
    /**
     * Flips check_yn between "Y" and "N", writes the new value to the database, then updates the
     * adapter's rows for the same word so the list matches.
     */
    private void markComplete(final int position, final WordInfo wi){
		String yn =wi.check_yn;
    	yn = yn.equals("Y")? "N":"Y";
    	dbhelper.open();
		dbhelper.markComplete(wi,yn);	
		dbhelper.close();
		wordListAdapter.setComplete(wi.word, yn);	
    }
    
    private void alertCmd(final int position, final WordInfo wordInfo)
    {
    	// The order of these labels must match the case numbers in the switch below.
    	final String[] items = {"발음다시듣기","암기 완료","웹사전"}; //새로추가하려면 아래 switch에 추가한다.
 
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(wordInfo.word);
    	builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
    	
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
		 	switch( which)
		    {
		    	case 0: playSound(wordInfo.word);	break;
		    	case 1: markComplete(position, wordInfo);	break;	    
		    	// The dictionary choice is kept as a string preference and parsed to an int,
		    	// defaulting to 2.
		    	case 2: new MyHelper(context).searchDic(wordInfo.word, Integer.parseInt(myPref.getString("key_dafult_dic", "2")));	break;
		    }//switch end       				    
		    // Every choice closes the dialog, so each opening runs one action.
		    dialog.dismiss();
		  }// onClick
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
        
    @Override
	public void onClick(View v) {
    	// Guards against starting or answering a quiz when the wordbook has no words.
    	if (wordList.size()<1)
    	{
    		Toast.makeText(context, "학습할 단어가 없습니다.", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
		switch (v.getId()) {
		case R.id.bt_send:
			// 보내기
			if(btn_send.getText().toString().equals("Send") ){
				send();
			}else{
				question();
				btn_send.setText("Send");
			}
			break;

		default:
			break;
		}
	}
    
  @SuppressLint("HandlerLeak")
	private void createHandler(){
    	
     // Created in init on the UI thread, so handleMessage runs there and may touch views posted
     // from the worker threads.
     handler = new Handler(){
	    @Override
		 	public void handleMessage(Message msg) {
	    	 	
	    	 
	    	 	switch (msg.what) {
				case WHAT_SPELL_NOT_CORRECT:
					// Dropped when the quiz has moved off the misspelled word (answered right or
					// ended) during the pause.
					if (msg.arg1 != lastQuestionIndex) break;
					// Stepping back one lets question step forward to the same index, re-asking
					// the word as a new row; e.g. 4 becomes 3, then question asks index 4 again.
					lastQuestionIndex--;
					question();
					break;

				case WHAT_SHOW_MEAN:
					wordListAdapter.showMean(msg.arg1);
					mListView.setSelection(msg.arg1);
					break;
				case WHAT_AUTO_QUESTION:
					// Asks the next word only while not paused.
					if(isPause ==false){question();	}
					break;
				case WHAT_QUESTION:
					question();
					break;
				default:
					break;
				}
	    	 
	     } 
    	};
    }
    
       
    /**
     * The order matters: the handler must exist before any showMean thread posts to it, and the
     * adapter and list view must be set up before the first question adds a row.
     */
    private void init()  {
        
        context = this;        
        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        wordShowTime    = Integer.parseInt(myPref.getString("key_detiction_word_time", "3"));
        isRandom       = myPref.getBoolean("key_random", false);
        isUseSound  = myPref.getBoolean("key_detiction_sound", true);
        
        // 화면 켜짐 유지
        boolean screenOn = myPref.getBoolean("key_screen_on", true);
        if( screenOn){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        	
        }
        
        // 뜻 먼저보기
        isMeanFirst = false;
        
     // 넘어온 데이터를 받는다.
        Bundle extras = getIntent().getExtras();
        if ( extras != null) {
        	// Remembers the opened wordbook as the last one studied when the shared editor is
        	// available.
        	cur_wordbook = extras.getString("wordbook");
        	
        	if(Main2.editor != null)
        	{
            	Main2.editor.putString("last_study_wordbook",cur_wordbook);
            	Main2.editor.commit();
        	}
        }

        // Engine setup is asynchronous; onInit is called later, which is why the first word can
        // miss its speech.
        tts         = new TextToSpeech(context, this);
        createHandler();
        
        dbhelper = new DBMaster(context);
        mListView=(ListView)findViewById(android.R.id.list);        
        btn_send=(Button)findViewById(R.id.bt_send);
        et_input=(EditText)findViewById(R.id.et_input);
        tv_progress=(TextView)findViewById(R.id.tv_progress);
        

        btn_send.setOnClickListener(this);
        et_input.requestFocus();
        
        setWordList();
        this.setTitle(cur_wordbook);
        // Shows "0/N" until the first question updates it.
        this.tv_progress.setText( "0/" + wordList.size());
        
        // 채팅리스트 설정
        ArrayList<WordInfo> chatMsg=new ArrayList<WordInfo>();
        
        chatMsg.add( new WordInfo("", "안녕하세요^^.  이제 시작해 볼까요?", "", "", "2"));

        // isMeanFirst was forced to false above, so the plain listitem layout is the one used.
        int layoutId = (isMeanFirst == true) ? R.layout.listitem_meanfirst: R.layout.listitem;
        wordListAdapter=new WordListAdapter(context, layoutId, chatMsg);   
        wordListAdapter.setMeanFirst(isMeanFirst);
        wordListAdapter.setOnButtonClickListener(new WordListAdapter.onButtonClickListener() {
			@Override
			public void onClick(int position, View v, WordInfo wordInfo)
			{
				switch( v.getId()){
				case R.id.tv_question:
					if( wordInfo.user == "2") break;
					  alertCmd(position, wordInfo);
					  break;
				case R.id.btn_sound:
					playSound(wordInfo.word);
					  break;
				case R.id.btn_dic:
					  // 웹사전
					  new MyHelper(context).searchDic(wordInfo.word, Integer.parseInt(myPref.getString("key_dafult_dic", "2")));
					  break;
				case R.id.btn_complete:
					 // 학습완료
					  markComplete(position, wordInfo);
					  break;
				}				
			}        	
        });
        
        mListView.setAdapter(wordListAdapter);
        
        // The first word is asked at once only when the book has words; otherwise a toast is shown
        // and the quiz waits.
        if (wordList.size() > 0) {
        	question();
		}else{
			Toast.makeText(context, "학습할 단어가 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Creates the ad manager on the first resume and forwards later resumes to it; with the
    	// ad-free purchase the ad area is hidden instead.
    	runOnUiThread(new Runnable(){
    		public void run() {
    			if( Main2.mIsPurchaseAdFree ==false){
    				if( adManager ==null)
    					adManager =new AdManager2(WordDictation.this);
    				else 
    					adManager.onResume();
    			}else{
    				findViewById(R.id.adParent).setVisibility(View.GONE);
    			}
    		}    		    		
    	});
    }
   
    @Override
    protected void onPause() {
    	super.onPause();
    	if(adManager !=null)
    		adManager.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases text-to-speech, closes and clears the shared database helper, and tears down
        // ads.
        super.onDestroy();
        
        if( tts !=null){
        	tts.stop();
            tts.shutdown();	
        }
        
        if ( dbhelper != null) {
        	try {
            	dbhelper.close();
            	dbhelper = null;
			} catch (Exception e) {
				e.printStackTrace();
			}    		
    	}
		
        if( adManager !=null){
			adManager.onDestroy();
		}    	
    }

	@SuppressLint("NewApi")
	@Override
	public void onInit(int status) {
		// API 15 and later use UtteranceProgressListener, while older versions use the completion
		// listener. Both listeners are empty, and a failure to register is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){ 
            if (tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }
                @Override
                public void onError(String utteranceId) {
                }
                @Override
                public void onDone(String utteranceId) {
                }
            }) != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance progress listener");
            }
        } else {
            if (tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                public void onUtteranceCompleted(String utteranceId) {
                }
            }) != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance completed listener");
            }
        }
        // The first word is asked before the engine is ready, which drops its speech; a word
        // without a sound file (no player made yet) is spoken now.
        if (status == TextToSpeech.SUCCESS && questionWord != null && pPlayer == null) playSound(questionWord);
	}
}
