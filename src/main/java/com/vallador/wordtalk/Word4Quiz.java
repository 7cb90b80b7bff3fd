/*
 * Runs a four-choice vocabulary quiz over one wordbook. The wordbook's words are loaded from
 * DBMaster, and each word is shown with its meaning mixed among distractors on four buttons.
 * init() reads preferences, starts text-to-speech, restores the saved position, loads the word
 * list and asks the first question. Every move goes through question(), which first advances
 * lastQuestionIndex, then fills the buttons, records which button holds the answer, plays the word
 * and saves progress. Button clicks go through onClick to checkAnswer() or the navigation methods.
 * After the last word, restartAlert() shows the score and offers a restart.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallador.wordtalk.common.ColorPickerDialog;
import com.vallador.wordtalk.common.PrefKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Word4Quiz extends AppCompatActivity implements View.OnClickListener, TextToSpeech.OnInitListener {
    
    private String TAG = "Word4Quiz";
    /**
     * Static, so it is shared by every instance of this screen; init() replaces it and onDestroy()
     * closes it and sets it back to null.
     */
    private static DBMaster dbhelper;
    private Button btn_mean1;
    private Button btn_mean2;
    private Button btn_mean3;
    private Button btn_mean4;
    private Button btn_hint;
    private ImageView btn_popup_next;
    private Button btn_play;
    private Button btn_first;
    private Button btn_previous;
    private Button btn_next;

    private TextView tv_title;
    private TextView tv_correct;
    private TextView tv_progress;
    private TextView tv_question;
    private TextView tv_ballon;
    private SeekBar seekbar;

    private TextToSpeech tts;

    Context context;

    private String cur_wordbook;

    private MediaPlayer pPlayer;

    /**
     * Word currently on screen; it stays null until the first question, which lets onInit() tell
     * whether there is anything to speak yet.
     */
    private String questionWord = null;

    private boolean isMeanFirst = false;     // 뜻이 먼저 나오냐, 단어가 먼저 나오냐?
    private boolean isRandom = false;
    private boolean isUseSound = true;

    /**
     * Index (0-3) of the button holding the correct meaning; question() sets it, and checkAnswer()
     * and showHint() compare against it.
     */
    private int answer = -1;
    /**
     * Stops a second tap from being scored for the same question; question() clears it as its last
     * step.
     */
    private boolean isAlreadyAnswer = false;
    private int oCnt = 0;
    private int xCnt = 0;
    private int mAnswerColor = PrefKey.DEFAULT_4QUIZ_ANSWER_COLOR;
    private ArrayList<WordInfo> wordList;

    /**
     * Position in wordList of the question shown. Callers set it one below the word they want,
     * because question() increments before reading; -1 means the next question is word 0.
     */
    private int lastQuestionIndex = -1;
    /**
     * Preference key for the saved position; it is only assigned when the list is not random.
     */
    private String jobKey;
    private SharedPreferences myPref;
    private SharedPreferences.Editor editor;

    private MyHelper myHelper;
    /**
     * True only between a user's touch start and touch stop on the progress bar, so only a drag
     * the user ends jumps to a question.
     */
    private boolean isTracking = false;

    private AdManager2 adManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Main2.THEME_STUDY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.word4quiz);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A fresh launch builds the quiz; when the activity is recreated with saved state it
        // closes instead of rebuilding.
        if (savedInstanceState == null) {
            init();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 문제를 내는 메소드
     */
    private void question() {

        // Increment first, then check: with 10 words, an index of 9 becomes 10 and ends the quiz
        // instead of reading past the list.
        lastQuestionIndex++;
        if (lastQuestionIndex >= wordList.size()) {
            finishQuestion();
            return;
        }
        // An index still negative after the increment has no word to show, so nothing changes.
        if (lastQuestionIndex < 0) {
            return;
        }

        questionWord = wordList.get(lastQuestionIndex).word;


        /*보고 단어 학습 기록*/
        myHelper.insertHistory(wordList.get(lastQuestionIndex), 0);

        btn_hint.setEnabled(true);
        btn_popup_next.setVisibility(View.GONE);

        // 길이가 긴 단어는 텍스트 크기가 자동으로 작아짐.
        if (questionWord.length() > 10) {
            tv_question.setTextSize(30);
        } else {
            tv_question.setTextSize(35);
        }

        // Distractors come from the database for this word, then the correct meaning is added and
        // the whole list shuffled. The answer is found again by text equality; if a distractor has
        // the same text, the last matching position is taken.
        ArrayList<String> meanExampleList = dbhelper.getExample(questionWord);
        meanExampleList.add(wordList.get(lastQuestionIndex).mean);
        Collections.shuffle(meanExampleList);
        for (int i = 0; i < meanExampleList.size(); i++) {
            if (meanExampleList.get(i).equals(wordList.get(lastQuestionIndex).mean)) {
                answer = i;
            }
        }
        // Copying tv_question's paint flags clears the underline and strike-through that
        // checkAnswer() or showHint() left on the previous question; the colour is reset too.
        Button[] btnArr = {btn_mean1, btn_mean2, btn_mean3, btn_mean4};
        for (int i = 0; i < btnArr.length; i++) {
            btnArr[i].setPaintFlags(tv_question.getPaintFlags());
            btnArr[i].setTextColor(getResources().getColor(R.color.mean_color));
        }

        tv_question.setText(questionWord);
        playSound(questionWord);
        // With fewer than four options, the remaining buttons are left blank.
        btn_mean1.setText(meanExampleList.size() > 0 ? meanExampleList.get(0) : "");
        btn_mean2.setText(meanExampleList.size() > 1 ? meanExampleList.get(1) : "");
        btn_mean3.setText(meanExampleList.size() > 2 ? meanExampleList.get(2) : "");
        btn_mean4.setText(meanExampleList.size() > 3 ? meanExampleList.get(3) : "");

        // Progress is updated (and saved) before isAlreadyAnswer is cleared, so the question is
        // fully set up before it accepts an answer.
        setProgress();

        isAlreadyAnswer = false;
    }

    /**
     * 퀴즈가 끝났을 경우 마무리 작업을 하는 메소드
     */
    private void finishQuestion() {
        restartAlert();
    }

    private void restartAlert() {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(Word4Quiz.this);
        alertDlg.setTitle("퀴즈 종료");
        // The total counts every word in the list, while oCnt and xCnt count only answered
        // questions.
        alertDlg.setMessage("단어 " + wordList.size() + "개중 \n정답 : " + oCnt + "개, 오답 : " + xCnt + "개 입니다. \n다시 하시겠습니까?");
        alertDlg.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 makes the following question() start at word 0, and initScore() clears both
                // counts and their label.
                lastQuestionIndex = -1;
                initScore();
                question();
            }
        });
        alertDlg.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDlg.create().show();
    }

    private void setProgress() {
        // The label is 1-based, while the bar is 0-based: with 10 words, the third word shows
        // "3/10" and bar progress 2 of max 9.
        tv_progress.setText((lastQuestionIndex + 1) + "/" + wordList.size());
        seekbar.setMax(wordList.size() - 1);
        seekbar.setProgress(lastQuestionIndex);

        // 랜덤일 경우에는 따로 진행상황을 저장하지 않는다.
        if (isRandom == true)
            return;

        // The stored value is the index of the question shown; init() subtracts one on restore so
        // question() lands on it again.
        editor.putInt(jobKey, lastQuestionIndex);
        editor.commit();
    }

    /**
     * 입력된 단어의 발음이 있으면 그 발음을 재생한다. 없으면 내장TextToSpeech 를 사용한다.
     */
    private void playSound(String str) {

        // Sound can be switched off from the quick settings dialog.
        if (isUseSound == false)
            return;

        // A file named after the word in Main2.NO_MEDIA_PATH takes priority. Any previous player
        // is released first so only one is held, and a failure to play just leaves the word
        // silent.
        String audioFileName = Main2.NO_MEDIA_PATH + "/" + str + ".mp3";
        File audioFile = new File(audioFileName);
        if (audioFile.exists()) {
            if (pPlayer != null)
                pPlayer.release();
            try {
                pPlayer = new MediaPlayer();
                pPlayer.setDataSource(audioFileName);
                pPlayer.prepare();
                pPlayer.start();
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }
        } else {
            // QUEUE_FLUSH drops any speech still playing, so fast navigation never stacks words.
            tts.speak(str, TextToSpeech.QUEUE_FLUSH, null);
        }

    }

    /**
     * Reloads the word list in saved or random order and resets the score counts (but not their
     * label).
     */
    private int setWordList() {
        wordList = new ArrayList<WordInfo>();
        oCnt = 0;
        xCnt = 0;

        // The database is opened only for this query and closed right after.
        dbhelper.open();

        wordList = dbhelper.selectWordbookA(cur_wordbook, (isRandom) ? "random" : null);

        dbhelper.close();

        // Records this screen and wordbook as the last one played.
        myHelper.setLastPlayInfo("Word4Quiz", cur_wordbook);

        return wordList.size();
    }

    private void goFirst() {
        lastQuestionIndex = -1;
        question();
    }

    private void goPrevious() {
        // 한개 더 더 감소시키는 이유는, question() 메소드가 if문 아래에서 +1 하기 때문이다.
        // 즉, question(); 메소드 윗부분에서 동작을 해야 하는데 이렇게 되면 코드가 생각보다 복잡해진다.
        lastQuestionIndex -= 2;
        // Clamping keeps Previous on word 0 from going negative. From index 3, subtracting 2 gives
        // 1, and question() then shows index 2.
        if (lastQuestionIndex < -1)
            lastQuestionIndex = -1;

        question();
    }

    /**
     * Skips without scoring; the current word is neither right nor wrong.
     */
    private void goNext() {
        question();
    }


    /**
     * Also refreshes the label, which setWordList() leaves as it was.
     */
    private void initScore() {
        oCnt = 0;
        xCnt = 0;
        tv_correct.setText("정답 : " + oCnt + " 오답 : " + xCnt);
    }

    /**
     * 유저가 선택한 답뿐만 아니라, 정답이 무엇인지도 표시를 해야 함.
     * 정답 텍스트에는 밑줄과 정답 색상, 나머지 보기에는 취소선.
     *
     * @param ans 유저가 선택한 답
     */
    private void checkAnswer(int ans) {

        // Only the first tap on a question counts.
        if (isAlreadyAnswer == true)
            return;
        isAlreadyAnswer = true;

        // A right answer moves straight to the next question without marking the buttons.
        if (answer == ans) {
            oCnt++;
            question();
        } else {
            // A wrong answer is counted, vibrates when the quiz vibration preference is on
            // (default on), and shakes the question. The right meaning is underlined in the answer
            // colour and the others are struck through. The Next popup appears only when the shake
            // ends.
            xCnt++;

            boolean vibe = myPref.getBoolean("key_quiz_vib", true);
            if (vibe == true) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(80);
            }

            Animation animTextShake = AnimationUtils.loadAnimation(this, R.anim.shake);
            animTextShake.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    btn_popup_next.setVisibility(View.VISIBLE);
                }
            });

            Button[] btnArr = {btn_mean1, btn_mean2, btn_mean3, btn_mean4};
            for (int i = 0; i < btnArr.length; i++) {
                String mean = btnArr[i].getText().toString();
                if (answer == i) {
                    btnArr[i].setTextColor(mAnswerColor);
                    btnArr[i].setPaintFlags(btnArr[i].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    btnArr[i].setPaintFlags(btnArr[i].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
            tv_question.startAnimation(animTextShake);
            // Passes the missed word to MyHelper.goOXQuize.
            myHelper.goOXQuize(wordList.get(lastQuestionIndex));

        }
        // The score label is refreshed for both outcomes.
        tv_correct.setText("정답 : " + oCnt + " 오답 : " + xCnt);
    }

    /**
     * Collects the three wrong positions, strikes one of them at random, and disables the hint
     * button until question() enables it again. Only one option is struck per question.
     */
    private void showHint() {
        ArrayList<Integer> opList = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            if (answer != i) {
                opList.add(i);
            }
        }
        Random rand = new Random();
        // For example, with answer 2, opList is [0,1,3], and a random 1 strikes button 1.
        int wrongAnsIdx = rand.nextInt(opList.size());

        Button[] btnArr = {btn_mean1, btn_mean2, btn_mean3, btn_mean4};
        for (int i = 0; i < btnArr.length; i++) {
            if (opList.get(wrongAnsIdx) == i) {
                btnArr[i].setPaintFlags(btnArr[i].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                btn_hint.setEnabled(false);
                break;
            }
        }
    }

    /**
     * Quick settings for media volume, sound on/off, random order and the answer-mark colour. Each
     * change is saved to preferences at once.
     */
    private void alertQuickSetting() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, Main2.THEME_ALERT);
        View layout = View.inflate(ctw, R.layout.alert_quick_setting_4quiz, null);
        final AlertDialog.Builder alertDlg = new AlertDialog.Builder(ctw);
        alertDlg.setTitle(getString(R.string.quick_setting));
        alertDlg.setView(layout);
        alertDlg.create().show();

        final CheckBox cb_sound = (CheckBox) layout.findViewById(R.id.cb_sound);
        final CheckBox cb_random = (CheckBox) layout.findViewById(R.id.cb_random);
        final SeekBar sb_sound = (SeekBar) layout.findViewById(R.id.sb_sound);

        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The bar's range matches the device's music stream, so progress maps one-to-one onto
        // volume steps.
        int iMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);    // 기기의 최대 볼륨
        int iNowVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);    // 현재 볼륨

        sb_sound.setMax(iMax);
        sb_sound.setProgress(iNowVol);

        // 미디어 볼륨 조절 seekbar
        sb_sound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The volume changes on every move, and flag 0 shows no system volume panel.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 미디어 볼륨 조절
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        cb_sound.setChecked(isUseSound);
        cb_random.setChecked(myPref.getBoolean("key_random", false));
        cb_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved under the key that init() reads, so the choice holds on the next launch.
                isUseSound = isChecked;
                editor.putBoolean("key_autoview_sound", isChecked);
                editor.commit();
            }
        });
        cb_random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The word list is reloaded at once in the new order. The question index is kept.
                isRandom = isChecked;
                setWordList();
                editor.putBoolean("key_random", isChecked);
                editor.commit();
            }
        });
        final Button btn_answer_color = (Button) layout.findViewById(R.id.btn_answer_color);
        btn_answer_color.setBackgroundColor(myPref.getInt("KEY_4QUIZ_ANSWER_COLOR", PrefKey.DEFAULT_4QUIZ_ANSWER_COLOR));
        btn_answer_color.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog d = new ColorPickerDialog(context);
                d.show();
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A result of 0 is taken as no choice, so the stored colour is kept.
                        int selectedColor = ((ColorPickerDialog) dialog).getSelectedColor();
                        if (selectedColor == 0)
                            return;
                        // mAnswerColor is read by checkAnswer(), so new wrong answers use the new
                        // colour at once.
                        mAnswerColor = selectedColor;
                        btn_answer_color.setBackgroundColor(selectedColor);
                        editor.putInt("KEY_4QUIZ_ANSWER_COLOR", selectedColor);
                        editor.commit();
                    }
                });
            }
        });

    }

    @Override
    public void onClick(View v) {
        // With an empty word list, every button, settings included, only shows a message.
        if (wordList.size() < 1) {
            Toast.makeText(context, "더이상 학습할 단어가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.btn_first:
                goFirst();
                break;
            case R.id.btn_mean1:
                checkAnswer(0);
                break;
            case R.id.btn_mean2:
                checkAnswer(1);
                break;
            case R.id.btn_mean3:
                checkAnswer(2);
                break;
            case R.id.btn_mean4:
                checkAnswer(3);
                break;
            case R.id.btn_hint:
                showHint();
                break;
            case R.id.btn_popup_next:
                goNext();
                break;
            case R.id.btn_next:
                goNext();
                break;
            case R.id.btn_previous:
                goPrevious();
                break;
            case R.id.btn_quick_setting:
                alertQuickSetting();
                break;
            case R.id.btn_play:
                playSound(questionWord);
                break;
            default:
                break;
        }
    }

    private void init() {

        // Saved for dialogs and toasts created later in listeners.
        context = this;

        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPref.edit();

        // Stored preferences set sound, order, answer colour and screen keep-on before any
        // question is shown.
        isMeanFirst = myPref.getBoolean("key_autoview_mean_first", false);
        isRandom = myPref.getBoolean("key_random", false);
        isUseSound = myPref.getBoolean("key_autoview_sound", true);
        mAnswerColor = myPref.getInt("KEY_4QUIZ_ANSWER_COLOR", PrefKey.DEFAULT_4QUIZ_ANSWER_COLOR);
        if (myPref.getBoolean("key_screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The wordbook comes from the "wordbook" intent extra and is also saved as the last
        // studied wordbook.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            cur_wordbook = b.getString("wordbook");

            // 마지막 실행 단어장을 설정에 적용시킨다. Main2.editor 가 null 일 때는 적용시키지 않는다.
            if (Main2.editor != null) {
                Main2.editor.putString("last_study_wordbook", cur_wordbook);
                Main2.editor.commit();
            }
        }

        // The engine starts asynchronously; onInit() is called later, often after the first
        // question has been shown.
        tts = new TextToSpeech(context, this);

        if (isRandom == false) {

            jobKey = "Word4Quiz" + cur_wordbook;
            // Resumes one below the saved index: a saved 4 gives 3, so question() shows index 4.
            // With nothing saved, 0 gives -1 and the quiz starts at word 0. In random mode the
            // index stays -1 and jobKey stays null; setProgress() returns before using it.
            lastQuestionIndex = myPref.getInt(jobKey, 0) - 1;
        } else {
            Toast.makeText(context, "랜덤모드는 처음부터 시작합니다.", Toast.LENGTH_SHORT).show();
        }

        // MyHelper is given this DBMaster, so the helper must be created after it.
        dbhelper = new DBMaster(context);
        myHelper = new MyHelper(Word4Quiz.this, dbhelper);

        btn_mean1 = (Button) findViewById(R.id.btn_mean1);
        btn_mean2 = (Button) findViewById(R.id.btn_mean2);
        btn_mean3 = (Button) findViewById(R.id.btn_mean3);
        btn_mean4 = (Button) findViewById(R.id.btn_mean4);
        btn_hint = (Button) findViewById(R.id.btn_hint);
        btn_popup_next = (ImageView) findViewById(R.id.btn_popup_next);
        btn_play = (Button) findViewById(R.id.btn_play);
        btn_first = (Button) findViewById(R.id.btn_first);
        btn_previous = (Button) findViewById(R.id.btn_previous);
        btn_next = (Button) findViewById(R.id.btn_next);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_correct = (TextView) findViewById(R.id.tv_correct);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        tv_question = (TextView) findViewById(R.id.tv_question);
        tv_ballon = (TextView) findViewById(R.id.tv_ballon);
        seekbar = (SeekBar) findViewById(R.id.seekbar);

        btn_mean1.setOnClickListener(this);
        btn_mean2.setOnClickListener(this);
        btn_mean3.setOnClickListener(this);
        btn_mean4.setOnClickListener(this);
        btn_hint.setOnClickListener(this);
        btn_popup_next.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        btn_first.setOnClickListener(this);
        btn_previous.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        findViewById(R.id.btn_quick_setting).setOnClickListener(this);

        // Dragging the progress bar previews words in a balloon and jumps to the word under the
        // thumb on release.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (wordList.size() < 1)
                    return;
                tv_ballon.setVisibility(View.GONE);
                if (isTracking == true) {
                    isTracking = false;
                    // One below the chosen position, because question() adds one.
                    lastQuestionIndex = seekBar.getProgress() - 1;
                    question();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (wordList.size() < 1)
                    return;
                isTracking = true;
                tv_ballon.setVisibility(View.VISIBLE);
            }

            /**
             * 드래그 중인 위치의 단어를 벌룬에 표시한다.
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (wordList.size() < 1)
                    return;
                // Calls from setProgress() also land here, but the balloon is hidden then, so its
                // text only follows user drags.
                if (tv_ballon.getVisibility() == View.VISIBLE)
                    tv_ballon.setText(wordList.get(progress).word);
            }
        });

        // The list is loaded after every view and listener is ready, since question() below uses
        // them.
        setWordList();

        // 액션바에 제목 설정
        getSupportActionBar().setTitle(cur_wordbook);

        tv_progress.setText("0/" + wordList.size());

        // An empty wordbook gets no question; onClick then shows a message for every button.
        if (wordList.size() > 0) {
            question();
        }

    }// end of init()


    @Override
    protected void onResume() {
        super.onResume();
        // An ad is created on the first resume and resumed afterwards, unless ad-free was bought
        // or ads are off.
        Word4Quiz.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!(Main2.mIsPurchaseAdFree) && MyHelper.isUseAd) {
                    if (adManager == null) {
                        adManager = new AdManager2(Word4Quiz.this);
                    } else {
                        adManager.onResume();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an ad that was created is paused.
        if (adManager != null)
            adManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Text-to-speech is stopped and shut down; the shared database helper is closed and
        // cleared.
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

        // Only an ad that was created is destroyed.
        if (adManager != null)
            adManager.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void onInit(int status) {
        // The listener call matches the SDK level. Both listeners are empty, and a failure to
        // register is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int result = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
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
            if (result != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance progress listener");
            }
        } else {
            int result = tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                }
            });
            if (result != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance completed listener");
            }
        }
        // The first word is asked before the engine is ready, which drops its speech; a word
        // without a sound file (no player made yet) is spoken now.
        if (status == TextToSpeech.SUCCESS && questionWord != null && pPlayer == null) playSound(questionWord);
    }

}
