/*
 * Runs a spelling puzzle screen: each word of the chosen wordbook is shown by its meaning, played
 * from an mp3 or spoken by text-to-speech, and typed on an on-screen letter keyboard built in
 * code. Each key passes its index into a letter list. A press fills the next empty answer slot, or
 * for Del clears the last filled one. A full correct answer moves to the next word, while a wrong
 * one shows the right spelling, counts a miss and waits for any key. Layout, word order, case,
 * sound and background come from shared preferences, which a quick-settings dialog edits and
 * reapplies when it closes.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallador.wordtalk.common.ColorPickerDialog;
import com.vallador.wordtalk.common.PrefKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements TextToSpeech.OnInitListener so the engine created in onCreate reports its readiness
 * to onInit.
 */
public class WordPuzzle extends AppCompatActivity implements TextToSpeech.OnInitListener {
	private String TAG = "WordPuzzle";

	private Context context;
	private String cur_wordbook;
	private TextView tv_answer;
	private LinearLayout contentCon;
	/**
	 * userAnswer holds one entry per letter of curWord, with "*" marking an empty slot; alpsAll
	 * holds the 26 key letters in on-screen order, so its index matches btn_keyboard and the index
	 * each key's listener passes to setAnswer.
	 */
	private ArrayList<String> userAnswer,alpsAll;
	private String curWord;
	private Button [] btn_keyboard;
	/**
	 * All 26 lowercase letters in QWERTY row order; the normal keyboard keeps this order and the
	 * random one may shuffle a copy of it.
	 */
	private String key_alphbet = "qwertyuiopasdfghjklzxcvbnm";
	private ArrayList<WordInfo> wordList = null;
	/**
	 * Index of the next word to ask: question increments it after showing a word, so while a word
	 * is on screen it is one past that word's position.
	 */
	private int curIndex = 0;
	/**
	 * Wrong answers in the current pass; reset to zero when question wraps back to the first word.
	 */
	private int incorrectCnt = 0;
	/**
	 * Last applied value of the key_random preference, compared in applyQuickSetting to decide
	 * whether the word list must be reloaded.
	 */
	private boolean isRandom = false;
	/**
	 * True after a wrong answer is shown; the next key press of any kind then only advances to the
	 * next word.
	 */
	private boolean waitOk = false;
	private TextToSpeech tts;

	/**
	 * Letter preview shown while a key is held; at most one is open because showPopupView
	 * dismisses the old one first.
	 */
	PopupWindow mPopup;
	SoundPool mSoundPool;
	/**
	 * Sound ids returned by SoundPool.load in initSound, one for ordinary keys and one for Del.
	 */
	int mSoundDef, mSoundDel;
	private static DBMaster dbhelper;
	private MyHelper myHelper;
	private SharedPreferences myPref;
	private SharedPreferences.Editor editor;
	private MediaPlayer pPlayer;
	private AdManager2 adManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated layout picks
		// it up.
		setTheme(Main2.THEME_STUDY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wordpuzzle);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The engine starts asynchronously and calls onInit later, which can be after init has
		// already asked the first word.
		tts = new TextToSpeech(this,this);
		init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			// The up arrow in the action bar just closes this screen.
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	private void setKeyboar() {
		// KEY_KEYPAD_TYPE true gives the QWERTY rows; otherwise the seven-per-row layout is used,
		// shuffled only when key_keyboard_order is on, which defaults to on.
		boolean normalKeypad = myPref.getBoolean("KEY_KEYPAD_TYPE", false);
		boolean shuffleKeys = myPref.getBoolean("key_keyboard_order", true);

		//일반, 랜덤 keyboard array 생성
		if(normalKeypad) {
			genKeyboard();
		} else {
			genRandomKeyboard(shuffleKeys);
		}

		setCase(myPref.getBoolean("key_upper_case", false));
	}

