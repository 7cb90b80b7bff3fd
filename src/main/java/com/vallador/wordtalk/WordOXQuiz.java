/*
 * Runs an O/X vocabulary quiz over one wordbook: each question shows a word and a meaning that is
 * either its own or another word's, and the user taps O or X. init reads preferences, wires the
 * views, loads the list through dbhelper and asks the first question. question() is the single
 * step that advances lastQuestionIndex, fills the screen, plays the pronunciation and picks the
 * answer. The navigation buttons, the seekbar and the restart dialog all set lastQuestionIndex to
 * one less than the target and then call question(). Outside random mode the current index is
 * saved to preferences under a per-wordbook key, so the quiz resumes there next time.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/***
 * OX문제를 푸는 화면
 */

public class WordOXQuiz extends AppCompatActivity implements View.OnClickListener, TextToSpeech.OnInitListener {
    /**
     * Static, so it is shared by every instance of this screen; init creates a new one and
     * onDestroy closes it and sets it to null.
     */
    private static DBMaster dbhelper;
    private ImageButton btn_quiz_o, btn_quiz_x;
    private Button btn_first, btn_next, btn_previous, btn_play;
    private TextView tv_correct, tv_progress, tv_question, tv_ballon, tv_mean;
    private SeekBar seekbar;
    private String TAG = "WordListCard";
    private String questionWord = null;
    /**
     * Always holds one less than the next question, because question() increments it before use;
     * -1 means no question has been shown yet.
     */
    private int lastQuestionIndex = -1;    // 마지막 진행한 문제번호 인덱스 값
    private boolean isRandom = false;    // 현재 랜덤모드인지 아닌지 체크
    private boolean isUseSound = true;        // 발음듣기 사용 여부
    private boolean isMemoView = true;        // 메모 보기 설정 여부
    private String answer = null;            // 현재 문제의 정답(O/X)
    /**
     * Cleared only by question(), so a second tap on O or X for the same question is ignored.
     */
    private boolean isAlreadyAnswer = false;    // 이미 선택됐을 경우 진행하지 않는다.
    /**
     * Correct and wrong answer counts since the last initScore, shown in tv_correct and in the
     * end-of-quiz dialog.
     */
    private int oCnt = 0, xCnt = 0;
    private TextToSpeech tts;
    private ArrayList<WordInfo> wordList = null;
    /**
     * Preference key "WordOXQuiz" plus the wordbook name; init sets it only when random mode is
     * off.
     */
    private String jobKey;
    /**
     * True only between a seekbar touch start on a non-empty list and the matching stop, so only a
     * user drag makes the stop handler jump to a question.
     */
    private boolean isTracking = false;
    private String cur_wordbook;
    private AdManager2 adManager;
    Context context;

