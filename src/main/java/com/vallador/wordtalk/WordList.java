/*
 * Runs a timed flashcard session over one wordbook. A Timer fires QuestionTimer, which posts to a
 * main-thread Handler that calls question(): that appends the next word to the list, plays its
 * sound and, after wordShowTime seconds, reveals its meaning. Startup runs bgjob on a worker
 * thread to read preferences and wire the views, then initUi runs on the Handler to load words
 * from DBMaster and start the timer. lastQuestionIndex is the shared cursor: question() advances
 * it, the seek bar, buttons and restartAlert move it, and setProgress saves it per wordbook unless
 * random order is on. Sound uses MediaPlayer when an mp3 exists and TextToSpeech otherwise, while
 * lifecycle callbacks, calls, headset unplugging and dialogs pause or resume the timer.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the bottom buttons through onClick and receives the TextToSpeech engine's readiness
 * through onInit.
 */
public class WordList extends AppCompatActivity implements View.OnClickListener,
        TextToSpeech.OnInitListener {
    private String TAG = "WordList";
    private Context context;
    private Handler handler;
    private SharedPreferences myPref;
    private SharedPreferences.Editor editor;
    /**
     * Message codes for the Handler built in createHandler; QuestionTimer and showMean send them
     * from background threads.
     */
    private final int WHAT_SPELL_NOT_CORRECT = 0;
    private final int WHAT_SHOW_MEAN = 1;
    private final int WHAT_QUESTION = 3;
    private final int WHAT_INIT_UI = 4;
    private String cur_wordbook;
    private String jobKey;
    private String questionWord = null;
    /**
     * Index into wordList of the next word question() will show, so while a word is on screen it
     * points one past it.
     */
    private int lastQuestionIndex = 0;
    /**
     * True in auto mode, where the timer advances words; false in manual mode, where only the
     * buttons and seek bar do.
     */
    private boolean isAuto = true;
    /**
     * Set once startQuestion has run; the phone listener reads it before resuming after a call.
     */
    private boolean isPlay = false;
    private boolean isMeanFirst = false;
    private boolean isRandom = false;
    private boolean isUseSound = true;
    private boolean isMemoView = true;
    /**
     * Set only when onPause actually stopped the timer, so onResume restarts it only in that case.
     */
    private boolean isActivityPause = false;
    /**
     * Both times are in seconds and are overwritten by bgjob from preferences; they double as the
     * quick-setting spinner positions.
     */
    private int wordShowTime = 3;
    private int meanShowTime = 2;
    private Timer qTimer;
    private QuestionTimer qTimerTask;
    private MediaPlayer pPlayer;
    private TextToSpeech tts;
    /**
     * True from the start of playSound until a completion or error callback clears it;
     * QuestionTimer reads it to hold back the next word.
     */
    private boolean mIsPlayback = false;
    private boolean mIsAfterAdView = false;
    /**
     * Static and shared: onCreate replaces it and onDestroy closes it and sets it to null.
     */
    private static DBMaster dbhelper;
    /**
     * The whole wordbook in load order; the adapter holds only the rows shown so far plus a
     * greeting row, so adapter positions and wordList indexes differ.
     */
    private ArrayList<WordInfo> wordList = null;
    private WordListAdapter wordListAdapter = null;
    private ListView mListView;
    private Button btn_play;
    private Button btn_previous;
    private Button btn_next;
    private Button btn_quick_setting;
    private TextView tv_title;
    private TextView tv_msg;
    private TextView tv_progress;
    private TextView tv_ballon;
    private SeekBar seekbar;
    /**
     * Set only when a drag starts on a non-empty list, so onStopTrackingTouch acts only on drags
     * it accepted.
     */
    private boolean isTracking = false;
    private AdManager2 adManager;
    private AdManagerStudy adManagerStudy;
    private MyHelper myHelper;
    private HeadsetStateReceiver headsetStateReceiver;
    private MyPhoneStateListener phoneStateListener;
    private TelephonyManager tm;
    /**
     * Records that a plug-in event was seen, so an unplug only counts after a plug.
     */
    private boolean headsetConnected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listmain);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.context = this;
        dbhelper = new DBMaster(this.context);

        // A restore from saved state finishes the activity instead of rebuilding it; a fresh start
        // runs init, which finishes asynchronously.
        if (savedInstanceState == null) {
            this.init();
        } else {
            finish();
        }

        // 음성출력준비
        Intent checkIntent = new Intent();
        // Launches the engine's data-check activity with request code 0, then creates the engine;
        // onInit is called when it is ready.
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, 0);
        tts = new TextToSpeech(this, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The action bar Up arrow simply closes this screen.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the word at the cursor: it records history, plays the word sound, appends a row,
     * updates progress, schedules the meaning and advances the cursor; returns the new adapter
     * position, or -1 when the list is exhausted.
     */
    private int question() {
        if (this.lastQuestionIndex < 0) {
            lastQuestionIndex = 0;
        }

        // Past the last word, restartAlert reloads the list and resets the cursor, and nothing is
        // shown on this call.
        if (this.lastQuestionIndex >= this.wordList.size()) {
            finishQuestion();
            return -1;
        }

        questionWord = this.wordList.get(lastQuestionIndex).word;
        myHelper.insertHistory(this.wordList.get(lastQuestionIndex), MyHelper.ST_STUDY);

        // In meaning-first mode the word sound is played later by WHAT_SHOW_MEAN, meanShowTime
        // seconds after the meaning.
        if (this.isMeanFirst == false) {
            this.playSound(questionWord);
        }

        // The adapter returns the position of the appended row, which is used to scroll to it and
        // later to reveal its meaning.
        int added_position = this.wordListAdapter.add(this.wordList
                .get(lastQuestionIndex));

        this.wordListAdapter.notifyDataSetChanged();
        this.mListView.setSelection(added_position);
        setProgress();
        showMean(added_position, lastQuestionIndex);
        // Advanced after use: showing index 4 leaves the cursor at 5.
        lastQuestionIndex++;

        return added_position;
    }

    private void startQuestion() {
        // Cancels any running timer first so two timers never post questions at once.
        pauseQuestion();
        this.isPlay = true;

        // A period of zero would make Timer.schedule throw, so a zero total is bumped to 1 + 1,
        // giving a 2-second cycle.
        if (this.wordShowTime + this.meanShowTime == 0) {
            this.wordShowTime = 1;
            this.meanShowTime = 1;
        }

        this.qTimer = new Timer();
        qTimerTask = new QuestionTimer();
        // The first tick fires at once, then one every total: word 2 s + meaning 2 s gives a 4000
        // ms period.
        this.qTimer.schedule(qTimerTask, 0,
                (this.wordShowTime + this.meanShowTime) * 1000);
    }

    private void pauseQuestion() {
        if (this.qTimer != null) {
            // A cancelled Timer cannot be rescheduled, so it is dropped and startQuestion builds a
            // new one; showMean threads already sleeping still post their meaning.
            this.qTimer.cancel();
            this.qTimer = null;
        }
    }

    private void resumeQuestion() {
        // Does nothing in manual mode. In auto mode the restart's immediate tick shows the next
        // word at once.
        if (this.isAuto == true) {
            this.startQuestion();
        }
    }

    private void finishQuestion() {
        restartAlert();
    }

    /**
     * Called when the cursor passes the end; the first reload counts the words in the current
     * wordbook.
     */
    private void restartAlert() {
        int wcount = this.setWordList();

        // An empty wordbook only shows a toast and leaves the cursor where it is.
        if (wcount < 1) {
            Toast.makeText(this.context, "더이상 학습할 단어가 없습니다.",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Option 2 moves on to the next wordbook; jobKey follows so progress is saved under
            // the new book.
            if (Integer.parseInt(myPref.getString("key_autostart_option", "1")) == 2) {
                this.cur_wordbook = myHelper.getRelativeWordbookName(
                        this.cur_wordbook, "next");
                this.jobKey = "wordlist_" + this.cur_wordbook;
            }

            // The cursor resets and the list is reloaded, for the new book under option 2. The
            // timer keeps running, so its next tick shows the first word.
            this.lastQuestionIndex = 0;
            this.setWordList();
        }
    }

    /**
     * Shows the raw cursor without adding 1, so a restored index of 5 in 20 words reads "5/20"
     * until setProgress shows the 1-based position.
     */
    private void initPlayInfo() {
        this.setTitle(this.cur_wordbook);
        this.tv_progress.setText(this.lastQuestionIndex + "/"
                + this.wordList.size());
    }

    /**
     * Sleeps on its own thread so the UI thread is never blocked. The message carries both the
     * adapter row and the wordList index because they differ; with wordShowTime 2, the meaning
     * appears 2000 ms later.
     */
    private void showMean(final int position, final int index) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(wordShowTime * 1000);
                    Message msg = new Message();
                    msg.arg1 = position;
                    msg.arg2 = index;
                    msg.what = WHAT_SHOW_MEAN;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Called by question() before the cursor advances, so adding 1 gives a 1-based count: index 4
     * of 20 shows "5/20".
     */
    private void setProgress() {
        this.tv_progress.setText(this.lastQuestionIndex + 1 + "/"
                + this.wordList.size());
        // A maximum of size - 1 makes each seek-bar position equal a wordList index.
        this.seekbar.setMax(this.wordList.size() - 1);
        this.seekbar.setProgress(lastQuestionIndex);

        // Random order changes on each load, so its position is not saved.
        if (isRandom != true) {
            this.editor.putInt(this.jobKey, lastQuestionIndex);
            this.editor.commit();
        }
    }

    @SuppressWarnings("deprecation")
    private void playSound(String _id) {
        if (this.isUseSound == false) {
            return;
        }

        String strSDCardPath = Main2.NO_MEDIA_PATH + "/" + _id + ".mp3";
        File file = new File(strSDCardPath);
        // Raised before either path so QuestionTimer holds back while this sound plays.
        this.setPlayback(true);

        if (file.exists() == true) {
            if (this.pPlayer != null) {
                this.pPlayer.release();
            }

            try {
                // Any TTS speech is stopped so the two outputs do not overlap.
                if (this.tts != null && this.tts.isSpeaking()) {
                    this.tts.stop();
                }

                this.pPlayer = new MediaPlayer();
                this.pPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        setPlayback(false);
                    }
                });
                this.pPlayer.setDataSource(strSDCardPath);
                // Prepares synchronously on the calling thread before starting.
                this.pPlayer.prepare();
                this.pPlayer.start();
            } catch (IllegalArgumentException e) {
                setPlayback(false);
            } catch (IllegalStateException e) {
                setPlayback(false);
            } catch (IOException e) {
                setPlayback(false);
            }
        } else {
            // A playing mp3 is stopped before speech starts for the same reason.
            if (this.pPlayer != null && this.pPlayer.isPlaying() == true) {
                this.pPlayer.stop();
            }

            HashMap<String, String> ttsParam = new HashMap<String, String>();
            // The utterance id is what lets the completion callbacks registered in onInit fire and
            // clear the playback flag.
            ttsParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, _id);

            // QUEUE_FLUSH drops any speech still queued, so only the latest word is heard.
            // A failed request (engine not ready or not working) gets no callback.
            if (this.tts.speak(_id, TextToSpeech.QUEUE_FLUSH, ttsParam) != TextToSpeech.SUCCESS) {
                setPlayback(false);
            }
        }
    }

    /**
     * Opens the database only around the query. "random" is passed as the order argument in random
     * mode and null otherwise; the method returns the word count, which is 0 for an empty book.
     */
    private int setWordList() {
        this.wordList = new ArrayList<WordInfo>();

        dbhelper.open();
        this.wordList = dbhelper.selectWordbookA(this.cur_wordbook,
                isRandom == true ? "random" : null);
        dbhelper.close();

        this.initPlayInfo();
        // Also records this wordbook as the last one played.
        myHelper.setLastPlayInfo("WordList", this.cur_wordbook);

        return this.wordList.size();
    }

    private void markComplete(int position, WordInfo wordInfo) {
        // Toggles the flag: "Y" becomes "N", and any other value, "N" included, becomes "Y".
        String markValue = wordInfo.check_yn.equals("Y") ? "N" : "Y";

        // The new value is stored first, then the visible row at position is updated.
        myHelper.markComplete(wordInfo, markValue);
        this.wordListAdapter.setComplete(position, markValue);
    }

    private void alertCmd(final int position, final WordInfo wordInfo) {
        // The order of these labels must match the cases 0-4 in the click handler below.
        final String[] cmdArray = new String[] {
                "발음듣기",
                "암기완료",
                "웹사전",
                context.getResources().getString(R.string.impo_wordbook)
                        + "에 추가",
                context.getResources().getString(R.string.diff_wordbook)
                        + "에 추가" };
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        ab.setTitle(wordInfo.word);
        ab.setSingleChoiceItems(cmdArray, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i;

                        switch (which) {
                            case 0:
                                playSound(wordInfo.word);
                                resumeQuestion();
                                break;
                            case 1:
                                markComplete(position, wordInfo);
                                resumeQuestion();
                                break;
                            // The web dictionary opens another screen and does not resume; every
                            // other choice resumes, which restarts the timer only in auto mode.
                            case 2:
                                i = new Intent(context, WebDic.class);
                                i.putExtra("search_word", wordInfo.word);
                                startActivity(i);
                                break;
                            case 3:
                                myHelper.goImportant(wordInfo);
                                resumeQuestion();
                                break;
                            case 4:
                                myHelper.goDiffMemorize(wordInfo);
                                resumeQuestion();
                                break;
                        }

                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = ab.create();

        dialog.show();

        // The timer stays paused while the menu is open.
        this.pauseQuestion();
        // Back or an outside tap cancels the dialog and resumes the timer.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                resumeQuestion();
            }
        });
    }

    /**
     * Toggles auto and manual mode; the icon shows the action now available, play while paused and
     * pause while running.
     */
    private void setPlayPause() {
        Drawable img;

        if (this.isAuto == true) {
            this.isAuto = false;
            img = this.getResources().getDrawable(R.drawable.av_play);
            this.pauseQuestion();
        } else {
            this.isAuto = true;
            img = this.getResources().getDrawable(R.drawable.av_pause);
            this.resumeQuestion();
        }

        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // intrinsic size first.
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        this.btn_play.setCompoundDrawables(img, null, null, null);
    }

    /**
     * In auto mode the next timer tick shows index 0; in manual mode it is shown now.
     */
    private void goFirst() {
        this.lastQuestionIndex = 0;
        if (this.isAuto == false) {
            this.question();
        }
    }

    /**
     * Steps back two because the cursor is already one past the shown word: showing index 4 leaves
     * it at 5, and 5 - 2 = 3 is the previous word.
     */
    private void goPrevious() {
        this.lastQuestionIndex--;
        this.lastQuestionIndex--;

        // On the first word, 1 - 2 = -1 is clamped to 0, and the first word is shown again.
        if (this.lastQuestionIndex < 0) {
            this.lastQuestionIndex = 0;
        }

        this.question();
    }

    private void goNext() {
        // Shows the next word while the cursor is inside the list; at the end it wraps to index 0
        // after reloading the list.
        if (this.lastQuestionIndex < this.wordList.size()) {
            this.question();
        } else {
            Toast toast = Toast.makeText(context, "첫단어로 이동합니다.",
                    Toast.LENGTH_SHORT);

            toast.show();
            this.lastQuestionIndex = 0;
            this.setWordList();
            this.question();
        }
    }

    /**
     * The timer is paused while the dialog is open. Each change is applied and committed at once,
     * and closing the dialog restarts the timer with the new times.
     */
    private void alertQuickSetting() {
        if (this.isAuto == true) {
            this.pauseQuestion();
        }

        final ContextThemeWrapper ctw = new ContextThemeWrapper(this,
                Main2.THEME_ALERT);
        final View quickView = View.inflate(ctw, R.layout.alert_quick_setting,
                null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

        builder.setTitle(getString(R.string.quick_setting));
        builder.setView(quickView);

        AlertDialog dlg = builder.create();
        dlg.show();

        CheckBox cb_sound = (CheckBox) quickView.findViewById(R.id.cb_sound);
        CheckBox cb_mean_sound = (CheckBox) quickView
                .findViewById(R.id.cb_mean_sound);
        CheckBox cb_random = (CheckBox) quickView.findViewById(R.id.cb_random);
        Spinner sp_word_time = (Spinner) quickView
                .findViewById(R.id.sp_word_time);
        Spinner sp_mean_time = (Spinner) quickView
                .findViewById(R.id.sp_mean_time);
        SeekBar sb_sound = (SeekBar) quickView.findViewById(R.id.sb_sound);
        // The slider spans 0 to the music stream's maximum and sets the volume live; flag 0
        // changes it without showing the system volume UI.
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final int max_volume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int cur_volume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        sb_sound.setMax(max_volume);
        sb_sound.setProgress(cur_volume);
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
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        progress, 0);
            }
        });

        // Both spinners share one adapter, and a selected position is used directly as seconds:
        // position 3 means 3 s.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                WordList.this, R.array.time_array, R.layout.spinner_style_01);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_word_time.setAdapter(adapter);
        sp_mean_time.setAdapter(adapter);

        cb_sound.setChecked(this.isUseSound);
        cb_mean_sound.setChecked(this.myPref.getBoolean("key_mean_sound", false));
        cb_random.setChecked(this.myPref.getBoolean("key_random", false));
        sp_word_time.setSelection(this.wordShowTime);
        sp_mean_time.setSelection(this.meanShowTime);

        cb_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                isUseSound = isChecked;
                editor.putBoolean("key_autoview_sound", isChecked);
                editor.commit();
            }
        });

        cb_mean_sound
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        editor.putBoolean("key_mean_sound", isChecked);
                        editor.commit();
                    }
                });

        cb_random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Changing the order reloads the list at once but keeps the cursor value.
                isRandom = isChecked;
                setWordList();
                editor.putBoolean("key_random", isChecked);
                editor.commit();
            }
        });

        sp_word_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 means no time to show the word, so the toast warns that the meaning
                // sound may cut off the word's pronunciation.
                if (position == 0) {
                    Toast.makeText(
                            context,
                            "단어보는 시간일 너무 짧습니다. 뜻발음을 사용 할 경우 단어 발음이 들리지 않을 수 있습니다.",
                            Toast.LENGTH_LONG).show();
                }

                wordShowTime = position;
                editor.putString("key_autoview_word_time",
                        String.valueOf(position));
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sp_mean_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                meanShowTime = position;
                editor.putString("key_autoview_mean_time",
                        String.valueOf(position));
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // resumeQuestion also checks isAuto, so manual mode stays paused either way.
                if (isAuto == true) {
                    resumeQuestion();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // An empty list blocks every button, quick settings included.
        if (this.wordList.size() < 1) {
            Toast.makeText(context, "더이상 학습할 단어가 없습니다.", Toast.LENGTH_SHORT)
                    .show();

            return;
        }

        switch (v.getId()) {
            case R.id.btn_quick_setting:
                alertQuickSetting();
                break;
            case R.id.btn_play:
                // The toast names the mode being switched to, since setPlayPause has not toggled
                // it yet.
                if (isAuto == true) {
                    Toast.makeText(context, "수동모드", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "자동모드", Toast.LENGTH_SHORT).show();
                }

                setPlayPause();

                break;
            case R.id.btn_first:
                goFirst();
                break;
            case R.id.btn_previous:
                goPrevious();
                break;
            case R.id.btn_next:
                goNext();
                break;
        }
    }

    private void createHandler() {
        // Built in onCreate on the main thread, so messages from the timer and sleeper threads run
        // their UI work on the main thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                int position;
                int index;

                switch (msg.what) {
                    case WHAT_INIT_UI:
                        initUi();
                        adStart();

                        break;
                    case WHAT_SPELL_NOT_CORRECT:
                        // Steps the cursor back one so question() shows the same word again.
                        lastQuestionIndex--;
                        question();
                        break;
                    case WHAT_SHOW_MEAN:
                        position = msg.arg1;
                        index = msg.arg2;

                        final int wordIndex = index;

                        // The two branches differ only in the delayed word sound of meaning-first
                        // mode.
                        if (isMeanFirst == false) {
                            wordListAdapter.showMean(position);

                            // With meaning sound on, an mp3 named by the word's _id is played when
                            // it exists; otherwise TTS speaks the meaning text.
                            if (myPref.getBoolean("key_mean_sound", false)) {
                                String strSDCardPath = Main2.NO_MEDIA_PATH
                                        + "/" + wordList.get(index)._id
                                        + ".mp3";
                                File file = new File(strSDCardPath);

                                if (file.exists()) {
                                    playSound(wordList.get(index)._id);
                                } else {
                                    playSound(wordList.get(index).mean);
                                }
                            }

                            mListView.setSelection(position);
                        } else {
                            wordListAdapter.showMean(position);

                            if (myPref.getBoolean("key_mean_sound", false)) {
                                String strSDCardPath = Main2.NO_MEDIA_PATH
                                        + "/" + wordList.get(index)._id
                                        + ".mp3";
                                File file = new File(strSDCardPath);

                                if (file.exists()) {
                                    playSound(wordList.get(index)._id);
                                } else {
                                    playSound(wordList.get(index).mean);
                                }
                            }

                            mListView.setSelection(position);

                            // The word is voiced meanShowTime seconds after the meaning.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playSound(wordList.get(wordIndex).word);
                                }
                            }, meanShowTime * 1000);
                        }
                        break;
                    case WHAT_QUESTION:
                        question();
                        break;
                }
            }
        };
    }

    private void init() {
        // The Handler must exist before the worker thread sends WHAT_INIT_UI.
        this.createHandler();

        Thread myThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bgjob();
                        handler.sendEmptyMessage(WHAT_INIT_UI);
                    }
                });

        myThread.start();
    }

    /**
     * Runs on the worker thread started by init; initUi runs only after it returns.
     */
    private void bgjob() {
        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPref.edit();

        mIsAfterAdView = myPref.getBoolean("KEY_IS_AFTER_AD_VIEW", true);
        isMeanFirst = myPref.getBoolean("key_autoview_mean_first", false);
        isRandom = myPref.getBoolean("key_random", false);
        isUseSound = myPref.getBoolean("key_autoview_sound", true);
        isMemoView = myPref.getBoolean("key_memo_view", false);

        // Both times default to "2" seconds, overriding the field initializers.
        wordShowTime = Integer.parseInt(myPref.getString(
                "key_autoview_word_time", "2"));
        meanShowTime = Integer.parseInt(myPref.getString(
                "key_autoview_mean_time", "2"));

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // With no extras, cur_wordbook stays null.
            this.cur_wordbook = extras.getString("wordbook");

            if (Main2.editor != null) {
                Main2.editor.putString("last_study_wordbook", this.cur_wordbook);
                Main2.editor.commit();
            }
        }

        // Registered here only when headset detection is on; onDestroy unregisters it when
        // non-null.
        if (myPref.getBoolean("key_headset_detection", true)) {
            this.headsetStateReceiver = new HeadsetStateReceiver();
            this.registerReceiver(this.headsetStateReceiver
                    , new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

        // In random mode the saved position is not read, so the session starts at 0 and jobKey
        // stays unset.
        if (isRandom == false) {
            this.jobKey = "wordlist_" + this.cur_wordbook;
            this.lastQuestionIndex = myPref.getInt(this.jobKey, 0);
        }

        myHelper = new MyHelper(this, dbhelper);
        mListView = (ListView) this.findViewById(android.R.id.list);
        btn_play = (Button) this.findViewById(R.id.btn_play);
        btn_previous = (Button) this.findViewById(R.id.btn_previous);
        btn_next = (Button) this.findViewById(R.id.btn_next);
        btn_quick_setting = (Button) this.findViewById(R.id.btn_quick_setting);
        tv_title = (TextView) this.findViewById(R.id.tv_title);
        tv_progress = (TextView) this.findViewById(R.id.tv_progress);
        tv_ballon = (TextView) this.findViewById(R.id.tv_ballon);
        seekbar = (SeekBar) this.findViewById(R.id.seekbar);

        btn_play.setOnClickListener(this);
        btn_quick_setting.setOnClickListener(this);
        btn_previous.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        // Dragging pauses the timer and previews the word under the thumb in a balloon; releasing
        // it jumps the cursor there.
        seekbar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        if (wordList.size() < 1) {
                            return;
                        }

                        isTracking = true;
                        tv_ballon.setVisibility(View.VISIBLE);
                        pauseQuestion();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (wordList.size() < 1) {
                            return;
                        }

                        tv_ballon.setVisibility(View.GONE);

                        if (isTracking == true) {
                            isTracking = false;
                            // The progress maps straight to a wordList index because the maximum
                            // is size - 1.
                            lastQuestionIndex = seekBar.getProgress();

                            if (isAuto) {
                                // In auto mode the restarted timer's immediate tick shows the
                                // chosen word; in manual mode it is shown now.
                                resumeQuestion();
                            } else {
                                question();
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (wordList.size() < 1) {
                            return;
                        }

                        // The balloon is visible only during a drag, so progress changes made by
                        // setProgress do not update it.
                        if (tv_ballon.getVisibility() == View.VISIBLE) {
                            tv_ballon.setText(wordList.get(progress).word);
                        }
                    }
                });
    }

    /**
     * Runs on the main thread once bgjob has finished.
     */
    private void initUi() {
        if (myPref.getBoolean("key_screen_on", true)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (isRandom) {
            Toast.makeText(context, "랜덤모드는 처음부터 시작합니다.",
                    Toast.LENGTH_SHORT).show();
        }

        phoneStateListener = new MyPhoneStateListener();
        // Calls pause and resume the timer through MyPhoneStateListener until onDestroy stops
        // listening.
        this.tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        this.setWordList();

        // The adapter starts with a greeting row at position 0, so the first word appended lands
        // at position 1.
        ArrayList<WordInfo> listItems = new ArrayList<WordInfo>();
        WordInfo greetingItem = new WordInfo("", "안녕하세요^^.  이제 시작해 볼까요?",
                "", "", "2");

        listItems.add(greetingItem);

        // Meaning-first mode uses its own row layout.
        int listStyle = isMeanFirst ? R.layout.listitem_meanfirst
                : R.layout.listitem;

        this.wordListAdapter = new WordListAdapter(this.context, listStyle,
                listItems);
        this.wordListAdapter.setMeanFirst(isMeanFirst);
        this.wordListAdapter.setMemoView(this.isMemoView);
        this.wordListAdapter
                .setOnButtonClickListener(new WordListAdapter.onButtonClickListener() {
                    @Override
                    public void onClick(int position, View v, WordInfo wordInfo) {
                        String strData;
                        Intent i;

                        switch (v.getId()) {
                            case R.id.btn_complete:
                                markComplete(position, wordInfo);
                                break;
                            case R.id.btn_dic:
                                // Opens the browser on a dictionary search for the word.
                                strData = "http://www.google.co.kr/dictionary?langpair=en%7Cko&q="
                                        + wordInfo.word + "&hl=ko&aq=f";
                                i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(strData));
                                startActivity(i);
                                break;
                            case R.id.btn_sound:
                                playSound(wordInfo.word);
                                break;
                            case R.id.tv_question:
                                alertCmd(position, wordInfo);
                                break;
                        }
                    }
                });
        this.mListView.setAdapter(this.wordListAdapter);

        // The timer starts only when the wordbook has words.
        if (this.wordList.size() > 0) {
            startQuestion();
        } else {
            Toast.makeText(this.context, "더이상 학습할 단어가 없습니다.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With the ad-free purchase or the after-ad-view preference, AdManagerStudy is used with
     * View.GONE passed to hideBanner; otherwise one AdManager2 is created when MyHelper.isUseAd is
     * set.
     */
    private void adStart() {
        if (Main2.mIsPurchaseAdFree) {
            this.adManagerStudy = new AdManagerStudy(this);
            this.adManagerStudy.hideBanner(View.GONE);
        } else {
            if (this.mIsAfterAdView) {
                this.adManagerStudy = new AdManagerStudy(this);
                this.adManagerStudy.hideBanner(View.GONE);
            } else {
                if (MyHelper.isUseAd && this.adManager == null) {
                    this.adManager = new AdManager2(this);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts only a timer that onPause stopped, then clears the mark.
        if (this.isAuto && this.isActivityPause) {
            this.resumeQuestion();
            this.isActivityPause = false;
        }

        if (Main2.mIsPurchaseAdFree == false) {
            if (this.mIsAfterAdView) {
                if (this.adManagerStudy != null) {
                    this.adManagerStudy.loadInterstitial();
                }
            } else {
                if (this.adManager != null) {
                    adManager.onResume();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With key_auto_pause on (the default), leaving the screen pauses auto mode; otherwise the
        // timer keeps running in the background.
        if (this.isAuto && this.myPref.getBoolean("key_auto_pause", true)) {
            this.isActivityPause = true;
            this.pauseQuestion();
        }

        if (this.mIsAfterAdView == false && this.adManager != null) {
            this.adManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped first so no further questions are posted during teardown.
        pauseQuestion();

        if (this.headsetStateReceiver != null) {
            this.unregisterReceiver(this.headsetStateReceiver);
        }

        if (this.tm != null) {
            this.tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (this.pPlayer != null) {
            this.pPlayer.stop();
            this.pPlayer.release();
            this.pPlayer = null;
        }

        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }

        // The shared static helper is closed and cleared.
        if (dbhelper != null) {
            try {
                dbhelper.close();
                dbhelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // In after-ad mode an interstitial is shown as the screen closes.
        if (this.mIsAfterAdView) {
            if (this.adManagerStudy != null) {
                this.adManagerStudy.showInterstitial();
            }
        } else {
            if (this.adManager != null) {
                adManager.onDestroy();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onInit(int status) {
        // API 15 and later use UtteranceProgressListener with separate done and error callbacks;
        // older versions use the completion-only listener. Both clear the playback flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int listenerResult = this.tts
                    .setOnUtteranceProgressListener(new UtteranceProgressListener() {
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
                        }
                    });

            if (listenerResult != TextToSpeech.SUCCESS) {
                Log.e(this.TAG, "failed to add utterance progress listener");
            }
        } else {
            int listenerResult = this.tts.setOnUtteranceCompletedListener(
                    new TextToSpeech.OnUtteranceCompletedListener() {
                        public void onUtteranceCompleted(String utteranceId) {
                            setPlayback(false);
                        }
                    });

            if (listenerResult != TextToSpeech.SUCCESS) {
                Log.e(this.TAG, "failed to add utterance completed listener");
            }
        }
    }

    /**
     * Called from the UI thread and from MediaPlayer and TTS callbacks.
     */
    private void setPlayback(boolean isPlayback) {
        this.mIsPlayback = isPlayback;
    }

    @SuppressWarnings("deprecation")
    class QuestionTimer extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = WHAT_QUESTION;

            // With key_sound_all on (the default), a tick is skipped while a sound plays. With a 4
            // s period and a 5 s sound, the 4 s tick is dropped and the next word comes at 8 s.
            boolean isAutoviewSound = myPref.getBoolean("key_sound_all", true);

            if (isAutoviewSound) {
                if (mIsPlayback == false) {
                    handler.sendMessage(msg);
                }
            } else {
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * ACTION_HEADSET_PLUG is sticky, so registration delivers the current state at once. The
     * headsetConnected guard makes only an unplug after a plug count.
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
                    if (isAuto) {
                        // setPlayPause stops the timer and switches to manual mode, so playback
                        // stays stopped until play is pressed.
                        setPlayPause();
                    }
                }
            }
        }
    }

    class MyPhoneStateListener extends PhoneStateListener {
        /** Set by ringing or a call, so the IDLE reported at registration changes nothing. */
        private boolean mInCall = false;

        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: // 대기상태
                    // When the call ends, auto mode that had been started goes on, unless the screen
                    // is away (onResume restarts it then).
                    if (mInCall && isAuto && isPlay && !isActivityPause) {
                        resumeQuestion();
                    }
                    mInCall = false;

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK: // 통화상태. 전화를 걸거나
                    // 수신했을 때
                    mInCall = true;
                    pauseQuestion();

                    break;
                // Ringing also pauses, so words stop before the call is answered.
                case TelephonyManager.CALL_STATE_RINGING: // 벨이 울리는 중
                    mInCall = true;
                    pauseQuestion();

                    break;
            }
        }
    }
}
