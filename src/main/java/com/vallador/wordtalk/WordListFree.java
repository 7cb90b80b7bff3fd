/*
 * Runs a timed word-study screen for one wordbook. Each word is shown as a configurable sequence
 * of steps: the word with its phonetic, the meaning, both together, pronunciation only, the word
 * spelled letter by letter, or a picture. Sound for each step comes from a stored mp3 or from
 * text-to-speech. init starts a background thread that loads preferences and the word list from
 * DBMaster, binds the views and starts a Timer. Each QuestionTimer tick posts WHAT_QUESTION to a
 * main-thread Handler, which calls goNext to advance the cursor formed by lastQuestionIndex and
 * stepIndex over steps. Buttons, swipes, the seek bar, calls and headset unplugging all move or
 * pause that cursor, while mIsPlayback holds back ticks until a sound ends.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.vallador.wordtalk.common.ColorPickerDialog;
import com.vallador.wordtalk.common.PrefKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WordListFree extends AppCompatActivity implements View.OnClickListener, TextToSpeech.OnInitListener {

    /**
     * Preference key holding true for portrait and false for landscape. onCreate reads it before
     * choosing a layout and the quick-setting toggle writes it, so a change shows only when the
     * screen is opened again.
     */
    public static final String KEY_SCREEN_ORIENTATION_FREE = "key_screen_orientation_free";

    /**
     * 유틸리티
     */
    private String TAG = "WordListFree";
    Context context;
    /**
     * Static, so it is shared by every instance; bgJob replaces it and onDestroy closes it and
     * sets it to null.
     */
    private static DBMaster dbhelper;
    private SharedPreferences myPref;
    private SharedPreferences.Editor editor;
    private MyHelper myHelper;

    /**
     * 위젯
     */
    private Handler handler;
    private LinearLayout content_container;
    private Button btn_dic, btn_complete, btn_play, btn_sound, btn_next, btn_previous, btn_quick_setting;
    private Button btn_go_important, btn_go_diff_memorize, btn_edit, btn_sendKakao, btn_more, btn_step;
    private TextView tv_title, tv_progress, tv_question, tv_phonetic;
    private ImageView iv_remind_img;
    private TextView tv_mean, tv_ballon;
    private SeekBar seekbar;
    private HeadsetStateReceiver headsetStateReceiver;

    /**
     * 진행 상태
     */
    private int lastQuestionIndex = 0;
    /**
     * Null whenever timed advance is stopped; goNextStep treats a null timer during step 5 as the
     * sign that the spelling step paused it.
     */
    private Timer qTimer;
    private QuestionTimer qTimerTask;
    /**
     * Message code that QuestionTimer sends to handler to ask for goNext on the main thread.
     */
    private final int WHAT_QUESTION = 3;
    /**
     * X position of the last ACTION_DOWN, compared with the ACTION_UP position in onTouchEvent to
     * detect a swipe.
     */
    private float oldTouchValue;
    /**
     * isAuto is true while timed advance is on and is flipped only by setPlayPause; isPlay is set
     * by startQuestion and read by the phone listener.
     */
    private boolean isAuto = true, isPlay = false;
    /**
     * isActivityPause records that onPause stopped the timer, so onResume restarts only what it
     * stopped.
     */
    private boolean isRandom = false, isUseSound = true, isMemoView = true, isActivityPause = false;

    /**
     * mIsPlayback is set by playSound and cleared by the media or speech completion callback;
     * QuestionTimer will not advance while it is set and key_sound_all is on.
     */
    private boolean mIsPlayback = false, mIsAfterAdView = false;
    private boolean mIsPortrait = true;

    private TextToSpeech tts;

    /**
     * 색상, 광고
     */
    private int mWordColor, mMeanColor, mMemoColor;
    private AdManagerStudy adManagerStudy;
    private AdManager2 adManager;
    private String jobKey;

    /**
     * 현재 progress
     */
    String mCurrentStep = "-1";
    /* 현재 리스트 */
    private ArrayList<WordInfo> wordList = null;
    /**
     * True from the moment the user grabs the seek bar until it is released.
     */
    private boolean isTracking = false;
    /**
     * stepTerm is the timer period in seconds; stepIndex points into steps, with -1 meaning the
     * current word has not shown any step yet.
     */
    private int stepTerm = 0, stepIndex = -1;
    /**
     * Counts ticks swallowed while step 3 waits for its delayed meaning sound; QuestionTimer moves
     * it between 0 and 1.
     */
    int mStep3execCnt = 0;
    private String stepString, cur_wordbook;
    /**
     * Ordered step codes for one word, as single-character strings from "1" to "7", built by
     * initStep.
     */
    private ArrayList<String> steps = new ArrayList<String>();

    /**
     * Set when a headset plug event arrives, so that only an unplug following a plug toggles
     * playback.
     */
    private boolean headsetConnected = false;
    private TelephonyManager tm;
    private MyPhoneStateListener phoneStateListener;
    /**
     * Player for the current mp3; each new file releases the previous player, and onDestroy
     * releases the last one.
     */
    private MediaPlayer pPlayer = null;

    /**
     * Theme and orientation are applied before super.onCreate, so the first layout already uses
     * them. Portrait and landscape load different layouts, and landscape hides the action bar. The
     * TextToSpeech engine starts here and reports to onInit. An activity recreated from saved
     * state finishes instead of rebuilding, so init and its background load run only on a fresh
     * start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(Main2.THEME_STUDY);
        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPref.edit();

        mIsPortrait = myPref.getBoolean(KEY_SCREEN_ORIENTATION_FREE, true);
        mIsAfterAdView = myPref.getBoolean("KEY_IS_AFTER_AD_VIEW", true);


        // 가로 세로모드 따로 둔다.

        if (mIsPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로모드
            super.onCreate(savedInstanceState);
            setContentView(R.layout.wordlistfree);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 가로모드
            super.onCreate(savedInstanceState);
            setContentView(R.layout.wordlistfree_land);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().hide();
        }

        // key_screen_on defaults to true, so the screen stays on while studying unless that
        // preference is turned off.
        boolean keyScreenOn = myPref.getBoolean("key_screen_on", true);
        if (keyScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 화면켜짐 유지
        }


        // TTS 객체 초기화
        tts = new TextToSpeech(this, this);

        if (savedInstanceState == null) {
            init();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wordlistfree, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home arrow closes the screen. The search and share items act on the word from
     * getCurrentWord, so they do nothing while the list is empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                searchDic();
                break;
            case R.id.action_kakao:
                sendKakao();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * startQuestion
     */
    private void startQuestion() {

        // Any running timer is cancelled first, so two timers never tick at once. The new timer
        // fires immediately (delay 0) and then every stepTerm seconds. stepTerm is raised to at
        // least 1 because Timer.schedule rejects a zero period. Example: stepTerm 3 gives ticks at
        // 0, 3000 and 6000 ms.
        pauseQuestion();

        if (stepTerm < 1)
            stepTerm = 1;

        isPlay = true;
        qTimer = new Timer();
        qTimerTask = new QuestionTimer();
        qTimer.schedule(qTimerTask, 0, stepTerm * 1000);

    }

    /**
     * pauseQuestion
     */
    private void pauseQuestion() {

        // A cancelled Timer cannot be scheduled again, so the field is nulled and startQuestion
        // builds a new one; goNextStep also reads this null.
        if (qTimer != null) {
            qTimer.cancel();
            qTimer = null;
        }
    }

    /**
     * resumeQuestion
     */
    private void resumeQuestion() {

        // Restarts the timer only in auto mode, but always reapplies the saved colors.
        if (isAuto)
            startQuestion();
        setColor();
    }

    /**
     * setColor
     */
    private void setColor() {
        // Reads the four saved colors. The word, meaning and memo colors are kept in fields
        // because setMean applies them later as spans. The background color goes straight to the
        // container and the ad manager.
        int mBGColor = myPref.getInt("KEY_NEW_BG_COLOR", PrefKey.DEFAULT_BG_COLOR);
        mWordColor = myPref.getInt("KEY_NEW_WORD_COLOR", PrefKey.DEFAULT_WORD_COLOR);
        mMeanColor = myPref.getInt("KEY_NEW_MEAN_COLOR", PrefKey.DEFAULT_MEAN_COLOR);
        mMemoColor = myPref.getInt("KEY_NEW_MEMO_COLOR", PrefKey.DEFAULT_MEMO_COLOR);

        if (adManager != null) {
            adManager.setBGColor(mBGColor);
        }
        RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.mainContainer);
        mainContainer.setBackgroundColor(mBGColor);


        myPref.getInt("key_word_color", 0);
        tv_question.setTextColor(mWordColor);
    }


    /**
     * Shows the meaning, optionally followed by the memo, in tv_mean, with separate color and
     * relative-size spans for each part. Every digit 2 to 9 in the meaning gets a line break
     * before it, so "1. go 2. move" puts "2. move" on a second line; digit 1 is left alone. The
     * meaning span covers at most the first 10000 characters. With the memo shown, the text is the
     * meaning, two line breaks and the memo, and the memo spans start at size + 2, just past those
     * breaks.
     */
    private void setMean(String mean, String memo) {

        Spannable wordSpan;

        for (int j = 2; j < 10; j++) {
            mean = mean.replaceAll(String.valueOf(j), "\n" + j);
        }

        // MyHelper.getSpanFontSize maps the font preference strings to span scale factors; the
        // meaning defaults to "2" and the memo to "0".
        float mean_fontsize = myHelper.getSpanFontSize(myPref.getString(
                "key_font_size_mean", "2"));
        float memo_fontsize = myHelper.getSpanFontSize(myPref.getString(
                "key_font_size_memo", "0"));

        int mMeanMaxLimit = 10000;
        int size = mean.length() > mMeanMaxLimit ? mMeanMaxLimit : mean
                .length();

        // The memo is left out when memo viewing is off (key_memo_view, default false) or when the
        // memo is null or empty.
        if (!isMemoView || memo == null || memo.equals("")) {
            tv_mean.setText(mean);

            wordSpan = (Spannable) tv_mean.getText();
            wordSpan.setSpan(new ForegroundColorSpan(mMeanColor), 0, size,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordSpan.setSpan(new RelativeSizeSpan(mean_fontsize), 0, size,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            tv_mean.setText(mean + "\n\n" + memo);
            wordSpan = (Spannable) tv_mean.getText();
            wordSpan.setSpan(new ForegroundColorSpan(mMeanColor), 0, size,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordSpan.setSpan(new RelativeSizeSpan(mean_fontsize), 0, size,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final int start = size + 2;
            wordSpan.setSpan(new ForegroundColorSpan(mMemoColor), start,
                    tv_mean.getText().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordSpan.setSpan(new RelativeSizeSpan(memo_fontsize), start,
                    tv_mean.getText().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /**
     * Sets the action-bar title to the wordbook name, in portrait only because landscape hides the
     * bar. It writes the raw lastQuestionIndex over the list size into tv_progress; setProgress
     * overwrites this in one-based form once a step is shown.
     */
    private void initPlayInfo() {
        if (mIsPortrait) {
            getSupportActionBar().setTitle(cur_wordbook);
        }

        tv_progress.setText(lastQuestionIndex + "/" + wordList.size());
    }

    /**
     * 진행 정보 셋팅
     */
    private void setProgress() {

        // The label is one-based while the seek bar is zero-based. Example: index 4 of 20 words
        // shows "5/20", and the bar runs from 0 to 19 with its thumb at 4.
        tv_progress.setText("" + (lastQuestionIndex + 1) + "/" + wordList.size());

        seekbar.setMax(wordList.size() - 1);
        seekbar.setProgress(lastQuestionIndex);

        // The position is saved under jobKey only in ordered mode, where init reads it back to
        // resume; in random mode nothing is saved.
        if (!isRandom) {
            editor.putInt(jobKey, lastQuestionIndex);
            editor.commit();
        }
    }

    /**
     * Reloads wordList for cur_wordbook, passing "random" as the order argument in random mode and
     * null otherwise. It records this screen and wordbook through MyHelper.setLastPlayInfo and
     * returns the new count so callers can stop on an empty list. lastQuestionIndex is not touched
     * here.
     */
    private int setWordList() {

        wordList = new ArrayList<WordInfo>();

        dbhelper.open();
        wordList = dbhelper.selectWordbookA(cur_wordbook,
                isRandom ? "random" : null);

        myHelper.setLastPlayInfo("WordListFree", cur_wordbook);

        return wordList.size();
    }

    /**
     * 현재 보고 잇는 단어의 체크 여부를 변경한다.
     *
     * @param wordClass
     */
    private void markComplete(WordInfo wordClass) {

        String checkYn = "N";

        // Flips check_yn between "Y" and "N"; any value other than "Y" counts as not done and
        // becomes "Y". The WordInfo in memory, the button icon and the stored row (through
        // MyHelper.markComplete) are all updated, so goNext shows the same state when the word
        // comes back.
        if (wordClass.check_yn.equals("Y")) {
            checkYn = "N";
            setCompleteDrawable(false);
        } else {
            checkYn = "Y";
            setCompleteDrawable(true);

        }
        wordClass.check_yn = checkYn;

        myHelper.markComplete(wordClass, checkYn);

    }

    /**
     * 완료여부 표시용 상단 버튼의 텍스트를 변경한다.
     *
     * @param isComplete
     */
    private void setCompleteDrawable(boolean isComplete) {

        // 해당 context에서 drawable을 얻는다.
        Drawable drawable;
        if (isComplete) {
            drawable = getResources().getDrawable(
                    R.drawable.ic_check_on_48);
        } else {

            drawable = getResources().getDrawable(
                    R.drawable.ic_check_off_48);
        }
        // setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic size
        // is set first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); // 지정한 크기로 사이즈 변환
        btn_complete.setCompoundDrawables(drawable, null, null, null);

    }

    /**
     * playPause 버튼 스위칭을 위한 메소드
     */
    private void setPlayPause() {
        Drawable drawable;

        // Toggles auto mode. The icon shows the action now available: play while paused, pause
        // while running. Turning auto on goes through resumeQuestion, whose new timer ticks at
        // once.
        if (isAuto) {
            isAuto = false;
            drawable = getResources().getDrawable(R.drawable.av_play);
            pauseQuestion();
        } else {
            isAuto = true;
            drawable = getResources().getDrawable(R.drawable.av_pause);
            resumeQuestion();
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); // 지정한 크기로 사이즈 변환
        btn_play.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Plays the mp3 named after the argument in Main2.NO_MEDIA_PATH if that file exists, and
     * otherwise speaks the argument with TextToSpeech. Either way mIsPlayback is set first and
     * later cleared by the matching completion callback. Nothing plays while isUseSound is off;
     * btn_sound gets round this by switching it on for one call. The argument may be a word, a
     * word id or a whole meaning, because the meaning-sound steps pass those.
     */
    private void playSound(String word) {

        if (!isUseSound) {
            return;
        }

        String filepath = Main2.NO_MEDIA_PATH + "/" + word + ".mp3";

        File f = new File(filepath);

        setPlayback(true);

        if (f.exists()) {
            // Only one MediaPlayer is kept. The old one is released and any speech is stopped, so
            // the two sources do not overlap.
            if (pPlayer != null) pPlayer.release();
            try {
                if (tts != null) {
                    tts.stop();
                }
                pPlayer = new MediaPlayer();
                pPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {
                        setPlayback(false);
                    }
                });

                pPlayer.setDataSource(filepath);
                pPlayer.prepare();
                pPlayer.start();
            } catch (IllegalArgumentException e) {
                setPlayback(false);
            } catch (IllegalStateException e) {
                setPlayback(false);
            } catch (IOException e) {
                setPlayback(false);
            }
        } else {
            // The speech path stops an mp3 that is still playing. QUEUE_FLUSH drops queued speech,
            // including letters queued by step 5. The utterance id is the spoken text itself.
            if (pPlayer != null) {
                if (pPlayer.isPlaying()) pPlayer.stop();
            }

            HashMap<String, String> ttsParam = new HashMap<String, String>();
            ttsParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, word);

            tts.stop();
            // A failed request (engine not ready or not working) gets no callback.
            if (tts.speak(word, TextToSpeech.QUEUE_FLUSH, ttsParam) != TextToSpeech.SUCCESS) { // 무조건 새로 읽어준다.
                setPlayback(false);
            }
        }

    }

    /**
     * Shows the next step of the given word, except when step 5 has stopped the timer in auto
     * mode. In that case it only restarts the timer, whose immediate tick reaches goNext again
     * with the timer set and so advances normally. stepIndex + 1 always lands inside steps,
     * because goNext wraps stepIndex to -1 after the last step.
     */
    private void goNextStep(WordInfo wordClass) {

        // step 5의 철자 읽기로 멈춘 timer를 다시 시작한다.
        if (mCurrentStep.equals("5") && isAuto && qTimer == null) {
            resumeQuestion();
        } else {
            stepIndex++;
            String step = steps.get(stepIndex);
            setSetpContent(wordClass, step);
        }
    }

    /**
     * Renders one step of a word. Every view is first cleared, hidden and given the fade-in
     * animation, and then only the views the step code needs are shown. The codes are: 1 word with
     * phonetic and sound, 2 meaning (with its sound when key_mean_sound is on), 3 word, phonetic
     * and meaning together, 4 pronunciation only, 5 spelling, 6 the word's png picture, 7 picture
     * plus word. Steps 1, 3 and 7 add a history entry. mCurrentStep is set first because the
     * timer, goNextStep and the delayed step 3 sound all read it.
     */
    @SuppressLint("NewApi")
    private void setSetpContent(final WordInfo wordClass, String step) {

        mCurrentStep = step;

        final String wordId = wordClass._id;
        final String word = wordClass.word;
        String phonetic = "";

        // The phonetic is bracketed only when it has non-blank text, so an empty phonetic leaves
        // tv_phonetic blank instead of showing empty brackets.
        if (wordClass.phonetic != null
                && !wordClass.phonetic.trim().equals("")) {
            phonetic = "[" + wordClass.phonetic + "]";
        }
        final String mean = wordClass.mean;
        String memo = wordClass.memo;

        tv_question.setText("");
        tv_mean.setText("");
        tv_phonetic.setText("");

        tv_question.setVisibility(View.GONE);
        tv_mean.setVisibility(View.GONE);
        tv_phonetic.setVisibility(View.GONE);
        iv_remind_img.setVisibility(View.GONE);
        iv_remind_img.setImageBitmap(null);

        TextView tv_no_img = (TextView) findViewById(R.id.tv_no_img);
        tv_no_img.setVisibility(View.GONE);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);

        tv_question.setAnimation(anim);
        tv_mean.setAnimation(anim);
        tv_phonetic.setAnimation(anim);
        iv_remind_img.setAnimation(anim);

        // type A
        if (step.equals("1")) {
            tv_question.setText(word);

            tv_phonetic.setText(phonetic);
            tv_question.setVisibility(View.VISIBLE);
            tv_phonetic.setVisibility(View.VISIBLE);
            playSound(word);
            myHelper.insertHistory(wordClass, MyHelper.ST_STUDY);
        }
        if (step.equals("2")) {
            setMean(mean, memo);
            tv_mean.setVisibility(View.VISIBLE);
            if (myPref.getBoolean("key_mean_sound", false)) {
                // A meaning recording is looked up by word id, not by word; without one the
                // meaning text itself is spoken.
                if (new File(Main2.NO_MEDIA_PATH + "/" + wordId + ".mp3").exists()) {
                    playSound(wordId);
                } else {
                    playSound(mean);
                }
            }
        }

        if (step.equals("3")) {
            tv_question.setText(word);
            tv_phonetic.setText(phonetic);
            setMean(mean, memo);

            tv_question.setVisibility(View.VISIBLE);
            tv_phonetic.setVisibility(View.VISIBLE);
            tv_mean.setVisibility(View.VISIBLE);

            playSound(word);
            if (myPref.getBoolean("key_mean_sound", false)) {
                // The meaning sound waits one full step term after the word sound and is dropped
                // if the screen has left step 3 by then. QuestionTimer swallows one tick in this
                // step so the wait fits before the screen advances.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mCurrentStep.equals("3")) {
                            if (new File(Main2.NO_MEDIA_PATH + "/" + wordId + ".mp3").exists()) {
                                playSound(wordId);
                            } else {
                                playSound(mean);
                            }
                        }
                    }
                }, stepTerm * 1000);
            }
            myHelper.insertHistory(wordClass, MyHelper.ST_STUDY);
        }

        // B TYPE
        if (step.equals("4")) {
            tv_mean.setText("발음만 듣기중...");
            tv_mean.setVisibility(View.VISIBLE);
            playSound(word);
        }
        if (step.equals("5")) {

            // Spelling stops the timer. Advance resumes either from the speech listener set in
            // onInit, when the utterance tagged "vallador_tts_end" finishes, or through goNextStep on
            // a manual next.
            pauseQuestion();
            // tts 읽기중에는 실행 멈추기 - tts 끝나면 다시 실행해야됨.
            tv_question.setText(word);
            tv_mean.setText("철자 읽는중...");

            tv_question.setVisibility(View.VISIBLE);
            tv_mean.setVisibility(View.VISIBLE);

            // Each letter or space of the lowercased word is queued with QUEUE_ADD as the text
            // "zettytts_" plus the letter; a space uses "blank". addTTS has bound each of these
            // texts to a recorded clip. Other characters are skipped, and only the last letter or
            // space carries the end id. Example: "a b." queues zettytts_a, then zettytts_blank,
            // then zettytts_b tagged with the end id. A word with none goes on at once.
            String spellString = word.toLowerCase();
            int last = spellString.replaceAll("[^a-zA-Z ]+$", "").length() - 1;

            HashMap<String, String> ttsParam = new HashMap<String, String>();
            ttsParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "vallador_tts_end");


            for (int i = 0; i < spellString.length(); i++) {
                String thisChar = spellString.substring(i, i + 1);

                if (thisChar.matches("[a-zA-Z ]")) {
                    if (thisChar.equals(" ")) {
                        thisChar = "blank";
                    }

                    if (i == last) {
                        ttsParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "vallador_tts_end");
                        tts.speak("zettytts_" + thisChar, TextToSpeech.QUEUE_ADD,
                                ttsParam);
                    } else {
                        ttsParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "zettytts_" + thisChar);
                        tts.speak("zettytts_" + thisChar, TextToSpeech.QUEUE_ADD, null);
                    }

                }
            }
            if (last < 0) resumeQuestion();
        }

        // D TYPE
        if (step.equals("6") || step.equals("7")) {

            // The picture is looked up as the word plus .png in the same folder as the sounds;
            // when none exists, tv_no_img is shown in its place.
            File file = new File(Main2.NO_MEDIA_PATH + "/" + word + ".png");
            if (file.exists()) {
                Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());

                iv_remind_img.setImageBitmap(bMap);
                iv_remind_img.setVisibility(View.VISIBLE);
                tv_no_img.setVisibility(View.GONE);
            } else {
                iv_remind_img.setImageBitmap(null);
                iv_remind_img.setVisibility(View.GONE);
                tv_no_img.setVisibility(View.VISIBLE);
            }

            if (step.equals("7")) {
                tv_question.setText(word);
                tv_phonetic.setText(phonetic);

                tv_question.setVisibility(View.VISIBLE);
                tv_phonetic.setVisibility(View.VISIBLE);

                playSound(word);
                myHelper.insertHistory(wordClass, MyHelper.ST_STUDY);
            }

        }

    }

    /**
     * 다음 단어가 있는지 확인 하고 다음 step이없으면 step을 초기화 하면서 이동 step이 있으먼 step code만 셋팅 한다.
     */
    private void goNext() {

        // After the last step of a word, stepIndex wraps to -1 and the word index advances;
        // otherwise only the step advances. Example: with steps [1,1,2,3], four calls show steps
        // 1, 1, 2 and 3 of a word, and the fifth shows step 1 of the next word.
        if (stepIndex >= steps.size() - 1) {
            stepIndex = -1;
            lastQuestionIndex++;
        }

        // Past the last word, the list is reloaded and play restarts from the first word. If the
        // reload is empty, a toast is shown and nothing is rendered.
        if (lastQuestionIndex >= wordList.size()) {

            if (setWordList() < 1) {
                Toast.makeText(context, "더이상 학습할 단어가 없습니다", Toast.LENGTH_SHORT).show();
                return;
            }
            initPlayInfo();
            stepIndex = -1;
            lastQuestionIndex = 0;

            Toast.makeText(context, "첫 단어로 이동합니다.", Toast.LENGTH_SHORT).show();
        }

        // At the start of a word, the completion icon and the important and difficult buttons are
        // refreshed once from that word's stored state.
        if (stepIndex == -1) {

            // complete mark check
            if (wordList.get(lastQuestionIndex).check_yn.equals("Y")) {
                setCompleteDrawable(true);
            } else {
                setCompleteDrawable(false);
            }

            myHelper.setButtonState(btn_go_important, myHelper.isExistWord(
                    MyHelper.IMPO_WORDBOOK_NAME,
                    wordList.get(lastQuestionIndex).word));
            myHelper.setButtonState(btn_go_diff_memorize, myHelper.isExistWord(
                    MyHelper.DIFF_WORDBOOK_NAME,
                    wordList.get(lastQuestionIndex).word));
        }
        goNextStep(wordList.get(lastQuestionIndex));
        // setProgress runs after every step, so the saved position is rewritten on each step and
        // not only when the word changes.
        setProgress();
    }

    /**
     * Moves back one word, never below 0, and shows it again from its first step. With stepIndex
     * at -1, goNext neither wraps nor moves the word index, so it renders the first step of the
     * decremented index.
     */
    private void goPrevious() {

        stepIndex = -1;
        lastQuestionIndex--;
        if (lastQuestionIndex < 0) {
            lastQuestionIndex = 0;
        }
        goNext();
    }

    /**
     * Builds steps from a ten-character code by keeping every non-zero digit in order. Example:
     * "1123000000" gives [1,1,2,3] and "2130000000" gives [2,1,3]. An all-zero code is replaced by
     * "1123000000". stepIndex is reset, so the next goNext starts at the first step of the current
     * word.
     */
    private void initStep(String code) {

        if (code.equals("0000000000")) {
            code = "1123000000";
        }

        stepIndex = -1;
        steps = new ArrayList<String>();
        for (int i = 0; i < code.length(); i++) {
            if (!code.substring(i, i + 1).equals("0")) {
                steps.add(code.substring(i, i + 1));
            }
        }
    }

    /**
     * Opens the quick-settings dialog with the timer paused in auto mode, and resumes the timer
     * when the dialog closes. Each control saves to preferences as soon as it changes. Sound,
     * random order and step term also update this screen's fields directly, and the meaning-sound
     * flag is read from preferences wherever it is used. Colors apply through setColor when the
     * dialog closes; orientation applies only after a restart.
     */
    private void alertQuickSetting() {

        if (isAuto) pauseQuestion();

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, Main2.THEME_ALERT);
        View root = View.inflate(ctw, R.layout.alert_quick_setting_free, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

        builder.setTitle(getString(R.string.quick_setting));
        builder.setView(root);
        final AlertDialog dialog = builder.create();

        dialog.show();

        ToggleButton tb_orientation = (ToggleButton) root.findViewById(R.id.tb_orientation);
        boolean isPortrait = myPref.getBoolean(KEY_SCREEN_ORIENTATION_FREE, true);
        tb_orientation.setChecked(isPortrait);

        tb_orientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(KEY_SCREEN_ORIENTATION_FREE, isChecked);
                editor.commit();

                Toast.makeText(context, "학습화면을 재시작하여야 적용됩니다.", Toast.LENGTH_SHORT).show();
            }
        });

        final CheckBox cb_sound = (CheckBox) root.findViewById(R.id.cb_sound);

        final CheckBox cb_mean_sound = (CheckBox) root.findViewById(R.id.cb_mean_sound);
        final CheckBox cb_random = (CheckBox) root.findViewById(R.id.cb_random);
        final Spinner sp_term = (Spinner) root.findViewById(R.id.sp_term);

        final SeekBar sb_sound = (SeekBar) root.findViewById(R.id.sb_sound);

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume bar works on the music stream in that stream's own units, from 0 to its
        // maximum, and changes the volume as it slides.
        final int mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int mCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sb_sound.setMax(mMaxVolume);
        sb_sound.setProgress(mCurVolume);
        sb_sound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // Specify the layout to use when the list of choices appears
        ArrayAdapter<CharSequence> stepAdpater = ArrayAdapter.createFromResource(this,
                R.array.time2_array, R.layout.spinner_style_01);
        // Specify the layout to use when the list of choices appears
        stepAdpater.setDropDownViewResource(R.layout.spinner_style_01);
        // Apply the adapter to the spinner
        sp_term.setAdapter(stepAdpater);

        cb_sound.setChecked(isUseSound);
        cb_mean_sound.setChecked(myPref.getBoolean("key_mean_sound", false));

        cb_random.setChecked(myPref.getBoolean("key_random", false));
        // Spinner positions are one less than the term in seconds. The default of 2 seconds
        // selects position 1, and position 0 sets a 1-second term.
        sp_term.setSelection(myPref.getInt("key_step_term", 2) - 1);

        // event bind
        cb_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isUseSound = isChecked;
                editor.putBoolean("key_autoview_sound", isUseSound);
                editor.commit();
            }
        });

        cb_mean_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("key_mean_sound", isChecked);
                editor.commit();
            }
        });

        cb_random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching the order reloads the list at once, keeps the current index and shows
                // the new count in the header.
                isRandom = isChecked;
                setWordList();
                initPlayInfo();

                editor.putBoolean("key_random", isChecked);
                editor.commit();
            }
        });

        sp_term.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {

                // The new term takes effect the next time startQuestion schedules the timer; in
                // auto mode the dismiss listener does that.
                stepTerm = position + 1;
                editor.putInt("key_step_term", stepTerm);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // 색상 설정 관련 이벤트//////////////////////////////////////////////////////////////////////////////
        final Button btn_bg_color = (Button) root.findViewById(R.id.btn_bg_color);
        final Button btn_word_color = (Button) root.findViewById(R.id.btn_word_color);
        final Button btn_mean_color = (Button) root.findViewById(R.id.btn_mean_color);
        final Button btn_memo_color = (Button) root.findViewById(R.id.btn_memo_color);

        int key_bg_color = myPref.getInt("KEY_NEW_BG_COLOR", PrefKey.DEFAULT_BG_COLOR);
        int key_word_color = myPref.getInt("KEY_NEW_WORD_COLOR", PrefKey.DEFAULT_WORD_COLOR);
        int key_mean_color = myPref.getInt("KEY_NEW_MEAN_COLOR", PrefKey.DEFAULT_MEAN_COLOR);
        int key_memo_color = myPref.getInt("KEY_NEW_MEMO_COLOR", PrefKey.DEFAULT_MEMO_COLOR);

        btn_bg_color.setBackgroundColor(key_bg_color);
        btn_word_color.setBackgroundColor(key_word_color);
        btn_mean_color.setBackgroundColor(key_mean_color);
        btn_memo_color.setBackgroundColor(key_memo_color);

        btn_bg_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = new ColorPickerDialog(context);
                dialog.show();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int mNewColor = ((ColorPickerDialog) dialog).getSelectedColor();
                        // A transparent result is taken as no choice and leaves the stored color
                        // unchanged; white is refused only for the background.
                        if (mNewColor == Color.TRANSPARENT) {
                            return;
                        }
                        if (mNewColor == Color.WHITE) {
                            Toast.makeText(context, "흰색은 배경색으로 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        btn_bg_color.setBackgroundColor(mNewColor);
                        editor.putInt("KEY_NEW_BG_COLOR", mNewColor);
                        editor.commit();
                    }
                });
            }
        });

        btn_word_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = new ColorPickerDialog(context);
                dialog.show();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int mNewColor = ((ColorPickerDialog) dialog).getSelectedColor();
                        if (mNewColor == Color.TRANSPARENT) {
                            return;
                        }
                        btn_word_color.setBackgroundColor(mNewColor);
                        editor.putInt("KEY_NEW_WORD_COLOR", mNewColor);
                        editor.commit();
                    }
                });
            }
        });

        btn_mean_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = new ColorPickerDialog(context);
                dialog.show();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int mNewColor = ((ColorPickerDialog) dialog).getSelectedColor();
                        if (mNewColor == Color.TRANSPARENT) {
                            return;
                        }
                        btn_mean_color.setBackgroundColor(mNewColor);
                        editor.putInt("KEY_NEW_MEAN_COLOR", mNewColor);
                        editor.commit();
                    }
                });
            }
        });

        btn_memo_color.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Dialog dialog = new ColorPickerDialog(context);
                dialog.show();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int mNewColor = ((ColorPickerDialog) dialog).getSelectedColor();
                        if (mNewColor == Color.TRANSPARENT) {
                            return;
                        }
                        btn_memo_color.setBackgroundColor(mNewColor);
                        editor.putInt("KEY_NEW_MEMO_COLOR", mNewColor);
                        editor.commit();
                    }
                });
            }
        });

        // 색상 설정 관련 이벤트 끝 //////////////////////////////////////////////////////////////////////////////

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Colors are reapplied every time the dialog closes, because the color pickers
                // only save to preferences.
                if (isAuto) resumeQuestion();

                setColor();
            }
        });
    }

    /**
     * Edits one of five step styles. Without the ad-free purchase only index 0 can be edited.
     * Other indexes show an upgrade prompt whose confirm button returns RESULT_OK with job code
     * 100 under PrefKey.KEY_REQ_JOB_CODE and closes this screen. Otherwise ten spinners, one per
     * code digit, are loaded from the saved style string or that style's default.
     */
    private void alertStyleSetting(final int mStyleIndex) {

		if (!Main2.mIsPurchaseAdFree && mStyleIndex > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(
					"업그레드이가 필요한 기능입니다. 업그레이드하면 광고도 사라진답니다.")
					.setCancelable(true).setPositiveButton(
					"지금 업그레이드", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							Intent intent = new Intent();
							intent.putExtra(PrefKey.KEY_REQ_JOB_CODE, 100);
							setResult(RESULT_OK, intent);
							finish();
						}
					}).setNegativeButton("나중에...",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}

        if (isAuto) pauseQuestion();

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, Main2.THEME_ALERT);
        View root = View.inflate(ctw, R.layout.alert_style_setting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Style " + (mStyleIndex+1)).setView(root);

        final AlertDialog alert = builder.create();
        alert.show();

        Button btn_apply = (Button) root.findViewById(R.id.btn_apply);

        // Specify the layout to use when the list of choices appears
        ArrayAdapter<CharSequence> stepAdpater = ArrayAdapter.createFromResource(this,
                R.array.free_term_array, R.layout.spinner_style_01);
        // Specify the layout to use when the list of choices appears
        stepAdpater.setDropDownViewResource(R.layout.spinner_style_01);

        // Defaults for each style index, used when nothing is saved under key_setp_string_ plus
        // the index; initActionBar only passes indexes 0 to 4.
        String[] stepStrings = new String[5];
        stepStrings[0] = "1123000000";
        stepStrings[1] = "2130000000";
        stepStrings[2] = "1313000000";
        stepStrings[3] = "2121000000";
        stepStrings[4] = "3000000000";
        
        stepString = myPref.getString("key_setp_string_" + mStyleIndex, stepStrings[mStyleIndex]);

        final Spinner[] sp_steps = new Spinner[10];

        sp_steps[0] = (Spinner) root.findViewById(R.id.sp_step1);
        sp_steps[1] = (Spinner) root.findViewById(R.id.sp_step2);
        sp_steps[2] = (Spinner) root.findViewById(R.id.sp_step3);
        sp_steps[3] = (Spinner) root.findViewById(R.id.sp_step4);
        sp_steps[4] = (Spinner) root.findViewById(R.id.sp_step5);
        sp_steps[5] = (Spinner) root.findViewById(R.id.sp_step6);
        sp_steps[6] = (Spinner) root.findViewById(R.id.sp_step7);
        sp_steps[7] = (Spinner) root.findViewById(R.id.sp_step8);
        sp_steps[8] = (Spinner) root.findViewById(R.id.sp_step9);
        sp_steps[9] = (Spinner) root.findViewById(R.id.sp_step10);

        for (int i = 0; i < sp_steps.length; i++) {
            sp_steps[i].setAdapter(stepAdpater);
        }

        // 스트링으로 저장된 스텝을 불러눠어 셋팅한다.
        for (int i = 0; i < stepString.length(); i++) {
            // Each digit selects the spinner position with the same number, so position 0 stands
            // for an empty slot, matching initStep, which drops zeros.
            String mStep = stepString.substring(i, i + 1);
            sp_steps[i].setSelection(Integer.parseInt(mStep));
        }

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isAuto)
                    resumeQuestion();
            }
        });

        btn_apply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Joins the ten positions back into a code; example: positions 2, 1, 3 followed by
                // zeros give "2130000000". When every slot is empty, the code becomes
                // "2000000000", meaning-only, so the sequence is never empty. The code is saved
                // for this style and as key_setp_string, which bgJob reads at the next start, and
                // initStep applies it at once.
                String newStepString = "";
                int mRepeatCount = 0;
                for (int i = 0; i < sp_steps.length; i++) {
                    int currentStep = sp_steps[i].getSelectedItemPosition();
                    newStepString = newStepString + String.valueOf(currentStep);
                    if (currentStep > 0) {
                        mRepeatCount++;
                    }
                }

                // 스텝이 하나도 없는 경우
                if (mRepeatCount == 0) {
                    newStepString = "2000000000";
                }

                editor.putString("key_setp_string", newStepString);
                editor.putString("key_setp_string_" + mStyleIndex, newStepString);
                editor.commit();

                initStep(newStepString);
                alert.dismiss();
            }
        });
    }

    /**
     * Passes the word at index and its button to MyHelper.goImportant; onClick has clamped index
     * into the list before calling.
     */
    private void goImportant(int index) {

        if (lastQuestionIndex > -1 && lastQuestionIndex < wordList.size()) {
            myHelper.goImportant(btn_go_important, wordList.get(index));
        }
    }

    private void goDiffMemorize(int index) {
        if (lastQuestionIndex > -1 && lastQuestionIndex < wordList.size()) {
            myHelper.goDiffMemorize(btn_go_diff_memorize, wordList.get(index));
        }
    }

    /**
     * Binds each raw letter clip and the blank clip to a speech text, which the spelling step
     * relies on. The text comes from the resource name, which has the form package:raw/entry. It
     * is the part after the slash without its last character. Example: raw a_ yields "zettytts_a"
     * and blank_ yields "zettytts_blank".
     */
    private void addTTS() {

        int id[] = {R.raw.a_, R.raw.b_, R.raw.c_, R.raw.d_, R.raw.e_, R.raw.f_, R.raw.g_,
                R.raw.h_, R.raw.i_, R.raw.j_, R.raw.k_, R.raw.l_, R.raw.m_, R.raw.n_, R.raw.o_,
                R.raw.p_, R.raw.q_, R.raw.r_, R.raw.s_, R.raw.t_, R.raw.u_, R.raw.v_, R.raw.w_,
                R.raw.x_, R.raw.y_, R.raw.z_, R.raw.blank_};

        for (int i = 0; i < id.length; i++) {

            String filepath = getResources().getResourceName(id[i]);

            int idx = filepath.indexOf("/");
            String fileName = "zettytts_" + filepath.substring(idx + 1, filepath.length() - 1);
            // addSpeech maps the text to a raw resource in this package, so a later speak call
            // with exactly that text plays the clip instead of synthesizing it.
            tts.addSpeech(fileName, getApplication().getPackageName(), id[i]);
        }
    }

    /**
     * Shows a chooser listing five styles and opens alertStyleSetting with the tapped index, from
     * 0 to 4.
     */
    private void initActionBar(View v) {

        String nameList[] = {"스타일 1", "스타일 2", "스타일 3", "스타일 4", "스타일 5"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, nameList);

        ContextThemeWrapper ctw = new ContextThemeWrapper(context, Main2.THEME_ALERT);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

        builder.setTitle("스타일 선택");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertStyleSetting(which);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles every button against the word at lastQuestionIndex, clamped into the list. With no
     * words it only shows a toast, so no button indexes an empty list. A negative index is also
     * written back to lastQuestionIndex as 0.
     */
    @Override
    public void onClick(View v) {
        int index = lastQuestionIndex;
        if (wordList.size() < 1) {
            Toast.makeText(context, "학습할 단어가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (index < 0) {
            index = 0;
            lastQuestionIndex = 0;
        }

        if (index >= wordList.size()) {
            index = wordList.size() - 1;
        }

        final WordInfo wordClass = wordList.get(index);

        switch (v.getId()) {
            case R.id.btn_complete:
                markComplete(wordClass);
                break;
            case R.id.btn_sound:
                // When sound is switched off, it is turned on just for this call so the button
                // still plays, and then turned off again.
                if (!isUseSound) {
                    isUseSound = true;
                    playSound(wordClass.word);
                    isUseSound = false;
                    break;
                }

                playSound(wordClass.word);
                break;

            case R.id.btn_play:
                // The toast is chosen before setPlayPause flips isAuto, so it names the mode being
                // entered.
                if (isAuto) {
                    Toast.makeText(context, "수동모드", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "자동모드", Toast.LENGTH_SHORT).show();
                }
                setPlayPause();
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
                goImportant(index);
                break;
            case R.id.btn_step:
                initActionBar(btn_step);
                break;
            case R.id.btn_go_diff_memorize:
                goDiffMemorize(index);
                break;
            case R.id.btn_edit:
                // Opens Memo in update mode for the row id of the current word.
                Intent mIntent = new Intent(context, Memo.class);
                mIntent.putExtra("row_id", wordClass._id);
                mIntent.putExtra("work_mode", "update");
                context.startActivity(mIntent);
                break;
            case R.id.btn_kakaotalk:
                sendKakao();
                break;
            case R.id.btn_dic:
                searchDic();
                break;
            case R.id.btn_more:
                break;
        }
    }

    /**
     * init calls this on the main thread, so the handler runs goNext there even though the
     * messages come from the Timer thread.
     */
    private void createHandler() {

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_QUESTION:
                        goNext();
                        break;
                }
            }
        };
    }

    /**
     * View
     */
    private void initView() {

        // Looks up every view and routes all buttons, and tv_question, to onClick. It runs on
        // init's background thread, before any message asks the main thread to use these views.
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
        btn_sendKakao = (Button) findViewById(R.id.btn_kakaotalk);
        btn_more = (Button) findViewById(R.id.btn_more);
        btn_step = (Button) findViewById(R.id.btn_step);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        tv_question = (TextView) findViewById(R.id.tv_question);
        tv_phonetic = (TextView) findViewById(R.id.tv_phonetic);
        iv_remind_img = (ImageView) findViewById(R.id.iv_remind_img);
        tv_ballon = (TextView) findViewById(R.id.tv_ballon);
        tv_mean = (TextView) findViewById(R.id.tv_mean);

        seekbar = (SeekBar) findViewById(R.id.seekbar);

        //////////////////////////////////////////////////////////////////////////////////////////// View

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
        btn_step.setOnClickListener(this);
        btn_edit.setOnClickListener(this);
        btn_sendKakao.setOnClickListener(this);
        btn_more.setOnClickListener(this);

        //////////////////////////////////////////////////////////////////////////////////////////// Listener

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Releasing the bar jumps to the chosen word from its first step. In auto mode the
                // restarted timer's first tick shows it; in manual mode goNext shows it directly.
                if (wordList.size() < 1) {
                    return;
                }

                tv_ballon.setVisibility(View.GONE);

                if (isTracking) {
                    isTracking = false;
                    stepIndex = -1;
                    lastQuestionIndex = seekBar.getProgress();
                    if (isAuto) {
                        resumeQuestion();
                    } else {
                        goNext();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                if (wordList.size() < 1) {
                    return;
                }

                // Grabbing the bar stops the timer and shows the balloon, which onProgressChanged
                // fills with the word under the bar while dragging.
                isTracking = true;
                tv_ballon.setVisibility(View.VISIBLE);
                pauseQuestion();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (wordList.size() < 1) {
                    return;
                }

                if (tv_ballon.getVisibility() == View.VISIBLE) {
                    tv_ballon.setText(wordList.get(progress).word);
                }

            }
        });
    }

    /**
     * 데이터를 로드하는 백그라운드 잡
     */
    private void bgJob() {

        // wordlist 모델
        dbhelper = new DBMaster(context);

        // Loads the saved play options and step code, then builds steps before the list is read.
        // It also records auto_card_start and, when Main2's shared editor exists, stores the
        // wordbook as last_study_wordbook. cur_wordbook comes only from the launching intent's
        // "wordbook" extra.
        myHelper = new MyHelper(this, dbhelper);
        isRandom = myPref.getBoolean("key_random", false);
        isUseSound = myPref.getBoolean("key_autoview_sound", true);
        isMemoView = myPref.getBoolean("key_memo_view", false);
        stepTerm = myPref.getInt("key_step_term", 2);
        stepString = myPref.getString("key_setp_string", "1123000000");
        initStep(stepString);

        editor.putBoolean("auto_card_start", true);
        editor.commit();

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            cur_wordbook = extra.getString("wordbook");

            if (Main2.editor != null) {
                Main2.editor.putString("last_study_wordbook", cur_wordbook);
                Main2.editor.commit();
            }
        }
    }

    /**
     * 화면 기본 데이터 초기화
     */
    private void init() {
        // The context and the timer handler are set up on the main thread. Loading runs on a
        // background thread that hands UI work back through mainHandler. Message 1 applies colors,
        // 0 warns that random mode cannot resume, and 9 finishes setup once the list is loaded.
        context = this;

        createHandler();

        final Handler mainHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                        Toast.makeText(WordListFree.this.context,
                                "랜덤모드에서는 이어듣기가  안됩니다.", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        setColor();
                        break;
                    case 9:

                        // The phone listener and the headset receiver are registered only here,
                        // after loading, and onDestroy removes them.
                        phoneStateListener = new MyPhoneStateListener();
                        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                        boolean useHeadset = myPref.getBoolean("key_headset_detection", true);
                        if (useHeadset) {
                            headsetStateReceiver = new HeadsetStateReceiver();
                            registerReceiver(headsetStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                        }

                        // The phonetic uses a font bundled in assets; word and phonetic sizes come
                        // from the font preferences through MyHelper.getFontSize.
                        Typeface faceIPA = Typeface.createFromAsset(getAssets(), "fonts/lsansuni.ttf");
                        tv_phonetic.setTypeface(faceIPA);
                        tv_question.setTextSize(myHelper.getFontSize(myPref.getString("key_font_size_word", "2")));
                        tv_phonetic.setTextSize(myHelper.getFontSize(myPref.getString("key_font_size_phonetic", "1")));

                        // In portrait the dictionary, share and more buttons are hidden, while the
                        // toolbar menu still offers search and sharing.
                        if (mIsPortrait) {
                            btn_sendKakao.setVisibility(View.GONE);
                            btn_dic.setVisibility(View.GONE);
                            btn_more.setVisibility(View.GONE);
                        }

                        initPlayInfo();

                        adStart();

                        break;
                }
            }

        };

        Thread loadThread = new Thread(new Runnable() {

            @Override
            public void run() {

                Message msg = new Message();

                // db loading
                bgJob();

                // UI settings
                initView();

                // 색상 셋팅
                msg = new Message();
                msg.what = 1;
                mainHandler.sendMessage(msg);

                // Only ordered mode restores the saved position for this wordbook; random mode
                // starts at index 0 and shows the warning toast.
                if (!isRandom) {
                    jobKey = "wordlistfree_" + cur_wordbook;
                    lastQuestionIndex = myPref.getInt(jobKey, 0);
                } else {
                    msg = new Message();
                    msg.what = 0;
                    mainHandler.sendMessage(msg);
                }

                // The timer starts only when at least one word exists, so an empty wordbook never
                // ticks. Message 9 is sent after loading so that initPlayInfo sees the list.
                if (setWordList() > 0) {
                    startQuestion();
                }

                msg = new Message();
                msg.what = 9;
                mainHandler.sendMessage(msg);

            }
        });
        loadThread.start();
    }

    /**
     * Ad-free users and users with KEY_IS_AFTER_AD_VIEW get an AdManagerStudy with its banner
     * hidden. The banner is INVISIBLE in portrait, which keeps its space, and GONE in landscape.
     * Everyone else gets a single AdManager2 tinted with the saved background color.
     */
    private void adStart() {

        if (Main2.mIsPurchaseAdFree) {
            adManagerStudy = new AdManagerStudy(this);
            adManagerStudy.hideBanner(mIsPortrait ? View.INVISIBLE : View.GONE);
        } else {

            if (mIsAfterAdView) {
                adManagerStudy = new AdManagerStudy(this);
                adManagerStudy.hideBanner(mIsPortrait ? View.INVISIBLE : View.GONE);
            } else {
                if (adManager == null) {
                    adManager = new AdManager2(this);
                    if (myPref != null) {
                        adManager.setBGColor(myPref.getInt("KEY_NEW_BG_COLOR", PrefKey.DEFAULT_BG_COLOR));
                    }
                }
            }
        }
    }

    /**
     * A horizontal swipe longer than 200 pixels moves the cursor. Left to right calls goPrevious;
     * right to left calls goNext, which shows the next step. Example: down at 500 and up at 250
     * calls goNext. Only touches that reach the activity, and are not taken by child views, count.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                oldTouchValue = event.getX();
                break;

            case MotionEvent.ACTION_UP:
                float moveValue = event.getX();
                if (oldTouchValue + 200.0F < moveValue) {
                    goPrevious();
                }
                if (oldTouchValue > moveValue + 200.0F) {
                    goNext();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts only a timer that onPause stopped, so a pause the user chose stays in place.
        if (isAuto && isActivityPause) {
            resumeQuestion();
            isActivityPause = false;
        }

        if (!Main2.mIsPurchaseAdFree) {
            if (mIsAfterAdView) {
                if (adManagerStudy != null) adManagerStudy.loadInterstitial();
            } else {
                if (adManager != null) adManager.onResume();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();


        // key_auto_pause, default true, decides whether leaving the screen stops the timer.
        if (isAuto && myPref.getBoolean("key_auto_pause", true)) {
            isActivityPause = true;
            pauseQuestion();
        }

        if (!mIsAfterAdView) {
            if (adManager != null) adManager.onPause();
        }
    }

    /**
     * Stops the timer and releases the headset receiver, the phone listener, the player, the
     * speech engine and the shared database. After that, the after-ad-view interstitial is shown
     * or AdManager2 is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


        pauseQuestion();

        if (headsetStateReceiver != null) {
            this.unregisterReceiver(headsetStateReceiver);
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

        // Errors on closing are only printed, so the rest of the teardown still runs.
        if (dbhelper != null) {
            try {
                dbhelper.close();
                dbhelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        pauseQuestion();

        if (mIsAfterAdView) {
            if (adManagerStudy != null) adManagerStudy.showInterstitial();
        } else {
            if (adManager != null) adManager.onDestroy();
        }
    }

    /**
     * Once the engine is ready, registers a completion listener: UtteranceProgressListener from
     * API 15, and the older completion listener below it. Both clear mIsPlayback and, in auto
     * mode, restart the timer when the "vallador_tts_end" utterance ends, which is how step 5 hands
     * control back. The letter clips are bound by addTTS only after a successful init.
     */
    @Override
    @SuppressLint("NewApi")
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            // tts 초기화 성공
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onError(String utteranceId) {
                        setPlayback(false);
                    }

                    @Override
                    public void onDone(String utteranceId) {

                        setPlayback(false);
                        if (utteranceId.equals("vallador_tts_end") && isAuto) {
                            runOnUiThread(mResumeQuestion);
                        }
                    }

                }) != TextToSpeech.SUCCESS) {
                    Log.e(TAG, "failed to add utterance progress listener");
                }
            } else if (tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    setPlayback(false);
                    if (utteranceId.equals("vallador_tts_end") && isAuto) {
                        runOnUiThread(mResumeQuestion);
                    }
                }
            }) != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance completed listener");
            }

            addTTS();
        }
    }

    /** The speech callbacks run on an engine thread; the timer and views are handled on the UI thread. */
    private final Runnable mResumeQuestion = new Runnable() {
        @Override
        public void run() {
            resumeQuestion();
        }
    };

    private void setPlayback(boolean isPlayback) {

        mIsPlayback = isPlayback;
    }

    /**
     * Returns the word at lastQuestionIndex, clamped into the list, or null when there is no list
     * or it is empty; a negative index is also reset to 0 in the field.
     */
    public WordInfo getCurrentWord() {

        if (wordList == null || wordList.size() < 1) {
            return null;
        }

        int index = lastQuestionIndex;

        if (index >= wordList.size()) {
            index = wordList.size() - 1;
        }
        if (index < 0) {
            index = 0;
            lastQuestionIndex = 0;
        }

        final WordInfo mWordInfo = wordList.get(index);

        if (index < 0 || index > wordList.size() - 1) {
            return null;
        }

        return mWordInfo;
    }

    /**
     * Opens WebDic with the current word as search_word; with no word it does nothing.
     */
    private void searchDic() {

        WordInfo wordInfo = getCurrentWord();
        if (wordInfo == null) return;

        Intent intent = new Intent(context, WebDic.class);

        intent.putExtra("search_word", wordInfo.word);
        startActivity(intent);
    }

    private void sendKakao() {
        WordInfo wordInfo = getCurrentWord();
        if (wordInfo == null) return;
        myHelper.sendKakaotalk(wordInfo);
    }

    /**
     * 단위시간 마다 호출되는 메소드
     */
    class QuestionTimer extends TimerTask {

        /**
         * Runs on the Timer's own thread and only posts WHAT_QUESTION, so goNext happens on the
         * main thread. In step 3 with meaning sound on, the first tick is swallowed so the delayed
         * meaning sound can play, and the next tick resets the counter. With key_sound_all on (the
         * default), a tick that arrives while a sound is still playing is dropped and the step
         * waits for a later tick.
         */
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = WHAT_QUESTION;


            // 3단계에서 뜻 읽기가 켜져 있으면 한 번은 건너뛴다.
            if (mCurrentStep.equals("3") && mStep3execCnt == 0
                    && myPref.getBoolean("key_mean_sound", false)) {
                mStep3execCnt++;
                return;
            }

            mStep3execCnt = 0;
            // 소리 재생 중에는 다음으로 넘어가지 않는다.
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
     * 헤드셋 연결 해지 리시버
     */
    class HeadsetStateReceiver extends BroadcastReceiver {
        /**
         * Reads the state extra of the headset plug broadcast. A value of 1 marks a headset as
         * connected; a later 0 clears the mark and, during auto play only, calls setPlayPause once
         * to stop it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // intent가 가진 정보가 더 있는지 여부를 먼저 확인
            if (intent.hasExtra("state")) {
                // 미연결 상태이면서 헤드셋이 연결된 적이 있는 상태라면 -> 이어폰이 연결된 상태에서 빠졌을 경우 click이 실행된다.
                if (intent.getIntExtra("state", 0) == 1) {
                    headsetConnected = true;
                }
                if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    headsetConnected = false;
                    if (isAuto) setPlayPause();
                }
            }
        }
    }

    /**
     * 전화 수신시 음약 플레이 멈추기 위한 phoneStateLisner
     */
    class MyPhoneStateListener extends PhoneStateListener {
        /** Set by ringing or a call, so the IDLE reported at registration changes nothing. */
        private boolean mInCall = false;

        /**
         * Ringing or an active call stops the timer without changing isAuto. A return to idle after
         * a call, with isAuto on and isPlay set, restarts the timer through resumeQuestion, unless
         * the screen is away (onResume restarts it then); isPlay is set once startQuestion has run.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // 타화 울리지 않고 있으면서 isAuto 실행중이였을 경우만
                    if (mInCall && isAuto && isPlay && !isActivityPause) {
                        resumeQuestion();
                    }
                    mInCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // 전화가 울리거나 ARS 사용할 경우 (전화를 받을 경우)
                    mInCall = true;
                    pauseQuestion();
                    break;
            }
        }
    }
}