    private MediaPlayer pPlayer;
    private SharedPreferences myPref;
    private SharedPreferences.Editor editor;
    private MyHelper myHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies to the views inflated below.
        setTheme(Main2.THEME_STUDY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wordoxquiz);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a fresh launch builds the quiz; a recreated instance finishes at once, so quiz
        // state is never restored from a saved bundle.
        if (savedInstanceState == null) {
            init();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     전체 문제 수 범위에서 난수를 생성해서 난수가 짝수이면 정답을 O로 하고 문제 단어의 의미를 보여주고,
     홀수면 정답을 X로 하고 난수 위치에 있는 단어의 의미를 보여준다.
     */
    private void question() {
        // Index passing the end is clamped back to the last word and ends the quiz. E.g. with 5
        // words, index 4 becomes 5, is reset to 4 and restartAlert opens. After the increment, a
        // negative index is only possible if a caller left it below -1.
        lastQuestionIndex++;
        if (lastQuestionIndex >= wordList.size()) {
            lastQuestionIndex = wordList.size() - 1;
            finishQuestion();
            return;
        } else if (lastQuestionIndex < 0) return;

        // 문제단어 확인하고 DB에 학습상태 저장한다.
        questionWord = wordList.get(lastQuestionIndex).word;
        myHelper.insertHistory(wordList.get(lastQuestionIndex), 0);

        // Words longer than 10 characters get the smaller text size 30 so they fit.
        if (questionWord.length() > 10) tv_question.setTextSize(30);
        else tv_question.setTextSize(35);
        tv_question.setText(questionWord);
        tv_mean.setText("");

        playSound(questionWord);
        setProgress();
        // Reopens answering for the new question.
        isAlreadyAnswer = false;

        // ox_random is drawn from 0 to size-1, so it is also a valid index for the X case, and its
        // parity picks the answer. E.g. with 7 words, 4 gives O and the word's own meaning; 3
        // gives X and the meaning of the word at index 3, unless 3 is the question itself, which
        // gives O. With one word only 0 can be drawn, so the answer is always O.
        Random rnd = new Random();
        int ox_random = rnd.nextInt(wordList.size());
        if (ox_random % 2 == 0 || ox_random == lastQuestionIndex) {
            answer = "O";
            setMean(wordList.get(lastQuestionIndex).mean, wordList.get(lastQuestionIndex).memo);
            // 정답
        } else {
            answer = "X";
            //오답인 경우 다른 단어의 의미를 가져온다.
            setMean(wordList.get(ox_random).mean, wordList.get(ox_random).memo);
        }
    }

    private void finishQuestion() {
        restartAlert();
    }

    /**
     * Yes resets the index and scores and restarts from the first word; No only closes the dialog,
     * leaving the index on the last word so the next advance ends the quiz again.
     */
    private void restartAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("퀴즈 종료");
        alert.setMessage("단어 " + wordList.size() + "개중 \n정답 : " + oCnt + "개, 오답 : " + xCnt + "개 입니다. \n다시 하시겠습니까?");
        alert.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lastQuestionIndex = -1;
                        initScore();
                        question();
                    }
                });

        alert.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    /**
     * The memo is added only when memo view is on and the memo is non-empty; its newlines become
     * <br> because Html.fromHtml collapses plain line breaks like any HTML whitespace.
     */
    private void setMean(String mean, String memo) {
        Spanned html;
        if (isMemoView && (memo != null && !memo.equals(""))) {
            html = Html.fromHtml("<b><font color=\"#ffffffff\">" + mean + "</font></b><br><br><font color=\"#6C6C6C\"><small>" + memo.replaceAll("\n", "<br>") + "</small></font>");
        } else {
            html = Html.fromHtml("<font color=\"#ffffff\">" + mean + "</font>");
        }
        tv_mean.setText(html);
    }

    /**
     * Text is 1-based while the seekbar is 0-based with max size-1, so seekbar progress equals
     * lastQuestionIndex. E.g. index 2 of 10 shows "3/10".
     */
    private void setProgress() {
        tv_progress.setText((lastQuestionIndex + 1) + "/" + wordList.size());
        seekbar.setMax(wordList.size() - 1);    // 시크바셋팅
        seekbar.setProgress(lastQuestionIndex);

        // 학습 단어 위치를 저장한다. 랜덤모드가 아닐때만 저장한다.
        if (!isRandom) {
            // Written synchronously with commit on every question so the resume point survives the
            // activity being killed.
            editor.putInt(jobKey, lastQuestionIndex);
            editor.commit();
        }
    }

    /*
     * 가장 먼저 Main2.NO_MEDIA_PATH 폴더에 해당 단어명과 동일한 이름파일이 있는지를 검사한다.
     * 이 폴더에 존재하면 TTS음성을 무시하고 이 음성을 플레이하고 없으면 TTS음성이 나오도록 한다.
     */
    private void playSound(String word) {
        // A local mp3 named after the word under Main2.NO_MEDIA_PATH takes priority; otherwise TTS
        // speaks the word, and QUEUE_FLUSH drops any speech still queued from an earlier word.
        if (!isUseSound) return;

        String uri = Main2.NO_MEDIA_PATH + "/" + word + ".mp3";
        File myFile = new File(uri);
        if (myFile.exists()) {
            // The previous player is released first so only one clip plays and its resources are
            // freed.
            if (pPlayer != null) pPlayer.release();
            // Any failure to load or start the file is swallowed, so the question still appears,
            // just without sound.
            try {
                pPlayer = new MediaPlayer();
                pPlayer.setDataSource(uri);
                pPlayer.prepare();
                pPlayer.start();
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }
        } else {
            tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Replaces the whole list; random mode passes "random" to selectWordbookA, otherwise null. The
     * returned size is not used by the callers shown here.
     */
    private int setWordList() {
        // 전역변수형태로 지정한 ArrayList에 다시 타깃 단어장자료를 불러온다.
        wordList = new ArrayList<>();
        dbhelper.open();
        wordList = dbhelper.selectWordbookA(cur_wordbook, isRandom ? "random" : null);
        dbhelper.close();

        // Records this screen and wordbook through myHelper on every reload.
        myHelper.setLastPlayInfo("WordOXQuiz", cur_wordbook);
        return wordList.size();
    }

    // 첫문제로 이동한다.
    private void goFirst() {
        // -1 so that question() lands on index 0.
        lastQuestionIndex = -1;
        question();
    }

    // 이전 문제로 이동한다.
    private void goPrevious() {
        // Going back two and then letting question() add one shows the previous word. E.g. index 3
        // becomes 1, and question() shows 2. The clamp at -1 makes Previous on the first word show
        // it again.
        lastQuestionIndex -= 2;
        if (lastQuestionIndex < -1) lastQuestionIndex = -1;
        question();
    }

    // 다음 문제로 이동한다.
    private void goNext() {
        question();
    }

    // 점수 초기화
    private void initScore() {
        oCnt = 0;
        xCnt = 0;
        tv_correct.setText("정답 : " + oCnt + " 오답 : " + xCnt);
    }

    /*
     checkAnswer 호출 전에 설정된 answer와 매개변수로 넘어오는 버튼타입(O/X)을 비교한다.
     */
    private void checkAnswer(String o_x) {
        // A correct answer moves on at once; a wrong one counts, optionally vibrates for 80 ms,
        // shakes the question, and only after the shake shows the answer or moves on.
        if (isAlreadyAnswer) return;
        isAlreadyAnswer = true;
        if (answer.equals(o_x)) {
            oCnt++;
            question();
        } else {
            xCnt++;

            // Vibration defaults to on when key_quiz_vib has never been set.
            if (myPref.getBoolean("key_quiz_vib", true))
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(80);

            // 흔들리는 애니를 처리하기위한 동작을 실행한다.
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);    //애니파일을 가져오고
            Animation.AnimationListener shake_listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (myPref.getBoolean("key_show_answer", true))
                        showAnswer("정답은 '" + answer + "'입니다.", wordList.get(lastQuestionIndex), true);
                    else question();
                }
            };
            shake.setAnimationListener(shake_listener); //애니 종료 리스너를 붙인다.
            // isAlreadyAnswer stays true through the shake and any answer dialog, so O/X taps are
            // ignored until question() runs again.
            tv_question.startAnimation(shake); //애니 실행

            // 오답 처리
            myHelper.goOXQuize(wordList.get(lastQuestionIndex));
        }
        // 정답,오답 회수 표시
        tv_correct.setText("정답 : " + oCnt + " 오답 : " + xCnt);
    }

    /**
     * The wrong-answer path passes true so OK advances to the next question; tapping the question
     * word passes false so the dialog only shows the word and meaning.
     */
    private void showAnswer(String title, WordInfo word, boolean isNextQuestion) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setMessage(word.word + "\n\n" + word.mean)
                .setPositiveButton("확인", (dialog, which) -> {
                    if (isNextQuestion) question();
                    dialog.dismiss();
                });
        alert.create().show();
    }

    /**
     * >> 퀵 세팅 : 각 설정은 SharedPreference로 직접 저장한다.
     */
    private void alertQuickSetting() {
        // The dialog is shown before its controls are wired; the views already exist after
        // inflate, so the lookups below still work.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, Main2.THEME_ALERT);
        View layout = View.inflate(wrapper, R.layout.alert_quick_setting_simple, null);
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(wrapper);
        alertDlg.setTitle(getString(R.string.quick_setting));
        alertDlg.setView(layout);
        alertDlg.create().show();

        CheckBox cb_sound = layout.findViewById(R.id.cb_sound);
        CheckBox cb_random = layout.findViewById(R.id.cb_random);
        CheckBox cb_show_answer = layout.findViewById(R.id.cb_show_answer);
        SeekBar sb_sound = layout.findViewById(R.id.sb_sound);
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sb_sound.setMax(maxVolume);
        sb_sound.setProgress(curVolume);
        // Volume changes apply straight to the music stream with no flags, so no system volume
        // panel appears.
        sb_sound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // Initial states are set before the listeners are attached, so they do not trigger
        // preference writes or a reload.
        cb_sound.setChecked(isUseSound);
        cb_random.setChecked(myPref.getBoolean("key_random", false));
        cb_show_answer.setChecked(myPref.getBoolean("key_show_answer", true));

        cb_sound.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isUseSound = isChecked;
            editor.putBoolean("key_autoview_sound", isChecked);
            editor.commit();
        });
        // Toggling random reloads the list in the new order but leaves lastQuestionIndex and the
        // word on screen unchanged until the next question.
        cb_random.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isRandom = isChecked;
            setWordList();
            editor.putBoolean("key_random", isChecked);
            editor.commit();
        });
        cb_show_answer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editor.putBoolean("key_show_answer", isChecked);
            editor.commit();
        });
    }

    @Override
    public void onClick(View v) {
        // With an empty list every click, including quick setting, only shows the toast.
        if (wordList.size() < 1) {
            Toast.makeText(context, "더이상 학습할 단어가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
            case R.id.btn_quiz_o:
            case R.id.btn_quiz_x:{
                String o_x = (v.getId() == R.id.btn_quiz_o)? "O" : "X";
                checkAnswer(o_x);
            }
            break;

            // Shows the current word and meaning without advancing or counting.
            case R.id.tv_question: showAnswer("확인", wordList.get(lastQuestionIndex), false); break;
            case R.id.btn_quick_setting: alertQuickSetting(); break;
            case R.id.btn_play: playSound(questionWord); break;
            case R.id.btn_first: goFirst(); break;
            case R.id.btn_previous: goPrevious(); break;
            case R.id.btn_next: goNext(); break;
        }
    }

    /**
     * Order matters: preferences and the intent extra come first, then the saved index, then
     * dbhelper and myHelper, which setWordList needs, then the views, the list and the first
     * question.
     */
    private void init() {
        context = this;
        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPref.edit();
        isRandom = myPref.getBoolean("key_random", false);
        isUseSound = myPref.getBoolean("key_autoview_sound", true);
        // Memo view defaults to off here, overriding the field's initial true.
        isMemoView = myPref.getBoolean("key_memo_view", false);

        // 화면자동 꺼짐 방지 추가 기능
        if (myPref.getBoolean("key_screen_on", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 현재 퀴즈가 되는 단어장이름을 받는다.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cur_wordbook = bundle.getString("wordbook");

            // 마지막 실행한 단어장 이름 저장
            if (Main2.editor != null) {
                Main2.editor.putString("last_study_wordbook", cur_wordbook);
                Main2.editor.commit();
            }
        }

        tts = new TextToSpeech(context, this);
        if (!isRandom) {
            jobKey = "WordOXQuiz" + cur_wordbook;
            // The saved value is the last shown index; subtracting 1 lets question() resume on it.
            // E.g. saved 7 gives 6, and question() shows 7; a missing key gives -1 and starts at
            // 0.
            lastQuestionIndex = myPref.getInt(jobKey, 0)-1;
        } else {
            Toast.makeText(context, "랜덤모드는 처음부터 시작합니다.", Toast.LENGTH_SHORT).show();
        }

        dbhelper = new DBMaster(context);
        myHelper = new MyHelper(this, dbhelper);
        btn_quiz_o = findViewById(R.id.btn_quiz_o);
        btn_quiz_x = findViewById(R.id.btn_quiz_x);
        btn_play = findViewById(R.id.btn_play);
        btn_first = findViewById(R.id.btn_first);
        btn_previous = findViewById(R.id.btn_previous);
        btn_next = findViewById(R.id.btn_next);

        tv_correct = findViewById(R.id.tv_correct);
        tv_progress = findViewById(R.id.tv_progress);
        tv_question = findViewById(R.id.tv_question);
        tv_ballon = findViewById(R.id.tv_ballon);
        tv_mean = findViewById(R.id.tv_mean);
        seekbar = findViewById(R.id.seekbar);

        btn_quiz_o.setOnClickListener(this);
        btn_quiz_x.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        btn_first.setOnClickListener(this);
        btn_previous.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        tv_question.setOnClickListener(this);
        findViewById(R.id.btn_quick_setting).setOnClickListener(this);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seek) {
                // All seekbar callbacks do nothing on an empty list, which also keeps
                // get(progress) from running.
                if (wordList.size() < 1) return;
                isTracking = true;
                // 시작시 SeekBar위에 떠있는 텍스트뷰를 표시한다.
                tv_ballon.setVisibility(View.VISIBLE);
            }

            public void onStopTrackingTouch(SeekBar seek) {
                if (wordList.size() < 1) return;
                tv_ballon.setVisibility(View.GONE);
                if (isTracking) {
                    isTracking = false;
                    // One less than the chosen position so question() lands on the word the thumb
                    // points at.
                    lastQuestionIndex = seek.getProgress() - 1;
                    question();
                }
            }

            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (wordList.size() < 1) return;
                // 말풍선 텍스트뷰가 보이면 해당 위치의 단어를 표시한다.
                if(tv_ballon.getVisibility() == View.VISIBLE) tv_ballon.setText(wordList.get(progress).word);
            }
        });

        setWordList();

        getSupportActionBar().setTitle(cur_wordbook);
        tv_progress.setText("0/" + wordList.size());
        // Without words no question is asked and the progress stays at "0/0".
        if (wordList.size() > 0) question();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner is hidden for ad-free purchasers; otherwise the ad manager is created on the
        // first resume and only resumed afterwards.
        runOnUiThread(() -> {
            // 배너 광고
            if(Main2.mIsPurchaseAdFree) {
                findViewById(R.id.adParent).setVisibility(View.GONE);
            } else {
                if (MyHelper.isUseAd) {
                    if (adManager == null) adManager = new AdManager2(WordOXQuiz.this);
                    else adManager.onResume();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adManager != null) adManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any speech and releases the TTS engine so it does not outlive the screen.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Closes the shared static helper and clears it; errors are only printed.
        if (dbhelper != null) {
            try {
                dbhelper.close();
                dbhelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (adManager != null) adManager.onDestroy();
    }

    /**
     * Called once the TTS engine is ready; status gates only the speech below. Newer platforms get an
     * UtteranceProgressListener and older ones an OnUtteranceCompletedListener; both have empty
     * callbacks, and a failed registration is only logged.
     */
    @SuppressLint("NewApi")
    @Override
    public void onInit(int status) {
        // TTS 발화 리스너 등록
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int result = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String utteranceId) {
                }

                public void onError(String utteranceId) {
                }

                public void onDone(String utteranceId) {
                }
            });

            if (result != TextToSpeech.SUCCESS)
                Log.e(TAG, "failed to add utterance progress listener");
        } else {
            int result = tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                public void onUtteranceCompleted(String utteranceId) {
                }
            });

            if (result != TextToSpeech.SUCCESS)
                Log.e(TAG, "failed to add utterance completed listener");
        }
        // The first word is asked before the engine is ready, which drops its speech; a word
        // without a sound file (no player made yet) is spoken now.
        if (status == TextToSpeech.SUCCESS && questionWord != null && pPlayer == null) playSound(questionWord);
    }
}
