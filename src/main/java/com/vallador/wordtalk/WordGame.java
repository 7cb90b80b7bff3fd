/*
 * Runs a timed spelling game over one wordbook. init reads the preferences and the chosen
 * wordbook, loads its words from the database and starts a Timer whose task posts a message to a
 * UI-thread Handler each period; each message makes question() add the next word to the list
 * adapter, play its sound and reveal its meaning. The player types words, and send() passes each
 * one to the adapter's delWord, while setLifeProgress counts the rows left after the greeting as
 * failures. The game ends when the words run out or the lives reach zero, after which the send
 * button reads Start and a press reloads the words and restarts. Pausing cancels the timer and
 * resuming builds a new one; the play button state, isPause and the activity lifecycle decide
 * together when that happens.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WordGame extends AppCompatActivity implements View.OnClickListener, TextToSpeech.OnInitListener {
    private String TAG = "WordGame";

    private MediaPlayer pPlayer;
    private Context context;
	private EditText et_input;
    private Button btn_send;
    private Button btn_play;
	private ListView mListView;
    private TextView tv_progress;
    private ProgressBar life_progress;
    private TextView tv_next_word;

    /**
     * Word most recently asked; onInit reads it again once the speech engine is ready.
     */
    private String questionWord = null;
    private String lastInput =  null;

    private Timer qTimer;
	private QuestionTimer qTimerTask;
    /**
     * Index into wordList of the word last asked; -1 means none yet, and question() increments
     * before reading, so the first question uses index 0.
     */
    private int lastQuestionIndex = -1;

    /**
     * Message codes that the handler built in createHandler switches on.
     */
    private final int WHAT_SPELL_NOT_CORRECT = 0;
    private final int WHAT_SHOW_MEAN = 1;
    private final int WHAT_AUTO_QUESTION = 2;
    private final int WHAT_QUESTION = 3;

    /**
     * isPause is true while a started game has its timer cancelled; once isFinish is set,
     * QuestionTimer stops posting questions.
     */
    private boolean isPause = false;
    private boolean isFinish = false;
    private boolean isRandom;
    private boolean isUseSound = true;
    private boolean isMemoView = true;
    /**
     * Set in onPause so that onResume tries to resume only after a real pause.
     */
    private boolean isActivityPause = false;

    private int PLAY_BUTTON_STATE_PLAY = 0;
    private int PLAY_BUTTON_STATE_PAUSE = 1;
    /**
     * PLAY_BUTTON_STATE_PAUSE means the game runs and the button shows the pause icon;
     * PLAY_BUTTON_STATE_PLAY means it is stopped and shows the play icon.
     */
    private int PLAY_BUTTON_STATE = PLAY_BUTTON_STATE_PAUSE;

    /**
     * The timer period in milliseconds is wordShowTime + meanShowTime; init overwrites
     * meanShowTime from its level table, so at level 2 each question lasts 5000 ms.
     */
    private int wordShowTime = 0;
    private int meanShowTime = 2;
    /**
     * Index into init's meanTime table, which holds entries 0 to 4; a stored value outside that
     * range throws there.
     */
    private int gameLevel = 0;
    /**
     * Failures allowed before the game ends; init sets it to 6, but only after its first initGame
     * call.
     */
    private int lifeLimit = 10;
    private SharedPreferences myPref;

    private Handler handler;

	/**
	 * Rows on screen: the greeting, asked words still in the list, and server messages.
	 */
	private WordListAdapter wordListAdapter = null;
	/**
	 * Words of the wordbook in question order, reloaded by setWordList for each game.
	 */
	private ArrayList<WordInfo> wordList = null;

    private String cur_wordbook;

	/**
	 * Static, so it is shared by every instance; each use opens and closes it around one call, and
	 * onDestroy nulls it.
	 */
	private static DBMaster dbhelper;

    private TextToSpeech tts;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setContentView(R.layout.wordgame);

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); // Enable Back on ActionBar

        // Init
		if (savedInstanceState == null ) {
			init();
		} else {
		    finish();
        }
	} // onCreate()

    // ActionBar Back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id){
        // Home finishes the activity, and the superclass still receives the item afterwards.
        case android.R.id.home:
            finish();  // Back
            break;

        default:
    }
    return super.onOptionsItemSelected(item);
    }

    // Question
	private int question() {
	    // Once the index passes the last word, the game finishes and -1 is returned instead of a
	    // row position.
	    lastQuestionIndex++;
	    if ( lastQuestionIndex >= wordList.size() ) {
            finishQuestion();
            restartAlert();
            return -1;
        }

        // questionWord is set before the sound is played so that onInit can replay it.
        questionWord = wordList.get(lastQuestionIndex).word;
        playSound(questionWord);

	    // The adapter returns the new row's position, which is scrolled to and also handed to
	    // showMean.
	    int lastQuestionPosition = wordListAdapter.add(wordList.get(lastQuestionIndex));
        mListView.setSelection(lastQuestionPosition);
        // setProgress runs after the add, so the word just asked already counts as a failure until
        // it is typed; with lifeLimit 6, the greeting plus three untyped words leave 6 - 3 = 3
        // lives.
        setProgress();
        showMean(lastQuestionPosition);

        // Shows the upcoming word; after the last word the label is cleared.
        if (lastQuestionIndex < wordList.size() - 1) {
            tv_next_word.setText(wordList.get(lastQuestionIndex + 1).word);
        } else {
            tv_next_word.setText("");
        }

        return lastQuestionPosition;
    } // question()

    // initGame
    private void initGame() {
        // setWordList()
        setWordList();

        // setProgress()
        life_progress.setMax(lifeLimit);
        life_progress.setProgress(lifeLimit);
        // Life starts full, and the counter reads 0/N until the first question; wordList must
        // already be loaded for its size.
        tv_progress.setText("0" + "/" + wordList.size());

        // Query Message
        ArrayList<WordInfo> initList = new ArrayList<WordInfo>();
        // The greeting is the adapter's first row, which setLifeProgress subtracts from its count.
        WordInfo info = new WordInfo("", "안녕하세요^^.  이제 시작해 볼까요?", "", "", "2");
        initList.add(info);

        // A fresh adapter for each game drops every row left from the previous one.
        wordListAdapter = new WordListAdapter(context, R.layout.listitem, initList);
        wordListAdapter.setMode(100);
        wordListAdapter.setMemoView(isMemoView);

        wordListAdapter.setOnButtonClickListener(new WordListAdapter.onButtonClickListener() {
            @Override
            public void onClick(int position, View v, WordInfo wordInfo){
                // Row buttons act on that row's word: mark it memorized in the database, replay
                // it, or open its dictionary page in a browser; taps on the question text do
                // nothing.
                switch (v.getId()) {
                    case R.id.btn_complete:
                        markComplete(wordInfo);
                        break;
                    case R.id.btn_sound:
                        playSound(wordInfo.word);
                        break;
                    case R.id.btn_dic:
                        String strUrl = "http://www.google.co.kr/dictionary?langpair=en%7Cko&q="
                                        + wordInfo.word + "&hl=ko&aq=f";

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                        startActivity(intent);
                        break;
                    case  R.id.tv_question:
                        break;
                    default:
                }
            }
        });

        mListView.setAdapter(wordListAdapter);
    }

    // Start Question
    private void startQuestion() {
	    // Clears the flags so that a restarted game, after finishQuestion set isFinish, can post
	    // questions again.
	    lastQuestionIndex = -1;
        isPause = false;
        isFinish = false;

        btn_play.setClickable(true);
        // Set to PLAY so that this call flips to the running PAUSE state with the pause icon; its
        // resumeQuestion() does nothing because isPause is false, and the timer is created below.
        PLAY_BUTTON_STATE = PLAY_BUTTON_STATE_PLAY;
        setPlayPause();

        qTimer = new Timer();
        qTimerTask = new QuestionTimer();
        // A delay of 0 asks the first word at once; later words follow every wordShowTime +
        // meanShowTime ms.
        qTimer.schedule(qTimerTask, 0, wordShowTime + meanShowTime);
    } // startQuestion()


    /**
     * Stops the timer and locks the play button; from the running state, setPlayPause then shows
     * the play icon and calls pauseQuestion, which does nothing now that qTimer is null.
     */
    private void finishQuestion() {
        if ( qTimer != null ) {
            qTimer.cancel();
            qTimer = null;
        }
        isFinish = true;

        btn_play.setClickable(false);
        setPlayPause();
    } // finishQuestion()

    private void pauseQuestion() {
        // Acts only while a timer runs and the game is not already paused, so repeated calls from
        // the button, onPause or onDestroy have no further effect.
        if ( qTimer != null &&  isPause == false ) {
            if ( qTimer != null ) {
                qTimer.cancel();
                qTimer = null;
            }
            isPause = true;
        }
    } // pauseQuestion()


    private void resumeQuestion() {

        // Only a paused game whose button is in the running state resumes; a game the user paused
        // keeps state PLAY, so onResume leaves it paused. A new Timer is built because a cancelled
        // java.util.Timer cannot schedule again.
        if ( isPause && (PLAY_BUTTON_STATE==PLAY_BUTTON_STATE_PAUSE) ) {
            qTimer = new Timer();
            qTimerTask = new QuestionTimer();
            qTimer.schedule(qTimerTask, 0, wordShowTime + meanShowTime);
            isPause = false;
        }
    } // resumeQuestion()

    // Posts the next question to the handler until the game is finished
    class QuestionTimer extends TimerTask {
        /**
         * Runs on the Timer's own thread, so it posts to the handler instead of touching views.
         */
        @Override
        public void run() {
            if ( !isFinish ) {
                 Message msg = new Message();
                msg.what = WHAT_QUESTION;
                handler.sendMessage(msg);
            }
        }
    }

	private void restartAlert() {
        // With the label set to Start, the next press of this button starts a new game in onClick.
        btn_send.setText("Start");
        addServerMsg("게임이 종료되었습니다. 다시하시려면  Start버튼을 누르세요");
    }

	private void showMean( final int position ) {
		// 답 보여주기
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1);
					Message msg = new Message();
					msg.arg1 = position;
					msg.what = WHAT_SHOW_MEAN;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		
		thread.start();
	} // showMean

	
	private void send() {
        this.lastInput = et_input.getText().toString();
		// Blank input is ignored, with no sound and no change to lives.
		if ( lastInput != null && !lastInput.equals("")) {
            et_input.setText("");

            // delWord receives the typed text and reports whether it matched; the result only
            // chooses the sound, while lives are recomputed from the remaining row count.
            boolean correct = wordListAdapter.delWord(this.lastInput);
            wordListAdapter.notifyDataSetChanged();

            if (correct) {
                // These names go through playSound, so a Nice.mp3 or Oops.mp3 in the media folder
                // is played, and otherwise the text is spoken.
                playSound("Nice");
            } else {
                playSound("Oops");
            }

            setLifeProgress();
        }
	}

    private void setProgress() {
        // Shows questions asked over the total, e.g. 3/40 after the third question.
        tv_progress.setText((lastQuestionIndex+1) + "/" + wordList.size());
        setLifeProgress();
    }

    private void setLifeProgress() {
        // the first list item is the greeting, not a failed word
        int faildCount = wordListAdapter.getCount() - 1;
        life_progress.setProgress(lifeLimit - faildCount);
        // Reaching zero life stops the timer and offers a restart; with lifeLimit 6, a sixth row
        // after the greeting ends the game.
        if (faildCount >= lifeLimit) {
            finishQuestion();
            addServerMsg("아쉽네요 도전에 실패하셨습니다.");
            restartAlert();
        }
    }

    private void setGameEnable(boolean enabled) {
        // Only false is acted on; passing true leaves the buttons as they are.
        if (enabled == false) {
            btn_send.setClickable(enabled);
            btn_play.setClickable(enabled);
        }
    }

    private void addServerMsg(String s) {
	    // Server messages are rows too, so they raise the count that setLifeProgress reads.
	    int lastPosition = wordListAdapter.add(new WordInfo("Server", s, "null", "null", "2"));
        wordListAdapter.notifyDataSetChanged();
        mListView.setSelection(lastPosition);
    }


    private void playSound(final String word) {
        // With sound turned off in preferences, neither a file nor speech is played.
        if ( !isUseSound ) {
            return;
        }
        // A recorded mp3 named after the word takes priority over speech.
        String filename =  Main2.NO_MEDIA_PATH + "/" + word + ".mp3";
        File file = new File(filename);
        if ( file.exists() ) {
            // The previous player is released before a new one is made; prepare() is synchronous,
            // so loading runs on the calling thread before playback starts.
            if ( pPlayer != null ) pPlayer.release();
            try {
                pPlayer = new MediaPlayer();
                pPlayer.setDataSource(filename);
                pPlayer.prepare();
                pPlayer.start();
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                // pass
            }
        } else {
            // QUEUE_FLUSH drops any speech still queued so the newest word is heard at once.
            tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
        }
    } // playSound()

	private void setWordList() {
        lastQuestionIndex = -1;

        wordList = new ArrayList<WordInfo>();
        dbhelper.open();
        // Words come back shuffled when the random preference is on and in the default order
        // otherwise; the list created above is replaced.
        wordList = dbhelper.selectWordbookA( cur_wordbook, (isRandom) ? "random" : null );
        dbhelper.close();

        // Records this wordbook as the one last played in this game.
        MyHelper myHelper = new MyHelper(context);
        myHelper.setLastPlayInfo("WordGame", cur_wordbook);
	}

    private void markComplete(WordInfo w) {
        dbhelper.open();
        dbhelper.markComplete(w);
        dbhelper.close();
    }

    private void alertCmd( final WordInfo wordInfo ) {

        final String[] items = {"발음다시듣기", "암기 완료", "구글사전으로..."};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(wordInfo.word);
        // Choosing any item acts at once and then dismisses the dialog: 0 replays the word, 1
        // marks it memorized, 2 opens its dictionary page.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch ( item ) {
                    case 0:
                        playSound(wordInfo.word);
                        break;
                    case 1:
                        markComplete(wordInfo);
                        break;
                    case 2:
                        String strUrl = "http://www.google.co.kr/dictionary?langpair=en%7Cko&q="
                                + wordInfo.word + "&hl=ko&aq=f";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                        startActivity(intent);
                        break;
                    default:
                }
                dialog.dismiss();
            }
        }); // setSingleChoiceItems()

        AlertDialog alert = builder.create();

        alert.show();

    } // alertCmd()

    private void setPlayPause() {
        Drawable dr;
        // Toggles between running (pause icon) and stopped (play icon), calling pauseQuestion or
        // resumeQuestion to match.
        if ( PLAY_BUTTON_STATE == PLAY_BUTTON_STATE_PAUSE ) {
            dr = getResources().getDrawable(R.drawable.av_play);
            PLAY_BUTTON_STATE = PLAY_BUTTON_STATE_PLAY;
            pauseQuestion();
        } else {
            dr = getResources().getDrawable(R.drawable.av_pause);
            PLAY_BUTTON_STATE = PLAY_BUTTON_STATE_PAUSE;
            resumeQuestion();
        }

        // setCompoundDrawables needs bounds already set, so they are set here to the drawable's
        // own size.
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        btn_play.setCompoundDrawables(dr, null, null, null);
    } // setPlayPause()

	// onClick
	@Override
	public void onClick(View v) {
		
        // With no words loaded, either button only shows a toast.
        if ( wordList.size() < 1 ) {
            Toast.makeText(context, "단어가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
		
		switch ( v.getId()  ) {
            case R.id.btn_play:
                setPlayPause(); // Play or Pause
                break;
			case R.id.bt_send:
                String commend = btn_send.getText().toString();
                // The same button sends an answer during a game and starts a new one after
                // restartAlert relabels it Start; initGame reloads the words and rebuilds the list
                // before the timer starts.
                if ( commend.equals("Send") ) {
                    send();
                } else {
                    btn_send.setText("Send");
                    initGame();
                    startQuestion();
                }
				break;
			default:
		} // endof switch
		
	} // onClick

    private void createHandler() {
        // Created on the UI thread inside init, so messages posted from the timer and showMean
        // threads are handled on the UI thread.
        handler = new Handler() {
			public void handleMessage(Message msg) {
                switch ( msg.what ) {
                case WHAT_SHOW_MEAN:
                    // arg1 carries the row position that showMean was given.
                    wordListAdapter.showMean(msg.arg1);
                    mListView.setSelection( msg.arg1 );
                    if ( isFinish ) {
                    }
                    break;
                case WHAT_AUTO_QUESTION:
                    // Asks a question only while the game is not paused.
                    if ( !isPause ) {
                        Log.d(TAG, "WHAT_AUTO_QUESTION");
                        question();
                    }
                    break;
                case WHAT_QUESTION:
                    question();
                    break;
                case WHAT_SPELL_NOT_CORRECT:
                    // Stepping the index back one makes question() ask the same word again.
                    lastQuestionIndex--;
                    question();
                    break;
                default:
                }
			} // endof handleMessage
		}; // endof Handler
    } // createHandler

    private void init() {

        this.context = this;

        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        isRandom = myPref.getBoolean("key_random", false);
        isUseSound = myPref.getBoolean("key_game_sound", true);
        isMemoView = myPref.getBoolean("key_memo_view", false);
        // The level is stored as a string preference and parsed; a non-numeric value throws
        // NumberFormatException.
        gameLevel = Integer.parseInt(myPref.getString("key_game_word_time", "2"));
        if ( myPref.getBoolean("key_screen_on", true) ) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Question duration in ms for each level: level 0 gives 10000 and level 4 gives 1500.
        int[] meanTime = new int[] { 10000, 7000, 5000, 3000, 1500 };
        meanShowTime = meanTime[gameLevel];

        Bundle intent_extras = getIntent().getExtras();

        if ( intent_extras != null ) {
                // The wordbook is also stored as the last studied one when Main2's shared editor
                // exists.
                cur_wordbook =  intent_extras.getString("wordbook");
                if (Main2.editor != null) {
                    Main2.editor.putString("last_study_wordbook", cur_wordbook);
                    Main2.editor.commit();
                }
        }

        // TTS init
        tts = new TextToSpeech(context,this);

        // create handler
        createHandler();

        // Created before initGame, which reads the words through it.
        dbhelper = new DBMaster(context);

        // 위젯 찾기
        mListView = (ListView) findViewById(android.R.id.list);
        btn_send = (Button) findViewById(R.id.bt_send);
        btn_play = (Button) findViewById(R.id.btn_play);
        et_input = (EditText) findViewById(R.id.et_input);
        tv_next_word = (TextView) findViewById(R.id.tv_next_word);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        life_progress = (ProgressBar) this.findViewById(R.id.life_progressbar);

		// 센드 버튼 클릭 리스너
		btn_send.setOnClickListener(this); // bind event

		// Play 버튼 클릭 리스너
        btn_play.setOnClickListener(this); // bind event

		// 스피스박스에 포커스 주기
		et_input.requestFocus();

        initGame();

        // lifeLimit Reset
        lifeLimit = 6;
        // With fewer than six words, both buttons are disabled and no timer is started.
        if ( wordList.size() < 6 ) { // MAGIC NUMBER
            Toast.makeText(context, "단어수가  30단어 이하이면 게임을 할 수 없습니다. 30단어 이상인 단어장을 선택해 주세요", Toast.LENGTH_LONG).show();
            setGameEnable(false);
        } else {
            startQuestion();
        }
    } // init()

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Stops questions while the activity is hidden; the flag lets onResume act only after
        // this.
        isActivityPause = true;
        pauseQuestion();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ( isActivityPause ) {
            resumeQuestion();
            isActivityPause = false;
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Shuts down the speech engine, closes the shared database helper and cancels a running
        // timer.
        if ( tts != null ) {
            tts.stop();
            tts.shutdown();
        }
        if ( dbhelper != null ) {
            try {
                dbhelper.close();
                dbhelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pauseQuestion();
	} // onDestory()

    @SuppressLint("NewApi")
    @Override
    public void onInit(int status) {
        // API 15 and later register an UtteranceProgressListener and older versions the completed
        // listener; both callbacks are empty, and a failure to register is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int listenerResult = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                }

                @Override
                public void onError(String utteranceId) {

                }

                @Override
                public void onStart(String utteranceId) {

                }
            });
            if (listenerResult != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance progress listener");
            }
        } else {
            int listenerResult = tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                }
            });
            if (listenerResult != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance completed listener");
            }
        }
        // The first word is asked before the engine is ready, which drops its speech; a word
        // without a sound file (no player made yet) is spoken now.
        if (status == TextToSpeech.SUCCESS && questionWord != null && pPlayer == null) playSound(questionWord);
    }
} // endof class
