/*
 * Runs a timed flashcard screen for one wordbook. Each card shows the word, with its phonetic, an
 * optional image and sound, and then its meaning. Cards advance automatically on a repeating timer
 * or manually through buttons, swipes and a seek bar. A java.util.Timer posts WHAT_QUESTION to a
 * UI-thread Handler, which calls question(). question() shows the first half and starts a delay
 * thread that later posts WHAT_SHOW_MEAN. Shared state is lastQuestionIndex (one past the card on
 * screen), wordList, the show times and mIsPlayback, which lets the timer skip ticks while audio
 * plays.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.vallador.wordtalk.common.ColorPickerDialog;
import com.vallador.wordtalk.common.PrefKey;
import com.vallador.wordtalk.dic.DaumEnDic;
import com.vallador.wordtalk.dic.Word;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WordListCard extends AppCompatActivity implements OnClickListener, TextToSpeech.OnInitListener {
	/**
	 * Preference key for the portrait flag. onCreate reads it to choose orientation and layout,
	 * and the quick-setting toggle writes it, so a change only takes effect on the next onCreate.
	 */
	public static final String KEY_SCREEN_ORIENTATION_CARD = "key_screen_orientation_card";
	Context context;
	private String TAG = "WordListCard";
	/**
	 * When true, log() writes debug output; the direct Log.d calls ignore it.
	 */
	private boolean D = false;

	private AdManager2 adManager;
	private AdManagerStudy adManagerStudy;

	private LinearLayout content_container;
	private TextView tv_progress, tv_question, tv_phonetic, tv_mean, tv_ballon;
	private ImageView imageView;
	private Button btn_dic, btn_sound, btn_complete, btn_play, btn_previous, btn_next, btn_quick_setting, btn_go_important, btn_go_diff_memorize;
	Button btn_edit, btn_kakaotalk, btn_more;
	private SeekBar seekbar;

	/**
	 * Static, so it is shared across instances; getPhonetic and bgJob replace it and onDestroy
	 * closes and clears it.
	 */
	private static DBMaster dbhelper;
	private MyHelper myHelper;

	private SharedPreferences myPref;
	private SharedPreferences.Editor editor;

	private ArrayList<WordInfo> wordList;
	/**
	 * Text of the current card, set in question() and used by setQuestion for the view, the image
	 * lookup and the sound.
	 */
	private String questionWord = null;
	/**
	 * Null whenever no automatic run is scheduled; pauseQuestion cancels and clears it, so
	 * startQuestion always begins from a fresh Timer.
	 */
	private Timer qTimer;

	/**
	 * Index of the next card to show. question() displays wordList[lastQuestionIndex] and then
	 * increments it, so the card on screen is lastQuestionIndex - 1; after the first card is shown
	 * the value is 1. A value equal to the list size means the end was reached.
	 */
	private int lastQuestionIndex = 0;
	private Handler handler;

	/**
	 * Message codes for the Handler. For WHAT_TOAST, arg1 selects the action: 0 empty list, 1 ad
	 * start, 2 random-mode notice, 3 deferred UI setup.
	 */
	private final int WHAT_SPELL_NOT_CORRECT = 0;
	private final int WHAT_SHOW_MEAN = 1;
	private final int WHAT_QUESTION = 3;
	private final int WHAT_TOAST = 10;

	private int mWordColor, mMeanColor, mMemoColor;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch of the seek bar, so a stop
	 * without a matching start does not jump.
	 */
	private boolean isTracking = false;
	/**
	 * Automatic mode, where the Timer advances cards; when false, cards change only on user input.
	 */
	private boolean isAuto = true;
	private boolean isMeanFirst = false;
	private boolean isRandom = false;
	private boolean isUseSound = true;
	private boolean isMemoView = false;
	private boolean isActivityPause = false;
	/**
	 * Seconds the word half of a card stays before the meaning appears; meanShowTime is the
	 * further seconds until the next card. Their sum is the timer period.
	 */
	private int wordShowTime = 3;
	private int meanShowTime = 2;
	private String jobKey;
	/**
	 * True from the start of playSound until the MediaPlayer completion or TTS done callback.
	 * QuestionTimer skips its tick while this is set and key_sound_all is on.
	 */
	private boolean mIsPlayback = false;
	private boolean mIsAfterAdView = false;
	private boolean mIsPortrait = true;
	/**
	 * X position recorded on ACTION_DOWN, compared on ACTION_UP to detect a horizontal swipe.
	 */
	private float oldTouchValue;

	private String cur_wordbook;

	private MediaPlayer pPlayer;
	private QuestionTimer qTimerTask;

	private TextToSpeech tts;

	/** 이어듣기 **/
	private TelephonyManager tm;
	private MyPhoneStateListener phoneStateListener;
	private HeadsetStateReceiver headsetStateReceiver;
	/**
	 * Becomes true only after a plug event, so an unplug broadcast received before any plug does
	 * not stop playback.
	 */
	private boolean headsetConnected = false;
	
	/**
	 * The orientation flag is read before super.onCreate so the requested orientation and matching
	 * layout are fixed before the views exist; setTheme also precedes super.onCreate so the study
	 * theme applies. Portrait shows the toolbar with an up button, landscape hides it.
	 * Keep-screen-on defaults to on, and all remaining setup is in init().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Main2.THEME_STUDY);
		myPref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPref.edit();
		mIsAfterAdView = myPref.getBoolean("KEY_IS_AFTER_AD_VIEW", true);
		mIsPortrait = myPref.getBoolean(KEY_SCREEN_ORIENTATION_CARD, true);
		
		if (mIsPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.wordlistcard);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.wordlistcard_land);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().hide();			
		}

		if (myPref.getBoolean("key_screen_on", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_wordlistcard, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home finishes the activity; the other items act on the current card through sendKakao and
	 * searchDic. The super call still runs for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_kakao:
			sendKakao();
			break;
		case R.id.action_search:
			searchDic();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills in phonetics for every word in the database. It opens a new DBMaster and loads the
	 * full list into wordList, then on a background thread looks each word up with DaumEnDic and
	 * stores the result with setPhonetic. Words with no result are only logged. The thread closes
	 * dbhelper after the loop, leaving the static helper closed.
	 */
	private void getPhonetic() {
		dbhelper = new DBMaster(context);
		dbhelper.open();
		wordList = dbhelper.getWordList();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				DaumEnDic daumEnDic = new DaumEnDic();
				Word word;
				for (int i = 0; i < wordList.size(); i++) {
					String word_ = wordList.get(i).word;
					word = daumEnDic.getSimpleDicData(word_);
					if (word != null) {
						String phonetic_ = word.getPhonetic();
						dbhelper.setPhonetic(word_, phonetic_);

						Log.d(TAG, "update phonetic " + i + " / " + word_ + " / " + phonetic_);
					} else {
						Log.d(TAG, "update phonetic " + i + " / " + word_ + " / " + null);
					}
				}
				dbhelper.close();
			}
		}).start();
	}
	
	/**
	 * Shows the card at lastQuestionIndex and advances the index; called by the timer message, the
	 * navigation methods and the seek bar. Past the end it hands over to finishQuestion, and a
	 * negative index does nothing. It updates the complete icon, the two wordbook buttons and the
	 * history record, then shows either the word or, in mean-first mode, the meaning. Finally it
	 * saves progress and schedules the second half through showMean with the pre-increment index.
	 */
	private void question() {
		tv_question.setTextColor(mWordColor);

		if (lastQuestionIndex >= wordList.size()) {
			finishQuestion();
			return;
		} else if (lastQuestionIndex < 0) {
			return;
		}

		if (lastQuestionIndex >= wordList.size()) {
			lastQuestionIndex = 0;
		}
		
		WordInfo wordInfo = wordList.get(lastQuestionIndex);
		
		questionWord = wordInfo.word;
		if (wordInfo.check_yn.equals("Y")) {
			setCompleteDrawable(true);
		} else {
			setCompleteDrawable(false);
		}
		
		// Button states reflect whether the word is already in the two special wordbooks.
		myHelper.setButtonState(btn_go_important, myHelper.isExistWord(MyHelper.IMPO_WORDBOOK_NAME, questionWord));
		myHelper.setButtonState(btn_go_diff_memorize, myHelper.isExistWord(MyHelper.DIFF_WORDBOOK_NAME, questionWord));
		myHelper.insertHistory(wordInfo, MyHelper.ST_STUDY);

		// In mean-first mode the word and phonetic are cleared and the meaning comes first;
		// WHAT_SHOW_MEAN later fills in the word instead.
		if (isMeanFirst) {
			tv_question.setText("");
			tv_phonetic.setText("");

			setMean(lastQuestionIndex, wordList.get(lastQuestionIndex).mean, wordList.get(lastQuestionIndex).memo);
		} else {
			setQuestion(questionWord, wordInfo.phonetic);
		}
		
		// setProgress must run before the increment, since it displays and saves the index of the
		// card just shown.
		setProgress();		
		showMean(lastQuestionIndex);
		
		lastQuestionIndex++;
	}

	/**
	 * Any running timer is cancelled first, so two timers never tick at once. The first tick fires
	 * with delay 0, so starting shows a card at once. The period is the sum of both show times in
	 * milliseconds, e.g. 2 + 2 seconds gives 4000 ms.
	 */
	private void startQuestion() {
		if (qTimer != null) {
			pauseQuestion();
		}

		// Timer.schedule rejects a non-positive period, so a total of zero is replaced by 1 + 1
		// seconds.
		if ((this.wordShowTime + this.meanShowTime) == 0) {
			this.wordShowTime = 1;
			this.meanShowTime = 1;
		}
		
		try {
			qTimer = new Timer();
			qTimerTask = new QuestionTimer();
			qTimer.schedule(qTimerTask, 0, (this.wordShowTime + this.meanShowTime) * 1000);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pauseQuestion() {
		if (qTimer != null) {
			qTimer.cancel();
			qTimer = null;
		}
	}
	
	/**
	 * Reached when question() runs past the last card; stops the timer and lets restartAlert
	 * decide what plays next.
	 */
	private void finishQuestion() {
		pauseQuestion();
		
		restartAlert();
	}

	/**
	 * Loads the colour preferences into the fields used by question(), setMean and setQuestion. It
	 * then paints the main container background and, if one exists, the banner. Called at startup
	 * and after the quick-setting dialog closes.
	 */
	private void setColor() {
		int bgColor = myPref.getInt("KEY_NEW_BG_COLOR", PrefKey.DEFAULT_BG_COLOR);
		mWordColor = myPref.getInt("KEY_NEW_WORD_COLOR", PrefKey.DEFAULT_WORD_COLOR);
		mMeanColor = myPref.getInt("KEY_NEW_MEAN_COLOR", PrefKey.DEFAULT_MEAN_COLOR);
		mMemoColor = myPref.getInt("KEY_NEW_MEMO_COLOR", PrefKey.DEFAULT_MEMO_COLOR);

		if (adManager != null) {
			adManager.setBGColor(bgColor);
		}

		RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.mainContainer);
		mainContainer.setBackgroundColor(bgColor);
	}

	/**
	 * With key_autostart_option equal to 2, cur_wordbook switches to the next wordbook before
	 * reloading; any other value reloads the same book, so study loops. An empty result shows a
	 * toast and leaves the timer stopped. Otherwise title and progress are reset and automatic
	 * play restarts from the first card.
	 */
	private void restartAlert() {
		// 자동으로 다음 단어장 시작하기
		if (Integer.parseInt(myPref.getString("key_autostart_option", "1")) == 2) {
			cur_wordbook = myHelper.getRelativeWordbookName(cur_wordbook, "next");
			jobKey = "wordlistcard_" + cur_wordbook;
		}
		if (setWordList() < 1) {
			Toast.makeText(context, "더이상 학습할 단어가 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		initPlayInfo();
		lastQuestionIndex = 0;
		startQuestion();
	}

	/**
	 * The word parameter is not read; the view, image and sound all use questionWord.
	 */
	private void setQuestion(String word, String phonetic) {
		setRemindImg(questionWord);

		tv_question.setText(questionWord);

		// When phonetics are enabled but this word has none, a single space is set and the view's
		// visibility is left as it was.
		if (myPref.getBoolean("key_phonetic_use", true)) {
			if (phonetic == null || phonetic.trim().equals("")) {
				phonetic = " ";
				tv_phonetic.setText(phonetic);
			} else {
				tv_phonetic.setVisibility(View.VISIBLE);
				tv_phonetic.setText("[" + phonetic + "]");
			}
		} else {
			tv_phonetic.setVisibility(View.GONE);
		}
		// Clears the previous meaning so the word half of the card shows alone until
		// WHAT_SHOW_MEAN arrives; in mean-first mode the meaning is already shown and stays.
		if (!isMeanFirst) tv_mean.setText("");

		playSound(questionWord);
	}

	/**
	 * Looks for NO_MEDIA_PATH/<word>.png. When present, the image replaces the meaning view until
	 * setMean makes the text visible again; otherwise the image is hidden.
	 */
	private void setRemindImg(String fileName) {
		File file = new File(Main2.NO_MEDIA_PATH + "/" + fileName + ".png");
		if (file.exists()) {
			tv_mean.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);

			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Second half of a card. It shows the meaning, plus the memo when memo view is on and the memo
	 * is non-empty, with colour and relative size spans. It then optionally plays the meaning's
	 * sound.
	 */
	private void setMean(final int listIndex, String mean, String memo) {
		tv_mean.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);

		// 개행문자가 없으면 번호 앞에 개행을 삽입함
		if (mean.indexOf("\n") < 0) {
			for (int i = 2; i < 30; i++) {
				mean = mean.replaceAll(String.valueOf(i) + " ", "\n" + i + " ");
			}
		}

		float meanFontSize = myHelper.getSpanFontSize(myPref.getString("key_font_size_mean", "2"));
		float memoFontSize = myHelper.getSpanFontSize(myPref.getString("key_font_size_memo", "0"));

		// The meaning spans cover at most the first 10000 characters. The memo spans start at
		// meanEnd + 2 to skip the two line breaks that join meaning and memo.
		int bundleCount = 10000;
		int meanEnd = mean.length() > bundleCount ? bundleCount : mean.length() ;

		if (isMemoView && memo != null && !memo.equals("")) {
			tv_mean.setText(mean + "\n\n" + memo);
			Spannable meanText = (Spannable) tv_mean.getText();
			meanText.setSpan(new ForegroundColorSpan(mMeanColor), 0, meanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			meanText.setSpan(new RelativeSizeSpan(meanFontSize), 0, meanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			meanText.setSpan(new ForegroundColorSpan(mMemoColor), meanEnd + 2, tv_mean.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			meanText.setSpan(new RelativeSizeSpan(memoFontSize), meanEnd + 2, tv_mean.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			tv_mean.setText(mean);
			Spannable meanText = (Spannable) tv_mean.getText();
			meanText.setSpan(new ForegroundColorSpan(mMeanColor), 0, meanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			meanText.setSpan(new RelativeSizeSpan(meanFontSize), 0, meanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// With key_mean_sound on, a recording named by the word's _id is preferred. Otherwise the
		// meaning text goes to playSound, which falls back to text to speech when no file of that
		// name exists.
		if (myPref.getBoolean("key_mean_sound", false)) {
			if (new File(Main2.NO_MEDIA_PATH + "/" + wordList.get(listIndex)._id + ".mp3").exists()) {
				playSound(wordList.get(listIndex)._id);
			} else {
				playSound(wordList.get(listIndex).mean);
			}
		}
	}

	
	/**
	 * Waits wordShowTime seconds on a plain thread, then asks the UI thread to show the second
	 * half of card position. The message is sent only if lastQuestionIndex - 1 still equals
	 * position, so a card the user has already left never gets a stale meaning.
	 */
	private void showMean(final int position) {
		// mean show delay thread
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(wordShowTime * 1000);
					Message msg = new Message();
					msg.arg1 = position;
					msg.what = WHAT_SHOW_MEAN;
					if ((lastQuestionIndex - 1) == position)
						handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Resets the title to the wordbook name and shows the unadvanced progress, e.g. "0/25".
	 */
	private void initPlayInfo() {
		getSupportActionBar().setTitle(cur_wordbook);
		tv_progress.setText(lastQuestionIndex + "/" + wordList.size());
	}
	
	/**
	 * Called before question() increments, so "+ 1" shows a 1-based position: with 25 words and
	 * index 4 the label reads "5/25" and the seek bar max is 24. Position is saved under jobKey
	 * only in ordered mode, because a random list changes order on each load and init restores it
	 * only when not random.
	 */
	private void setProgress() {
		tv_progress.setText((lastQuestionIndex + 1) + "/" + wordList.size());
		seekbar.setMax(wordList.size() - 1);
		seekbar.setProgress(lastQuestionIndex);

		if (!isRandom) {
			editor.putInt(jobKey, lastQuestionIndex);
			editor.commit();
		}
	}
	
	/**
	 * Plays NO_MEDIA_PATH/<word>.mp3 if it exists, otherwise speaks the word with text to speech;
	 * does nothing when sound is off. mIsPlayback is set before either path and cleared by the
	 * completion callbacks.
	 */
	private void playSound(final String word) {
		if (isUseSound == false) return;
		
		String path = Main2.NO_MEDIA_PATH + "/" + word + ".mp3";
		File file = new File(path);

		log("playSound " + path);

		setPlayback(true);
		/** 자동으로 소리 재생 시작 */
		if (file.exists()) {
			// The previous player is released and speech stopped before a new player is made, so
			// only one sound plays.
			if (pPlayer != null) {
				pPlayer.release();
			}

			try {
                if (tts != null && tts.isSpeaking()) {
					tts.stop();
				}
				pPlayer = new MediaPlayer();
				pPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						log("stop mp3 " + word);
						setPlayback(false);
					}
				});

				pPlayer.setDataSource(path);
				// prepare() is synchronous, so start() can follow directly.
				pPlayer.prepare();
				pPlayer.start();

				log("play mp3 " + word + "/" + path);
			} catch (IllegalArgumentException e) {
				setPlayback(false);
			} catch (IllegalStateException e) {
				setPlayback(false);
			} catch (IOException e) {
				setPlayback(false);
			}
		} else {
			// Without a file, a playing mp3 is stopped and the word is spoken. QUEUE_FLUSH drops
			// anything still queued, and the utterance id lets the completion listeners set in
			// onInit fire.
			if (pPlayer != null && pPlayer.isPlaying()) {
				pPlayer.stop();
			}
			HashMap<String, String> ttsParam = new HashMap<String, String>();
			ttsParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, word);
			// A failed request (engine not ready or not working) gets no callback.
			if (tts.speak(word, TextToSpeech.QUEUE_FLUSH, ttsParam) != TextToSpeech.SUCCESS) {
				setPlayback(false);
			}
			log("play tts " + word);
		}
	}
	
	/**
	 * Reloads wordList for cur_wordbook, in random order when isRandom is set, and records this
	 * screen and wordbook as the last study position. It returns the word count so callers can
	 * detect an empty book.
	 */
	private int setWordList() {
		wordList = new ArrayList<WordInfo>();
		dbhelper.open();
		wordList = dbhelper.selectWordbookA(cur_wordbook, isRandom == true ? "random" : null);
		myHelper.setLastPlayInfo("WordListCard", cur_wordbook);
		return wordList.size();
	}
	
	/**
	 * Toggles the word's "Y"/"N" completion flag in memory, on the button icon, and in storage
	 * through myHelper.
	 */
	private void markComplete(WordInfo wordInfo) {
		String check_yn = wordInfo.check_yn;
		
		if (check_yn.equals("Y")) {
			check_yn = "N";
			setCompleteDrawable(false);
		} else {
			check_yn = "Y";
			setCompleteDrawable(true);
		}

		wordInfo.check_yn = check_yn;
		myHelper.markComplete(wordInfo, check_yn);
	}

	/**
	 * setCompoundDrawables uses the drawable's own bounds, so they are set to the intrinsic size
	 * first.
	 */
	private void setCompleteDrawable(boolean isComplete) {
		Drawable drawable = isComplete ? getResources().getDrawable(R.drawable.ic_check_on_48) : getResources().getDrawable(R.drawable.ic_check_off_48);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		btn_complete.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Switches between automatic and manual mode, starting or cancelling the timer and swapping
	 * the play/pause icon.
	 */
	private void setPlay(boolean flag) {
		isAuto = flag;
		Drawable drawable;
		if (isAuto) {
			startQuestion();
			drawable = getResources().getDrawable(R.drawable.av_pause);
		} else {
			pauseQuestion();
			drawable = getResources().getDrawable(R.drawable.av_play);
		}
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		btn_play.setCompoundDrawables(drawable, null, null, null);
	}
	
	/**
	 * In automatic mode the next timer tick shows card 0; in manual mode the card is shown at
	 * once.
	 */
	private void goFirst() {
		lastQuestionIndex = 0;
		if (isAuto == false) {
			question();
		}
	}
	
	/**
	 * Because lastQuestionIndex is one past the card on screen, it is decremented twice to reach
	 * the previous card: while card 3 is shown the index is 4, and 2 makes question() show card 2.
	 * On the first card the result clamps to 0, which shows the first card again.
	 */
	private void goPrevious() {
		if (lastQuestionIndex > 0) {
			lastQuestionIndex--;			
			lastQuestionIndex--;
			if (lastQuestionIndex < 0) { lastQuestionIndex = 0; }
			question();
		}
	}
	
	/**
	 * Below the end, question() shows the next card; past the end the list is reloaded and play
	 * wraps to the first card.
	 */
	private void goNext() {
		if (lastQuestionIndex < wordList.size()) {
			question();			
		} else {
			Toast.makeText(context, "첫단어로 이동합니다.", Toast.LENGTH_SHORT).show();
			setWordList();
			initPlayInfo();
			lastQuestionIndex = 0;
			question();
		}
	}


	/**
	 * The timer is paused while the dialog is open. The dialog's dismiss listener restarts it in
	 * automatic mode and reapplies colours, so new times and colours take effect on close.
	 */
	private void alertQuickSetting() {		
		if (isAuto) {
			pauseQuestion();
		}
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, Main2.THEME_ALERT);
		final View innerView = View.inflate(ctw, R.layout.alert_quick_setting_card, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle(getString(R.string.quick_setting));
		builder.setView(innerView);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

		ToggleButton tb_orientation = (ToggleButton) innerView.findViewById(R.id.tb_orientation);
		TextView tv_orientation = (TextView) innerView.findViewById(R.id.tv_orientation);
		// The orientation choice is only stored; onCreate reads it on the next start of this
		// screen.
		tb_orientation.setChecked(myPref.getBoolean(KEY_SCREEN_ORIENTATION_CARD, true));
		tb_orientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean(KEY_SCREEN_ORIENTATION_CARD, isChecked);
				editor.commit();
				Toast.makeText(context, "학습화면을 재시작하여야 적용됩니다.", Toast.LENGTH_SHORT).show();
			}
		});
		
		CheckBox cb_sound = (CheckBox) innerView.findViewById(R.id.cb_sound);
		CheckBox cb_mean_sound = (CheckBox) innerView.findViewById(R.id.cb_mean_sound);
		CheckBox cb_random = (CheckBox) innerView.findViewById(R.id.cb_random);
		Spinner am_sp_word_time = (Spinner) innerView.findViewById(R.id.sp_word_time);
		Spinner am_sp_mean_time = (Spinner) innerView.findViewById(R.id.sp_mean_time);
		SeekBar sb_sound = (SeekBar) innerView.findViewById(R.id.sb_sound);

		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		sb_sound.setMax(max);
		sb_sound.setProgress(cur);

		sb_sound.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Sets the media stream volume directly as the bar moves, with no UI flags.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
		
		// word time
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.time_array, R.layout.spinner_style_01);
		adapter.setDropDownViewResource(R.layout.spinner_style_01);
		am_sp_word_time.setAdapter(adapter);
		am_sp_mean_time.setAdapter(adapter);
		
		// wordListCard value setting
		cb_sound.setChecked(isUseSound);
		cb_mean_sound.setChecked(myPref.getBoolean("key_mean_sound", false));
		cb_random.setChecked(myPref.getBoolean("key_random", false));
		// The spinner position is used directly as the number of seconds, in both directions.
		am_sp_word_time.setSelection(wordShowTime);
		am_sp_mean_time.setSelection(meanShowTime);
		
		cb_sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stored under key_autoview_sound, the key bgJob reads at startup.
				isUseSound = isChecked;
				editor.putBoolean("key_autoview_sound", isUseSound);
				editor.commit();
			}
		});

		cb_mean_sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("key_mean_sound", isChecked);
				editor.commit();
			}
		});
		
		cb_random.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reloads the list at once in the new order while keeping lastQuestionIndex, so
				// play continues at the same position in the new list.
				isRandom = isChecked;
				setWordList();
				initPlayInfo();
				
				editor.putBoolean("key_random", isRandom);
				editor.commit();
			}
		});
		
		am_sp_word_time.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 means zero seconds for the word, leaving no time for its
				// pronunciation; the choice is still accepted.
				if (position == 0) {
		        	Toast.makeText(context, "단어보는 시간이 너무짧습니다. 발음이 안들릴 수 있습니다.", Toast.LENGTH_LONG).show();
				}
				wordShowTime = position;
				editor.putString("key_autoview_word_time", String.valueOf(position));
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		am_sp_mean_time.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {				
				meanShowTime = position;
				editor.putString("key_autoview_mean_time", String.valueOf(position));
				editor.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// color setting
		final Button btn_bg_color, btn_word_color, btn_mean_color, btn_memo_color;

		btn_bg_color = (Button) innerView.findViewById(R.id.btn_bg_color);
		btn_word_color = (Button) innerView.findViewById(R.id.btn_word_color);
		btn_mean_color = (Button) innerView.findViewById(R.id.btn_mean_color);
		btn_memo_color = (Button) innerView.findViewById(R.id.btn_memo_color);
		
		int bgColor = myPref.getInt("KEY_NEW_BG_COLOR", PrefKey.DEFAULT_BG_COLOR);
		int txtColor = myPref.getInt("KEY_NEW_WORD_COLOR", PrefKey.DEFAULT_WORD_COLOR);
		int meanColor = myPref.getInt("KEY_NEW_MEAN_COLOR", PrefKey.DEFAULT_MEAN_COLOR);
		int memoColor = myPref.getInt("KEY_NEW_MEMO_COLOR", PrefKey.DEFAULT_MEMO_COLOR);
		
		btn_bg_color.setBackgroundColor(bgColor);
		btn_word_color.setBackgroundColor(txtColor);
		btn_mean_color.setBackgroundColor(meanColor);
		btn_memo_color.setBackgroundColor(memoColor);
		
		btn_bg_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dlg = new ColorPickerDialog(context);
				dlg.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						int color = ((ColorPickerDialog) dialog).getSelectedColor();
						// A selected colour of 0 means nothing is saved; white is also refused as
						// a background colour.
						if (color == Color.TRANSPARENT) return;
						if (color == Color.WHITE) {
							Toast.makeText(context, "흰색은 배경색으로 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
							return;
						}

						btn_bg_color.setBackgroundColor(color);
						editor.putInt("KEY_NEW_BG_COLOR", color);
						editor.commit();
					}
				});
			}
		});

		btn_word_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dlg = new ColorPickerDialog(context);
				dlg.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						int color = ((ColorPickerDialog) dialog).getSelectedColor();
						if (color == Color.TRANSPARENT) return;

						btn_word_color.setBackgroundColor(color);
						editor.putInt("KEY_NEW_WORD_COLOR", color);
						editor.commit();
					}
				});
			}
		});
		
		btn_mean_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dlg = new ColorPickerDialog(context);
				dlg.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						int color = ((ColorPickerDialog) dialog).getSelectedColor();
						if (color == Color.TRANSPARENT) return;

						btn_mean_color.setBackgroundColor(color);
						editor.putInt("KEY_NEW_MEAN_COLOR", color);
						editor.commit();
					}
				});
			}
		});
		
		btn_memo_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dlg = new ColorPickerDialog(context);
				dlg.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						int color = ((ColorPickerDialog) dialog).getSelectedColor();
						if (color == Color.TRANSPARENT) return;

						btn_memo_color.setBackgroundColor(color);
						editor.putInt("KEY_NEW_MEMO_COLOR", color);
						editor.commit();
					}
				});
			}
		});

		// Restarting the timer here also applies changed show times, since the period is computed
		// in startQuestion.
		alertDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (isAuto) {
					startQuestion();
				}
				setColor();
			}
		});
	}

	/**
	 * Passes the word at listIndex to myHelper.goImportant together with the button it updates.
	 */
	private void goImportant(int listIndex) {
		if (listIndex > -1 && listIndex < wordList.size()) {
			myHelper.goImportant(btn_go_important, wordList.get(listIndex));
		}
	}

	private void goDiffMemorize(int listIndex) {
		if (listIndex > -1 && listIndex < wordList.size()) {
			myHelper.goDiffMemorize(btn_go_diff_memorize, wordList.get(listIndex));
		}
	}


	/**
	 * Every button acts on the card on screen, lastQuestionIndex - 1, clamped into the list.
	 * Before any card was shown, the index is reset and the first word is used. An empty list only
	 * shows a toast.
	 */
	public void onClick(View v) {
		int position = lastQuestionIndex - 1;

		if (wordList.size() < 1) {
			Toast.makeText(context, "학습할 단어가 없습니다.", Toast.LENGTH_SHORT).show();
			return;			
		}
		
		if (position < 0) {
			lastQuestionIndex = 0;
			position = 0;
		}
		
		if (position >= wordList.size()) {
			position = wordList.size() - 1;
		}

		final WordInfo wordInfo = wordList.get(position);

		switch (v.getId()) {
		case R.id.tv_question:
			break;
		case R.id.btn_dic:
			searchDic();
			break;
		case R.id.btn_sound:
			// The sound button plays even when automatic sound is off, by enabling sound for this
			// one call.
			if (!isUseSound) {
				isUseSound = true;
				playSound(wordInfo.word);
				isUseSound = false;
			} else {
				playSound(wordInfo.word);
			}
			break;
		case R.id.btn_complete:
			markComplete(wordInfo);
			break;
		case R.id.btn_play:
			if (isAuto == true) {
				setPlay(false);
				Toast.makeText(context, "수동모드", Toast.LENGTH_SHORT).show();
			} else {
				setPlay(true);
				Toast.makeText(context, "자동모드", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_quick_setting:
			alertQuickSetting();
			break;
		case R.id.btn_previous:
			goPrevious();
			break;
		case R.id.btn_next:
			goNext();
			break;
		case R.id.btn_go_important:
			goImportant(position);
			break;
		case R.id.btn_go_diff_memorize:
			goDiffMemorize(position);
		break;
		// Opens the Memo screen in update mode for this word's row id.
		case R.id.btn_edit:
			Intent intent = new Intent(context, Memo.class);
			intent.putExtra("row_id", wordInfo._id);
			intent.putExtra("work_mode", "update");
			context.startActivity(intent);
			break;
		case R.id.btn_kakaotalk:
			sendKakao();
			break;
		case R.id.btn_first:
			goFirst();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The Handler is created on the UI thread in init. Messages from the Timer, the showMean
	 * thread and init are therefore all handled there, and init's own messages only after its
	 * runnable has finished.
	 */
	private void createHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {			
				switch (msg.what) {
				case WHAT_SPELL_NOT_CORRECT:
					// Steps back one so question() redisplays the current card.
					lastQuestionIndex--;				
					question();
					break;
				case WHAT_SHOW_MEAN:
					// Shows the second half of the card: the meaning normally, or the word and
					// phonetic in mean-first mode.
					if (isMeanFirst == false) {
						setMean(msg.arg1, wordList.get(msg.arg1).mean, wordList.get(msg.arg1).memo);
					} else {
						setQuestion(wordList.get(msg.arg1).word, wordList.get(msg.arg1).phonetic);
					}
					break;
				case WHAT_QUESTION:
					question();
					break;
				case WHAT_TOAST:
					// 단어가 없을 때
					if (msg.arg1 == 0) {
						Toast.makeText(context, "더이상 학습할 단어가 없습니다.", Toast.LENGTH_SHORT).show();
					} 
					// 랜덤모드일 때
					if (msg.arg1 == 2) {
						Toast.makeText(context, "랜덤모드에서는 이어듣기가  안됩니다.", Toast.LENGTH_SHORT).show();
					}
					// Deferred UI setup after the list is loaded: font sizes, hidden buttons in
					// portrait, the phonetic font, title and colours. It also registers the
					// call-state listener and, when enabled, the headset receiver; both are
					// removed in onDestroy.
					if (msg.arg1 == 3) {
						tv_question.setTextSize(myHelper.getFontSize(myPref.getString("key_font_size_word", "2")));
						tv_phonetic.setTextSize(myHelper.getFontSize(myPref.getString("key_font_size_phonetic", "1")));

						if (mIsPortrait) {
							btn_kakaotalk.setVisibility(View.GONE);
							btn_dic.setVisibility(View.GONE);
							btn_more.setVisibility(View.GONE);
						}

						Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/lsansuni.ttf");
						tv_phonetic.setTypeface(typeface);

						initPlayInfo();

						setColor();
						
						phoneStateListener = new MyPhoneStateListener();
						tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

						// 헤드셋 제어
						if (myPref.getBoolean("key_headset_detection", true)) {
							headsetStateReceiver = new HeadsetStateReceiver();
							registerReceiver(headsetStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
						}
					}
					if (msg.arg1 == 1) {
						adStart();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Binds views and routes all clicks to onClick. Dragging the seek bar pauses automatic play
	 * and shows the target word in a balloon; releasing jumps there.
	 */
	private void initView() {
		content_container = (LinearLayout) findViewById(R.id.content_container);
		btn_dic = (Button) findViewById(R.id.btn_dic);
		btn_sound = (Button) findViewById(R.id.btn_sound);
		btn_complete = (Button) findViewById(R.id.btn_complete);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_previous = (Button) findViewById(R.id.btn_previous);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_quick_setting = (Button) findViewById(R.id.btn_quick_setting);
		btn_go_important = (Button) findViewById(R.id.btn_go_important);
		btn_go_diff_memorize = (Button) findViewById(R.id.btn_go_diff_memorize);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_kakaotalk = (Button) findViewById(R.id.btn_kakaotalk);
		btn_more = (Button) findViewById(R.id.btn_more);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		tv_question = (TextView) findViewById(R.id.tv_question);
		tv_phonetic = (TextView) findViewById(R.id.tv_phonetic);
		imageView = (ImageView) findViewById(R.id.iv_remind_img);
		tv_ballon = (TextView) findViewById(R.id.tv_ballon);
		tv_mean = (TextView) findViewById(R.id.tv_mean);
		seekbar = (SeekBar) findViewById(R.id.seekbar);

		/** SET LISTENER **/
		tv_question.setOnClickListener(this);
		btn_dic.setOnClickListener(this);
		btn_sound.setOnClickListener(this);
		btn_complete.setOnClickListener(this);
		btn_play.setOnClickListener(this);
		btn_quick_setting.setOnClickListener(this);
		btn_previous.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_go_important.setOnClickListener(this);
		btn_go_diff_memorize.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_kakaotalk.setOnClickListener(this);
		btn_more.setOnClickListener(this);

		/***** 탐색바 *****/
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (wordList.size() < 1) return;

				isTracking = true;
				tv_ballon.setVisibility(View.VISIBLE);
				pauseQuestion();
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (wordList.size() < 1) return;
				
				tv_ballon.setVisibility(View.GONE);
				if (isTracking) {
					isTracking = false;
					// The index is set to the chosen card itself; startQuestion's immediate first
					// tick or the direct question() call then shows it.
					lastQuestionIndex = seekBar.getProgress();

					if (isAuto) {
						startQuestion();
					} else {
						question();
					}
				}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (wordList.size() < 1) return;
				// Ignores a bar position beyond the current list.
				if (wordList.size() <= progress) return;
				
				if (tv_ballon != null && tv_ballon.getVisibility() == View.VISIBLE) {
					tv_ballon.setText(wordList.get(progress).word);
				}
			}
		});
	}
	
	/**
	 * Reads the study preferences into fields and creates the database helper and myHelper. It
	 * stores the wordbook name from the intent as the last studied one and starts text to speech,
	 * whose readiness arrives later in onInit. The time preferences are strings parsed as whole
	 * seconds.
	 */
	private void bgJob() {
		dbhelper = new DBMaster(context);
		myHelper = new MyHelper(context, dbhelper);

		isMeanFirst = myPref.getBoolean("key_autoview_mean_first", false);
		isRandom = myPref.getBoolean("key_random", false);
		isUseSound = myPref.getBoolean("key_autoview_sound", true);
		isMemoView = myPref.getBoolean("key_memo_view", false);
		wordShowTime = Integer.parseInt(myPref.getString("key_autoview_word_time", "2"));
		meanShowTime = Integer.parseInt(myPref.getString("key_autoview_mean_time", "2"));
		editor.putBoolean("auto_card_start", true);
		editor.commit();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cur_wordbook = extras.getString("wordbook");
			if (Main2.editor != null) {
				Main2.editor.putString("last_study_wordbook", cur_wordbook);
				Main2.editor.commit();
			}
		}

		tts = new TextToSpeech(context, this);
	}

	/**
	 * createHandler must run first because the runnable posts messages. Since init runs on the UI
	 * thread, runOnUiThread executes the runnable immediately. Its posted messages are processed
	 * only after it returns, once views and the list are ready.
	 */
	private void init() {
		createHandler();

		context = this;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				bgJob();
				
				initView();
				// Colours before the first question, which can come before the deferred setup.
				setColor();
				
				// 연습에 관한 정보
				if (isRandom == false) {
					jobKey = "wordlistcard_" + cur_wordbook;
					lastQuestionIndex = myPref.getInt(jobKey, 0);
				} else {
					Message msg = new Message();
					msg.what = WHAT_TOAST;
					msg.arg1 = 2;
					handler.sendMessage(msg);
				}
				
				// With an empty wordbook no timer is started and a toast is posted.
				if (setWordList() < 1) {
					Message msg = new Message();
					msg.what = WHAT_TOAST;
					msg.arg1 = 0;
					handler.sendMessage(msg);
				} else {
					if (isAuto) {
						startQuestion();
					}
				}
				
				Message setupMsg = new Message();
				setupMsg.what = WHAT_TOAST;
				setupMsg.arg1 = 3;
				handler.sendMessage(setupMsg);

				// 광고 초기화
				Message msg = new Message();
				msg.what = WHAT_TOAST;
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
		};

		runOnUiThread(runnable);
	}

	/**
	 * A horizontal move of more than 200 pixels between down and up counts as a swipe: right goes
	 * to the previous card, left to the next. The event is still passed to the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_UP:
			float newTouchValue = event.getX();
			if (oldTouchValue + 200 < newTouchValue) {
				goPrevious();
			}
			if (oldTouchValue > (newTouchValue + 200)) {
				goNext();
			}
			break;
		case MotionEvent.ACTION_DOWN:
			oldTouchValue = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * Chooses the ad setup on the UI thread. Nothing happens for the package
	 * com.vallador.wordtalk.pro or when MyHelper.isUseAd is false. With the ad-free purchase or
	 * after-ad-view mode, an AdManagerStudy is created and its banner hidden. Otherwise an
	 * AdManager2 banner is created once with the saved background colour, or resumed.
	 */
	private void adStart() {		
		runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				if (getPackageName().equals("com.vallador.wordtalk.pro")) return;
				
				if (MyHelper.isUseAd == false) return;

				if (Main2.mIsPurchaseAdFree) {
					adManagerStudy = new AdManagerStudy(WordListCard.this);
					adManagerStudy.hideBanner(mIsPortrait ? View.INVISIBLE : View.GONE);
				} else {
					if (mIsAfterAdView) {
						adManagerStudy = new AdManagerStudy(WordListCard.this);
						adManagerStudy.hideBanner(mIsPortrait ? View.INVISIBLE : View.GONE);
					} else {
						if (adManager == null) {
							adManager = new AdManager2(WordListCard.this);
							if (myPref != null) {
								adManager.setBGColor(myPref.getInt("KEY_NEW_BG_COLOR", PrefKey.DEFAULT_BG_COLOR));
							}
						} else {
							adManager.onResume();
						}
					}
				}
			}
		});
	}

	/**
	 * Restarts automatic play only if onPause stopped it and the list exists. Unless ads were
	 * purchased away, it then resumes the banner or loads an interstitial.
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		// 환경설정 또는 도움말보고 복귀됨.
		if (wordList != null) {
			if (isAuto && isActivityPause) {
				startQuestion();
				isActivityPause = false;
			}
		}

		if (Main2.mIsPurchaseAdFree) return;

		if (mIsAfterAdView) {
			if (adManagerStudy != null) {
				adManagerStudy.loadInterstitial();
			}
		} else {
			if (adManager != null) {
				adManager.onResume();
			}
		}
	}
	
	/**
	 * With key_auto_pause on, automatic play stops while the screen is hidden, and isActivityPause
	 * records that onResume should restart it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (isAuto) {
			if (myPref.getBoolean("key_auto_pause", true)) {
				isActivityPause = true;
				pauseQuestion();
			}
		}

		if (mIsAfterAdView) return;

		if (adManager != null) {
			adManager.onPause();
		}
	}

	/**
	 * Stops the timer and releases what setup acquired: headset receiver, call listener, player,
	 * text to speech and the shared database helper. In after-ad-view mode an interstitial is
	 * shown and AdManager2 is not destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		pauseQuestion();

		if (headsetStateReceiver != null) {
			unregisterReceiver(headsetStateReceiver);
		}
		if (tm != null) {
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (pPlayer != null) {
			pPlayer.stop();
			pPlayer.release();
			pPlayer = null;
		}
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		if (dbhelper != null) {
			try {
				dbhelper.close();
				dbhelper = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (mIsAfterAdView) {
			if (adManagerStudy != null) {
				adManagerStudy.showInterstitial();
			}
			return;
		}

		if (adManager != null) {
			adManager.onDestroy();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * The status argument is not checked. From API 15 an UtteranceProgressListener is registered,
	 * before that the older completion listener. Both clear mIsPlayback when speech ends (the
	 * progress listener also on an error), so timer ticks advance cards again.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onInit(int status) {
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			int listenerResult = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}
				@Override
				public void onDone(String utteranceId) {
					setPlayback(false);
				}

				@Override
				public void onError(String utteranceId) {
					setPlayback(false);
				}
			});

			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "failed to add utterance progress listener");
			}
		} else {
			int listenerResult = tts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String arg0) {
					setPlayback(false);
				}
			});
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "failed to add utterance completed listener");
			}
		}
	}
	
	private void setPlayback(boolean flag) {
		mIsPlayback = flag;
	}

	private void log(String msg) {
		if (D) Log.d(TAG, msg);
	}

	private void sendKakao() {
		WordInfo wordInfo = getCurrentWord();

		if (wordInfo == null) return;

		myHelper.sendKakaotalk(wordInfo);
	}

	private void searchDic() {
		WordInfo wordInfo = getCurrentWord();

		if (wordInfo == null) return;

		Intent intent = new Intent(context, WebDic.class);
		intent.putExtra("search_word", wordInfo.word);
		startActivity(intent);
	}

	/**
	 * Returns the card on screen (lastQuestionIndex - 1) clamped into the list, or null for an
	 * empty list. A negative position also resets lastQuestionIndex to 0.
	 */
	public WordInfo getCurrentWord() {
		int position = lastQuestionIndex - 1;

		if (position >= wordList.size()) {
			position = wordList.size() - 1;
		}

		if (position < 0) {
			lastQuestionIndex = 0;
			position = 0;
		}

		if (wordList == null || wordList.size() < 1) return null;
		if (position < 0 || position > wordList.size() - 1) return null;

		WordInfo wordInfo = wordList.get(position);

		return wordInfo;
	}
	
	// 이어듣기
	class MyPhoneStateListener extends PhoneStateListener {
		/** Set by ringing or a call, so the IDLE reported at registration changes nothing. */
		private boolean mInCall = false;

		/**
		 * Pauses the timer when a call rings or is answered; returning to idle after a call
		 * restarts it in automatic mode, unless the screen is away (onResume restarts it then).
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber ) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				mInCall = true;
				pauseQuestion();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mInCall = true;
				pauseQuestion();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (mInCall && isAuto && !isActivityPause) {
					startQuestion();
				}
				mInCall = false;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Runs on the Timer thread and only posts WHAT_QUESTION, so views are touched on the UI
	 * thread. With key_sound_all on, a tick arriving while sound still plays is dropped, delaying
	 * the card by one full period.
	 */
	class QuestionTimer extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = WHAT_QUESTION;
		
			if (myPref.getBoolean("key_sound_all", true)) {
				if (!mIsPlayback) {
					handler.sendMessage(msg);
				}
			} else {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Reads the "state" extra of headset plug broadcasts: 1 means plugged and 0 unplugged. An
	 * unplug after a plug switches to manual mode, which cancels the timer.
	 */
	class HeadsetStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 1) {
					headsetConnected = true;
				}
				if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
					headsetConnected = false;
					setPlay(false);
				}
			}
	    }	
	}
}