	/* Create Random Keyboard Buttons */
	private void genRandomKeyboard(boolean orderChecker) {
		// Rebuilds alpsAll and the button array from scratch on each call, so red hint colors on
		// the old keys do not carry over.
		alpsAll = new ArrayList<String>();
		btn_keyboard = new Button[key_alphbet.length()];

		//set alphbet array list
		for(int i=0; i<key_alphbet.length(); i++) {
			alpsAll.add(key_alphbet.substring(i, i+1));
		}

		//base view set
		LinearLayout parentLayout = (LinearLayout)findViewById(R.id.keyboard_container);
		// Old rows are removed so a rebuild from the quick settings does not stack a second
		// keyboard.
		parentLayout.removeAllViews();

		LinearLayout keyRowLayout = new LinearLayout(context);
		keyRowLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		//shuffle alphbet array
		if(orderChecker) {
			// Shuffling alpsAll rather than the buttons keeps letter and button indices in step,
			// since the buttons are created from alpsAll below.
			Collections.shuffle(alpsAll);
		}

		//keyboard size
		int key_size = 65;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		//Set keyboard size
		if(screenWidth > 480) {
			// Seven keys fill one row; on a 720-pixel-wide screen each key is 720/7 = 102 pixels
			// square, while at 480 pixels or less the fixed 65 is kept.
			key_size = screenWidth / 7;
		}

		//keyboard visual
		for(int i=0; i<alpsAll.size(); i++) {
			btn_keyboard[i] = new Button(this.context);
			btn_keyboard[i].setBackgroundResource(R.drawable.keyboard_button);
			btn_keyboard[i].setLayoutParams(new LinearLayout.LayoutParams(key_size, key_size));
			btn_keyboard[i].setText(alpsAll.get(i));
			btn_keyboard[i].setTextColor(Color.BLACK);
			// The listener gets the key's index, not its label, so setAnswer reads the letter from
			// alpsAll and always receives lowercase even when setCase shows capitals.
			btn_keyboard[i].setOnClickListener(getOnClickListener(i));

			final int keyIndex = i;
			// Returning false lets the click listener still fire; the touch listener only shows
			// the letter preview while the key is down.
			btn_keyboard[i].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							showPopupView(v, keyIndex);
							break;

						case MotionEvent.ACTION_UP:
							hidePopupView();
							break;
					}

					return false;
				}
			});

			// Rows are closed after indices 6, 13 and 20, giving three rows of seven; a row is
			// attached to the container only when closed, so letters 21 to 25 stay in the open
			// last row.
			if(i==6 || i==13 || i==20) {
				keyRowLayout.addView(btn_keyboard[i]);
				parentLayout.addView(keyRowLayout);
				keyRowLayout = new LinearLayout(this.context);
			} else {
				keyRowLayout.addView(btn_keyboard[i]);
			}
		}

		//DEL 버튼
		Button btnDel = new Button(this.context);
		btnDel.setBackgroundResource(R.drawable.keyboard_button);
		// Del is two keys wide, so the last row holds five letters plus Del, seven key widths in
		// all.
		btnDel.setLayoutParams(new LinearLayout.LayoutParams(key_size*2, key_size));
		btnDel.setText("Del");
		btnDel.setTextColor(Color.RED);
		// 100 is the Del code in setAnswer and playSound, outside the 0 to 25 letter indices.
		btnDel.setOnClickListener(getOnClickListener(100));
		btnDel.setLongClickable(true);
		keyRowLayout.addView(btnDel);
		// The last row, holding the final letters and Del, is attached here because the loop
		// attaches rows only when closing them.
		parentLayout.addView(keyRowLayout);

		setCase(myPref.getBoolean("key_upper_case", false));
	}

	/* Create Normal Keyboard Button */
	private void genKeyboard() {
		alpsAll = new ArrayList<String>();
		btn_keyboard = new Button[key_alphbet.length()];

		//set alphbet array list
		for(int i=0; i<key_alphbet.length(); i++) {
			alpsAll.add(key_alphbet.substring(i, i+1));
		}

		//base view set
		LinearLayout parentLayout = (LinearLayout)findViewById(R.id.keyboard_container);
		parentLayout.removeAllViews();

		// Unlike the random layout, each row is attached as soon as it is made, and rows wrap
		// their content.
		LinearLayout keyRowLayout = createKeyRow();
		parentLayout.addView(keyRowLayout);

		//keyboard size
		int key_size = 65;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		//Set keyboard size
		if(screenWidth > 480) {
			// Ten keys fill the top row; a 1080-pixel-wide screen gives 108-pixel keys.
			key_size = screenWidth / 10;
		}

		//keyboard visual
		for(int i=0; i<alpsAll.size(); i++) {
			btn_keyboard[i] = new Button(this.context);
			btn_keyboard[i].setBackgroundResource(R.drawable.keyboard_button);
			btn_keyboard[i].setLayoutParams(new LinearLayout.LayoutParams(key_size, key_size));
			btn_keyboard[i].setText(alpsAll.get(i));
			btn_keyboard[i].setTextColor(Color.BLACK);
			btn_keyboard[i].setOnClickListener(getOnClickListener(i));

			final int keyIndex = i;
			btn_keyboard[i].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							showPopupView(v, keyIndex);
							break;

						case MotionEvent.ACTION_UP:
							hidePopupView();
							break;
					}

					return false;
				}
			});

			// Breaking after indices 9 and 18 yields the QWERTY rows of 10, 9 and 7 letters; the
			// last row also gets Del, nine key widths in all.
			if(i==9 || i==18) {
				keyRowLayout.addView(btn_keyboard[i]);
				keyRowLayout = createKeyRow();
				parentLayout.addView(keyRowLayout);
			} else {
				keyRowLayout.addView(btn_keyboard[i]);
			}
		}

		//DEL 버튼
		Button btnDel = new Button(this.context);
		btnDel.setBackgroundResource(R.drawable.keyboard_button);
		btnDel.setLayoutParams(new LinearLayout.LayoutParams(key_size*2, key_size));
		btnDel.setText("Del");
		btnDel.setTextColor(Color.RED);
		btnDel.setOnClickListener(getOnClickListener(100));
		keyRowLayout.addView(btnDel);

		setCase(myPref.getBoolean("key_upper_case", false));
	}

	/**
	 * Builds an empty horizontal row with 7 pixels of vertical padding for the normal keyboard.
	 */
	private LinearLayout createKeyRow() {
		LinearLayout row = new LinearLayout(this.context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0,7,0,7);

		return row;
	}

	/**
	 * Applies one key press n, a letter index into alpsAll or 100 for Del, to userAnswer, redraws
	 * the answer and judges it once the last slot is filled.
	 */
	@SuppressWarnings("deprecation")
	private void setAnswer(int n) {
		String input = "";
		int cursorPos = 0;

		// No question has been shown when the wordbook has no usable word.
		if(userAnswer == null) return;

		// After a wrong answer the press only moves on; its letter is not typed into the new word.
		if(waitOk) {
			waitOk = false;
			question();
			return;
		} else {
			if(n == 100) {
				// Del scans from the end and clears the last filled slot; with nothing filled it
				// changes nothing.
				for(int i=userAnswer.size()-1; i>-1; i--) {
					if(!userAnswer.get(i).equals("*")) {
						userAnswer.set(i,"*");
						break;
					}
				}
			} else {
				// cursorPos ends as the 1-based position of the slot just filled; for a 5-letter
				// word with 4 slots filled it becomes 5.
				for(int i=0; i<userAnswer.size(); i++) {
					cursorPos++;
					if(userAnswer.get(i).equals("*")) {
						userAnswer.set(i,alpsAll.get(n));
						break;
					}
				}
			}
		}

		for(int i=0; i<userAnswer.size(); i++) {
			input = input + userAnswer.get(i);
		}
		tv_answer.setText(input);

		// Only a press that fills the final slot makes cursorPos equal the word length; Del leaves
		// it at 0, so deleting never triggers a check. The lowercase input is compared with the
		// stored word exactly.
		if(cursorPos == curWord.length()) {
			//정답일때
			if(input.equals(curWord)) {
				question();
			} else {
				waitOk = true;
				String message = "<b><font color=\"" + MyHelper.colors [0] + "\">오답입니다.</font></b>"
						+"<br>"+ "<b><font color=\"" + MyHelper.colors [0] + "\">정답 : </font></b>"
						+"<b><font color=\"" + MyHelper.colors [6] + "\">" + curWord + "</font></b>"
						+"<br>"+ "<b><font color=\"" + MyHelper.colors [0] + "\">입력 : </font></b>"
						+"<b><font color=\"" + MyHelper.colors [3] + "\">" + input + "</font></b>"
						+"<br><br>"+ "<b><font color=\"" + MyHelper.colors [4] + "\">" + "- 아무키나 누르세요 - " + "</font></b>";
				TextView tv = (TextView)findViewById(R.id.tv_mean);
				tv.setText(Html.fromHtml(message));

				incorrectCnt++;
				// question already advanced curIndex past the word on screen, so one less is its
				// index; for the first word curIndex is 1, giving 0.
				int tempCurIndex = curIndex -1;
				tempCurIndex = ((tempCurIndex<0)?0:tempCurIndex);
				myHelper.goOXQuize(wordList.get(tempCurIndex));
			}
		}
	}

	/**
	 * Shows the word at curIndex as a row of "*" slots with its meaning, plays its sound and
	 * advances curIndex; wordList must not be empty.
	 */
	private void question() {
		// Past the end it starts over at the first word and clears the miss count, so after word
		// 20 of 20 the next question is word 1 again.
		if(wordList.size() <= curIndex) {
			curIndex = 0;
			incorrectCnt = 0;
		}

		// Needs the keyboard to exist, since hintClear walks btn_keyboard.
		hintClear();

		TextView tv_mean = (TextView)findViewById(R.id.tv_mean);
		userAnswer = new ArrayList<String>();

		curWord = wordList.get(curIndex).word;
		String strTemp = "";
		for(int i=0; i < curWord.length(); i++) {
			userAnswer.add("*");
			strTemp += "*";
		}

		tv_answer.setText(strTemp);
		tv_mean.setText(wordList.get(curIndex).mean);

		playSound(curWord, myPref.getBoolean("key_autoview_sound", true));
		// setProgress runs before the increment, so curIndex+1 is the 1-based position of the word
		// just shown.
		setProgress();
		curIndex++;
	}

	private void setProgress() {
		TextView tv_progress = (TextView)findViewById(R.id.tv_progress);
		setTitle(cur_wordbook);
		// Shown as misses/position/total, for example 2/5/20 after two misses when the fifth of
		// twenty words is asked.
		tv_progress.setText(incorrectCnt +"/"+ (curIndex+1) +"/"+ wordList.size());
	}

	private void playSound(String word, boolean isSound) {
		if(isSound==false) return;

		// A recording named after the word under Main2.NO_MEDIA_PATH is preferred; otherwise the
		// word is spoken with text-to-speech.
		String fullPath = Main2.NO_MEDIA_PATH +"/"+ word + ".mp3";
		File f = new File(fullPath);

		// check if mp3 file is exist
		if(f.exists()) {
			if(pPlayer != null) {
				// The previous player is released before a new one replaces it, so only one
				// MediaPlayer is held.
				pPlayer.release();
			}

			try {
				pPlayer = new MediaPlayer();
				pPlayer.setDataSource(fullPath);
				// prepare runs synchronously here, and any failure to set up or play the file is
				// dropped with no sound and no message.
				pPlayer.prepare();
				pPlayer.start();
			} catch(IllegalArgumentException e) {
			}catch(IllegalStateException e) {
			}catch(IOException e) {
			}
		} else {
			Log.d(TAG, "sound tts "+word);
			// QUEUE_FLUSH drops any speech still queued, so quick repeats say only the latest
			// word.
			tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Replaces wordList with the wordbook's words from the database, asked for in random order
	 * when key_random is set, and records this puzzle and wordbook as the last played.
	 */
	private void setWordlist() {
		wordList = new ArrayList<WordInfo>();

		dbhelper.open();

		String search_type = null;
		if (myPref.getBoolean("key_random", false))
			search_type = "random";

		ArrayList<WordInfo> wi = dbhelper.selectWordbookA(cur_wordbook, search_type);
		dbhelper.close();

		myHelper.setLastPlayInfo("WordPuzzle",cur_wordbook);

		for(int i=0; i<wi.size(); i++) {
			// Words containing a space are left out because the keyboard has no space key to type
			// them.
			if (wi.get(i).word.indexOf(" ")==-1) {
				//공백문자 포함시 보기 불가
				wordList.add(wi.get(i));
			}
		}
	}

	/**
	 * Colors red every key whose letter occurs in the word; the match uses the lowercase letters
	 * of alpsAll, so an uppercase letter in the word marks no key.
	 */
	private void hint(String word) {
		if(word == null) return;
		for(int i=0; i<alpsAll.size(); i++) {
			if(word.indexOf(alpsAll.get(i)) != -1) {
				btn_keyboard[i].setTextColor(Color.RED);
			}
		}
	}

	private void hintClear() {
		for(int i=0; i<alpsAll.size(); i++) {
			btn_keyboard[i].setTextColor(Color.BLACK);
		}
	}

	/**
	 * Reapplies stored settings after the quick-setting dialog closes: the word list is reloaded
	 * only when key_random changed, while keyboard and background are always rebuilt. curIndex is
	 * kept, so play continues at the same position in the reloaded list.
	 */
	private void applyQuickSetting() {
		boolean tmpIsRandom = myPref.getBoolean("key_random", false);
		if(isRandom != tmpIsRandom) {  //시벙에서 열었을때 변경되었을떄만
			isRandom = tmpIsRandom;
			setWordlist();
		}

		setKeyboar();
		setColor();
	}

	//퍼즐 배경색 설정
	private void setColor() {
		//refresh background color
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.mainContainer);
		// The color is stored as an int by the color picker; PrefKey.DEFAULT_BG_COLOR is used
		// until one is chosen.
		rl.setBackgroundColor(myPref.getInt("KEY_NEW_BG_COLOR", PrefKey.DEFAULT_BG_COLOR));
	}

	/**
	 * Changes only the first character of each button label; alpsAll keeps lowercase, so typed
	 * answers are unaffected.
	 */
	private void setCase(boolean flg) {
		for(int i=0; i<btn_keyboard.length; i++) {
			String sTmp = btn_keyboard[i].getText().toString();
			Character cTmp = null;
			if(flg) {
				cTmp = Character.toUpperCase(sTmp.charAt(0));
			} else {
				cTmp = Character.toLowerCase(sTmp.charAt(0));
			}
			btn_keyboard[i].setText(cTmp.toString());
		}
	}

	private void alertQuickSetting() {
		// The dialog's controls come from alert_puzzle_setting, inflated with the alert theme.
		View alet_layoutView = View.inflate(new ContextThemeWrapper(this, Main2.THEME_ALERT), R.layout.alert_puzzle_setting, null);

		AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, Main2.THEME_ALERT));
		dialog.setTitle(getString(R.string.quick_setting));
		dialog.setView(alet_layoutView);

		final AlertDialog alert = dialog.create();
		alert.show();

		final CheckBox cb_kebord_normal = (CheckBox)alet_layoutView.findViewById(R.id.cb_keyboard_normal);
		final CheckBox cb_keyboard_order = (CheckBox)alet_layoutView.findViewById(R.id.cb_keybord_order);
		final CheckBox cb_upper_case = (CheckBox)alet_layoutView.findViewById(R.id.cb_upper_case);
		final CheckBox cb_sound = (CheckBox)alet_layoutView.findViewById(R.id.cb_sound);
		final CheckBox cb_random = (CheckBox)alet_layoutView.findViewById(R.id.cb_random);

		// sound level
		final SeekBar sb_sound = (SeekBar)alet_layoutView.findViewById(R.id.sb_sound);

		// The seek bar sets the STREAM_MUSIC volume, the stream the key sounds are loaded on.
		final AudioManager audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
		int maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		sb_sound.setMax(maxVolume);
		sb_sound.setProgress(curVolume);
		//볼륨 조절
		sb_sound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Flags 0 change the volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
			}
		});

		// Each box starts from the stored value and writes its new value with commit as soon as it
		// is toggled; the screen changes only later in applyQuickSetting.
		cb_kebord_normal.setChecked(myPref.getBoolean("KEY_KEYPAD_TYPE", false));
		cb_keyboard_order.setChecked(myPref.getBoolean("key_keyboard_order", true));
		cb_upper_case.setChecked(myPref.getBoolean("key_upper_case", false));
		cb_sound.setChecked(myPref.getBoolean("key_autoview_sound", false));
		cb_random.setChecked(myPref.getBoolean("key_random", false));

		cb_kebord_normal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("KEY_KEYPAD_TYPE", isChecked);
				editor.commit();
			}
		});

		cb_keyboard_order.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("key_keyboard_order", isChecked);
				editor.commit();
			}
		});

		cb_upper_case.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("key_upper_case", isChecked);
				editor.commit();
			}
		});

		cb_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("key_autoview_sound", isChecked);
				editor.commit();
			}
		});

		cb_random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				editor.putBoolean("key_random", isChecked);
				editor.commit();
			}
		});

		//change background color
		final Button btn_colorPicker = (Button) alet_layoutView.findViewById(R.id.btn_colorPicker);
		btn_colorPicker.setBackgroundColor(myPref.getInt("KEY_NEW_BG_COLOR", PrefKey.DEFAULT_BG_COLOR));
		btn_colorPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// We create the dialog and show it
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context);
				colorPickerDialog.show();

				colorPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						int selected = ((ColorPickerDialog)dialog).getSelectedColor();
						// A selected color of 0 is taken as no choice and leaves the stored color
						// unchanged.
						if(selected == 0) return;

						btn_colorPicker.setBackgroundColor(selected);
						editor.putInt("KEY_NEW_BG_COLOR", selected);
						editor.commit();
					}
				});
			}
		});

		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Any way of closing the dialog, including back or an outside touch, applies the
				// settings.
				applyQuickSetting();
			}
		});
	}

	/**
	 * Each key gets its own listener capturing its index; vibration and sound run before the
	 * answer is updated.
	 */
	private View.OnClickListener getOnClickListener(final int n) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyEffect(v, n);
				setAnswer(n);
			}
		};
	}

	/**
	 * Shows the pressed letter, taken from alpsAll, in a popup window.
	 */
	private void showPopupView(View v, int position) {
		//pop-up settings
		if(mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}

		LayoutInflater inflate = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflate.inflate(R.layout.typing_popup_view, null);

		//setting and show to pop-up
		TextView tv = (TextView)popupView.findViewById(R.id.tv_keyIn);
		tv.setText(alpsAll.get(position));

		mPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gravity.CENTER with zero offsets places the popup in the middle of the window that holds
		// v, not over the key.
		mPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	private void hidePopupView() {
		if(mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}

	//키 이펙트 관련
	private void keyEffect(View v, int position) {
		//vibrator
		Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A 10 ms buzz on every key press.
		mVibrator.vibrate(10);

		playSound(position);
	}

	//start sound
	private void initSound() {
		// Up to five key sounds can overlap.
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		mSoundDef  = mSoundPool.load(this.context, R.raw.keypress_standard, 100);
		mSoundDel  = mSoundPool.load(this.context, R.raw.keypress_delete, 100);
	}

	/**
	 * Plays the Del sound for code 100 and the standard click for any other index.
	 */
	private void playSound(int position) {
		if(position == 100) {
			mSoundPool.play(mSoundDel, 3, 3, 0, 0, 1.f);
		} else {
			mSoundPool.play(mSoundDef, 3, 3, 0, 0, 1.f);
		}
	}
	//end sound

	private View.OnClickListener getBtnClickListener() {
		// One listener serves the four toolbar buttons by view id; btn_hint2 shows the full answer
		// as a toast.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.btn_sound:
						playSound(curWord, true);
						break;
					case R.id.btn_hint:
						hint(curWord);
						break;
					case R.id.btn_hint2:
						myHelper.showToast(curWord);
						break;
					case R.id.btn_quick_setting:
						alertQuickSetting();
						break;
				}
			}
		};
	}

	private void init() {
		// context must be set first because the keyboard builders and the color picker create
		// views from it.
		context = this;

		myPref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPref.edit();
		Bundle bData = getIntent().getExtras();
		if(bData != null) {
			cur_wordbook = bData.getString("wordbook");
			// Main2.editor is a static editor that may be null, so it is checked before saving the
			// last studied wordbook.
			if (Main2.editor != null) {
				Main2.editor.putString("last_study_wordbook", cur_wordbook);
				Main2.editor.commit();
			}
		}
		// Seeds isRandom so applyQuickSetting reloads only on a real change.
		isRandom = myPref.getBoolean("key_random", false);

		dbhelper = new DBMaster(context);
		myHelper = new MyHelper(this, dbhelper);

		setColor();

		contentCon = (LinearLayout)findViewById(R.id.content_container);
		tv_answer = (TextView)findViewById(R.id.tv_answer);
		ImageButton btn_sound = (ImageButton)findViewById(R.id.btn_sound);
		Button btn_hint = (Button)findViewById(R.id.btn_hint);
		Button btn_hint2 = (Button)findViewById(R.id.btn_hint2);
		Button btn_qSetting = (Button)findViewById(R.id.btn_quick_setting);

		btn_sound.setOnClickListener(getBtnClickListener());
		btn_hint.setOnClickListener(getBtnClickListener());
		btn_hint2.setOnClickListener(getBtnClickListener());
		btn_qSetting.setOnClickListener(getBtnClickListener());

		setTitle(cur_wordbook);
		initSound(); //start sound
		// The keyboard is built before the words are loaded and asked, since question clears key
		// colors through btn_keyboard.
		setKeyboar(); //keyboard set
		setWordlist(); //load set word list
		// With no usable word no question is asked, userAnswer stays null and setAnswer ignores
		// key presses.
		if(wordList.size() > 0) question(); //display question
	}

	@Override
	protected void onResume() {
		super.onResume();

		runOnUiThread (new Runnable () {
			public void run() {
				//애드 Consume 했으면 광고 제거
				if (!Main2.mIsPurchaseAdFree) {
					if (MyHelper.isUseAd) {
						if (adManager == null) {
							adManager = new AdManager2(WordPuzzle.this);

						} else {
							adManager.onResume();
						}
					}
				} else {

					findViewById(R.id.adParent).setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Ads are paused only if onResume created a manager.
		if(adManager!=null)
			adManager.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The engine is stopped and shut down so it does not outlive the screen.
		if(tts != null) {
			tts.stop();
			tts.shutdown();
		}

		// DBMaster.isOpen is a static flag, checked so a database left open is closed with the
		// screen.
		if(dbhelper != null && DBMaster.isOpen) {
			dbhelper.close();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onInit(int status) {

		// From API 15 on the progress listener is registered, before that the older completion
		// listener; both have empty callbacks, so a failure only logs.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			int listenerResult = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}
				@Override
				public void onDone(String utteranceId) {
				}
				@Override
				public void onError(String utteranceId) {
				}
			});
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "failed to add utterance progress listener");
			}
		} else {
			int listenerResult = tts.setOnUtteranceCompletedListener(
					new TextToSpeech.OnUtteranceCompletedListener() {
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
		if (status == TextToSpeech.SUCCESS && curWord != null && pPlayer == null) playSound(curWord, myPref.getBoolean("key_autoview_sound", true));
	}
}
